/*
 * Builds the emergency-shortcut screen: a row of emergency-number buttons from
 * EmergencyNumberManager and, when the device is provisioned and unlocked and stored contacts
 * exist, one button per emergency contact plus an auto-dial sequence over them. Auto-dial calls
 * the contact at startIndex and posts a TIMEOUT message 30 s later; onCallRemoved reads whether
 * that message is still pending, together with the disconnect cause, to move to the next contact,
 * redial, or stop. canDialNextAutoCall gates every auto-dial and is cleared by a manual hang-up,
 * disconnectCurrentCall and onDestroy. onCallAdded links each new outgoing call to the button in
 * state 2 whose number matches.
 */
package com.android.emergency.view;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telecom.DisconnectCause;
import android.telecom.TelecomManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.emergency.R;
import com.android.emergency.AutoDialListener;
import com.android.emergency.AutoDialManager;
import com.android.emergency.CallEventListener;
import com.android.emergency.EmergencyCallManager;
import com.android.emergency.EmergencyContact;
import com.android.emergency.EmergencyNumberManager;
import com.android.emergency.EmergencyUtils;
import com.android.emergency.SosCall;
import com.android.emergency.SosShortcutListener;
import com.android.emergency.preferences.EmergencyContactsPreference;
import com.android.emergency.settings.SosEmergencyContactSettings;
import com.huawei.android.fsm.HwFoldScreenManagerEx;

