/*
 * Lets the user make, list, restore and delete copies of the app's note file and its .jpeg
 * pictures. A backup copies private data.txt into backups/backup_<timestamp>.txt under
 * app-specific external storage, and copies top-level .jpeg files from the private files directory
 * into a backups/<timestamp> folder. The timestamp text inside the file name is the link that
 * restore and delete use to find that picture folder. Restoring replaces data.txt and the private
 * .jpeg files, then reloads the notes into the shared Datamanager list. backupFilesList and
 * backupAdapter are shared state: every create or delete changes the list and then notifies the
 * adapter, and context menu row positions index that list.
 */
package de.tr.xnote;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

/**
 * Backup and restore Activity
 */
public class XNoteBackupActivity extends Activity {

    /**
     * Tag for every debug log line written by this activity.
     */
    private final String DEBUG_TAG = "de.tr";

    /**
     * File names, not paths, of the backups, in the same order as the list rows; context menu
     * positions index into it, so each add or remove must be followed by notifyDataSetChanged.
     */
    private ArrayList<String> backupFilesList;
    /**
     * Text backups sit directly in this directory, and each backup's pictures sit in a subfolder
     * named after its timestamp text.
     */
    private File backupDirectory;
    /**
     * Built over backupFilesList, so the rows show whatever that list holds after
     * notifyDataSetChanged.
     */
    BackupAdapter backupAdapter;    //Custom BackupAdapter

