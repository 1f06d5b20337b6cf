/*
 * Draws a contact avatar: a filled circle or rectangle in a color chosen from a key's hash, with
 * one or two initials centered on it, or a default avatar drawable when no initials can be
 * derived. setCanonicalDialerLetterTileDetails is the entry point; it stores the display name and
 * contact type, then derives the initials (abridgeName) and the background color that draw reads
 * later. Initials come from the first Han character or a double surname, from English family and
 * given initials ordered by display order, or from the phonebook label. Text size and default
 * avatar size come from resource ratios multiplied by scale, which several methods share.
 */
package com.ixlalor.defaultphoto;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.android.emergency.R;
import com.ixlalor.utils.DoubleSurnameUtil;

/**
 * A drawable that encapsulates all the functionality needed to display a letter tile to
 * represent a contact image.
 */
public class LetterTileDrawable extends Drawable {

    /**
     * Texture drawables, indexed by the same hashed index used for colors; pickTexture returns
     * null for an index outside these 10 entries.
     */
    private static final int[] CIRCLE_TEXTURE_RESOURCE_IDS =
            new int[]{R.drawable.circle_texture_left_bottom_arc,
                    R.drawable.circle_texture_left_top_arc,
                    R.drawable.circle_texture_right_bottom_arc,
                    R.drawable.circle_texture_right_top_arc,
                    R.drawable.circle_texture_left_bottom_triangle_small,
                    R.drawable.circle_texture_left_bottom_triangle_big,
                    R.drawable.circle_texture_left_top_triangle,
                    R.drawable.circle_texture_right_bottom_triangle,
                    R.drawable.circle_texture_left_rectangle,
                    R.drawable.circle_texture_top_rectangle
            };

    /**
     * Background color palette; its length is the modulus used by getResIndexByIdentify.
     */
    private final TypedArray colors;
    private final int defaultColor;
    private final int spamColor;
    private final int tileFontColor;
    private final Resources mResources;

    private final Paint paint = new Paint();
    private final Rect rect = new Rect();

    /**
     * Contact type codes as handled in getDrawableForContactType: 1 person by default, 2 business,
     * 3 voicemail, 5 spam, 6 conference and 7 group.
     */
    private int contactType = 1;
    private int color;

    private final float defaultAvatarToTileRatio;
    private final float letterToTileRatioOne;
    private final float ratioTwoHanZi;
    private final float ratioTwoEnglishLetter;

    /**
     * getDrawableForContactType sets this to 0.7 for business, voicemail, spam and conference, and
     * setContactType sets it back to 1.0. drawLetterTile also multiplies the text size by it.
     */
    private float scale = 1.0f;
    /**
     * Vertical shift given as a fraction of the bounds height, applied both to the text baseline
     * and to the default avatar bounds.
     */
    private float offset = 0.0f;
    /**
     * The Han zi ratio, set back for each name, or the English ratio when a name yields two English
     * initials.
     */
    private float letterToTileRatioTwo;

    private boolean isCircle = false;
    private String mDisplayName;
    private Drawable texture;
    private String abridgeName;
    private NameSplitter mSplitter;

    public LetterTileDrawable(Resources res) {
        mResources = res;
        mSplitter = NameSplitter.createNameSplitter(res);
        colors = res.obtainTypedArray(R.array.oneplus_texture_bg_color_array);
        spamColor = res.getColor(R.color.avatar_bg_gray, null);
        defaultColor = res.getColor(R.color.contacts_default_avatar_bg_color, null);
        tileFontColor = res.getColor(R.color.avatar_texture_letter, null);
        letterToTileRatioOne = res.getFraction(R.dimen.letter_to_tile_ratio_one, 1, 1);
        ratioTwoHanZi = res.getFraction(R.dimen.letter_to_tile_ratio_two_han_zi, 1, 1);
        ratioTwoEnglishLetter = res.getFraction(R.dimen.letter_to_tile_ratio_two_english_letter,
                1, 1);
        letterToTileRatioTwo = ratioTwoHanZi;
        // The default avatar size uses the same one-letter ratio resource as letterToTileRatioOne.
        defaultAvatarToTileRatio = res.getFraction(R.dimen.letter_to_tile_ratio_one, 1, 1);
        res.getDimensionPixelSize(R.dimen.one_letter_size);
        res.getDimensionPixelSize(R.dimen.two_letter_size);
        defaultPersonAvatar = res.getDrawable(R.drawable.circle_texture_default,
                null);
        // Every default avatar except the group one is the same drawable instance, so setBounds on
        // any of them moves all of them.
        defaultBusinessAvatar = defaultPersonAvatar;
        defaultVoicemailAvatar = defaultBusinessAvatar;
        defaultSpamAvatar = defaultVoicemailAvatar;
        defaultConferenceAvatar = defaultSpamAvatar;
        defaultGroupAvatar = res.getDrawable(R.drawable.circle_texture_group_default_avatar,
                null);
        // drawLetterTile switches the paint to plain sans-serif the first time it draws text, and
        // the paint keeps that typeface afterwards.
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        // Until details are set, the tile uses the default color.
        color = defaultColor;
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        // Nothing is drawn while the drawable is invisible or its bounds are empty.
        if (!isVisible() || bounds.isEmpty()) {
            return;
        }
        drawLetterTile(canvas);
    }

