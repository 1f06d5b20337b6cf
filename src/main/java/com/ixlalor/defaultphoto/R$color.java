package com.ixlalor.defaultphoto;

import com.android.emergency.R;

/** The app's colour ids under the names LetterTileDrawable reads. */
final class R$color {
    static final int avatar_bg_gray = R.color.avatar_bg_gray;
    static final int contacts_default_avatar_bg_color = R.color.contacts_default_avatar_bg_color;
    static final int avatar_texture_letter = R.color.avatar_texture_letter;
}
