package com.ixlalor.defaultphoto;

import android.content.res.Resources;
import android.text.TextUtils;

/**
 * Splits a full name into given names and family name: "John Paul Smith" gives "John Paul"
 * and "Smith", "Smith, John" gives "John" and "Smith", a single word is a given name only.
 */
public class NameSplitter {

    public static class Name {
        private String givenNames;
        private String familyName;

        public String getFamilyName() {
            return familyName;
        }

        public String getGivenNames() {
            return givenNames;
        }
    }

    public static NameSplitter createNameSplitter(Resources res) {
        return new NameSplitter();
    }

    public void split(Name name, String fullName) {
        name.givenNames = null;
        name.familyName = null;
        if (TextUtils.isEmpty(fullName) || fullName.trim().isEmpty()) {
            return;
        }
        String text = fullName.trim();
        int comma = text.indexOf(',');
        if (comma >= 0) {
            name.familyName = emptyToNull(text.substring(0, comma).trim());
            name.givenNames = emptyToNull(text.substring(comma + 1).trim());
            return;
        }
        int lastSpace = text.lastIndexOf(' ');
        if (lastSpace < 0) {
            name.givenNames = text;
        } else {
            name.givenNames = text.substring(0, lastSpace).trim();
            name.familyName = text.substring(lastSpace + 1);
        }
    }

    private static String emptyToNull(String s) {
        return s.isEmpty() ? null : s;
    }
}
