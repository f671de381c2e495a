/*
 * Robolectric tests for the start screen. They cover listing notes read from data.txt with title
 * colour, type icon, lock icon and update text, adding a note through the menu and finding it
 * after a restart, opening a protected note only with the right password, pinning by long press,
 * the font size setting, the rating prompt, and starting empty when data.txt is damaged. Setup
 * writes two notes to data.txt and clears the shared list, so each launch loads from the file.
 * shownList drains the main looper and lays the list out at a fixed size so its rows exist as
 * children.
 */
package de.tr.xnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	private Context context;

	@Before
	public void saveTwoNotes() throws Exception {
		context = RuntimeEnvironment.getApplication();
		Note first = new Note("Einkauf", "Milch", Note.Color.Blue, Note.NoteType.DefaultNote);
		Note second = new Note("Geheim", "1234", Note.Color.No, Note.NoteType.CheckNote);
		// The second note is protected and a checklist, so it exercises the lock icon, the
		// password path and the check editor.
		second.isProtected = true;
		second.checkList = new ArrayList<>();
		ObjectOutputStream os = new ObjectOutputStream(context.openFileOutput("data.txt", Context.MODE_PRIVATE));
		os.writeObject(new ArrayList<>(Arrays.asList(first, second)));
		os.close();
		// Cleared so each test's launcher shows what it loads from data.txt, not a list left by an
		// earlier test.
		Datamanager.getInstance().noteList = null;
	}

	static ListView shownList(XNoteActivity launcher) {
		// Runs work posted to the main looper, such as the adapter's row updates, before the
		// layout.
		shadowOf(Looper.getMainLooper()).idle();
		ListView lv = (ListView) launcher.findViewById(R.id.lv_notes);
		// A ListView creates its row children only during layout. A 480 by 800 pixel frame holds
		// every row these tests look at.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
		return lv;
	}

	private static TextView title(ListView lv, int position) {
		// getChildAt counts visible rows, which match list positions only while the list is
		// scrolled to the top, as it is here.
		return (TextView) lv.getChildAt(position).findViewById(R.id.tv_item_title);
	}

	@Test
	public void startListsSavedNotes() {
		XNoteActivity launcher = Robolectric.buildActivity(XNoteActivity.class).setup().get();
		ListView lv = shownList(launcher);

		assertEquals(2, lv.getChildCount());
		assertEquals("Einkauf", title(lv, 0).getText().toString());
		// The Blue colour of the first note is expected to show as the colorBlue resource on its
		// title.
		assertEquals(context.getColor(R.color.colorBlue), title(lv, 0).getCurrentTextColor());
		assertEquals(R.drawable.note, shadowOf(((ImageView) lv.getChildAt(0).findViewById(R.id.tv_item_image)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.notecheck, shadowOf(((ImageView) lv.getChildAt(1).findViewById(R.id.tv_item_image)).getDrawable()).getCreatedFromResId());
		// A null drawable means no lock icon, so only the protected second row has one.
		assertNull(((ImageView) lv.getChildAt(0).findViewById(R.id.tv_item_protect)).getDrawable());
		assertNotNull(((ImageView) lv.getChildAt(1).findViewById(R.id.tv_item_protect)).getDrawable());
		assertFalse(((TextView) lv.getChildAt(0).findViewById(R.id.tv_item_update)).getText().toString().isEmpty());
	}

	@Test
	public void newNoteFromMenuSurvivesRestart() {
		ActivityController<XNoteActivity> controller = Robolectric.buildActivity(XNoteActivity.class).setup();
		shadowOf(controller.get()).clickMenuItem(R.id.new_note);
		Intent started = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(XNoteEditActivity.class.getName(), started.getComponent().getClassName());

		// The pause comes before the editor runs, so the later resume calls onResume, which saves
		// and shows the list.
		controller.pause();
		XNoteEditActivity editor = Robolectric.buildActivity(XNoteEditActivity.class, started).setup().get();
		((EditText) editor.findViewById(R.id.et_betreff)).setText("Neu");
		editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Resume runs saveAndShowNotes, which writes all three notes to data.txt.
		controller.resume();

		// Clearing the list makes the new launcher read the file, which proves the write happened.
		Datamanager.getInstance().noteList = null;
		ListView lv = shownList(Robolectric.buildActivity(XNoteActivity.class).setup().get());
		assertEquals(3, lv.getChildCount());
		// No note is pinned, and the stable sort keeps the new note last at position 2.
		assertEquals("Neu", title(lv, 2).getText().toString());
	}

	@Test
	public void protectedNoteOpensOnlyWithPassword() {
		// The test writes the preference file and key that it expects the Datamanager constants to
		// name, storing the hash of the password, not its text.
		context.getSharedPreferences("xnotesettings", 0).edit().putString("pw", Datamanager.GetMd5String("geheim")).commit();
		XNoteActivity launcher = Robolectric.buildActivity(XNoteActivity.class).setup().get();
		ListView lv = shownList(launcher);

		shadowOf(lv).performItemClick(1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_dialog_password_header)).setText("falsch");
		dialog.findViewById(R.id.btn_password_dialog_ok).performClick();
		assertEquals(context.getString(R.string.dialog_pw_wrong), ShadowToast.getTextOfLatestToast());
		// A wrong password starts no activity.
		assertNull(shadowOf(launcher).getNextStartedActivity());

		((EditText) dialog.findViewById(R.id.et_dialog_password_header)).setText("geheim");
		dialog.findViewById(R.id.btn_password_dialog_ok).performClick();
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(XnoteCheckActivity.class.getName(), started.getComponent().getClassName());
		// The started intent carries position 1, where the protected note sits.
		assertEquals(1, started.getIntExtra("index", -1));
		assertTrue(started.getBooleanExtra("isEdit", false));

		// an open note goes straight to its editor
		shadowOf(lv).performItemClick(0);
		assertEquals(XNoteEditActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void longPressPinsNoteFirst() {
		XNoteActivity launcher = Robolectric.buildActivity(XNoteActivity.class).setup().get();
		ListView lv = shownList(launcher);
		// The listener is called directly with position 1, the unpinned second note.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(1), 1, 1);

		// The list is laid out again, because the save replaced the adapter.
		lv = shownList(launcher);
		assertEquals("Geheim", title(lv, 0).getText().toString());
		assertNotNull(((ImageView) lv.getChildAt(0).findViewById(R.id.tv_item_pin)).getDrawable());
		// Only the pinned note, now first, shows the pin icon.
		assertNull(((ImageView) lv.getChildAt(1).findViewById(R.id.tv_item_pin)).getDrawable());
	}

	@Test
	public void fontSizeSettingReachesListRow() {
		ActivityController<XNoteActivity> controller = Robolectric.buildActivity(XNoteActivity.class).setup();
		shadowOf(controller.get()).clickMenuItem(R.id.settings);
		Intent started = shadowOf(controller.get()).getNextStartedActivity();

		controller.pause();
		// The settings screen is built from the intent the menu started, as the real launcher
		// would open it.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
		((ListPreference) settings.findPreference("PREF_FONTSIZE_LIST")).setValue("1");
		// Resume binds a new adapter, so the changed size reaches the rows.
		controller.resume();

		// applyDimension turns 25sp into pixels with the display metrics, the unit that
		// getTextSize returns.
		float large = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 25, context.getResources().getDisplayMetrics());
		assertEquals(large, title(shownList(controller.get()), 0).getTextSize(), 0.01);
	}

	@Test
	public void ratingPromptOnFifthStartAfterThreeDays() {
		SharedPreferences rater = context.getSharedPreferences("apprater", 0);
		// 4 * 24 * 60 * 60 * 1000 is 345600000 ms, so the first start lies four days back, with
		// three starts already counted.
		rater.edit().putLong("start_count", 3).putLong("date_firstStart", System.currentTimeMillis() - 4L * 24 * 60 * 60 * 1000).commit();

		// This is the fourth counted start, and no dialog is expected yet.
		Robolectric.buildActivity(XNoteActivity.class).setup();
		assertNull(ShadowDialog.getLatestDialog());

		Robolectric.buildActivity(XNoteActivity.class).setup();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The prompt's views are found by child index, and the third child is expected to be the
		// decline button.
		LinearLayout prompt = (LinearLayout) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(context.getString(R.string.apprater_no), ((Button) prompt.getChildAt(2)).getText().toString());
		// Pressing No closes the prompt.
		prompt.getChildAt(2).performClick();
		assertFalse(dialog.isShowing());

		Robolectric.buildActivity(XNoteActivity.class).setup();
		// After No, a further start shows no new dialog, so the count of shown dialogs stays at
		// one.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void damagedNotesFileStartsWithEmptyList() throws Exception {
		// Three bytes cannot be a Java serialization stream, so loading must fail and leave an
		// empty list.
		Files.write(new File(context.getFilesDir(), "data.txt").toPath(), new byte[] {1, 2, 3});
		assertEquals(0, shownList(Robolectric.buildActivity(XNoteActivity.class).setup().get()).getChildCount());
	}
}
