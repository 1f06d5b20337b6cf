/*
 * Button that dials the number shown in its own text view as a manual call and restyles itself
 * from its linked SosCall. onFinishInflate binds the views and click listener, setPhoneNumber
 * fills the text, and setSosCall registers this button as the call's listener. onStateChanged
 * drops the link on disconnect and maps the call state to one of three styles. onClick either
 * shows the in-call screen, hangs up a running auto call, or places the call. Unlike the contact
 * button, it has no playback or auto-dial styles and stores no number of its own.
 */
package com.android.emergency.view;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.TelecomManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.emergency.EmergencyCallManager;
import com.android.emergency.EmergencyUtils;
import com.android.emergency.R;
import com.android.emergency.SosCall;
import com.android.emergency.SosCallListener;
import com.huawei.internal.logging.MetricsEventEx;
import com.huawei.internal.logging.MetricsLoggerEx;

public class EmergencyShortcutButton extends FrameLayout implements View.OnClickListener,
        SosCallListener {
    private static final String TAG = "EmergencyShortcutButton";

    /**
     * setSosCall and setButtonState reset this to 0, callContact sets it to 2, and hanging up an
     * auto call in onClick sets it to 1.
     */
    private int mButtonState = 0;

    private SosCall mSosCall = null;

    private ImageView mMicrophoneIcon;

    private TextView mPhoneNumberView;

    private TextView mPhoneNumberDescriptionView;

    private View mCallNumberInfoView;

    private EmergencyShortcutFragment mEmergencyShortcutFragment = null;

    /**
     * Fetched once in the constructor and used only to bring up the in-call screen. callContact
     * looks up its own instance.
     */
    private TelecomManager mTelecomManager;

    public EmergencyShortcutButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTelecomManager = (TelecomManager) context
                .getSystemService(Context.TELECOM_SERVICE);
    }

    /**
     * Does nothing until onFinishInflate has bound the views. Style 1 uses the title and summary
     * colours with the call icon. Styles 2 and 3 set the same play-record colours, icon and
     * background. No style changes the text or animates the icon.
     */
    private void setButtonStyle(int buttonState) {
        Log.d(TAG, "setButtonStyle: " + buttonState);
        if (mPhoneNumberView == null || mMicrophoneIcon == null || mCallNumberInfoView == null
                || mPhoneNumberDescriptionView == null) {
            return;
        }
        switch (buttonState) {
            case 1:
                mPhoneNumberView.setTextColor(getResources().getColor(R.color.emergency_title));
                mPhoneNumberDescriptionView.setTextColor(getResources().getColor(
                        R.color.emergency_summary));
                mMicrophoneIcon.setImageResource(R.drawable.ic_call);
                mCallNumberInfoView.setBackgroundResource(R.drawable.btn_emergency_shortcuts);
                break;
            case 2:
                mPhoneNumberView.setTextColor(getResources().getColor(
                        R.color.emergency_contacts_play_record));
                mPhoneNumberDescriptionView.setTextColor(getResources().getColor(
                        R.color.emergency_contacts_play_record));
                mMicrophoneIcon.setImageResource(R.drawable.ic_call_play_record);
                mCallNumberInfoView.setBackgroundResource(R.drawable.btn_emergency_shortcuts_play);
                break;
            case 3:
                mPhoneNumberView.setTextColor(getResources().getColor(
                        R.color.emergency_contacts_play_record));
                mPhoneNumberDescriptionView.setTextColor(getResources().getColor(
                        R.color.emergency_contacts_play_record));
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
        Log.d(TAG, "setButtonState 0");

        mButtonState = 0;
    }

    @Override
    public final void onStateChanged(int oldState, int newState) {
        // A repeated state is ignored, so the style is not recomputed.
        if (oldState == newState) {
            return;
        }

        Log.d(TAG, "onStateChanged - oldState: " + oldState + " newState: " + newState);
        // Disconnecting or disconnected detaches the call, removing the listener first so no more
        // callbacks arrive; the button then returns to style 1.
        if (newState == SosCall.STATE_DISCONNECTED || newState == SosCall.STATE_DISCONNECTING) {
            mSosCall.setListener(null);
            mSosCall = null;
        }

        // Covers both the detach just above and a callback that arrives while no call is linked.
        if (mSosCall == null) {
            setButtonStyle(1);
            return;
        }

        // Active and held calls give style 3, dialing gives style 2, and anything else style 1.
        switch (mSosCall.getState()) {
            case SosCall.STATE_ACTIVE:
            case SosCall.STATE_ONHOLD:
                setButtonStyle(3);
                break;
            case SosCall.STATE_DIALING:
                setButtonStyle(2);
                break;
            default:
                setButtonStyle(1);
                break;
        }
    }

    /**
     * A null call is ignored and keeps any existing link. The style is not changed until the next
     * state callback.
     */
    public final void setSosCall(SosCall call) {
        if (call != null) {
            mSosCall = call;
            mSosCall.setListener(this);
            mButtonState = 0;
        }
    }

    public final void setPhoneNumberDescription(CharSequence description) {
        mPhoneNumberDescriptionView.setText(description);
    }

    /**
     * The number is read back from the displayed text, so it matches whatever setPhoneNumber last
     * showed, even one character. It is "" before inflation.
     */
    public final String getPhoneNumber() {
        return mPhoneNumberView != null ? mPhoneNumberView.getText().toString() : "";
    }

    public final void setPhoneNumber(CharSequence phoneNumber) {
        mPhoneNumberView.setText(phoneNumber);
        // The content description is updated only for two or more characters. For example, "112"
        // becomes "1 1 2", so each digit is read separately, and trim removes the trailing space.
        if (phoneNumber != null && phoneNumber.length() > 1) {
            StringBuilder stringBuilder = new StringBuilder();
            char[] phoneNumberArray = phoneNumber.toString().toCharArray();
            for (char c : phoneNumberArray) {
                stringBuilder.append(c).append(' ');
            }
            mPhoneNumberView.setContentDescription(stringBuilder.toString().trim());
        }
    }

    /**
     * Always places a manual call on the subscription derived from the available slot, then sets
     * mButtonState to 2 and reports the metrics action and event 4113. The style is not changed
     * here. It follows the SosCall state callbacks.
     */
    public final void callContact() {
        Log.d(TAG, "callContact");
        TelecomManager telecomManager =
                (TelecomManager) getContext().getSystemService(Context.TELECOM_SERVICE);
        Bundle bundle = new Bundle();
        int slotId = EmergencyUtils.getAvailableSubId(getContext());
        Log.d(TAG, "call emergency number slotId  " + slotId);

        bundle.putInt("subscription", EmergencyUtils.toSubscriptionId(slotId));
        // 2 = manual dial
        bundle.putInt(SosCall.EXTRA_DIAL_TYPE, 2);

        telecomManager.placeCall(Uri.parse("tel:" + getPhoneNumber()), bundle);
        mButtonState = 2;

        MetricsLoggerEx.action(getContext(), MetricsEventEx.getActionCallEmergencyContact());
        EmergencyCallManager.initReporter(getContext());
        EmergencyCallManager.reportEvent(4113);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        Log.d(TAG, "onClick");
        switch (view.getId()) {
            case R.id.emergency_call_number_info_view:
                // The linked call already exists, so the tap only brings up the in-call screen.
                if (mSosCall != null) {
                    Log.d(TAG, "mSosCall is not null, start incallui");
                    mTelecomManager.showInCallScreen(false);
                } else {
                    SosCall currentAutoCall =
                            EmergencyCallManager.getInstance().getAutoDialCall();
                    // A running auto call takes priority. This tap hangs it up and stops auto
                    // dialling without dialing, so a further tap is needed to place the call.
                    if (currentAutoCall != null) {
                        Log.d(TAG,
                                "hang up auto call due to dial emergency number.");
                        if (currentAutoCall.getCall() != null) {
                            currentAutoCall.getCall().disconnect();
                        }
                        EmergencyCallManager.getInstance().stopAutoDial();
                        mButtonState = 1;
                    } else {
                        Log.d(TAG, "sosCall does not exist.");
                        callContact();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The listener is set on the info view, which is the only id onClick handles. The other
        // views are looked up inside it.
        mCallNumberInfoView = findViewById(R.id.emergency_call_number_info_view);
        mCallNumberInfoView.setOnClickListener(this);
        mPhoneNumberView = (TextView) mCallNumberInfoView.findViewById(R.id.phone_number);
        mPhoneNumberDescriptionView = (TextView) mCallNumberInfoView
                .findViewById(R.id.phone_number_description);
        mMicrophoneIcon = (ImageView) mCallNumberInfoView.findViewById(R.id.microphone_icon);
    }
}