    private final Drawable defaultPersonAvatar;
    private final Drawable defaultBusinessAvatar;
    private final Drawable defaultVoicemailAvatar;
    private final Drawable defaultSpamAvatar;
    private final Drawable defaultConferenceAvatar;
    private final Drawable defaultGroupAvatar;

    /**
     * Get the scaled-down version of the bounds, without altering the bounds.
     */
    private Rect getScaledBounds(float scale, float offset) {
        // copyBounds returns a new Rect, so reusing it as scaledBounds leaves the drawable's own
        // bounds untouched.
        final Rect originalBounds = copyBounds();

        // For 100x80 bounds, scale 1.0 and a ratio of 0.5, the radius is 0.5 * 1.0 * 80 / 2 = 20,
        // which gives a 40x40 square centered in the bounds and moved down by offset times 80.
        final int radius = (int) (defaultAvatarToTileRatio * scale *
                Math.min(originalBounds.width(), originalBounds.height()) / 2);
        final Rect scaledBounds = originalBounds;
        scaledBounds.set(originalBounds.centerX() - radius,
                (int) (originalBounds.centerY() - radius + offset * originalBounds.height()),
                originalBounds.centerX() + radius,
                (int) (originalBounds.centerY() + radius + offset * originalBounds.height()));
        return scaledBounds;
    }

    /**
     * Types 2, 3, 5 and 6 also set scale to 0.7, which shrinks the default avatar drawn right
     * after; type 7 and any other value leave scale unchanged and fall back to the group or person
     * avatar.
     */
    private Drawable getDrawableForContactType(int contactType) {
        Drawable drawable;
        switch (contactType) {
            case 2: // business
                drawable = defaultBusinessAvatar;
                scale = 0.7f;
                break;
            case 3: // voicemail
                drawable = defaultVoicemailAvatar;
                scale = 0.7f;
                break;
            case 5: // spam
                drawable = defaultSpamAvatar;
                scale = 0.7f;
                break;
            case 6: // conference
                drawable = defaultConferenceAvatar;
                scale = 0.7f;
                break;
            case 7: // group
                drawable = defaultGroupAvatar;
                break;
            default:
                drawable = defaultPersonAvatar;
                break;
        }
        return drawable;
    }

    private void drawLetterTile(Canvas canvas) {
        // Draw background color, auto scaling is done due to canvas being already transformed
        if(TextUtils.isEmpty(abridgeName) && contactType != 7) {
            paint.setColor(defaultColor);
        } else {
            paint.setColor(color);
        }

        final Rect bounds = getBounds();
        final int minDimension = Math.min(bounds.width(), bounds.height());
        // The circle's diameter is the smaller side, centered in the bounds.
        if (isCircle) {
            canvas.drawCircle(bounds.centerX(), bounds.centerY(), minDimension / 2, paint);
        } else {
            canvas.drawRect(bounds, paint);
        }

        if (abridgeName != null) {
            // Text size scales with the smaller side: a 120-pixel tile with scale 1.0 and a
            // two-character ratio of 0.4 gets text of about 48 pixels.
            final float ratio = abridgeName.length() >= 2 ?
                    letterToTileRatioTwo : letterToTileRatioOne;
            paint.setTextSize(scale * ratio * minDimension);
            // Only the first character is measured; subtracting its vertical center from the tile
            // center sets the baseline so that glyph sits vertically centered.
            paint.getTextBounds(abridgeName, 0, 1, rect);
            paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            paint.setColor(tileFontColor);
            // Draw the letter in the center
            canvas.drawText(abridgeName, bounds.centerX(),
                    bounds.centerY() + offset * bounds.height() - rect.exactCenterY(),
                    paint);
        } else {
            // Draw the default image if there is no letter/digit to be drawn
            final Drawable drawable = getDrawableForContactType(contactType);
            // Throws when no drawable is available for this type.
            if (drawable == null) {
                throw new IllegalStateException("Unable to find drawable for contact type "
                        + contactType);
            }
            drawable.setBounds(getScaledBounds(scale, offset));
            drawable.draw(canvas);
        }
    }

