/*
 * Backs one list of Record rows, either a page of the main pager or the favourites list. Each row
 * shows the record's name and link text with alternating stripes. A tap stores a selection shared
 * by all adapters through a static index, then asks the activity to play the record's audio or to
 * download it from a text-to-speech URL built from the name. A long press rebinds the activity's
 * shared popup menu to that record and shows it. add and remove change the held list and refresh
 * the view.
 */
package com.dormeto.framework;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dormeto.R;
import com.dormeto.util.Record;

import java.util.ArrayList;
import java.util.List;

public class FrameworkAdapter extends BaseAdapter {

	private FrameworkActivity act = null;
	private int pageIndex = 0;
	private List<Record> list = null;
	/**
	 * Static, so there is one selection across all page adapters, and -1 means none. It is stored
	 * as page * 50 + position, so rows on different pages never get the same value.
	 */
	private static int selectIndex = -1;
	private boolean changeColor = true;

	public FrameworkAdapter(FrameworkActivity act, int pageIndex) {
		this.act = act;
		this.pageIndex = pageIndex;
	}

	public void setChangeColor(boolean b) {
		changeColor = b;
	}

	public void setList(List<Record> list) {
		this.list = list;
	}

	public void add(Record record) {
		if (list == null) {
			list = new ArrayList<Record>();
		}
		list.add(record);
		notifyDataSetChanged();
	}

	public void remove(Record record) {
		if (list != null) {
			list.remove(record);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list == null ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are simply the row positions.
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup group) {
		ViewHolder holder = null;
		// Rows are inflated once and their TextViews cached in a ViewHolder tag. Recycled views
		// reuse that holder.
		if (view == null && list.size() != 0) {
			holder = new ViewHolder();
			LayoutInflater inflater = LayoutInflater.from(act);
			view = inflater.inflate(R.layout.layout_item, null);
			holder.tvEnglish = view.findViewById(R.id.tvEnglish);
			holder.tvChinese = view.findViewById(R.id.tvChinese);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		final Object obj = getItem(position);

		if (obj != null) {
			final View currView = view;
			final Record record = (Record) obj;
			final View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// For page 2, row 3 this gives 2*50+3 = 103. notifyDataSetChanged then redraws
					// this list so the selected colour moves to that row.
					selectIndex = pageIndex * FrameworkActivity.page_item_cnt
							+ position;
					notifyDataSetChanged();
					// 获取录音文件是否存在

					if (record.getMedia() != null
							&& record.getMedia().length() > 0
							&& act.isExist(record.getMedia())) {
						act.play(record.getMedia());
					} else {
						// The URL query is the name with space, slash, question mark, comma and
						// dot turned into spaces, split and joined with +. The file name drops
						// those characters instead. For "How are you?" the query becomes
						// How+are+you and the file name becomes Howareyou.
						String dataUrl = getRealUrl(getRealFileName(
								record.getName(), " "));
						String recordFile = getRealFileName(record.getName(), "");
						act.download(recordFile, dataUrl, record);
					}
				}

			};

			View.OnLongClickListener lcListener = new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					act.resetPopupMenuEvent(record);
					act.popMenu.showPopupMenu(currView);
					return true;
				}
			};

			holder.tvEnglish.setText(record.getName());
			holder.tvChinese.setText(record.getLink());

			if (position % 2 == 0) {
				holder.tvEnglish.setBackgroundColor(Color.LTGRAY);
				holder.tvChinese.setBackgroundColor(Color.LTGRAY);
			} else {
				holder.tvEnglish.setBackgroundColor(Color.WHITE);
				holder.tvChinese.setBackgroundColor(Color.WHITE);
			}

			// The selected colour overrides the stripes only when changeColor is on.
			if (changeColor && pageIndex * FrameworkActivity.page_item_cnt
					+ position == selectIndex) {
				holder.tvEnglish.setBackgroundColor(act.getResources().getColor(R.color.item_selected));
				holder.tvChinese.setBackgroundColor(act.getResources().getColor(R.color.item_selected));
			}

			// Listeners are created anew on every bind, so a recycled row acts on its current
			// position and record.
			holder.tvEnglish.setOnClickListener(listener);
			holder.tvChinese.setOnClickListener(listener);
			view.setOnClickListener(listener);

			holder.tvEnglish.setOnLongClickListener(lcListener);
			holder.tvChinese.setOnLongClickListener(lcListener);
			view.setOnLongClickListener(lcListener);
		}

		return view;
	}

	private String getRealUrl(String param) {
		String[] params = param.split(" ");
		StringBuffer sb = new StringBuffer(
				"http://tts-api.com/tts.mp3?q=");
		for (int i = 0, cnt = params.length; i < cnt; i++) {
			if (i != 0) {
				sb.append("+");
			}
			sb.append(params[i]);
		}
		return sb.toString();
	}

	private String getRealFileName(String param, String str) {
		return param.replace(" ", str).replace("/", str).replace("?", str)
				.replace(",", str).replace(".", str);
	}

	class ViewHolder {
		public TextView tvEnglish;
		public TextView tvChinese;
	}

}
