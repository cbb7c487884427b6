package com.dormeto.framework;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Shows one page view per position; the views are built once by the activity and only added to
 * or removed from the pager here.
 */
public class ViewPagerAdapter extends PagerAdapter {

	private List<View> views = null;

	public ViewPagerAdapter(List<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		// instantiateItem returns the page view itself as the key, so a page matches only its own
		// view, by identity.
		return view == obj;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(views.get(position));
		return views.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object obj) {
		// The view stays in the list, so a later instantiateItem for this position adds the same
		// view again.
		container.removeView(views.get(position));
	}
}
