package de.tr.xnote;

import java.io.Serializable;

/*
 Datenklasse für einen Eintrag einer Einkaufsliste
 */
public class ShoppingItem implements Serializable {

    /*
        Versions-ID für die Serialisierung
     */
    private static final long serialVersionUID = 5143126954052674797L;

    /*Parameter, die gesetzt werden können */
    String header; //Bezeichnung des ShoppingItems
    /**
     * Field initialisers do not run when an item is deserialized, so stored items can carry null
     * here. The adapters treat null as unchecked.
     */
    Boolean isChecked = false; //Ist ShoppingItem bereits abgehackt
    Color color = Color.No; //Farbe des ShoppingItems
    int amount; //Menge
    /**
     * Enums are serialized by constant name, so renaming a constant breaks stored items;
     * reordering does not.
     */
    enum Color{
        No,
        Blue,
        Yellow,
        Green
    }
    String unit; //Einheit

    /*Gibt die ShoppingItem-Ansicht wieder, wie sie auch in den Listen zu sehen ist */
    @Override
    public String toString() {
        // No separators: amount 2, unit "kg", header "Mehl" gives "2kgMehl". A null unit or header
        // appears as "null".
        return amount + unit + header;
    }
}
