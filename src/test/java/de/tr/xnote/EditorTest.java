/*
 * Robolectric tests for the plain text note editor. They cover saving on back with title, content
 * and colour, the default title for a blank one, deleting, the password prompt when protection is
 * set on save, taking and browsing camera pictures, keeping pictures across recreation, and
 * sharing. The static helpers open an editor with isEdit and index 0, press back, type into an
 * activity or dialog, and read the text given to the share chooser. ListEditorTest reuses these
 * helpers. Each test starts from an empty shared note list.
 */
package de.tr.xnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

	@Before
	public void emptyList() {
		// Datamanager keeps its list between tests, so each test starts empty and index 0 is the
		// first note that test saves.
		Datamanager.getInstance().noteList = new ArrayList<>();
	}

	static <T extends Activity> T open(Class<T> editor, boolean isEdit) {
		// The index is always 0, so with isEdit true the editor opens the first note in the shared
		// list.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), editor).putExtra("isEdit", isEdit).putExtra("index", 0);
		// setup() runs the activity through create, start and resume, so the views and menu exist
		// when the method returns.
		return Robolectric.buildActivity(editor, intent).setup().get();
	}

	static void back(Activity editor) {
		// The key event goes straight to onKeyDown. The editors use this back key to save and
		// finish.
		editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	static void type(Object root, int id, String text) {
		// Dialog and Activity share no type that declares findViewById, hence the separate casts.
		View view = root instanceof Dialog ? ((Dialog) root).findViewById(id) : ((Activity) root).findViewById(id);
		((EditText) view).setText(text);
	}

	/** The text that the editor's share menu hands to the chooser. */
	static String sharedText(Activity editor) {
		// getNextStartedActivity takes the intent off Robolectric's queue, so a later call sees
		// the next start.
		Intent chooser = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void textNoteIsSavedColouredAndDeleted() {
		XNoteEditActivity editor = open(XNoteEditActivity.class, false);
		type(editor, R.id.et_betreff, "Einkauf");
		type(editor, R.id.et_content, "Milch holen");
		shadowOf(editor).clickMenuItem(R.id.colorBlue);
		back(editor);
		// isFinishing shows that back closed the editor after saving.
		assertTrue(editor.isFinishing());

		Note note = Datamanager.getInstance().noteList.get(0);
		assertEquals("Einkauf", note.header);
		assertEquals("Milch holen", note.content);
		assertEquals(Note.Color.Blue, note.color);

		editor = open(XNoteEditActivity.class, true);
		assertEquals("Milch holen", ((EditText) editor.findViewById(R.id.et_content)).getText().toString());
		// A single space counts as a blank title, which is expected to be replaced by the
		// notiz_default string.
		type(editor, R.id.et_betreff, " ");
		back(editor);
		assertEquals(editor.getString(R.string.notiz_default), note.header);

		// Delete from the menu of the editor opened at index 0 removes that note from the shared
		// list.
		shadowOf(open(XNoteEditActivity.class, true)).clickMenuItem(R.id.delete);
		assertTrue(Datamanager.getInstance().noteList.isEmpty());
	}

	@Test
	public void protectOnSaveAsksForPassword() {
		XNoteEditActivity editor = open(XNoteEditActivity.class, false);
		((CheckBox) editor.findViewById(R.id.cb_protect)).setChecked(true);
		// With protection checked, back shows the password dialog instead of saving at once.
		back(editor);
		Dialog dialog = ShadowDialog.getLatestDialog();
		type(dialog, R.id.et_dialog_password_header, "falsch");
		dialog.findViewById(R.id.btn_password_dialog_ok).performClick();
		assertEquals(editor.getString(R.string.dialog_pw_wrong), ShadowToast.getTextOfLatestToast());
		// A wrong entry gives the wrong-password toast and nothing is saved yet.
		assertTrue(Datamanager.getInstance().noteList.isEmpty());

		// no password set yet: the empty one
		type(dialog, R.id.et_dialog_password_header, "");
		dialog.findViewById(R.id.btn_password_dialog_ok).performClick();
		// The empty entry matches because no password is stored, so the note is saved with
		// isProtected true.
		assertTrue(Datamanager.getInstance().noteList.get(0).isProtected);
	}

	private static byte[] png(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 does not change the output. Only the size
		// differs between calls.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Taps the camera button and answers the capture with a picture of the given size. */
	private static void takePicture(XNoteEditActivity editor, int width, int height) {
		editor.findViewById(R.id.ib_camera).performClick();
		// The capture intent carries the output Uri. Registering PNG bytes for that Uri lets the
		// editor read a picture as if the camera had written it.
		Intent capture = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri uri = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		shadowOf(editor.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png(width, height)));
		// RESULT_OK with null data is enough, because the picture arrives through the output Uri.
		shadowOf(editor).receiveResult(capture, Activity.RESULT_OK, null);
	}

	private static String shownPath(XNoteEditActivity editor) {
		Bitmap shown = ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.iv_picture)).getDrawable()).getBitmap();
		// getCreatedFromPath tells which file the shown bitmap was decoded from, so the tests can
		// check which picture is displayed.
		return shadowOf(shown).getCreatedFromPath();
	}

	@Test
	public void cameraPicturesAreSavedBrowsedAndDeleted() throws Exception {
		XNoteEditActivity editor = open(XNoteEditActivity.class, false);
		// Storage permission is granted, but there is no camera feature yet, so the first tap must
		// end in the no_camera toast.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		editor.findViewById(R.id.ib_camera).performClick();
		assertEquals(editor.getString(R.string.no_camera), ShadowToast.getTextOfLatestToast());

		shadowOf(editor.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		takePicture(editor, 20, 30);
		Thread.sleep(1100); // pictures are named by the second
		takePicture(editor, 40, 900);
		ArrayList<String> paths = editor.currentNote.picturePathList;
		assertEquals(2, paths.size());
		// Pictures are expected in the app's files directory.
		assertEquals(editor.getFilesDir(), new File(paths.get(1)).getParentFile());
		// With two pictures the right browse button is expected to be visible.
		assertEquals(View.VISIBLE, editor.findViewById(R.id.ib_picture_right).getVisibility());

		// a delete right after taking removes the picture just taken and shows the one before
		String first = paths.get(0), second = paths.get(1);
		// The item has no menu info, because the picture deleted is the one currently shown.
		editor.onContextItemSelected(new RoboMenuItem(R.id.image_context_delete));
		assertFalse(new File(second).exists());
		assertEquals(1, paths.size());
		assertEquals(first, shownPath(editor));

		Thread.sleep(1100);
		// After this shot the list is the first picture and then the new one. Left shows the
		// first, right shows the new one, and the last left returns to the first before the next
		// delete.
		takePicture(editor, 30, 30);
		editor.findViewById(R.id.ib_picture_left).performClick();
		assertEquals(first, shownPath(editor));
		editor.findViewById(R.id.ib_picture_right).performClick();
		assertEquals(paths.get(1), shownPath(editor));
		editor.findViewById(R.id.ib_picture_left).performClick();

		// deleting the first shows the next
		editor.onContextItemSelected(new RoboMenuItem(R.id.image_context_delete));
		// Deleting the shown first picture removes its file and leaves only the later one.
		assertFalse(new File(first).exists());
		assertEquals(1, paths.size());
		assertTrue(new File(paths.get(0)).exists());
		assertEquals(paths.get(0), shownPath(editor));
		back(editor);
		// Back saves the note, and its stored paths must equal the editor's list.
		assertEquals(paths, Datamanager.getInstance().noteList.get(0).picturePathList);
	}

	@Test
	public void picturesOfANewNoteStayWhenTurned() {
		// The intent has no component. buildActivity sets the class.
		ActivityController<XNoteEditActivity> controller = Robolectric.buildActivity(XNoteEditActivity.class, new Intent().putExtra("isEdit", false)).setup();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(controller.get().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		takePicture(controller.get(), 20, 30);
		String path = controller.get().currentNote.picturePathList.get(0);

		// recreate replaces the activity instance as a rotation would. The picture of the
		// never-saved note must still be shown and then saved on back.
		controller.recreate();
		assertEquals(path, shownPath(controller.get()));
		back(controller.get());
		assertEquals(path, Datamanager.getInstance().noteList.get(0).picturePathList.get(0));
	}

	@Test
	public void shareMenuSendsTitleAndContent() {
		XNoteEditActivity editor = open(XNoteEditActivity.class, false);
		type(editor, R.id.et_betreff, "Titel");
		type(editor, R.id.et_content, "Inhalt");
		shadowOf(editor).clickMenuItem(R.id.share);
		// The expected shape is the title, a colon and a space, then the content.
		assertEquals("Titel: Inhalt", sharedText(editor));
	}
}
