/*
 * Holds integer IDs for setup-design string resources, passed to Android's Resources or
 * Context.getString to fetch localized text; the numbers are opaque lookup keys, not text.
 */
package com.google.android.setupdesign.strings;

public abstract class R$string {
    public static final int sud_expressive_accessibility_more_button_label = 2131952499;
    public static final int sud_less_info = 2131952500;
    /**
     * Pause and resume form a pair of accessibility action labels for an animation view.
     */
    public static final int sud_lottie_animation_view_accessibility_action_pause = 2131952501;
    public static final int sud_lottie_animation_view_accessibility_action_resume = 2131952502;
    public static final int sud_lottie_animation_view_accessibility_description = 2131952505;
    public static final int sud_more_info = 2131952508;
    public static final int sud_setup_progress_indicator_click_disabled_message = 2131952513;
    /**
     * There are two content-description keys, one plain and one with status.
     */
    public static final int sud_setup_progress_indicator_content_description = 2131952514;
    public static final int sud_setup_progress_indicator_content_description_with_status = 2131952515;
    public static final int sud_setup_progress_percentage = 2131952516;
}
