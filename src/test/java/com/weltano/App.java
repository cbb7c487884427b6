package com.weltano;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dormeto.R;
import com.dormeto.framework.FrameworkActivity;
import com.dormeto.util.DbOpenHelper;
import com.dormeto.util.Engine;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Starts the app under Robolectric as Android would, and reads what its screen shows. */
final class App {

	private App() {
	}

	/**
	 * The Application comes from the manifest; Robolectric records the Engine service it starts but
	 * creates none, so that is done here before the activity goes through its lifecycle. The cached
	 * database helper of an earlier test points at that test's files, so it is dropped first. The
	 * shadow player plays only sources it has media info for: each gets a second of sound.
	 */
	static Words300Activity start() throws Exception {
		return start(Words300Activity.class);
	}

	static <T extends Activity> T start(Class<T> activity) throws Exception {
		// instance is private and static, so reflection clears it; getInstance then builds a
		// helper on this test's application.
		Field helper = DbOpenHelper.class.getDeclaredField("instance");
		helper.setAccessible(true);
		helper.set(null, null);
		// Duration 1000 ms and no preparation delay, so prepare completes at once and idling 2 s
		// lets playback finish.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Robolectric.buildService(Engine.class,
				shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService()).create();
		return Robolectric.buildActivity(activity).setup().get();
	}

	/** A column of the named word's row in the database. */
	static String stored(String name, String column) {
		// column is pasted into the SQL, so it must be a column name the test writes; name is
		// bound as a parameter.
		Cursor c = DbOpenHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.rawQuery("SELECT " + column + " FROM record WHERE _name = ?", new String[] {name});
		// Assumes the row exists: with no row moveToFirst is false and getString fails; a NULL
		// column comes back as null.
		c.moveToFirst();
		String value = c.getString(0);
		c.close();
		return value;
	}

	/** Taps an entry of the popup menu that shows last. */
	static void popupClick(Words300Activity act, int id) {
		shadowOf(act.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
		// The click's work is posted to the main looper; idling runs it before the caller checks
		// the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static LinearLayout pageNumbers(FrameworkActivity act) {
		return act.findViewById(R.id.txt_list);
	}

	/** Page index's list, as the activity built it for the pager. */
	static ListView page(Words300Activity act, int index) throws Exception {
		Field lists = FrameworkActivity.class.getDeclaredField("lists");
		lists.setAccessible(true);
		return ((ListView[]) lists.get(act))[index];
	}

	/** Scrolls the list to position, as a user would, and returns the row it shows there. */
	static View row(ListView list, int position) {
		// setSelection takes effect only after layout, hence the idle.
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		// getChildAt counts visible children only: position 30 with first visible 25 gives child
		// 5.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static String text(View row) {
		// Same "english\tchinese" form as the asset's lines, so rows compare directly against the
		// file.
		return ((TextView) row.findViewById(R.id.tvEnglish)).getText() + "\t"
				+ ((TextView) row.findViewById(R.id.tvChinese)).getText();
	}
}
