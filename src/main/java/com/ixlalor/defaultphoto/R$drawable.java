package com.ixlalor.defaultphoto;

import com.android.emergency.R;

/** The app's drawable ids under the names LetterTileDrawable reads. */
final class R$drawable {
    static final int circle_texture_left_bottom_arc = R.drawable.circle_texture_left_bottom_arc;
    static final int circle_texture_left_top_arc = R.drawable.circle_texture_left_top_arc;
    static final int circle_texture_right_bottom_arc = R.drawable.circle_texture_right_bottom_arc;
    static final int circle_texture_right_top_arc = R.drawable.circle_texture_right_top_arc;
    static final int circle_texture_left_bottom_triangle_small =
            R.drawable.circle_texture_left_bottom_triangle_small;
    static final int circle_texture_left_bottom_triangle_big =
            R.drawable.circle_texture_left_bottom_triangle_big;
    static final int circle_texture_left_top_triangle = R.drawable.circle_texture_left_top_triangle;
    static final int circle_texture_right_bottom_triangle =
            R.drawable.circle_texture_right_bottom_triangle;
    static final int circle_texture_left_rectangle = R.drawable.circle_texture_left_rectangle;
    static final int circle_texture_top_rectangle = R.drawable.circle_texture_top_rectangle;
    static final int circle_texture_default = R.drawable.circle_texture_default;
    static final int circle_texture_group_default_avatar =
            R.drawable.circle_texture_group_default_avatar;
}
