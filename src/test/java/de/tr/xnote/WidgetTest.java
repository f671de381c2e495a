/*
 * Drives the home-screen widget through Robolectric: two notes are loaded into the shared note
 * list, then a widget is created and the service it starts renders one note at a time with a
 * position counter and a total. Back and forward are sent as broadcasts to WidgetProvider, and the
 * rendered view is read back from the shadow AppWidgetManager after the main looper is drained.
 * The position for each widget is kept in the "widget_settings" preferences, which the second test
 * writes directly to check that stale positions are brought back into range.
 */
package de.tr.xnote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	/**
	 * Reads the visible text of one view inside the rendered widget.
	 */
	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	/**
	 * Sends what the widget's back or forward button sends. Robolectric keeps the very Intent
	 * object that WidgetService reuses for all three buttons, so a tap on the view would carry
	 * the last action set; on a device each PendingIntent holds its own copy.
	 */
	private static void press(Application app, int widgetId, String action) {
		app.sendBroadcast(new Intent(app, WidgetProvider.class).setAction(action).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
		// Runs the queued broadcast and the widget update it causes, so the next read sees the new
		// view.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Application app;
	private ShadowAppWidgetManager widgets;
	private int id;

	@Before
	public void twoNotesAndAWidget() {
		app = RuntimeEnvironment.getApplication();
		// Replaces the singleton's note list, so every test starts from the same two notes.
		Datamanager.getInstance().noteList = new ArrayList<>(Arrays.asList(
				new Note("Eins", "a", Note.Color.No, Note.NoteType.DefaultNote),
				new Note("Zwei", "b", Note.Color.No, Note.NoteType.DefaultNote)));
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		// Creating the widget runs the provider's update, which starts WidgetService; the first
		// test picks that intent up.
		id = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
	}

	@Test
	public void widgetShowsNotesAndBrowses() {
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(WidgetService.class.getName(), start.getComponent().getClassName());
		// Runs the service once with flags 0 and start id 1, which renders the widget.
		Robolectric.buildService(WidgetService.class, start).create().startCommand(0, 1);
		View widget = widgets.getViewFor(id);
		// The counter is 1-based: the first of two notes shows "1" of "2".
		assertEquals("1", text(widget, R.id.tv_widget_counter));
		assertEquals("2", text(widget, R.id.tv_widget_countsum));
		assertEquals("Eins", text(widget, R.id.tv_widget_label));

		press(app, id, "ACTION_CLICK_FORWARD");
		widget = widgets.getViewFor(id);
		assertEquals("2", text(widget, R.id.tv_widget_counter));
		assertEquals("Zwei", text(widget, R.id.tv_widget_label));
		// Forward on the last note does not wrap around; the counter stays at 2.
		press(app, id, "ACTION_CLICK_FORWARD");
		assertEquals("2", text(widgets.getViewFor(id), R.id.tv_widget_counter));

		press(app, id, "ACTION_CLICK_BACK");
		widget = widgets.getViewFor(id);
		assertEquals("1", text(widget, R.id.tv_widget_counter));
		assertEquals("Eins", text(widget, R.id.tv_widget_label));

		widget.findViewById(R.id.tv_widget_label).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Tapping the note title opens the main note activity.
		assertEquals(XNoteActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void positionLeftPastTheListAfterDeletesStaysWithinIt() {
		// Positions are stored per widget under "currentCounter_" plus the widget id.
		SharedPreferences positions = app.getSharedPreferences("widget_settings", 0);

		// five notes were shown, three deleted since
		positions.edit().putInt("currentCounter_" + id, 5).commit();
		// With only two notes, forward from a stored 5 lands on the last note, "Zwei".
		press(app, id, "ACTION_CLICK_FORWARD");
		assertEquals("Zwei", text(widgets.getViewFor(id), R.id.tv_widget_label));
		positions.edit().putInt("currentCounter_" + id, 5).commit();
		// Back from 5 also shows "Zwei", the second of two notes.
		press(app, id, "ACTION_CLICK_BACK");
		assertEquals("Zwei", text(widgets.getViewFor(id), R.id.tv_widget_label));

		// 0, as the service leaves it while there are no notes
		positions.edit().putInt("currentCounter_" + id, 0).commit();
		// Back from 0 stays at the first note and shows counter "1".
		press(app, id, "ACTION_CLICK_BACK");
		assertEquals("1", text(widgets.getViewFor(id), R.id.tv_widget_counter));
		assertEquals("Eins", text(widgets.getViewFor(id), R.id.tv_widget_label));
	}
}
