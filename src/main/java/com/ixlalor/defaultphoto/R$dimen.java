package com.ixlalor.defaultphoto;

import com.android.emergency.R;

/** The app's dimen ids under the names LetterTileDrawable reads. */
final class R$dimen {
    static final int letter_to_tile_ratio_one = R.dimen.letter_to_tile_ratio_one;
    static final int letter_to_tile_ratio_two_han_zi = R.dimen.letter_to_tile_ratio_two_han_zi;
    static final int letter_to_tile_ratio_two_english_letter =
            R.dimen.letter_to_tile_ratio_two_english_letter;
    static final int one_letter_size = R.dimen.one_letter_size;
    static final int two_letter_size = R.dimen.two_letter_size;
}
