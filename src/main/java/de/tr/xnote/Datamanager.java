/*
 * Keeps the notes in a process-wide singleton and turns them into shareable text. loadData reads
 * the list once from the private file data.txt, falls back to an empty list when reading fails,
 * and fills fields that may be null in stored notes. sendDataToApp and sendAllDataToApp build
 * plain text from one note or from all of them and open the system share chooser, and
 * sendAllDataToApp needs loadData to have run first. GetMd5String hashes passwords, and the two
 * constants name the preferences file and the key that hold the stored hash.
 */
package de.tr.xnote;

import android.content.Context;
import android.content.Intent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;

public class Datamanager {
	
	/**
	 * Stays null until loadData runs; once it is set, later loadData calls skip the file.
	 */
	ArrayList<Note> noteList;

	private static Datamanager instance;

	public static Datamanager getInstance() {
		if (instance == null) {
			instance = new Datamanager();
		}
		return instance;
	}

	private Datamanager() {
	
	} 
	
	public void loadData(Context context) {

		if (noteList == null) {
			try {
				FileInputStream fis = context.getApplicationContext().openFileInput("data.txt");
				ObjectInputStream is = new ObjectInputStream(fis);
				// The file must hold a single serialized ArrayList of Note objects, so Note and
				// its item classes have to stay readable by ObjectInputStream.
				Datamanager.getInstance().noteList = (ArrayList<Note>)is.readObject();
				is.close();

      } catch (FileNotFoundException e) {
                     
        // A missing file, as on first start, leaves an empty list, so callers can iterate without
        // checking for null.
        Datamanager.getInstance().noteList = new ArrayList<>();
				e.printStackTrace();
				
			} catch (ClassNotFoundException e) {
				Datamanager.getInstance().noteList = new ArrayList<>();
				e.printStackTrace();
				
			} catch (IOException e) {
				Datamanager.getInstance().noteList = new ArrayList<>();
				e.printStackTrace();
			} 
		
			if (Datamanager.getInstance().noteList != null) {
				for (Note n : Datamanager.getInstance().noteList) {
					// Stored notes without noteType get one from isNote: true becomes DefaultNote
					// and false ShoppingNote; when both are null, noteType stays null.
					if (n.noteType == null && n.isNote != null) {
						if(n.isNote) {
							n.noteType = Note.NoteType.DefaultNote;
						} else {
							n.noteType = Note.NoteType.ShoppingNote;
						}
					}
					// A missing lastUpdate is set to the load time and a missing isPin to false,
					// so neither is null after loading.
					if (n.lastUpdate == null) {
						n.lastUpdate = new Date();
					}
					if (n.isPin == null) {
						n.isPin = false;
					}
				}
			} 
		}
	}
	
	public void sendDataToApp(Note m, Context context) {
    //own intent
    Intent sendIntent = new Intent();

    //action to open a programm
    sendIntent.setAction(Intent.ACTION_SEND);

    String shareText = "";
    //content
    switch (m.noteType) {
      case CheckNote:
        // Items are joined with the platform line separator, items with a null header are skipped,
        // and only the first kept item is prefixed by the note header and a colon. Header "Trip"
        // with items "Tent", null and "Map" gives "Trip: ", a new line, "Tent", a new line, "Map";
        // if every item header is null, the text stays empty.
        if (m.checkList != null && m.checkList.size() > 0) {
          for (CheckItem item : m.checkList) {
            if (item.header != null) {
              if (shareText.length() == 0) {
                shareText = m.header + ": " + System.getProperty("line.separator") + item.header;
              }
              else {
                shareText += System.getProperty("line.separator") + item.header;
              }
            }
          }
        } else {
          shareText = m.header;
        }
        break;
      case DefaultNote:
        if (m.content != null) {
          // A null content leaves the share text empty, even when the note has a header.
          shareText = m.header + ": " + m.content;
        }
        break;
      case ShoppingNote:
        if (m.shoppingList != null && m.shoppingList.size() > 0) {
          for (ShoppingItem item : m.shoppingList) {
            if (item.header != null) {
              if (shareText.length() == 0) {
                // Each item becomes amount, unit and header separated by spaces: amount 2, unit
                // "kg" and header "Apples" give "2 kg Apples".
                shareText = m.header + ": " + System.getProperty("line.separator") + item.amount + " " + item.unit + " " + item.header;
              }
              else {
                shareText += System.getProperty("line.separator") + item.amount + " " + item.unit + " " + item.header;
              }
            }
          }
        } else {
          shareText = m.header;
        }
        break;
    }

    sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

    //closest app that can process this intent
    sendIntent.setType("text/plain");
    context.startActivity(Intent.createChooser(sendIntent, context.getResources().getText(R.string.menu_share_message)));
  }

