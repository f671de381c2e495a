/*
 * Robolectric tests for the backup screen. They cover creating a backup, listing backups from the
 * backups folder on external storage, restoring notes and pictures, deleting one backup or all of
 * them after confirmation, and showing no success toast when a backup or restore fails. Each test
 * starts from two notes saved to data.txt and one picture file in the app's files directory.
 * Context menu choices are simulated with a menu item that reports a fixed list position.
 */
package de.tr.xnote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;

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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

	private Context context;
	/**
	 * Picture that a backup is expected to copy and a restore to bring back byte for byte.
	 */
	private File picture;

	/** A context menu item chosen on the list row at position. */
	static RoboMenuItem contextItem(int id, final int position) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				// onContextItemSelected reads the chosen row from getMenuInfo, so this override
				// supplies an AdapterContextMenuInfo with no target view and with both position
				// and id set to position.
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		};
	}

	@Before
	public void twoNotesAndAPicture() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// The shared Datamanager keeps its list between tests, so it is replaced here. The same
		// list is also written to data.txt so the backup screen finds it on disk.
		Datamanager.getInstance().noteList = new ArrayList<>(Arrays.asList(
				new Note("Eins", "a", Note.Color.No, Note.NoteType.DefaultNote),
				new Note("Zwei", "b", Note.Color.No, Note.NoteType.DefaultNote)));
		ObjectOutputStream os = new ObjectOutputStream(context.openFileOutput("data.txt", Context.MODE_PRIVATE));
		os.writeObject(Datamanager.getInstance().noteList);
		os.close();
		picture = new File(context.getFilesDir(), "PHOTO_20261217_101010.jpeg");
		// Three known bytes let the restore check compare content, not just existence.
		Files.write(picture.toPath(), new byte[] {1, 2, 3});
	}

	private static ListView backups(XNoteBackupActivity screen) {
		return (ListView) screen.findViewById(R.id.lv_backups);
	}

	@Test
	public void createThenRestoreBringsBackNotesAndPictures() throws Exception {
		XNoteBackupActivity screen = Robolectric.buildActivity(XNoteBackupActivity.class).setup().get();
		screen.findViewById(R.id.btn_createBackup).performClick();
		assertEquals(1, backups(screen).getAdapter().getCount());
		String name = (String) backups(screen).getAdapter().getItem(0);
		// The test expects the pictures under backups/ in a folder named after the listed entry
		// with the backup_ prefix and the .txt suffix removed.
		File copy = new File(context.getExternalFilesDir(null), "backups/" + name.replace("backup_", "").replace(".txt", "") + "/" + picture.getName());
		assertTrue(copy.exists());

		// Changes to memory and the deleted picture give the restore something to undo.
		Datamanager.getInstance().noteList.remove(1);
		Datamanager.getInstance().noteList.get(0).header = "Geaendert";
		assertTrue(picture.delete());

		// a new screen lists the backup from its folder
		screen = Robolectric.buildActivity(XNoteBackupActivity.class).setup().get();
		assertEquals(name, backups(screen).getAdapter().getItem(0));
		// Restore is chosen from the context menu of row 0, the only backup.
		screen.onContextItemSelected(contextItem(R.id.backup_context_restore, 0));

		// The expected result is the two notes from the backup, so the removal and the renamed
		// header are both undone.
		assertEquals(2, Datamanager.getInstance().noteList.size());
		assertEquals("Eins", Datamanager.getInstance().noteList.get(0).header);
		assertEquals("Zwei", Datamanager.getInstance().noteList.get(1).header);
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(picture.toPath()));
	}

	@Test
	public void deleteOneAfterYesThenDeleteAll() throws Exception {
		XNoteBackupActivity screen = Robolectric.buildActivity(XNoteBackupActivity.class).setup().get();
		screen.findViewById(R.id.btn_createBackup).performClick();
		// The short pause keeps the two backups from getting the same name, so two rows appear.
		Thread.sleep(5);
		screen.findViewById(R.id.btn_createBackup).performClick();
		assertEquals(2, backups(screen).getAdapter().getCount());
		File folder = new File(context.getExternalFilesDir(null), "backups");

		screen.onContextItemSelected(contextItem(R.id.backup_context_delete, 0));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(ask).getTitle().toString().startsWith("Delete backup backup_"));
		// Cancel is pressed first to show that No leaves both backups in place.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// AlertDialog delivers button clicks through the main looper, so it is drained before each
		// count is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, backups(screen).getAdapter().getCount());
		// The same dialog is reused. Yes removes one row and its .txt file.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, backups(screen).getAdapter().getCount());
		// Only .txt files are counted, so picture folders left behind do not affect this count.
		assertEquals(1, folder.list((dir, file) -> file.endsWith(".txt")).length);

		// A single confirmation of delete_all is expected to empty both the list and the folder of
		// .txt files.
		shadowOf(screen).clickMenuItem(R.id.delete_all);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, backups(screen).getAdapter().getCount());
		assertEquals(0, folder.list((dir, file) -> file.endsWith(".txt")).length);
	}

	@Test
	public void failedBackupOrRestoreIsNotReportedDone() throws Exception {
		// Without data.txt there is nothing to back up. A null latest toast means no toast at all,
		// so no success message either.
		assertTrue(context.deleteFile("data.txt"));
		XNoteBackupActivity screen = Robolectric.buildActivity(XNoteBackupActivity.class).setup().get();
		screen.findViewById(R.id.btn_createBackup).performClick();
		assertNull(ShadowToast.getTextOfLatestToast());

		// a backup that cannot be read leaves the notes as they are
		File folder = new File(context.getExternalFilesDir(null), "backups");
		folder.mkdirs();
		// The name follows the backup_*.txt pattern, but three bytes cannot be a Java
		// serialization stream, so reading it must fail.
		Files.write(new File(folder, "backup_2026-12-17 10:10:10.0.txt").toPath(), new byte[] {1, 2, 3});
		screen = Robolectric.buildActivity(XNoteBackupActivity.class).setup().get();
		screen.onContextItemSelected(contextItem(R.id.backup_context_restore, 0));
		assertNull(ShadowToast.getTextOfLatestToast());
		// Index 1 still holding the setup note shows that the failed restore left the list alone.
		assertEquals("Zwei", Datamanager.getInstance().noteList.get(1).header);
	}
}
