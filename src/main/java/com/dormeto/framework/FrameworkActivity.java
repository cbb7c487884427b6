/*
 * Shows word records as numbered pages of a ViewPager, 50 per page, with a banner ad, a favourites
 * list and two popup menus. A subclass must call the three setters before onCreate, because
 * onCreate at once reads the asset name, ad unit id and storage root they set. Records come from
 * RecordDao, or from a tab-separated asset on the first run, and are sliced into one
 * FrameworkAdapter per page. Tapping a row plays a cached audio file or downloads one through the
 * Engine thread pool, then stores its file name on the record. changeLayout switches between the
 * pages and a favourites list reloaded from the database, and bDisplayStatus decides what the
 * long-press menu offers.
 */
package com.dormeto.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.dormeto.R;
import com.dormeto.util.Engine;
import com.dormeto.util.ExCachedThreadPool;
import com.dormeto.util.PopupMenu;
import com.dormeto.util.Record;
import com.dormeto.util.RecordDao;
import com.dormeto.util.Util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.EncodingUtils;

public class FrameworkActivity extends Activity {

	/**
	 * Records per page. Both the page slicing here and the adapter's selection index use it, so a
	 * record's global position is page * 50 + row.
	 */
	public static final int page_item_cnt = 50;

	/**
	 * All three stay null until the subclass setters run, and onCreate reads every one of them, so
	 * the setters must come before super.onCreate.
	 */
	private String AD_UNIT_ID = null;
	private String RES_NAME = null;
	private String DEFAULT_ROOT = null;

	private ViewPager pager;// 页卡内容
	private List<View> views;// Tab页面列表
	private ListView lists[];
	private FrameworkAdapter adapters[];

	/**
	 * Every record in load order. The per-page adapters get their own sublists filled from it in
	 * initPages.
	 */
	private List<Record> data = null;
	private TextView txts[];

	/**
	 * Page count from initPageSize. It stays 0 when no data loaded, which leaves no lists and no
	 * tab labels.
	 */
	private int pages = 0;
	/**
	 * Last selected page. onPageSelected reads it before overwriting it so the cursor animation
	 * starts from the old slot.
	 */
	private int pageIndex = 0;
	private int offset = 0;// 动画图片偏移量

	private int bmpW;// 动画图片宽度
	private LinearLayout banner;
	private ImageView cursor;// 动画图片
	public PopupMenu popMenu = null;
	private TextView tvClear = null;
	private TextView tvFavorite = null;

	private MediaPlayer player = null;
	/**
	 * Directory prefix for audio files, set by initParams. File names are concatenated onto it
	 * with no separator added here.
	 */
	private String dirRoot = null;
	private Button btnMenu;
	private LinearLayout layout_pagers;
	private RelativeLayout header;
	private LinearLayout layout_favorite;
	private RelativeLayout header_main;
	private RelativeLayout header_favorite;
	private AdView mAdView;
	private ListView view_Favorite;
	private FrameworkAdapter adapter_Favorite;
	/**
	 * True while the paged lists show and false while the favourites list shows.
	 * resetPopupMenuEvent reads it to decide whether the menu adds or removes a favourite.
	 */
	private boolean bDisplayStatus = true;

	private PopupMenu mainMenu = null;

	public void setUnitId(String id) {
		AD_UNIT_ID = id;
	}

	public void setResName(String resName) {
		RES_NAME = resName;
	}