import huawei.android.widget.columnsystem.HwColumnSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EmergencyShortcutFragment extends Fragment implements
        CallEventListener, AutoDialListener, SosShortcutListener {
    private static final String TAG = EmergencyShortcutFragment.class.getSimpleName();
    /**
     * What-code of the auto-dial timer message; while one is pending, onCallRemoved treats the
     * dialled contact as still inside its 30 s window.
     */
    static final int TIMEOUT = 100;
    /**
     * 30 s before the TIMEOUT message fires for an auto-dialled contact.
     */
    private static final int TIMEOUT_DURATION = 1000 * 30;
    private ViewGroup buttonsContainer;
    private EmergencyNumberManager emergencyNumberManager;
    /**
     * Filled in the same order as emergencyContacts, so index i is contact i; startIndex indexes
     * into this list.
     */
    List<EmergencyContactShortcutButton> contactButtons = new ArrayList<>();
    private List<EmergencyShortcutButton> numberButtons = new ArrayList<>();
    private List<Uri> emergencyContacts;
    /**
     * Position in contactButtons of the contact being auto-dialled; it is raised only on a remote
     * hang-up while TIMEOUT is pending, and startAutoDial dials nothing once it reaches the list
     * size.
     */
    int startIndex = 0;
    /**
     * Checked by startAutoDial; once false, no further contact is auto-dialled by this fragment.
     */
    boolean canDialNextAutoCall = true;
    /**
     * Set by loadEmergencyContacts and read by the column layout, which sizes the contact panel
     * only when contacts exist.
     */
    private boolean hasEmergencyContacts = false;
    private View contactContentContainer;
    private View contentContainer;
    private TelecomManager telecomManager;
    /**
     * Carries the TIMEOUT messages; every pending one is removed on destroy, on a manual hang-up,
     * and before moving to the next contact.
     */
    private Handler handler = new CallTimeoutHandler(this);

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no inflater no view is built, and none of the listeners below are registered.
        if (inflater == null) {
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_emergency_shortcut, container, false);
        // loadEmergencyContacts is evaluated last, so contacts are read only when the device is
        // provisioned and unlocked; otherwise the number-only layout from the line above is kept.
        if (EmergencyUtils.isDeviceProvisioned(getActivity()) &&
                EmergencyUtils.isUserUnlocked(getActivity()) && loadEmergencyContacts()) {

            Log.i(TAG, "Device is provisioned and unlocked. And Emergency contacts exist.");
            view = inflater.inflate(
                    R.layout.fragment_emergency_contact_shortcut, container, false);

            contactContentContainer = view.findViewById(R.id.content_container_contact);

            ViewGroup buttons = view.findViewById(R.id.emergency_contact_shortcut_buttons_container);
            buttons.setClipToOutline(true);
            contactButtons.clear();
            // One button per stored contact, added to both the container and contactButtons so
            // list positions match contact order.
            for (Uri contactUri : emergencyContacts) {
                EmergencyContact contact =
                    EmergencyCallManager.getEmergencyContact(getActivity().getApplicationContext(), contactUri);
                EmergencyContactShortcutButton shortcutButton =
                        (EmergencyContactShortcutButton) getLayoutInflater().inflate(
                                R.layout.emergency_contact_shortcut_button, null);
                shortcutButton.setPhoneNumberDescription(contact.getName());
                shortcutButton.setPhoneNumber(contact.getPhoneNumber());
                shortcutButton.setShortcutFragment(this);
                buttons.addView(shortcutButton);
                contactButtons.add(shortcutButton);
            }
            // Registered before the first dial so the play-record callbacks for that call reach
            // this fragment.
            AutoDialManager.getInstance().addListener(this);
            // Dials contact startIndex, which is 0 on a fresh fragment.
            startAutoDial();
        }

        contentContainer = view.findViewById(R.id.content_container);
        if (contentContainer != null && getActivity() != null) {
            // A foldable state of 1, or a device without column layout, gets the plain full-width
            // container.
            if (HwFoldScreenManagerEx.getFoldableState() == 1
                    || !EmergencyUtils.supportsColumnLayout(getActivity())) {
                EmergencyCallManager.setVisibility(contentContainer, View.VISIBLE);
                contentContainer.requestLayout();
            } else {
                Context context = getActivity().getApplicationContext();
                if (context != null) {
                    boolean isProvisioned = EmergencyUtils.isDeviceProvisioned(context)
                            && EmergencyUtils.isUserUnlocked(context);

                    if (isProvisioned && hasEmergencyContacts && contactContentContainer != null) {
                        HwColumnSystem emergencyColumnSystem = new HwColumnSystem(context, 0);
                        int totalColumnCount = emergencyColumnSystem.getTotalColumnCount();
                        // The contact panel and the number panel each get the width of half the
                        // columns less one column; e.g. with 8 columns, half is 4, and if
                        // getColumnWidth(4) is 400 and getColumnWidth(1) is 88, both widths become
                        // 312.
                        int halfColumnCount = totalColumnCount / 2;
                        int columnWidth = (int) emergencyColumnSystem.getColumnWidth(1);
                        int contactColumnWidth =
                                (int) emergencyColumnSystem.getColumnWidth(halfColumnCount) - columnWidth;
                        contentContainer.getLayoutParams().width = contactColumnWidth;

                        ViewGroup.MarginLayoutParams layoutParams =
                                (ViewGroup.MarginLayoutParams) contactContentContainer.getLayoutParams();
                        layoutParams.width = contactColumnWidth;
                        // The gutter becomes the start margin of the contact panel, separating it
                        // from the number panel.
                        layoutParams.setMarginStart(emergencyColumnSystem.getGutter());
                    } else {
                        EmergencyCallManager.setVisibility(contentContainer, View.VISIBLE);
                    }
                    contentContainer.requestLayout();
                }
            }
        }

        buttonsContainer = view.findViewById(R.id.emergency_shortcut_buttons_container);
        buttonsContainer.setClipToOutline(true);
        emergencyNumberManager = EmergencyNumberManager.getInstance(getActivity().getApplicationContext());
        // Registered before refresh so this fragment is already a listener when the numbers are
        // refreshed.
        emergencyNumberManager.addListener(this);
        emergencyNumberManager.refresh();
        // Only then is this fragment registered for call events, so onCallAdded and onCallRemoved
        // depend on the auto-dial setting.
        if (SosEmergencyContactSettings.isAutoDialSosNumberEnabled(getActivity())) {
            EmergencyCallManager.getInstance().addListener(this);
        }
        return view;
    }

    @Override
    public void addNumberButtons() {
        // Splits the comma list and shows at most three buttons; e.g. "a,b,c,d" gives 4 entries,
        // logged, and buttons for a, b and c only. An empty string splits to one empty entry,
        // giving one button.
        String emergencyNumbers = emergencyNumberManager.getEmergencyNumbers();
        int totalEmergencyNumbers = 0;
        String[] numbers = emergencyNumbers.split(",");
        int emergencyNumbersSize = numbers.length;

        if (emergencyNumbersSize > 3) {
            Log.d(TAG, "illegal emergencyNumbersSize " + emergencyNumbersSize);
            totalEmergencyNumbers = 3;
        } else {
            totalEmergencyNumbers = emergencyNumbersSize;
        }

        // Each button is added to the container and to numberButtons, then filled with its number
        // and the location the manager reports for it.
        for (int i = 0; i < totalEmergencyNumbers; i++) {
            EmergencyShortcutButton shortcutButton =
                (EmergencyShortcutButton) getLayoutInflater()
                    .inflate(R.layout.emergency_shortcut_button, null);
            buttonsContainer.addView(shortcutButton);
            numberButtons.add(shortcutButton);

            String number = numbers[i];
            String location = emergencyNumberManager.getLocation(number);
            numberButtons.get(i).setPhoneNumber(number);
            numberButtons.get(i).setPhoneNumberDescription(location);
        }

    }

    @Override
    public void disconnectCurrentCall() {
        // Stops the manager's auto-dial first, hangs up the current call only when both the call
        // record and its telecom call exist, then blocks further auto-dials.
        AutoDialManager.getInstance().stopAutoDial();
        if (EmergencyCallManager.getInstance().getCurrentCall() != null
                && EmergencyCallManager.getInstance().getCurrentCall().getCall() != null) {
            EmergencyCallManager.getInstance().getCurrentCall().getCall().disconnect();
        }
        canDialNextAutoCall = false;
    }

    public void setCanDialNextAutoCall(boolean canDial) {
        Log.d(TAG, "setCanDialNextAutoCall: " + canDial);
        this.canDialNextAutoCall = canDial;
    }

    /**
     * Only spaces in the button's number are removed; the call's number is compared as is, e.g.
     * "112" matches a button showing "1 12". An empty or null call number never matches.
     */
    private static boolean numbersMatch(String callNumber, String buttonNumber) {
        return !TextUtils.isEmpty(callNumber) && callNumber.equals(buttonNumber.replace(" ",""));
    }

    @Override
    public void onCallAdded(SosCall sosCall) {
        Log.d(TAG, "onCallAdded");
        // Contact buttons are searched before number buttons, and the first button in state 2 with
        // a matching number takes the call.
        if (sosCall.isOutgoingCall()) {
            for (EmergencyContactShortcutButton contactButton : contactButtons) {
                if (contactButton.getButtonState() == 2
                        && numbersMatch(sosCall.getNumber(), contactButton.getPhoneNumber())) {
                    contactButton.setSosCall(sosCall);
                    return;
                }
            }

            for (EmergencyShortcutButton emergencyButton : numberButtons) {
                if (emergencyButton.getButtonState() == 2
                        && numbersMatch(sosCall.getNumber(), emergencyButton.getPhoneNumber())) {
                    emergencyButton.setSosCall(sosCall);
                    return;
                }
            }
        } else {
            Log.d(TAG, "Not outgoing call, return.");
        }
    }

    @Override
    public void onCallRemoved(SosCall sosCall) {
        if (sosCall == null) { return; }
        Log.d(TAG, "onCallRemoved");
        if (sosCall.getCall() == null) { return; }
        // Only handle outgoing call
        if (!sosCall.isOutgoingCall()) {
            Log.d(TAG, "Not outgoing call, return.");
            return;
        }
        // A LOCAL disconnect cause means the hang-up came from this device; anything else,
        // including no cause, counts as remote.
        boolean localDisconnected = false;
        if (sosCall.getCall() != null && sosCall.getCall().getDetails().getDisconnectCause() != null
                && sosCall.getCall().getDetails().getDisconnectCause().getCode()
                == DisconnectCause.LOCAL) {
            localDisconnected = true;
        }
        // On a remote hang-up within the 30 s window the timer is cancelled and the next contact
        // is dialled at once; after the window nothing happens here.
        if (!localDisconnected) {
            Log.d(TAG, "Disconnected by remote. start next call immediately");
            if (handler.hasMessages(TIMEOUT)) {
                handler.removeCallbacksAndMessages(null);
                startIndex++;
                startAutoDial();
            }
            return;
        }
        // A local hang-up while TIMEOUT is still pending counts as manual: auto-dial stops and the
        // first button in state 1 is called again.
        if (handler.hasMessages(TIMEOUT)) {
            Log.d(TAG, "Disconnected manually.");
            canDialNextAutoCall = false;
            handler.removeCallbacksAndMessages(null);
            for (EmergencyContactShortcutButton contactButton : contactButtons) {
                if (contactButton.getButtonState() == 1) {
                    // Passes false, where startAutoDial passes true for its own calls.
                    contactButton.callContact(false);
                    return;
                }
            }

            for (EmergencyShortcutButton emergencyButton : numberButtons) {
                if (emergencyButton.getButtonState() == 1) {
                    emergencyButton.callContact();
                    return;
                }
            }
        } else {
            // A local hang-up with no pending TIMEOUT redials without changing startIndex, still
            // subject to every check in startAutoDial.
            Log.d(TAG, "Disconnected by auto call timeouot.");
            startAutoDial();
        }
    }

    @Override
    public void onStartPlayRecord() {
        Log.d(TAG, "onStartPlayRecord");
        // The size check keeps startIndex in range once the sequence has run past the last
        // contact.
        if (contactButtons != null && contactButtons.size() > startIndex) {
            contactButtons.get(startIndex).refreshButtonStyle();
        }
    }

    @Override
    public void onPlayCompletionOrDisconnected() {
        Log.d(TAG, "onPlayCompletionOrDisconnected");
        if (contactButtons != null && contactButtons.size() > startIndex) {
            contactButtons.get(startIndex).refreshButtonStyle();
        }
    }

    /**
     * Resets to state 0 every button in both lists whose state equals the given value.
     */
    public void clearOtherButtonState(int buttonState) {
        for (EmergencyContactShortcutButton contactButton : contactButtons) {
            if (contactButton.getButtonState() == buttonState) {
                Log.d(TAG, "tryToClearOtherButtonState  EmergencyContactShortcutButton "
            + contactButton.getButtonState());
                contactButton.setButtonState(0);
            }
        }

        for (EmergencyShortcutButton emergencyButton : numberButtons) {
            if (emergencyButton.getButtonState() == buttonState) {
                Log.d(TAG, "tryToClearOtherButtonState  EmergencyShortcutButton "
                 + emergencyButton.getButtonState());
                emergencyButton.setButtonState(0);
            }
        }
    }

    private void startAutoDial() {
        Log.d(TAG, "start auto dial emergency contact and startIndex is : " + startIndex);
        // Auto-dial needs the setting enabled, a usable subscription (id not -1), no active
        // emergency call, and canDialNextAutoCall still true.
        if (SosEmergencyContactSettings.isAutoDialSosNumberEnabled(getActivity())
                && EmergencyUtils.getAvailableSubId(getContext()) != -1
                && !EmergencyUtils.isEmergencyCallActive(getContext()) && canDialNextAutoCall) {
            boolean handled = false;
            // Without READ_PHONE_STATE the in-call check is skipped and dialling goes ahead.
            if (getActivity() != null && getActivity().checkSelfPermission(
                    Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                // Fetched once and cached for later auto-dials.
                if (telecomManager == null) {
                    telecomManager = (TelecomManager) getActivity().getSystemService(Context.TELECOM_SERVICE);
                }
                if (telecomManager.isInCall()) {
                    handled = true;
                    Log.d(TAG, "current status is in call");
                }
            } else {
                Log.d(TAG, "READ_PHONE_STATE permission is not granted");
            }
            // The TIMEOUT message is posted only after a contact is actually dialled, which starts
            // that contact's 30 s window.
            if (!handled && startIndex < contactButtons.size()) {
                contactButtons.get(startIndex).callContact(true);
                Message message = handler.obtainMessage();
                message.what = TIMEOUT;
                handler.sendMessageDelayed(message, TIMEOUT_DURATION);
            }
        }
    }

    /**
     * Reads the stored contact list into emergencyContacts and sets the field of the same name;
     * with no activity, neither field changes and false is returned.
     */
    private boolean loadEmergencyContacts() {
        boolean hasEmergencyContacts = false;
        if (getActivity() != null) {
            SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(
                            getActivity().getApplicationContext());
            String uri = "";
            try {
                uri = sharedPreferences.getString("emergency_contacts", "");
            } catch (ClassCastException e) {
                uri = TextUtils.join("|", sharedPreferences.getStringSet("emergency_contacts",
                        Collections.<String>emptySet()));
            }

            emergencyContacts = EmergencyContactsPreference.deserializeAndFilter(
                    "emergency_contacts",
                    getActivity().getApplicationContext(),
                    uri);
            hasEmergencyContacts = emergencyContacts != null && !emergencyContacts.isEmpty();
            this.hasEmergencyContacts = hasEmergencyContacts;
        }
        return hasEmergencyContacts;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Removes any pending TIMEOUT before releasing the call manager and clearing the flag, so
        // no auto-dial runs after destruction.
        handler.removeCallbacksAndMessages(null);
        EmergencyCallManager.getInstance().release();
        canDialNextAutoCall = false;
        emergencyNumberManager.removeListener(this);
        AutoDialManager.getInstance().removeListener(this);
    }
}
