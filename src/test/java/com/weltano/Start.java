package com.weltano;

import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dormeto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric (not one of the tests): mvn -q test -Dtest=Start. It prints
 * the page numbers and the rows of the page the pager shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		Words300Activity act = App.start();
		LinearLayout numbers = App.pageNumbers(act);
		StringBuilder sb = new StringBuilder("pages:");
		for (int i = 0; i < numbers.getChildCount(); i++) {
			sb.append(' ').append(((TextView) numbers.getChildAt(i)).getText());
		}
		int current = ((ViewPager) act.findViewById(R.id.viewPager)).getCurrentItem();
		// The pager index starts at 0; adding 1 prints it as the page numbers label it.
		sb.append("\npage ").append(current + 1).append(":\n");
		ListView list = App.page(act, current);
		// The list builds views only for visible rows, so row() scrolls to each one before reading
		// it.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			sb.append(App.text(App.row(list, i))).append('\n');
		}
		System.out.print(sb);
	}
}
