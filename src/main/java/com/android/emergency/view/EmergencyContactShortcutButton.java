/*
 * Shows one emergency contact's number, dials it through TelecomManager, and restyles itself as
 * the linked SosCall changes state. onFinishInflate binds the child views. setPhoneNumber stores
 * the number, and setSosCall registers this button as the call's listener. onStateChanged starts
 * or stops recording playback through AutoDialManager, drops the call link once it disconnects,
 * and then calls refreshButtonStyle. onClick picks one of three actions: show the in-call screen
 * for the linked call, hang up another button's auto call, or dial this contact. It coordinates
 * with the other buttons through EmergencyShortcutFragment and the EmergencyCallManager singleton.
 * setPhoneNumber and setPhoneNumberDescription dereference the child views without a null check,
 * so they must run after inflation.
 */
package com.android.emergency.view;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.TelecomManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.emergency.AutoDialManager;
import com.android.emergency.EmergencyCallManager;
import com.android.emergency.EmergencyUtils;
import com.android.emergency.R;
import com.android.emergency.SosCall;
import com.android.emergency.SosCallListener;
import com.huawei.internal.logging.MetricsEventEx;
import com.huawei.internal.logging.MetricsLoggerEx;

public class EmergencyContactShortcutButton extends FrameLayout implements View.OnClickListener, SosCallListener {
    private static final String TAG = "EmergencyContactShortcutButton";

    /**
     * Bookkeeping value, separate from the style codes passed to setButtonStyle. setSosCall sets
     * it to 0, callContact to 2, and cancelling another button's auto call to 1. setButtonState
     * stores any value unchecked.
     */
    private int mButtonState = 0;

    /**
     * Linked call, or null when none is linked. refreshButtonStyle shows style 1 for null, and
     * onClick treats null as a request to dial or to cancel another auto call.
     */
    private SosCall mSosCall = null;

    /**
     * Stays "" until setPhoneNumber receives at least two characters, so callContact before that
     * dials "tel:" with no digits.
     */
    private String mPhoneNumber = "";

    private ImageView mMicrophoneIcon;

    private TextView mPhoneNumberView;

    private TextView mPhoneNumberDescriptionView;

    private View mCallNumberInfoView;

    private EmergencyShortcutFragment mEmergencyShortcutFragment = null;

    /**
     * Field initializers run after the FrameLayout constructor, so getContext() already returns
     * the inflating context here.
     */
    private TelecomManager mTelecomManager = (TelecomManager) getContext()
            .getSystemService(Context.TELECOM_SERVICE);

