/*
 * Starts the app through App.start and reaches each feature by taps, then checks the pager, the
 * page-number colours, the cursor animation, the row popup, the favourites list, the link intent
 * and the about dialog. Favourite and sound state is read back from the record table with
 * App.stored, and row text through App.text.
 */
package com.weltano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dormeto.R;
import com.dormeto.util.DbOpenHelper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Changing pages, the row menu, favourites, the link and the about page, each reached from the
 * started app by taps.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesAndMenusTest {

	/**
	 * Works only when the background is a ColorDrawable; any other background throws
	 * ClassCastException.
	 */
	private static int color(View v) {
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	@Test
	public void changePageByNumberAndBySwipe() throws Exception {
		Words300Activity act = App.start();
		LinearLayout numbers = App.pageNumbers(act);
		ViewPager pager = act.findViewById(R.id.viewPager);

		// Tapping the second number moves the pager to item 1; idling the main looper runs the
		// queued page change.
		numbers.getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, pager.getCurrentItem());
		ListView page = App.page(act, 1);
		assertEquals(50, page.getAdapter().getCount());
		// Page 1 holds words 51 to 100, from "day" to "play".
		assertEquals("day\t白天", App.text(App.row(page, 0)));
		assertEquals("play\t玩", App.text(App.row(page, 49)));
		// The chosen number gets an opaque background that differs from the previous one.
		assertEquals(255, Color.alpha(color(numbers.getChildAt(1))));
		assertNotEquals(color(numbers.getChildAt(0)), color(numbers.getChildAt(1)));

		pager.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		page = App.page(act, 2);
		// The last page holds the rest: 122 - 2 * 50 = 22 words.
		assertEquals(22, page.getAdapter().getCount());
		assertEquals("money\t钱", App.text(App.row(page, 21)));
		assertNotEquals(color(numbers.getChildAt(1)), color(numbers.getChildAt(2)));
		// The cursor slides to slot 2: a slot is 320 / 3 px wide on Robolectric's 320 px screen.
		Animation cursor = act.findViewById(R.id.cursor).getAnimation();
		Transformation moved = new Transformation();
		// initialize supplies the sizes the animation needs, and a time far past its end yields
		// its final transform, whose matrix[2] is the x translation.
		cursor.initialize(60, 6, 320, 6);
		cursor.getTransformation(Long.MAX_VALUE / 2, moved);
		float[] matrix = new float[9];
		moved.getMatrix().getValues(matrix);
		assertEquals(2 * 106, matrix[2], 1);
	}

	@Test
	public void rowMenuMarksFavouriteAndClearsTheSound() throws Exception {
		Words300Activity act = App.start();
		File sound = new File(act.getFilesDir(), "words300/banana");
		// Gives banana a one-byte sound file and a _media value; the app is started again so the
		// activity loads the row with _media set.
		Files.write(sound.toPath(), new byte[] {1});
		DbOpenHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL("UPDATE record SET _media = 'banana' WHERE _name = 'banana'");
		act = App.start();

		// Row 1 of the first page is "banana".
		App.row(App.page(act, 0), 1).performLongClick();
		assertTrue(shadowOf(act.getApplication()).getLatestPopupWindow().isShowing());
		App.popupClick(act, R.id.menu_item_favorite);
		// The favourite flag reads back as "1" through getString.
		assertEquals("1", App.stored("banana", "_favorite"));

		App.row(App.page(act, 0), 1).performLongClick();
		App.popupClick(act, R.id.menu_item_clear);
		// Clearing deletes the file and sets _media to an empty string, not NULL.
		assertFalse(sound.exists());
		assertEquals("", App.stored("banana", "_media"));
	}

	@Test
	public void favouritesListCancelsAndGoesBack() throws Exception {
		Words300Activity act = App.start();
		// Marks "apple" (row 0) and "orange" (row 2) as favourites.
		for (int position : new int[] {0, 2}) {
			App.row(App.page(act, 0), position).performLongClick();
			App.popupClick(act, R.id.menu_item_favorite);
		}
		act.findViewById(R.id.btn_menu).performClick();
		App.popupClick(act, R.id.menu_favorite);
		assertEquals(View.GONE, act.findViewById(R.id.layout_pagers).getVisibility());
		ListView favourites = act.findViewById(R.id.list_favorite);
		// Only the two marked words are listed, in page order.
		assertEquals(2, favourites.getAdapter().getCount());
		assertEquals("apple\t苹果", App.text(App.row(favourites, 0)));
		assertEquals("orange\t橙子", App.text(App.row(favourites, 1)));

		App.row(favourites, 0).performLongClick();
		View popup = shadowOf(act.getApplication()).getLatestPopupWindow().getContentView();
		// In the favourites list the popup hides the clear entry, and its favourite entry reads
		// "Cancel".
		assertEquals(View.GONE, popup.findViewById(R.id.menu_item_clear).getVisibility());
		assertEquals("Cancel", ((TextView) popup.findViewById(R.id.menu_item_favorite)).getText().toString());
		App.popupClick(act, R.id.menu_item_favorite);
		assertEquals("0", App.stored("apple", "_favorite"));
		// Cancelling stores "0" and removes the row from the list at once, leaving "orange" first.
		assertEquals(1, favourites.getAdapter().getCount());
		assertEquals("orange\t橙子", App.text(App.row(favourites, 0)));

		// The left bar button shows the pagers again and hides the favourites layout.
		act.findViewById(R.id.bar_left_btn).performClick();
		assertEquals(View.VISIBLE, act.findViewById(R.id.layout_pagers).getVisibility());
		assertEquals(View.GONE, act.findViewById(R.id.layout_favorite).getVisibility());
	}

	@Test
	public void linkOpensTheUrl() throws Exception {
		Words300Activity act = App.start();
		act.findViewById(R.id.btn_menu).performClick();
		App.popupClick(act, R.id.menu_fblink);
		// The link menu starts an ACTION_VIEW intent whose data is the fb_link_url string.
		Intent view = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(act.getString(R.string.fb_link_url), view.getDataString());
	}

	@Test
	public void aboutShowsThePageAndCloses() throws Exception {
		Words300Activity act = App.start();
		act.findViewById(R.id.btn_menu).performClick();
		App.popupClick(act, R.id.menu_aboutus);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		// The dialog's view is a WebView that loads aboutus.html from the assets.
		WebView page = (WebView) shadowOf(about).getView();
		assertEquals("file:///android_asset/aboutus.html", shadowOf(page).getLastLoadedUrl());
		about.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dialog only reads as closed once the main looper has run the dismissal.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(about.isShowing());
	}
}