	public void setDefaultRoot(String root) {
		DEFAULT_ROOT = root;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_framework);
		// The order matters. initData must fill data before initPageSize counts pages, initCursor
		// needs pages for its offset, initPages needs pages, data and the pager from initViews,
		// and initAd adds its view to the banner found in initViews.
		initViews();
		initData();
		initPageSize();
		initCursor();
		initPages();
		initAd();
		initParams();
		initPopupMenu();
		initFavorite();
		initMainMenu();
	}

	private void initAd() {
		// The ad view is built in code and appended to the banner container, using whatever
		// setUnitId stored.
		mAdView = new AdView(getApplicationContext());
		mAdView.setAdUnitId(AD_UNIT_ID);
		mAdView.setAdSize(AdSize.BANNER);

		AdRequest adRequest = new AdRequest.Builder()

				// Requests test ads on the emulator.
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)

				.build();

		mAdView.loadAd(adRequest);
		banner.addView(mAdView);
	}

	private void initViews() {
		header = findViewById(R.id.header);
		banner = findViewById(R.id.banner);
		pager = findViewById(R.id.viewPager);
		views = new ArrayList<View>();
	}

	/**
	 * On the first run each asset line is split on a tab into name and link, and inserted so later
	 * runs read from the database instead. A line without a tab is skipped.
	 */
	private void initData() {
		RecordDao dao = new RecordDao(getApplicationContext());
		// hasInit picks the source. On later runs all records come from the database with an empty
		// where clause.
		if (dao.hasInit()) {
			data = dao.getRecords(getApplicationContext(), "");
		} else {
			InputStream is = null;
			try {
				is = getAssets().open(RES_NAME);
				if (is != null) {
					DataInputStream dis = new DataInputStream(is);
					// available() is taken as the whole asset length, and a single read fills the
					// buffer before it is decoded as UTF-8 and split into lines.
					int len = dis.available();
					byte[] buffer = new byte[len];
					dis.read(buffer);
					String res = EncodingUtils.getString(buffer, "UTF-8");
					String[] list = res.split("\n");
					data = new ArrayList<Record>();
					for (int i = 0, cnt = list.length; i < cnt; i++) {
						String[] params = list[i].split("\t");
						if (params.length < 2)
							continue;
						Record record = new Record();
						record.setName(params[0]);
						record.setLink(params[1]);
						record.setFavorite(false);
						// The id returned by the DAO is kept on the record, which the later
						// dao.update calls pass back.
						int id = dao.insert(record);
						record.setId(id);
						data.add(record);
					}
				}
			} catch (Exception e) {
			} finally {
				// The stream is closed whatever happened. An exception while reading is not
				// reported and leaves data holding only the records built so far, or null if the
				// asset could not be opened.
				try {
					if (is != null)
						is.close();
				} catch (Exception e) {
				}
			}
		}
	}

	private void initPageSize() {
		if (data != null) {
			// Ceiling division: 120 records give 120 / 50 = 2 plus 1 for the remainder of 20, so 3
			// pages, while 100 records give exactly 2. With null data, pages stays 0.
			this.pages = data.size() / page_item_cnt + (data.size() % page_item_cnt > 0 ? 1 : 0);
		}
	}

	private void initPages() {
		views = new ArrayList<View>();

		// 支持多的list
		lists = new ListView[pages];
		adapters = new FrameworkAdapter[pages];
		for (int i = 0; i < pages; i++) {
			// Each page gets its own inflated list view and its own adapter, which knows its page
			// index for selection arithmetic.
			View view = getLayoutInflater().inflate(R.layout.layout_list, null);
			views.add(view);
			lists[i] = view.findViewById(R.id.list);

			adapters[i] = new FrameworkAdapter(this, i);
			List<Record> curr = new ArrayList<Record>();
			// Copies records i*50 up to i*50+49 and stops at the end of data. For 120 records,
			// page 2 holds indexes 100 to 119.
			for (int j = 0, cnt = data.size(); j < page_item_cnt && i * page_item_cnt + j < cnt; j++) {
				curr.add(data.get(i * page_item_cnt + j));
			}
			adapters[i].setList(curr);
			lists[i].setAdapter(adapters[i]);

		}

		// The tab labels must exist before initCurrent(0), because that call recolours each of
		// them.
		initTextView(pages);
		pager.setAdapter(new ViewPagerAdapter(views));
		// The listener computes its slot step from offset and bmpW when it is constructed, so
		// initCursor must already have run.
		pager.setOnPageChangeListener(new ViewPageChangeListener());
		initCurrent(0);
	}

	private void initTextView(int list_cnt) {
		LinearLayout layout = findViewById(R.id.txt_list);
		// One clickable number label per page. Weight 1 makes the labels share the row width
		// equally.
		txts = new TextView[list_cnt];
		for (int i = 0; i < list_cnt; i++) {
			txts[i] = new TextView(this);
			txts[i].setText(String.valueOf(i + 1));// 数字
			txts[i].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
			txts[i].setBackgroundColor(0xfff1f1f1);
			txts[i].setGravity(Gravity.CENTER_HORIZONTAL
					| Gravity.CENTER_VERTICAL);
			txts[i].setTextSize(24);
			layout.addView(txts[i]);
			// index is copied into a final local so each click listener jumps to its own page.
			final int index = i;
			txts[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					initCurrent(index);
				}
			});
		}
	}

	private void initCursor() {
		this.cursor = findViewById(R.id.cursor);
		// Only the bitmap's width is used, to centre the cursor in a slot.
		this.bmpW = BitmapFactory.decodeResource(getResources(),
				R.drawable.tab).getWidth();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;
		// This centres the tab bitmap in one page's slot: a 480 px screen, 3 pages and a 60 px
		// bitmap give (160 - 60) / 2 = 50. With no pages the cursor stays at 0.
		offset = pages == 0 ? 0 : (screenW / pages - bmpW) / 2;

		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		cursor.setImageMatrix(matrix);// 设置动画初始位置
	}

	/**
	 * Records the page, moves the pager to it and highlights its tab label. Tab clicks and
	 * onPageSelected both call it.
	 */
	private void initPageSelect(int page_index) {
		pageIndex = page_index;
		pager.setCurrentItem(page_index);
		for (int i = 0; i < pages; i++) {
			txts[i].setBackgroundColor(i == pageIndex ? 0xff4dd464 : 0xff00ff00);
		}
	}

	/**
	 * Jump used by tab clicks and at start-up. It goes through initPageSelect so pageIndex and the
	 * tab colours follow the pager.
	 */
	private void initCurrent(int index) {
		initPageSelect(index);
		pager.setCurrentItem(index);
	}

	@Override
	public void onPause() {
		// The ad view follows the activity lifecycle. It is paused before super.onPause, resumed
		// after super.onResume and destroyed before super.onDestroy.
		if (mAdView != null)
			mAdView.pause();

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mAdView != null)
			mAdView.resume();
	}

	@Override
	public void onDestroy() {
		if (mAdView != null)
			mAdView.destroy();

		super.onDestroy();
	}

	/**
	 * Checks for a file under dirRoot, and any exception counts as not existing. The adapter calls
	 * it to choose between playing and downloading.
	 */
	public boolean isExist(String file) {
		boolean res = false;
		try {
			res = Util.isExist(dirRoot + file);
		} catch (Exception ep) {
		}
		return res;
	}

	private void initParams() {
		// Every file path in play, download, isExist and the clear menu item is dirRoot followed
		// by a name.
		dirRoot = Util.createPath(this, DEFAULT_ROOT);
		Util.dirExist(dirRoot);
	}

	/**
	 * Fetches url on the Engine pool. On success it writes the bytes under dirRoot, plays them and
	 * saves the file name on the record, so the next tap finds the file through isExist and plays
	 * it without downloading.
	 */
	public void download(final String fileName, final String url,
			final Record record) {
		Engine.getInstance().getThreadPool()
				.appendGetTask(url, new ExCachedThreadPool.IHttpCallback() {
					@Override
					public void onSuccess(int code, String desc, byte[] data) {
						try {
							String currFile = dirRoot + fileName;
							// An exception while saving or updating is swallowed. If saveFile
							// throws, setMedia never runs and the next tap downloads again.
							Util.saveFile(currFile, data);
							play(fileName);
							record.setMedia(fileName);
							RecordDao dao = new RecordDao(
									getApplicationContext());
							dao.update(record);
						} catch (Exception ep) {
						}
					}

					@Override
					public void onError(int code, String desc) {
						// Failures are only printed to standard output, and the record is left
						// unchanged.
						System.out.println("====>" + code + "    ==>" + desc);
					}
				});
	}

	public void play(String fileName) {
		try {
			String currFile = dirRoot + fileName;
			// 播放录制的声音
			if (player == null) {
				// A single MediaPlayer is reused and reset before each new source.
				player = new MediaPlayer();
			}
			player.reset();
			File file = new File(currFile);
			FileInputStream fis = new FileInputStream(file);
			player.setDataSource(fis.getFD());
			fis.close();
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// 播放结束
				}
			});

			// After reset the player is idle, so this branch prepares synchronously and then
			// starts the new file. Any failure in play is swallowed silently.
			if (!player.isPlaying()) {
				player.prepare();
				player.start();
			}
		} catch (Exception ep) {
		}
	}

	private void initPopupMenu() {
		// One popup is shared by every row. resetPopupMenuEvent rebinds its items to the pressed
		// record before each show.
		popMenu = new PopupMenu(this);
		popMenu.initPopupMenu(R.layout.layout_popup_menu, false);
	}

	/**
	 * Called on each long press. It replaces both item listeners so they act on this record, then
	 * sets the clear item's visibility and the favourite label from bDisplayStatus.
	 */
	public void resetPopupMenuEvent(final Record record) {
		tvClear = (TextView) popMenu.getItemById(R.id.menu_item_clear);
		tvClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popMenu.closePopupMenu();
				// 删除文件
				if (record.getMedia() != null && record.getMedia().length() > 0) {
					Util.removeFile(dirRoot + record.getMedia());
				}
				record.setMedia("");
				RecordDao dao = new RecordDao(getApplicationContext());
				dao.update(record);
			}
		});

		tvFavorite = (TextView) popMenu.getItemById(R.id.menu_item_favorite);
		tvFavorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popMenu.closePopupMenu();
				// In the paged view this marks the record as a favourite. In the favourites view
				// bDisplayStatus is false, so it unmarks the record and drops it from the visible
				// list.
				record.setFavorite(bDisplayStatus);
				RecordDao dao = new RecordDao(getApplicationContext());
				dao.update(record);
				// 如果是取消收藏，移除数据
				if (!bDisplayStatus) {
					adapter_Favorite.remove(record);
				}
			}
		});

		if (bDisplayStatus) {
			tvClear.setVisibility(View.VISIBLE);
			tvFavorite.setText(getResources().getString(R.string.menu_item_favorite));
		} else {
			tvClear.setVisibility(View.GONE);
			tvFavorite.setText(getResources().getString(R.string.menu_item_cancel));
		}
	}

	public class ViewPageChangeListener implements ViewPager.OnPageChangeListener {
		int pages = 0;
		int one = offset * 2 + bmpW;// 页卡1 -> 页卡2 偏移量
		int two = one * pages;

		public ViewPageChangeListener() {
			// one is the pixel step between neighbouring tab slots. With offset 50 and a 60 px
			// bitmap it is 50*2+60 = 160, which is the slot width.
			this.one = offset * 2 + bmpW;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int index) {
			// The translation starts from pageIndex before initPageSelect overwrites it with the
			// new index, so on a swipe the cursor slides from the old slot to the new one.
			Animation animation = new TranslateAnimation(one * pageIndex,
					one * index, 0, 0);
			initPageSelect(index);
			animation.setFillAfter(true);// True:图片停在动画结束位置
			animation.setDuration(300);
			cursor.startAnimation(animation);
		}
	}

	/**
	 * Wires the favourites screen. The back button returns to the pages, the menu button opens the
	 * main menu, and the favourites list gets its own adapter.
	 */
	private void initFavorite() {
		layout_pagers = findViewById(R.id.layout_pagers);
		layout_favorite = findViewById(R.id.layout_favorite);
		header_main = findViewById(R.id.header_main);
		header_favorite = findViewById(R.id.header_favorite);
		View back = findViewById(R.id.bar_left_btn);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeLayout(true);
			}
		});

		btnMenu = findViewById(R.id.btn_menu);
		btnMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainMenu.showPopupMenu(v);
			}
		});

		view_Favorite = findViewById(R.id.list_favorite);

		// Page index 0 here only feeds the selection arithmetic, and setChangeColor(false) keeps
		// that from colouring any row.
		adapter_Favorite = new FrameworkAdapter(this, 0);
		adapter_Favorite.setChangeColor(false);
		view_Favorite.setAdapter(adapter_Favorite);

		adapter_Favorite.notifyDataSetChanged();
	}

	private void changeLayout(boolean b) {
		// bDisplayStatus is set first so the next long press builds the matching menu. true shows
		// the pages and main header, and false shows the favourites.
		bDisplayStatus = b;
		if (b) {
			layout_pagers.setVisibility(View.VISIBLE);
			layout_favorite.setVisibility(View.GONE);
			header_main.setVisibility(View.VISIBLE);
			header_favorite.setVisibility(View.GONE);
		} else {
			// Favourites are reloaded from the database on every switch, selecting rows whose
			// favourite column is 1.
			String where = String.format(" WHERE %s=1 ", RecordDao.COLUMN_FAVORITE);
			RecordDao dao = new RecordDao(getApplicationContext());
			adapter_Favorite.setList(dao.getRecords(getApplicationContext(), where));
			layout_favorite.setVisibility(View.VISIBLE);
			adapter_Favorite.notifyDataSetChanged();
			header_favorite.setVisibility(View.VISIBLE);
			layout_pagers.setVisibility(View.GONE);
			header_main.setVisibility(View.GONE);
		}
	}

	/**
	 * Binds the main menu items. Favourites switches the layout, the link item opens a URL from
	 * resources with ACTION_VIEW, and about shows a bundled HTML page in a dialog.
	 */
	private void initMainMenu() {
		mainMenu = new PopupMenu(this);
		mainMenu.initPopupMenu(R.layout.layout_menus, true);
		View tvFavorite = mainMenu.getItemById(R.id.menu_favorite);
		tvFavorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mainMenu.closePopupMenu();
				changeLayout(false);
			}
		});
		View tvFblink = mainMenu.getItemById(R.id.menu_fblink);
		tvFblink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainMenu.closePopupMenu();
				Uri uri = Uri.parse(getResources().getString(R.string.fb_link_url));
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
			}
		});
		View tvAboutus = mainMenu.getItemById(R.id.menu_aboutus);
		tvAboutus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainMenu.closePopupMenu();

				// A new WebView is built on each click from the application context. It loads
				// aboutus.html from the assets with JavaScript on and caching off.
				WebView wv = new WebView(getApplicationContext());
		        WebSettings ws = wv.getSettings();
		        ws.setJavaScriptEnabled(true);
		        ws.setPluginState(WebSettings.PluginState.ON);
		        ws.setDefaultTextEncodingName("UTF-8");
		        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
		        wv.loadUrl("file:///android_asset/aboutus.html");
		        
		        // The dialog needs the activity as its context, not the application context used
		        // for the WebView.
		        AlertDialog.Builder builder = new AlertDialog.Builder(FrameworkActivity.this);
				builder.setView(wv);
				builder.setCancelable(true);
				builder.setPositiveButton(getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				builder.show();
			}
		});
	}
}