	public void sendAllDataToApp(Context context) {
		//Intent, which starts another Activity
		Intent sendIntent = new Intent();

		//Action which starts a Program
		sendIntent.setAction(Intent.ACTION_SEND);

    String shareText = "";

		// Each note adds a block that starts with a line separator and a type line built from
		// menu_sort_type and the label for its kind. A checklist or shopping list without items
		// adds only that type line, with no header.
		for (Note m : noteList) {
			switch(m.noteType) {
				case CheckNote:
          shareText += System.getProperty("line.separator");
          shareText += context.getResources().getString(R.string.menu_sort_type) + ": " +  context.getResources().getString(R.string.menu_neueCheckliste);
          shareText += System.getProperty("line.separator");
          if (m.checkList != null && m.checkList.size() > 0) {
            shareText += m.header + ": ";
            shareText += System.getProperty("line.separator");
            for (CheckItem item : m.checkList) {
              if (item.header != null) {
                shareText += item.header;
                shareText += System.getProperty("line.separator");
              }
            }
          }
					break;
				case DefaultNote:
          shareText += System.getProperty("line.separator");
          shareText +=  context.getResources().getString(R.string.menu_sort_type) + ": " + context.getResources().getString(R.string.menu_neueNotiz);
          shareText += System.getProperty("line.separator");
          // A DefaultNote adds "header: content", or only the header when content is null; with a
          // null header nothing follows the type line.
          if (m.header != null && m.content != null) {
            shareText += m.header + ": " + m.content;
          } else if (m.header != null && m.content == null) {
            shareText += m.header;
          }
					break;
				case ShoppingNote:
          shareText += System.getProperty("line.separator");
          shareText += context.getResources().getString(R.string.menu_sort_type) + ": " + context.getResources().getString(R.string.menu_neueEinkaufsliste);
          shareText += System.getProperty("line.separator");
          if (m.shoppingList != null && m.shoppingList.size() > 0) {
            shareText += m.header + ": ";
            shareText += System.getProperty("line.separator");
            for (ShoppingItem item : m.shoppingList) {
              if (item.header != null) {
                shareText += item.amount + " " + item.unit + " " + item.header;
                shareText += System.getProperty("line.separator");
              }
            }
          }
					break;
				}
			}

		sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

		//Type of what we send
		sendIntent.setType("text/plain");
		context.startActivity(Intent.createChooser(sendIntent, context.getResources().getText(R.string.menu_share_message)));
	}

	/**
	 * Erzeugt MD5 von uns
	 * @param input Input String
	 */
	public static String GetMd5String(String input) {
    MessageDigest md5 = null;
    String tmpOut = "";
    try {
      // Empty input returns an empty string without hashing, and a NoSuchAlgorithmException also
      // ends in an empty result.
      if (input.equals("")) {
        return tmpOut;
      }
      md5 = MessageDigest.getInstance("MD5");
      md5.update(input.getBytes());
      byte byteData[] = md5.digest();
      // convert the byte to hex format
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < byteData.length; i++)
        sb.append(Integer.toHexString(byteData[i] & 0xff));
      tmpOut = sb.toString();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }

    return tmpOut;
  }

  // Schlüssel der Einstellungen
  static final String XNOTESETTINGS = "xnotesettings";
  /**
   * Key in the xnotesettings preferences whose value ExportActivity compares with the MD5 of the
   * typed password.
   */
  static final String XNOTESETTINGS_PW = "pw";

}
