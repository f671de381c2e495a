/*
 * Serializable model of one checklist entry that starts with no color and unchecked; toString
 * returns the header, which may be null.
 */
package de.tr.xnote;

import java.io.Serializable;

/*-- modellklasse für das check layout (header, color, isChecked)*/
public class CheckItem implements Serializable {
	private static final long serialVersionUID = 6143126954052674797L;

	enum Color {
		No, Blue, Yellow, Green,
	}

	String header;
  Color color;
	Boolean isChecked;

	public CheckItem() {
    color = Color.No;
		isChecked = false;
  }
	
	@Override
	public String toString() {
		return header;
	}
}
