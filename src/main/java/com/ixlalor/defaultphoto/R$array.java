package com.ixlalor.defaultphoto;

import com.android.emergency.R;

/** The app's array ids under the names LetterTileDrawable reads. */
final class R$array {
    static final int oneplus_texture_bg_color_array = R.array.oneplus_texture_bg_color_array;
}
