/*
 * Serializable model of a single note of one of three kinds: plain text in content, a shopping
 * list, or a checklist. Both constructors set lastUpdate to the current time and isPin to false,
 * and Datamanager.loadData fills these and noteType when a stored note lacks them.
 */
package de.tr.xnote;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/*-- modell klasse für single note, implementiert data serialization*/
public class Note implements Serializable
{
	/**
	 * A fixed value lets notes saved earlier in data.txt still be read after changes that keep the
	 * serialized form compatible.
	 */
	private static final long serialVersionUID = 3297769667475675855L;
	
	enum Color {
		No, Blue, Yellow, Green,
	}
	
	enum NoteType {
		DefaultNote,ShoppingNote,CheckNote
	}

  Color color;
	String content;
	ArrayList<String> picturePathList;
	ArrayList<ShoppingItem> shoppingList;
	ArrayList<CheckItem> checkList;
	SimpleDateFormat update;
	Date lastUpdate;
	String header;
	Boolean isNote;
	Boolean isPin;
	Boolean isProtected;
	NoteType noteType;

  public Note() {
		lastUpdate = new Date();
		isPin=false;
	}
	
	public Note(String header, String content, Color color, NoteType notetype) {
		super();
		this.header = header;
		this.content = content;
    this.color = color;
    noteType = notetype;
		lastUpdate = new Date();
		isPin = false;
	}

  @Override
	public String toString() {
		return header;
	}


}
