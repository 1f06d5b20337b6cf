package com.ixlalor.defaultphoto;

/**
 * A name to draw a letter tile for: the display name, its display order (2 puts the family
 * name's initial first) and the contacts provider's phonebook label for it.
 */
public class NameData {
    private final String displayName;
    private final int displayOrder;
    String phonebookLabel;

    public NameData(String displayName, int displayOrder) {
        this.displayName = displayName;
        this.displayOrder = displayOrder;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public String getPhonebookLabel() {
        return phonebookLabel;
    }
}