    public EmergencyContactShortcutButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing until onFinishInflate has bound all four views. Style 1 shows the number with
     * the call icon. Style 2 shows the auto-calling text and starts the pulsing icon. Style 3
     * shows the playing-recording text. Styles 4 and 5 show the number in play-record colours.
     * Every style except 2 clears the icon animation, so leaving style 2 stops the pulse. Codes
     * outside 1 to 5 change nothing.
     */
    private void setButtonStyle(int buttonState) {
        Log.d(TAG, "setButtonStyle: " + buttonState);
        if (mPhoneNumberView == null || mMicrophoneIcon == null || mCallNumberInfoView == null
                || mPhoneNumberDescriptionView == null) {
            return;
        }
        switch (buttonState) {
            case 1:
                mPhoneNumberView.setText(mPhoneNumber);
                mPhoneNumberView.setTextColor(getResources().getColor(R.color.emergency_summary));
                mPhoneNumberDescriptionView.setTextColor(getResources().getColor(
                        R.color.emergency_title));
                mMicrophoneIcon.clearAnimation();
                mMicrophoneIcon.setImageResource(R.drawable.ic_call);
                mCallNumberInfoView.setBackgroundResource(R.drawable.btn_emergency_shortcuts);
                break;
            case 2:
                mPhoneNumberView.setText(R.string.sos_is_auto_calling);
                mPhoneNumberView.setTextColor(getResources().getColor(R.color.emergency_summary));
                mPhoneNumberDescriptionView.setTextColor(getResources().getColor(
                        R.color.emergency_title));
                mMicrophoneIcon.setImageResource(R.drawable.ic_call_auto_dial);
                mCallNumberInfoView.setBackgroundResource(R.drawable.btn_emergency_shortcuts);
                // Alpha goes from 1.0 to 0.3 in 800 ms and then reverses, so one dim-and-back
                // cycle takes 1600 ms. INFINITE makes it repeat until another style calls
                // clearAnimation.
                AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.3f);
                alphaAnimation.setDuration(800L);
                alphaAnimation.setRepeatMode(Animation.REVERSE);
                alphaAnimation.setRepeatCount(Animation.INFINITE);
                mMicrophoneIcon.startAnimation(alphaAnimation);
                break;
            case 3:
                mPhoneNumberView.setText(R.string.sos_is_playing_recording);
                mPhoneNumberView.setTextColor(getResources()
                        .getColor(R.color.emergency_contacts_play_record));
                mPhoneNumberDescriptionView.setTextColor(getResources().getColor(
                        R.color.emergency_contacts_play_record));
                mMicrophoneIcon.clearAnimation();
                mMicrophoneIcon.setImageResource(R.drawable.ic_call_play_record);
                mCallNumberInfoView.setBackgroundResource(R.drawable.btn_emergency_shortcuts_play);
                break;
            case 4:
                mPhoneNumberView.setText(mPhoneNumber);
                mPhoneNumberView.setTextColor(getResources()
                        .getColor(R.color.emergency_contacts_play_record));
                mPhoneNumberDescriptionView.setTextColor(getResources().getColor(
                        R.color.emergency_contacts_play_record));
                mMicrophoneIcon.clearAnimation();
                mMicrophoneIcon.setImageResource(R.drawable.ic_call_play_record);
                mCallNumberInfoView.setBackgroundResource(R.drawable.btn_emergency_shortcuts_play);
                break;
            case 5:
                mPhoneNumberView.setText(mPhoneNumber);
                mPhoneNumberView.setTextColor(getResources()
                        .getColor(R.color.emergency_contacts_play_record));
                mPhoneNumberDescriptionView.setTextColor(getResources().getColor(
                        R.color.emergency_contacts_play_record));
                mMicrophoneIcon.clearAnimation();
                mMicrophoneIcon.setImageResource(R.drawable.ic_call_play_record);
                mCallNumberInfoView.setBackgroundResource(R.drawable.btn_emergency_shortcuts_play);
                break;
            default:
                break;
        }
    }

    public final int getButtonState() {
        return this.mButtonState;
    }

    public final void setButtonState(int buttonState) {
        Log.d(TAG, "setButtonState " + buttonState);

        mButtonState = buttonState;
    }

    @Override
    public final void onStateChanged(int oldState, int newState) {
        // A repeated state is ignored, so playback is not restarted and the style is not
        // recomputed.
        if (oldState == newState) {
            return;
        }
        Log.d(TAG, "onStateChanged - oldState: " + oldState + " newState: " + newState);
        // Playback starts only when an auto-dialled call becomes active from dialing or redialing.
        // The fragment is then told not to dial the next contact automatically.
        if (newState == SosCall.STATE_ACTIVE
                && (oldState == SosCall.STATE_DIALING || oldState == SosCall.STATE_REDIALING)
                && mSosCall.isAutoDial()) {
            AutoDialManager.getInstance().startPlayRecord(mSosCall);
            mEmergencyShortcutFragment.setCanDialNextAutoCall(false);
        }
        // This check runs after the start above. If the manager is not auto-dialling when the call
        // turns active, the playback just started is stopped right away. Any call leaving ACTIVE
        // also stops playback.
        if ((newState != SosCall.STATE_ACTIVE && oldState == SosCall.STATE_ACTIVE)
                || !EmergencyCallManager.getInstance().isAutoDialing()) {
            AutoDialManager.getInstance().stopPlayRecord();
        }
        // Disconnecting or disconnected ends the link. The listener is removed before the
        // reference is dropped so no further callbacks reach this button, and refreshButtonStyle
        // then falls back to style 1.
        if (newState == SosCall.STATE_DISCONNECTED || newState == SosCall.STATE_DISCONNECTING) {
            mSosCall.setListener(null);
            mSosCall = null;
        }

        // Runs on every real transition. After a disconnect mSosCall is already null, so the style
        // becomes 1.
        refreshButtonStyle();
    }

    /**
     * A null call is ignored and leaves any current link in place. The style is not changed here.
     * It follows on the next onStateChanged or refreshButtonStyle.
     */
    public final void setSosCall(SosCall call) {
        if (call != null) {
            Log.d(TAG, "setSosCall");
            mSosCall = call;
            mSosCall.setListener(this);
            mButtonState = 0;
        }
    }

    public final void setShortcutFragment(EmergencyShortcutFragment emergencyShortcutFragment) {
        mEmergencyShortcutFragment = emergencyShortcutFragment;
    }

    /**
     * Requires onFinishInflate to have run, because the description view is dereferenced directly.
     */
    public final void setPhoneNumberDescription(CharSequence description) {
        mPhoneNumberDescriptionView.setText(description);
    }

    /**
     * The style is set before placeCall, so the user sees feedback immediately: style 2 for auto
     * dial, style 1 for manual dial. The call extras carry the subscription and the dial type.
     * After the call is placed, mButtonState becomes 2 and a metrics action and event 4113 are
     * reported.
     */
    public final void callContact(boolean isAutoDial) {
        Log.d(TAG, "callContact isAutoDial " + isAutoDial);

        if (isAutoDial) {
            setButtonStyle(2);
        } else {
            setButtonStyle(1);
        }
        Bundle bundle = new Bundle();
        // The slot returned by getAvailableSubId is converted to a subscription id before it goes
        // into the extras.
        bundle.putInt("subscription",
                EmergencyUtils.toSubscriptionId(EmergencyUtils.getAvailableSubId(getContext())));
        // 1 = auto dial, 2 = manual dial
        bundle.putInt(SosCall.EXTRA_DIAL_TYPE, isAutoDial ? 1 : 2);

        // The tel: URI is built from the stored mPhoneNumber, not from the displayed text.
        mTelecomManager.placeCall(Uri.parse("tel:" + mPhoneNumber), bundle);
        mButtonState = 2;
        MetricsLoggerEx.action(getContext(), MetricsEventEx.getActionCallEmergencyContact());
        EmergencyCallManager.initReporter(getContext());
        EmergencyCallManager.reportEvent(4113);
    }

    public final String getPhoneNumber() {
        return mPhoneNumber;
    }

    /**
     * The displayed text is always replaced, even with null or one character. The content
     * description and mPhoneNumber change only for two or more characters, so a shorter value
     * leaves the previous number as the one dialled. For example, "112" becomes the content
     * description "1 1 2", so each digit is read separately, and trim drops the trailing space.
     */
    public final void setPhoneNumber(CharSequence phoneNumber) {
        mPhoneNumberView.setText(phoneNumber);
        if (phoneNumber != null && phoneNumber.length() > 1) {
            StringBuilder stringBuilder = new StringBuilder();
            char[] phoneNumberArray = phoneNumber.toString().toCharArray();
            for (char c : phoneNumberArray) {
                stringBuilder.append(c).append(' ');
            }
            mPhoneNumberView.setContentDescription(stringBuilder.toString().trim());
            mPhoneNumber = phoneNumber.toString();
        }
    }

    /**
     * No call gives style 1. An active call gives 3 while it is auto-dialled and plays the
     * recording, else 4. A dialing call gives 2 if auto-dialled, else 5. A held call gives 4, and
     * any other state gives 1.
     */
    public final void refreshButtonStyle() {
        if (mSosCall == null) {
            setButtonStyle(1);
            return;
        }
        switch (mSosCall.getState()) {
            case SosCall.STATE_ACTIVE:
                // Style 3 needs both an auto-dialled call and active playback. A manual call, or
                // an auto call whose playback has stopped, shows style 4.
                if (mSosCall.isAutoDial() && AutoDialManager.getInstance().isPlayingRecord()) {
                    setButtonStyle(3);
                } else {
                    setButtonStyle(4);
                }
                break;
            case SosCall.STATE_DIALING:
                if (mSosCall.isAutoDial()) {
                    setButtonStyle(2);
                } else {
                    setButtonStyle(5);
                }
                break;
            case SosCall.STATE_ONHOLD:
                setButtonStyle(4);
                break;
            default:
                setButtonStyle(1);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.emergency_contact_call_number_info_view:
                // Tapping the button of the linked call never dials again. An auto call is
                // switched to dial type 2, and playback and auto dialling stop. Then the in-call
                // screen is shown and the style is recomputed.
                if (mSosCall != null) {
                    Log.d(TAG,
                            "click dial same emergency contact number when have a auto call.");
                    if (mSosCall.isAutoDial()) {
                        mSosCall.setDialType(2);
                        AutoDialManager.getInstance().stopPlayRecord();
                        EmergencyCallManager.getInstance().stopAutoDial();
                    }
                    mTelecomManager.showInCallScreen(false);
                    refreshButtonStyle();
                } else {
                    // Another contact's auto call is in progress. This tap only hangs it up and
                    // stops auto dialling, marking the other buttons and this one with state 1. No
                    // call is placed, so a further tap is needed to dial this contact.
                    SosCall currentAutoCall = EmergencyCallManager.getInstance().getAutoDialCall();
                    if (currentAutoCall != null) {
                        Log.d(TAG,
                                "click dial another emergency contact number when have a auto call.");
                        if (currentAutoCall.getCall() != null) {
                            currentAutoCall.getCall().disconnect();
                        }
                        EmergencyCallManager.getInstance().stopAutoDial();
                        if (mEmergencyShortcutFragment != null) {
                            mEmergencyShortcutFragment
                                    .clearOtherButtonState(1);
                        }
                        mButtonState = 1;
                    } else {
                        Log.d(TAG, "click dial emergency contact number.");
                        // The other buttons are marked with state 2 before this button dials
                        // manually.
                        if (mEmergencyShortcutFragment != null) {
                            mEmergencyShortcutFragment.clearOtherButtonState(2);
                        }
                        callContact(false);
                    }
                }
                // Every handled tap tells the fragment not to start the next automatic call.
                if (mEmergencyShortcutFragment != null) {
                    mEmergencyShortcutFragment.setCanDialNextAutoCall(false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The click listener is set on the info view, so onClick matches only that id. The number,
     * description and icon views are looked up inside it.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mCallNumberInfoView = findViewById(R.id.emergency_contact_call_number_info_view);
        mCallNumberInfoView.setOnClickListener(this);
        mPhoneNumberView = (TextView) mCallNumberInfoView.findViewById(R.id.phone_number);
        mPhoneNumberDescriptionView = (TextView) mCallNumberInfoView
                .findViewById(R.id.phone_number_description);
        mMicrophoneIcon = (ImageView) mCallNumberInfoView.findViewById(R.id.microphone_icon);
    }
}
