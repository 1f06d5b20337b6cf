/*
 * Checks which letters a contact's default photo draws for a name, its display order and its
 * phonebook label, and when it draws the plain avatar bitmap instead. A recording Canvas captures
 * what is drawn. The last test reuses one LetterTileDrawable for a person, a nameless entry and a
 * business in turn, and shows that the person's text size and the avatar's width stay the same
 * after the business.
 */
package com.ixlalor.defaultphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The letters a letter tile draws for a name, its display order and its phonebook label. */
@RunWith(RobolectricTestRunner.class)
public class LetterTileTest {

    /** The text the tile draws, or "avatar" when it draws the default avatar instead. */
    private static String drawn(String name, int displayOrder, String phonebookLabel) {
        // Asks the manager for a letter photo built from the name data and label; the "7" and 0
        // arguments are passed through unchanged.
        Drawable tile = new OPContactsDefaultPhotoManager(RuntimeEnvironment.getApplication())
                .getDefaultLetterPhoto(new OPDefaultImageRequest(
                        new NameData(name, displayOrder), phonebookLabel, "7", 0));
        // Fixes a 100x100 area, so every call draws at the same size.
        tile.setBounds(0, 0, 100, 100);
        StringBuilder out = new StringBuilder();
        // The recording canvas appends each drawText string in order and writes "avatar" for
        // either drawBitmap form. The result is therefore the letters, "avatar", or both in draw
        // order.
        tile.draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                out.append(text);
            }

            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                out.append("avatar");
            }

            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                out.append("avatar");
            }
        });
        return out.toString();
    }

    @Test
    public void initialsFollowTheNameRules() {
        // Display order 1 puts the first word's initial first ("JS"); order 2 reverses them
        // ("SJ").
        assertEquals("JS", drawn("John Smith", 1, "J"));
        assertEquals("SJ", drawn("John Smith", 2, "J"));
        // "Smith, John" with order 1 still gives "JS", the same as "John Smith".
        assertEquals("JS", drawn("Smith, John", 1, "S"));
        // A one-word lower-case name gives a single capital initial.
        assertEquals("M", drawn("madonna", 1, "M"));
        // A two-character Chinese family name is drawn whole ("欧阳"); a one-character one gives
        // just that character ("王").
        assertEquals("欧阳", drawn("欧阳娜娜", 1, "O"));
        assertEquals("王", drawn("王小明", 1, "W"));
        assertEquals("Ж", drawn("Жанна", 1, "Ж"));
    }

    @Test
    public void noLabelOrHashGivesTheDefaultAvatar() {
        // A "#" label, a null label and a null name each give the avatar and no text.
        assertEquals("avatar", drawn("#1 Fan", 1, "#"));
        assertEquals("avatar", drawn("John Smith", 1, null));
        assertEquals("avatar", drawn(null, 1, "J"));
    }

    @Test
    public void aReusedTileDrawsAPersonAtFullSizeAfterABusiness() {
        LetterTileDrawable tile =
                new LetterTileDrawable(RuntimeEnvironment.getApplication().getResources());
        tile.setBounds(0, 0, 100, 100);
        float[] size = new float[1];
        // The canvas keeps only the last measure in size[0]: the text size for drawText, or the
        // destination width for a scaled bitmap.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                size[0] = paint.getTextSize();
            }

            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                size[0] = dst.width();
            }
        };
        NameData john = new NameData("John Smith", 1);
        // The label is set on the NameData itself, since this path takes no separate label
        // argument.
        john.phonebookLabel = "J";
        // The initials' text size and the group avatar's width, before and after a business.
        float[] sizes = new float[4];
        // Runs two passes (i = 0 and 2). In each pass the person's text size goes to sizes[i] and
        // the nameless entry's avatar width to sizes[i + 1]; the business is drawn last. The
        // second pass therefore measures after a business has been drawn.
        for (int i = 0; i < 4; i += 2) {
            tile.setCanonicalDialerLetterTileDetails(john, "7", 0, 1).draw(canvas);
            sizes[i] = size[0];
            tile.setCanonicalDialerLetterTileDetails(new NameData(null, 1), "8", 0, 7).draw(canvas);
            sizes[i + 1] = size[0];
            tile.setCanonicalDialerLetterTileDetails(new NameData("Acme", 1), "9", 0, 2).draw(canvas);
        }
        // A zero delta demands exact equality, so any leftover scaling from the business shows up.
        assertEquals(sizes[0], sizes[2], 0);
        assertEquals(sizes[1], sizes[3], 0);
    }
}