    /**
     * Creates the activity
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xnotebackup);

        // Must be set before getBackupFiles runs, because that method lists this directory.
        backupDirectory = getBackupDirectory();
        backupFilesList = new ArrayList<>();

        Button btn_createBackup = (Button) findViewById(R.id.btn_createBackup);
        btn_createBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createBackupFile();
            }
        });

        // listFiles gives null when the directory does not exist yet, for example before the first
        // backup, so the list then starts empty.
        File[] backups = getBackupFiles();
        ListView lv_backups = (ListView) findViewById(R.id.lv_backups);
        if(backups != null){
            Log.d(DEBUG_TAG, "Backups sind vorhanden...");
            for (int i = 0; i < backups.length; i++){
                backupFilesList.add(backups[i].getName());
            }
        }

        backupAdapter = new BackupAdapter(this, R.layout.listview_item_row_backup, backupFilesList);
        lv_backups.setAdapter(backupAdapter);

        // A long press on a row opens the context menu that onContextItemSelected handles.
        registerForContextMenu(lv_backups);

        // Uses request code 0; onCreate goes on whatever the answer, and createBackupFile checks
        // writability itself.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                     new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                     0);
        }

    }



    /**
     * get all backup files
     * @return all files in the backup directory
     */
    private File[] getBackupFiles(){
        // Only names ending in .txt, in any case, count as backups, so the timestamp picture
        // folders beside them are left out.
        File[] backupList = backupDirectory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                return s.toLowerCase().endsWith(".txt");
            }
        });
        // Null when the directory is missing or cannot be read.
        return backupList;
    }

    /**
     * get the backup directory
     * @return the backup directory
     */
    private File getBackupDirectory(){
        // App-specific external storage; backups live in its "backups" child, which may not exist
        // yet.
        File path = this.getExternalFilesDir(null);
        return new File(path, "backups");
    }

    /**
     * Create the backup file
     */
    private void createBackupFile(){

        // Only the external storage root's presence and writability are checked; if either fails,
        // nothing happens and no message is shown.
        File file = Environment.getExternalStorageDirectory();
        if (file.exists() && file.canWrite()) {
            // mkdirs also creates missing parents and does no harm when the folder already exists.
            backupDirectory.mkdirs();       // To create directories

            // Create the filename
            Timestamp timeStamp = new Timestamp(System.currentTimeMillis());
            // The name is "backup_" + Timestamp.toString() + ".txt", in the form backup_yyyy-mm-dd
            // hh:mm:ss.f.txt; restore and delete strip the prefix and suffix to get the timestamp
            // text back, and that text also names the picture folder.
            file = new File(backupDirectory, "backup_" + timeStamp.toString() + ".txt");

            // Backup to file
            try{
                // Read data.txt
                FileInputStream fis = this.openFileInput("data.txt");

                // Write to backup directory
                FileOutputStream fop = new FileOutputStream(file, false);

                // Bytes are copied unchanged in 1 KB chunks, so the backup is an exact copy of
                // data.txt.
                byte[] buffer = new byte[1024];                         // buffer

                int len;
                while((len = fis.read(buffer)) != -1) {
                    fop.write(buffer, 0, len);
                }

                // Release resources
                fis.close();
                fop.flush();
                fop.close();

                // Add backupFile to list
                backupFilesList.add(file.getName());
                // The list entry is added only after the copy finished; on either exception below,
                // the method returns before the list or the pictures are touched.
                backupAdapter.notifyDataSetChanged();

            } catch (FileNotFoundException e) {
                // A missing data.txt or a target that cannot be opened ends the backup here, and
                // no pictures are copied.
                Log.d(DEBUG_TAG, e.toString());
                e.printStackTrace();
                return;
            } catch (IOException e) {
                Log.d(DEBUG_TAG, e.toString());
                e.printStackTrace();
                return;
            }

            // copy all pictures
            try {
                // This is the same timestamp object used in the file name, so the picture folder
                // name matches the text backup.
                createBackupPictures(timeStamp);

                // The success toast appears only if copying the pictures threw nothing; a failure
                // there still leaves the text backup in the list.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.backup_completed), Toast.LENGTH_SHORT).show();

            } catch(Exception e) {
                Log.d(DEBUG_TAG, e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * copies all files (pictures)
     * @param src Source File
     * @param context the Context
     * @param timeStamp Timestamp
     * @param backup true if backup, false if restore
     */
    private void copyFiles(File src, Context context, Timestamp timeStamp, boolean backup) {

        File outputFile;
        OutputStream outputStream;
        FileInputStream inputStream;

        // Returns silently for a missing source, as when restoring a backup that copied no
        // pictures and so never created its folder.
        if (!src.exists()) {
            return;
        }

        // Recursion only enters entries whose path ends in .jpeg, so only .jpeg files in the top
        // folder are copied and other subdirectories are skipped.
        if(src.isDirectory()){
            for(File f : src.listFiles()){
                if(f.getPath().endsWith(".jpeg")){
                    copyFiles(f, context, timeStamp, backup);
                }
            }
        }
        else{

            if(backup) {

                // The destination is backups/<timestamp text>, the same folder name that restore
                // and delete build.
                File backupFolder = new File(getBackupDirectory() + "/" + timeStamp.toString());
                backupFolder.mkdirs();

                // Makes the path relative to the files directory: <filesDir>/a.jpeg becomes a.jpeg
                // and is written to backups/<timestamp>/a.jpeg.
                String str = src.getAbsolutePath().replace(context.getFilesDir().getAbsolutePath() + "/", "");
                outputFile = new File(backupFolder, str);

            }
            else{
                // Restore keeps only the file name and writes into the private files directory;
                // FileOutputStream then truncates any file of the same name.
                outputFile = new File(context.getFilesDir(), src.getName());
            }


            // Create the folder
            if(!outputFile.getParentFile().exists()) {
                // Needed when the restore target folder or a nested relative path does not exist
                // yet.
                outputFile.getParentFile().mkdirs();
            }

            // Create the file
            if(!outputFile.exists()){
                try {
                    // A failure here is only printed; the FileOutputStream below tries to create
                    // the file anyway.
                    outputFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            try {
                outputStream = new FileOutputStream(outputFile);
                inputStream = new FileInputStream(src);

                // Copy file source to file dest
                byte[] buff = new byte[512];
                int len;
                // FileInputStream.read returns -1 at the end and never 0 for a non-empty buffer,
                // so > 0 stops at the same point as != -1.
                while((len = inputStream.read(buff)) > 0) {
                    outputStream.write(buff, 0, len);
                }

                // Release resources
                outputStream.close();
                inputStream.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates the backup picture files
     * @param timeStamp of the backup
     */
    private void createBackupPictures(Timestamp timeStamp){

        // Get sourceFiles
        File folder = getFilesDir();

        // Starts from the private files directory; copyFiles then copies its top-level .jpeg files
        // into the folder named by timeStamp.
        copyFiles(folder, this.getApplicationContext(), timeStamp, true);
    }

    /**
     * Creates the restore picture files
     * @param timeStamp of the backup
     */
    private void createRestorePictures(Timestamp timeStamp){
        // Get sourceFiles
        File folder = new File(getBackupDirectory() + "/" + timeStamp.toString() + "/");
        // Copies each .jpeg in the backup's timestamp folder back into the files directory; in
        // this method only the folder path depends on timeStamp.
        copyFiles(folder, this.getApplicationContext(), timeStamp, false);
    }


    /**
     * Restore the backup file
     * @param filename of the backup file
     */
    private void restoreBackupFile(String filename){

        try{
            // Open the backup file
            File backupFile = new File(getBackupDirectory() + "/" + filename);
            // The backup is opened before anything is deleted, so a missing backup file jumps to
            // the outer FileNotFoundException and the current data stays untouched.
            FileInputStream fis = new FileInputStream(backupFile);

            // Delete current file
            boolean deleted = this.deleteFile("data.txt");
            // deleteFile returns false when there was no data.txt; the result is only logged.
            Log.d(DEBUG_TAG, "deleted: " + deleted);

            // Delete all pictures to restore later
            File folder = getFilesDir();

            // Top-level .jpeg files are removed first, so after createRestorePictures only the
            // backup's pictures remain.
            for(File child : folder.listFiles()){
                if(child.getPath().endsWith(".jpeg")){
                    this.deleteFile(child.getName());
                }
            }

            // Write a new data.txt
            FileOutputStream fop = this.openFileOutput("data.txt", MODE_PRIVATE);

            // Byte-for-byte copy of the backup into a new private data.txt.
            byte[] buffer = new byte[1024];

            int len;
            while((len = fis.read(buffer)) != -1) {
                fop.write(buffer, 0, len);
            }

            // Release resources
            fis.close();
            fop.flush();
            fop.close();

            Log.d(DEBUG_TAG, "FERTIG: " + getBackupDirectory() + "/" + filename);

            // Recreate the noteList
            ArrayList<Note> temp = new ArrayList();
            // data.txt is read back as a serialized ArrayList of Note; a ClassNotFoundException or
            // IOException keeps the in-memory notes as they were and skips restoring the pictures.
            try {
                FileInputStream inputStream = openFileInput("data.txt");
                ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);
                temp = (ArrayList) objectInputStream.readObject();
                objectInputStream.close();
            } catch (FileNotFoundException fileNotFoundException) {
                // If data.txt cannot be opened, the shared list is replaced with an empty one and
                // temp stays empty.
                Datamanager.getInstance().noteList = new ArrayList<Note>();
                fileNotFoundException.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                return;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            // Fills fields that can be null after deserializing: noteType comes from isNote (true
            // gives DefaultNote, false gives ShoppingNote, and it stays null if both are null),
            // lastUpdate defaults to now, and isPin defaults to false.
            if (temp != null) {
                for (Note n : temp){
                    if(n.noteType == null && n.isNote != null){
                        if(n.isNote){
                            n.noteType = Note.NoteType.DefaultNote;
                        }
                        else{
                            n.noteType = Note.NoteType.ShoppingNote;
                        }
                    }
                    if(n.lastUpdate == null){
                        n.lastUpdate = new Date();
                    }
                    if(n.isPin == null){
                        n.isPin = false;
                    }
                }
            }

            if (temp != null) {
                // Clearing and refilling keeps the same list object in Datamanager instead of
                // assigning a new one.
                Datamanager.getInstance().noteList.clear();
                for (int i = 0; i < temp.size(); i++) {
                    Datamanager.getInstance().noteList.add(temp.get(i));
                }
            }

        } catch (FileNotFoundException e) {
            // Reached when a stream to the backup or to data.txt fails; pictures are then not
            // restored and no toast is shown.
            Log.d(DEBUG_TAG, e.toString());
            e.printStackTrace();
            return;
        } catch (IOException e) {
            Log.d(DEBUG_TAG, e.toString());
            e.printStackTrace();
            return;
        }

        // copy all pictures
        try {
            // Stripping "backup_" and ".txt" leaves the Timestamp.toString text, which valueOf
            // parses; its toString then names the picture folder again. A name not in that form
            // makes valueOf throw, the catch below handles it, and only the pictures and the toast
            // are lost.
            Timestamp timeStamp = Timestamp.valueOf(filename.replace(".txt", "").replace("backup_", ""));
            createRestorePictures(timeStamp);

            Toast.makeText(getApplicationContext(), getResources().getString(R.string.backup_restore_completed), Toast.LENGTH_SHORT).show();

        } catch(Exception e) {
            Log.d(DEBUG_TAG, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Delete the backup file
     * @param filename of the backup file
     * @return true if delete was successful, else false
     */
    private boolean deleteBackupFile(String filename){
        Log.d(DEBUG_TAG,"Lösche Backup: " + filename);


        // For backup_<ts>.txt this gives <ts>, the picture folder name.
        String timeStampFoldername = filename.replace(".txt", "").replace("backup_", "");

        // Delete the pictures in the backup folder
        File dir = new File(getBackupDirectory() + "/" + timeStampFoldername);
        // Null when the backup has no picture folder.
        File[] children = dir.listFiles();
        if(children != null){
            for(File child : children){
                // Only .jpeg entries are removed; the folder itself is left in place.
                if(child.getPath().endsWith(".jpeg") && child.exists()){
                    File t = new File(getBackupDirectory() + "/" + timeStampFoldername + "/" + child.getName());
                    t.delete();
                }
            }
        }

        // Delete backup file
        File deleteFile = new File(getBackupDirectory() + "/" + filename);
        // The result reflects only the text file, not the pictures.
        return deleteFile.delete();
    }

    /**
     * delete all backup files
     */
    private void deleteAllBackupFiles(){
        // With an empty list, no dialog is shown.
        if(backupFilesList != null && backupFilesList.size() > 0){
            Log.d(DEBUG_TAG,"Backups vorhanden: " + backupFilesList.size());

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getResources().getString(R.string.backup_dialog_title_all));
            alert.setMessage(getResources().getString(R.string.backup_dialog_question_all));
            alert.setPositiveButton(getResources().getString(R.string.backup_dialog_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    // Deletion is tried for every listed backup; the results are ignored and the
                    // whole list is cleared afterwards.
                    int size = backupFilesList.size();

                    for (int z = 0; z < size; z++){
                        String filename = backupFilesList.get(z);
                        if(filename != null){
                            deleteBackupFile(filename);
                        }
                    }
                    backupFilesList.clear();
                    backupAdapter.notifyDataSetChanged();
                }
            });

            // Declining only closes the dialog.
            alert.setNegativeButton(getResources().getString(R.string.backup_dialog_no), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            alert.show();
        }
    }

    /**
     * Click Listner for Menu Items
     * @param item Menu Item
     * @return Click was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            case R.id.back:
                // Hands RESULT_OK with an empty Intent back to the calling activity before
                // closing.
                setResult(Activity.RESULT_OK, new Intent());
                finish();
                return true;
            case R.id.delete_all:
                deleteAllBackupFiles();
                return true;
        }

        // Any other item goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Creates the Menu
     * @param menu Menu
     * @return Menu was created
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returning true lets the inflated menu be shown.
        getMenuInflater().inflate(R.menu.backup_menu, menu);
        return true;
    }

    /**
     * Click listener for context menu
     * @param item ContextMenu Item
     * @return true if item is handled
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.backup_context_delete:
                // ask before deleting the backup
                AdapterView.AdapterContextMenuInfo list = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                // position is the long-pressed row; because the adapter shows backupFilesList, it
                // indexes that list. The name is final so the dialog callback can use it.
                final String toDelete = backupFilesList.get(list.position);

                final AlertDialog.Builder alert = new AlertDialog.Builder(this);

                alert.setTitle(getResources().getString(R.string.backup_dialog_title) + toDelete);
                alert.setMessage(getResources().getString(R.string.backup_dialog_question));
                alert.setPositiveButton(getResources().getString(R.string.backup_dialog_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // The row is removed only if the text file was actually deleted.
                        boolean del = deleteBackupFile(toDelete);
                        if(del){
                            backupFilesList.remove(toDelete);
                            backupAdapter.notifyDataSetChanged();
                        }
                    }
                });

                alert.setNegativeButton(getResources().getString(R.string.backup_dialog_no), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                alert.show();
                // Returns while the dialog is still open; the deletion happens later, in the Yes
                // callback.
                return super.onContextItemSelected(item);

            case R.id.backup_context_restore:
                list = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                // Restores at once, with no confirmation, on the UI thread.
                restoreBackupFile(backupFilesList.get(list.position));
                return true;
            default:
                // Items not handled here go to the default handling.
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Creates the ContextMenu
     * @param menu ContextMenu
     * @param v View that called the ContextMenu
     * @param menuInfo Context information
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        // The inflated items include the delete and restore entries handled in
        // onContextItemSelected.
        inflater.inflate(R.menu.backup_context_menu, menu);
    }
}
