/*
 * Checks the password screen and the export screen against the "pw" entry in the app's shared
 * preferences, which holds the MD5 string of the current password or is empty after deletion. The
 * first test walks one password through setting, changing and deleting, with each step starting on
 * the state the step before left behind. The second test presets a password, puts one plain note
 * and one protected checklist note into the shared note list, and expects export to start nothing
 * until the right password is typed into the dialog.
 */
package de.tr.xnote;

import static de.tr.xnote.EditorTest.sharedText;
import static de.tr.xnote.EditorTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasswordExportTest {

	/**
	 * Same preferences file the app keeps its password in; mode 0 is Context.MODE_PRIVATE.
	 */
	private final SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("xnotesettings", 0);

	/**
	 * A fresh activity each time, run through create, start and resume, so it reads the stored
	 * password anew and picks which fields to show.
	 */
	private static XNotePasswordActivity passwordScreen() {
		return Robolectric.buildActivity(XNotePasswordActivity.class).setup().get();
	}

	/**
	 * The current-password field is filled even while hidden; the first saves pass an empty string
	 * for it.
	 */
	private static void save(XNotePasswordActivity screen, String current, String password, String again) {
		type(screen, R.id.et_pw_currentpassword, current);
		type(screen, R.id.et_pw_password, password);
		type(screen, R.id.et_pw_passwordagain, again);
		screen.findViewById(R.id.btn_pw_save).performClick();
	}

	@Test
	public void passwordSetChangeAndDelete() {
		XNotePasswordActivity screen = passwordScreen();
		// With no password stored yet there is nothing to confirm, so the current-password field
		// stays hidden.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.et_pw_currentpassword).getVisibility());
		// Two characters are rejected as too short, while three ("abc") are accepted below.
		save(screen, "", "ab", "ab");
		assertEquals(screen.getString(R.string.pw_toshort), ShadowToast.getTextOfLatestToast());
		save(screen, "", "abc", "abd");
		assertEquals(screen.getString(R.string.pw_notsame), ShadowToast.getTextOfLatestToast());
		// Neither rejected attempt may have written anything.
		assertNull(settings.getString("pw", null));
		save(screen, "", "abc", "abc");
		// Only the MD5 string of the password is stored, never the plain text, and a successful
		// save closes the screen.
		assertEquals(Datamanager.GetMd5String("abc"), settings.getString("pw", null));
		assertTrue(screen.isFinishing());

		screen = passwordScreen();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.et_pw_currentpassword).getVisibility());
		// "abd" is not the stored "abc", so the change is refused and "xyz" is not stored.
		save(screen, "abd", "xyz", "xyz");
		assertEquals(screen.getString(R.string.pw_wrong), ShadowToast.getTextOfLatestToast());
		save(screen, "abc", "xyz", "xyz");
		assertEquals(Datamanager.GetMd5String("xyz"), settings.getString("pw", null));

		screen = passwordScreen();
		shadowOf(screen).clickMenuItem(R.id.delete);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The old password "abc" no longer matches after the change to "xyz", so deletion is
		// refused first.
		type(dialog, R.id.et_dialog_password_header, "abc");
		dialog.findViewById(R.id.btn_password_dialog_ok).performClick();
		assertEquals(screen.getString(R.string.dialog_pw_wrong), ShadowToast.getTextOfLatestToast());
		type(dialog, R.id.et_dialog_password_header, "xyz");
		dialog.findViewById(R.id.btn_password_dialog_ok).performClick();
		// Deleting leaves an empty string under "pw" rather than removing the key.
		assertEquals("", settings.getString("pw", null));
		assertFalse(passwordScreen().findViewById(R.id.tv_pw_currentpassword).isShown());
	}

	@Test
	public void exportSendsAllNotesAfterPasswordForProtected() {
		settings.edit().putString("pw", Datamanager.GetMd5String("abc")).commit();
		Note text = new Note("Einkauf", "Milch", Note.Color.No, Note.NoteType.DefaultNote);
		// A checklist note with no text body; its one item supplies the exported content.
		Note check = new Note("Reise", null, Note.Color.No, Note.NoteType.CheckNote);
		check.checkList = new ArrayList<>(Arrays.asList(new CheckItem()));
		check.checkList.get(0).header = "Pass";
		check.isProtected = true;
		Datamanager.getInstance().noteList = new ArrayList<>(Arrays.asList(text, check));

		ExportActivity screen = Robolectric.buildActivity(ExportActivity.class).setup().get();
		// The export button has no id, so it is reached as the first child of the layout's root
		// view.
		View button = ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		button.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		type(dialog, R.id.et_dialog_password_header, "abd");
		dialog.findViewById(R.id.btn_password_dialog_ok).performClick();
		// A wrong password must not start the share intent.
		assertNull(shadowOf(screen).getNextStartedActivity());

		type(dialog, R.id.et_dialog_password_header, "abc");
		dialog.findViewById(R.id.btn_password_dialog_ok).performClick();
		String all = sharedText(screen);
		assertTrue(all, all.contains("Einkauf: Milch"));
		// A checklist note exports as its title, ": ", a line separator, then its items.
		assertTrue(all, all.contains("Reise: " + System.lineSeparator() + "Pass"));
	}
}