    /**
     * Returns null for index -1, which comes from an empty key, and for any index at or beyond the
     * texture array length.
     */
    private Drawable pickTexture(int resIndex) {
        if (isInvalidIndex(resIndex)) {
            return null;
        }
        final int textureResId = CIRCLE_TEXTURE_RESOURCE_IDS[resIndex];
        return mResources.getDrawable(textureResId, null);
    }

    /**
     * Spam always gets the gray color; voicemail, business and an invalid index get the default
     * color; any other case takes the palette entry at the index. Validity is judged against the
     * texture array length.
     */
    private int pickColor(int resIndex) {
        if (contactType == 5){
            return spamColor;
        }
        if (contactType == 3 ||
                contactType == 2 ||
                isInvalidIndex(resIndex)) {
            return defaultColor;
        }
        return colors.getColor(resIndex, defaultColor);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    @Override
    public void getOutline(Outline outline) {
        // The outline follows the same shape choice as drawLetterTile, so shadows and clipping
        // match the drawn tile.
        if (isCircle) {
            outline.setOval(getBounds());
        } else {
            outline.setRect(getBounds());
        }

        outline.setAlpha(1.0f);
    }

    /**
     * Set up the drawable to draw letter tile. Passing null sets up the tile as the default
     * image, and not setting the letter.
     */
    private LetterTileDrawable setLetterAndColorFromContactDetails(NameData displayName,
                                                                   String key) {
        // This tests the stored mDisplayName, not the NameData passed in, so a null NameData with
        // a non-empty stored name still reaches getAbridgeName, which returns null for it.
        if (!TextUtils.isEmpty(mDisplayName)) {
            abridgeName = getAbridgeName(displayName);
        } else {
            abridgeName = null;
        }
        // An empty key gives index -1, so no texture is picked and the color falls to the default,
        // or gray for spam.
        final int resIndex = getResIndexByIdentify(key);
        texture = pickTexture(resIndex);
        color = pickColor(resIndex);
        return this;
    }

    private String getAbridgeName(NameData displayName) {
        // A missing label, '#' or the ellipsis character means no initials.
        String phonbookLabel = displayName != null ? displayName.getPhonebookLabel() : null;
        if (TextUtils.isEmpty(phonbookLabel) || "#".equals(phonbookLabel) ||
                "\u2026".equals(phonbookLabel)) {
            return null;
        }
        // The ratio is reset to the Han zi value for every name; only the two-English-initials
        // path switches it.
        letterToTileRatioTwo = ratioTwoHanZi;
        // The script of the stored name's first character picks the path, while the text itself
        // comes from NameData.
        char firstChar = mDisplayName.charAt(0);
        if (isHanZi(firstChar)) {
            return getAbridgeNameForChineseName(displayName, firstChar);
        } else if (isEnglishLetter(firstChar)) {
            return getAbridgeNameForEnglishName(displayName, firstChar);
        } else {
            return getAbridgeNameForOther(displayName.getPhonebookLabel());
        }
    }

    private String getAbridgeNameForChineseName(NameData displayName, char firstChar) {
        // A double surname found by DoubleSurnameUtil in a name of two or more characters wins
        // over the single first character.
        String doubleSurname = displayName.getDisplayName().length() >= 2 ?
                DoubleSurnameUtil.getDoubleSurname(displayName.getDisplayName()) : null;
        return TextUtils.isEmpty(doubleSurname) ? String.valueOf(firstChar) : doubleSurname;
    }

    private String getAbridgeNameForEnglishName(NameData displayName, char firstChar) {
        NameSplitter.Name mName = new NameSplitter.Name();
        mSplitter.split(mName, displayName.getDisplayName());
        final String family = mName.getFamilyName();
        final String given = mName.getGivenNames();
        // Falls back to the uppercased first character when the splitter yields no family or no
        // given name, or when either one starts with a non-English letter.
        if (TextUtils.isEmpty(family) || TextUtils.isEmpty(given)) {
            return String.valueOf(Character.toUpperCase(firstChar));
        }
        final char fChar = family.charAt(0);
        final char gChar = given.charAt(0);
        final boolean fIsEnglishLetter = isEnglishLetter(fChar);
        final boolean gIsEnglishLetter = isEnglishLetter(gChar);
        if (fIsEnglishLetter && gIsEnglishLetter) {
            letterToTileRatioTwo = ratioTwoEnglishLetter;
            return getFormatedAbridge(displayName.getDisplayOrder(), fChar, gChar);
        } else {
            return String.valueOf(Character.toUpperCase(firstChar));
        }
    }

    private String getAbridgeNameForOther(String phonebookLabel) {
        if (TextUtils.isEmpty(phonebookLabel) || "#".equals(phonebookLabel) ||
                "\u2026".equals(phonebookLabel)) {
            return null;
        }
        return phonebookLabel;
    }

    // Display order 2 puts the family name initial first
    private String getFormatedAbridge(int displayOrder, char fChar, char gChar) {
        // For family Smith and given John, display order 2 gives SJ and any other order gives JS.
        return 2 == displayOrder ?
                String.valueOf(Character.toUpperCase(fChar)) +
                        String.valueOf(Character.toUpperCase(gChar)) :
                String.valueOf(Character.toUpperCase(gChar)) +
                        String.valueOf(Character.toUpperCase(fChar));
    }

    private int getResIndexByIdentify(String identify) {
        // Maps a key to a palette index: with a 10-color palette, a key whose hash is -37 gives 37
        // % 10 = 7, and an empty or null key gives -1.
        return TextUtils.isEmpty(identify) ?
                -1 : Math.abs(identify.hashCode()) % colors.length();
    }

    private LetterTileDrawable setContactType(int contactType) {
        this.contactType = contactType;
        // Resetting scale stops the 0.7 shrink from an earlier special type from carrying over to
        // this one.
        scale = 1.0f;
        return this;
    }

    // If this is true, the avatar is circular. Otherwise, it is rectangular.
    public LetterTileDrawable setIsCircular(boolean isCircular) {
        this.isCircle = isCircular;
        return this;
    }

    /**
     * Sets the details for the letter tile.
     */
    public LetterTileDrawable setCanonicalDialerLetterTileDetails(NameData displayName,
                                                                  String identifyKey, int shape, int contactType) {
        // Shape code 1 means circular, and any other value gives a rectangle.
        setIsCircular(shape == 1);
        final String newDisplayName = displayName.getDisplayName();
        // For person contacts the update is skipped when both name and key are null, or when the
        // name equals the one already stored; the circular flag is still applied.
        if (contactType == 1 && (newDisplayName == null
                && identifyKey == null || newDisplayName != null && newDisplayName.equals(mDisplayName))) {
            return this;
        }
        mDisplayName = newDisplayName;
        setContactType(contactType);
        // Only person and group types derive initials and a color; other types clear the initials,
        // so the default avatar for that type is drawn.
        if (contactType == 1 ||
                contactType == 7) {
            if (identifyKey != null) {
                setLetterAndColorFromContactDetails(displayName,identifyKey);
            } else {
                // Without a key, the display name itself seeds the color index.
                setLetterAndColorFromContactDetails(displayName, mDisplayName);
            }
        } else {
            setLetterAndColorFromContactDetails(null, null);
        }
        return this;
    }

    private static boolean isEnglishLetter(char c) {
        // Only ASCII letters count; accented letters take the other-label path.
        return ('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z');
    }

    private static boolean isHanZi(char c) {
        // Han characters from U+4E00 through U+9FA5.
        return c >= 0x4E00 && c <= 0x9FA5;
    }

    private boolean isInvalidIndex(int resIndex) {
        return resIndex < 0 || resIndex >= CIRCLE_TEXTURE_RESOURCE_IDS.length;
    }
}
