/*
 * Robolectric tests drive EmergencyNumberActivity in two ways: by tapping its buttons and reading
 * the calls the TelecomManager shadow recorded, and by playing the telecom side, building Call
 * objects that addCall, update and endCall hand to the in-call service. setUp runs before each
 * test. It resets the managers' singletons, stores two contacts, marks the device provisioned and
 * sets a four-entry emergency number list. hungUp collects the number of every call whose
 * disconnectCall reached the fake adapter, so a hang-up by the screen can be checked. Every step
 * is followed by idling the main looper, so work the screen posts is done before an assertion
 * reads it.
 */
package com.android.emergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.telecom.Call;
import android.telecom.DisconnectCause;
import android.telecom.InCallAdapter;
import android.telecom.ParcelableCall;
import android.telecom.Phone;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.emergency.settings.SosEmergencyContactSettings;
import com.android.emergency.view.EmergencyNumberActivity;
import com.android.internal.telecom.IInCallAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTelecomManager.OutgoingCallRecord;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SOS screen: number and contact buttons, calls placed through telecom, the calls the in-call
 * service reports, auto-dial in turn, reminders, privacy update and exit.
 */
@RunWith(RobolectricTestRunner.class)
public class SosScreenTest {
    /**
     * The application context shared by the screen, its managers and the system-service shadows.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Numbers in the order their calls were hung up through the adapter proxy built in addCall; a
     * fresh list for each test.
     */
    private final List<String> hungUp = new ArrayList<>();
    /**
     * Created anew in setUp; each call the tests fake is added to and removed from this service.
     */
    private InCallServiceImpl inCallService;

    @Before
    public void setUp() {
        // The four managers are reached through a static sInstance; nulling it makes each test
        // build fresh ones, so no call, auto-dial or reminder state carries over from an earlier
        // test.
        for (Class<?> singleton : new Class<?>[] {EmergencyCallManager.class, AutoDialManager.class,
                EmergencyNumberManager.class, ReminderManager.class}) {
            ReflectionHelpers.setStaticField(singleton, "sInstance", null);
        }
        // The utility class keeps a static list of SOS activities; emptying it keeps activities of
        // earlier tests out of this one.
        ReflectionHelpers.<java.util.List<?>>getStaticField(EmergencyUtils.class, "sSosActivities").clear();
        TestContacts.register();
        // Two contacts in this order: the first is John Smith at 5551234 and the second is Jane
        // Doe at 5555678; auto-dial tests expect them to be called in that order.
        TestContacts.store(context, TestContacts.add("John Smith", "5551234"),
                TestContacts.add("Jane Doe", "5555678"));
        // Marks the device as set up, the state the screen runs in on a provisioned device.
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        // Four numbers, of which the screen shows only the first three, so 122 never gets a
        // button.
        Settings.System.putString(context.getContentResolver(),
                "customization_emergency_number_list", "110,119,120,122");
        inCallService = Robolectric.buildService(InCallServiceImpl.class).create().get();
    }

    /**
     * Runs every task queued on the main looper, including posted callbacks from the telecom and
     * reminder code.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup() takes the activity through create, start, resume and visible; idling afterwards lets
     * the work started on launch, such as auto-dial, run.
     */
    private ActivityController<EmergencyNumberActivity> start() {
        ActivityController<EmergencyNumberActivity> controller =
                Robolectric.buildActivity(EmergencyNumberActivity.class).setup();
        idle();
        return controller;
    }

    /** A SIM with a subscription, as auto-dial needs. */
    private void insertSim() {
        shadowOf(context.getSystemService(TelephonyManager.class))
                .setSimState(0, TelephonyManager.SIM_STATE_READY);
        shadowOf(context.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo());
    }

    /**
     * The most recent call the screen placed through TelecomManager, with its address and extras
     * as the shadow recorded them.
     */
    private OutgoingCallRecord lastCall() {
        return shadowOf(context.getSystemService(TelecomManager.class)).getLastOutgoingCall();
    }

    /**
     * Returns the container whose children are the per-number or per-contact buttons, in display
     * order.
     */
    private static ViewGroup buttons(EmergencyNumberActivity activity, int container) {
        return (ViewGroup) activity.findViewById(container);
    }

    /** The telecom side: a call placed by the screen reaches the in-call service. */
    private Call addCall(String number, int dialType) {
        // Every adapter method returns null, which suits the adapter's void methods; only
        // disconnectCall is recorded, under the number this call was built for.
        IInCallAdapter binder = (IInCallAdapter) Proxy.newProxyInstance(
                IInCallAdapter.class.getClassLoader(), new Class<?>[] {IInCallAdapter.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("disconnectCall")) {
                        hungUp.add(number);
                    }
                    return null;
                });
        // Call, Phone and InCallAdapter have hidden constructors, so they are built by reflection
        // with the same package name each time.
        InCallAdapter adapter = ReflectionHelpers.callConstructor(InCallAdapter.class,
                from(IInCallAdapter.class, binder));
        Phone phone = ReflectionHelpers.callConstructor(Phone.class, from(InCallAdapter.class, adapter),
                from(String.class, context.getPackageName()), from(int.class, 29));
        Call call = ReflectionHelpers.callConstructor(Call.class, from(Phone.class, phone),
                from(String.class, number), from(InCallAdapter.class, adapter),
                from(String.class, context.getPackageName()), from(int.class, 29));
        // The call gets its state, handle and dial-type extra before onCallAdded, so the service
        // sees complete details when it first inspects the call.
        update(call, number, dialType, Call.STATE_CONNECTING, DisconnectCause.UNKNOWN);
        inCallService.onCallAdded(call);
        idle();
        return call;
    }

    /**
     * Builds the parcelable form telecom would send and applies it with the hidden internalUpdate,
     * which updates the call's details and notifies its callbacks. The id and handle come from the
     * number, the dial type travels as the sos_emergency_dial_type extra, and the direction is
     * always outgoing. The empty child and conferenceable lists keep the call out of any
     * conference.
     */
    private static void update(Call call, String number, int dialType, int state, int cause) {
        Bundle extras = new Bundle();
        extras.putInt("sos_emergency_dial_type", dialType);
        ParcelableCall parcelable = new ParcelableCall.ParcelableCallBuilder().setId(number)
                .setState(state).setHandle(Uri.fromParts("tel", number, null))
                .setIntentExtras(extras).setCallDirection(Call.Details.DIRECTION_OUTGOING)
                .setDisconnectCause(new DisconnectCause(cause))
                .setChildCallIds(Collections.emptyList())
                .setConferenceableCallIds(Collections.emptyList()).createParcelableCall();
        ReflectionHelpers.callInstanceMethod(call, "internalUpdate",
                from(ParcelableCall.class, parcelable), from(Map.class, new HashMap<>()));
        idle();
    }

    /**
     * The call is marked disconnected with the given cause before it is removed, so listeners see
     * the cause (REMOTE or LOCAL) that decides what auto-dial does next.
     */
    private void endCall(Call call, String number, int dialType, int cause) {
        update(call, number, dialType, Call.STATE_DISCONNECTED, cause);
        inCallService.onCallRemoved(call);
        idle();
    }

    /**
     * Out of 110, 119, 120 and 122, three number buttons appear, the third showing 120, and each
     * of the two contacts gets a button. Tapping a number places tel:110 with dial type 2, and
     * tapping a contact places that contact's number. The in-call service component is enabled
     * while the screen lives and disabled once it is destroyed.
     */
    @Test
    public void showsAtMostThreeNumbersAndTheContactsAndTapCalls() {
        ActivityController<EmergencyNumberActivity> controller = start();
        EmergencyNumberActivity activity = controller.get();
        ViewGroup numbers = buttons(activity, R.id.emergency_shortcut_buttons_container);
        ViewGroup contacts = buttons(activity, R.id.emergency_contact_shortcut_buttons_container);
        assertEquals(3, numbers.getChildCount());
        assertEquals(2, contacts.getChildCount());
        assertEquals("120", ((TextView) numbers.getChildAt(2).findViewById(R.id.phone_number)).getText().toString());
        assertEquals("Jane Doe", ((TextView) contacts.getChildAt(1)
                .findViewById(R.id.phone_number_description)).getText().toString());
        ComponentName inCall = new ComponentName(context, InCallServiceImpl.class);
        PackageManager pm = context.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(inCall));

        // The first number button is the first entry of the list, so the call goes to tel:110.
        numbers.getChildAt(0).findViewById(R.id.emergency_call_number_info_view).performClick();
        assertEquals(Uri.parse("tel:110"), lastCall().address);
        assertEquals(2, lastCall().extras.getInt("sos_emergency_dial_type"));
        contacts.getChildAt(1).findViewById(R.id.emergency_contact_call_number_info_view).performClick();
        assertEquals(Uri.parse("tel:5555678"), lastCall().address);

        // Destroying the screen is what switches the in-call component back off.
        controller.pause().stop().destroy();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(inCall));
    }

    /**
     * With auto-dial on and a SIM present, starting the screen dials the first contact by itself
     * with dial type 1, and its button shows the auto-calling text. A remote hang-up puts the
     * number back on that button and dials the second contact, again as type 1.
     */
    @Test
    public void autoDialCallsTheNextContactWhenTheRemoteSideHangsUp() {
        SosEmergencyContactSettings.setAutoDialSosNumberEnabled(context, true);
        insertSim();
        ActivityController<EmergencyNumberActivity> controller = start();
        EmergencyNumberActivity activity = controller.get();
        assertEquals(Uri.parse("tel:5551234"), lastCall().address);
        assertEquals(1, lastCall().extras.getInt("sos_emergency_dial_type"));
        Call call = addCall("5551234", 1);
        TextView first = (TextView) buttons(activity, R.id.emergency_contact_shortcut_buttons_container)
                .getChildAt(0).findViewById(R.id.phone_number);
        assertEquals(context.getString(R.string.sos_is_auto_calling), first.getText().toString());

        // DisconnectCause.REMOTE means the other side ended the call, which moves auto-dial on to
        // the next contact.
        endCall(call, "5551234", 1, DisconnectCause.REMOTE);
        assertEquals("5551234", first.getText().toString());
        assertEquals(Uri.parse("tel:5555678"), lastCall().address);
        assertEquals(1, lastCall().extras.getInt("sos_emergency_dial_type"));
        // Leaving the SOS screen hangs the auto-dialled call up.
        addCall("5555678", 1);
        // Only the second contact's call is hung up; the first had already ended before destroy.
        controller.pause().stop().destroy();
        assertEquals(Collections.singletonList("5555678"), hungUp);
    }

    /**
     * Once the auto-dialled call turns active, a recording plays and the button says so. When the
     * call ends, playback stops and no further contact is dialled, since only one outgoing call
     * was ever placed.
     */
    @Test
    public void answeredAutoCallPlaysTheRecordingAndEndsAutoDial() {
        // Gives every media source a duration of 60000 ms, so the recording is still playing when
        // checked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        SosEmergencyContactSettings.setAutoDialSosNumberEnabled(context, true);
        insertSim();
        EmergencyNumberActivity activity = start().get();
        Call call = addCall("5551234", 1);
        // The call goes from dialing to active, the sequence of an answered call.
        update(call, "5551234", 1, Call.STATE_DIALING, DisconnectCause.UNKNOWN);
        update(call, "5551234", 1, Call.STATE_ACTIVE, DisconnectCause.UNKNOWN);
        assertTrue(AutoDialManager.getInstance().isPlayingRecord());
        TextView first = (TextView) buttons(activity, R.id.emergency_contact_shortcut_buttons_container)
                .getChildAt(0).findViewById(R.id.phone_number);
        assertEquals(context.getString(R.string.sos_is_playing_recording), first.getText().toString());
        endCall(call, "5551234", 1, DisconnectCause.REMOTE);
        assertFalse(AutoDialManager.getInstance().isPlayingRecord());
        // Exactly one call in total shows that an answered call ends auto-dial instead of moving
        // to the next contact.
        assertEquals(1, shadowOf(context.getSystemService(TelecomManager.class)).getAllOutgoingCalls().size());
    }

    /**
     * A call left unanswered is hung up by the screen at the 30-second mark and not before. Its
     * local disconnect then starts the call to the next contact.
     */
    @Test
    public void unansweredAutoCallIsHungUpAfterThirtySecondsAndTheNextIsCalled() {
        SosEmergencyContactSettings.setAutoDialSosNumberEnabled(context, true);
        insertSim();
        start();
        Call call = addCall("5551234", 1);
        // Advances the main looper's clock by 29 seconds, one second short of the timeout.
        ShadowLooper.idleMainLooper(29, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(hungUp.isEmpty());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(Collections.singletonList("5551234"), hungUp);
        endCall(call, "5551234", 1, DisconnectCause.LOCAL);
        assertEquals(Uri.parse("tel:5555678"), lastCall().address);
    }

    /**
     * Tapping a contact during auto-dial hangs up the automatic call and ends auto-dial. The
     * tapped contact is called by hand with type 2, but only once the automatic call has ended.
     */
    @Test
    public void tapOnAnotherContactEndsAutoDialAndCallsItByHand() {
        SosEmergencyContactSettings.setAutoDialSosNumberEnabled(context, true);
        insertSim();
        EmergencyNumberActivity activity = start().get();
        Call call = addCall("5551234", 1);
        View second = buttons(activity, R.id.emergency_contact_shortcut_buttons_container).getChildAt(1)
                .findViewById(R.id.emergency_contact_call_number_info_view);
        second.performClick();
        assertEquals(Collections.singletonList("5551234"), hungUp);
        // Nothing new is placed yet: the last call is still the automatic one, since the tapped
        // number waits for it to end.
        assertEquals(Uri.parse("tel:5551234"), lastCall().address);
        endCall(call, "5551234", 1, DisconnectCause.LOCAL);
        assertEquals(Uri.parse("tel:5555678"), lastCall().address);
        assertEquals(2, lastCall().extras.getInt("sos_emergency_dial_type"));
        // Auto-dial is over: the timeout no longer dials anybody.
        ShadowLooper.idleMainLooper(31, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(Uri.parse("tel:5555678"), lastCall().address);
    }

    /**
     * Tapping the second number button places a type-2 call to 119, whose state then sets the
     * button's text colour. Dialing, active and holding use the play-record colour, while ringing
     * and the ended call use the title colour.
     */
    @Test
    public void callStatesRestyleTheNumberButton() {
        SosEmergencyContactSettings.setAutoDialSosNumberEnabled(context, true);
        EmergencyNumberActivity activity = start().get();
        View button = buttons(activity, R.id.emergency_shortcut_buttons_container).getChildAt(1);
        TextView number = button.findViewById(R.id.phone_number);
        button.findViewById(R.id.emergency_call_number_info_view).performClick();
        Call call = addCall("119", 2);
        update(call, "119", 2, Call.STATE_DIALING, DisconnectCause.UNKNOWN);
        int playColor = context.getColor(R.color.emergency_contacts_play_record);
        assertEquals(playColor, number.getCurrentTextColor());
        update(call, "119", 2, Call.STATE_ACTIVE, DisconnectCause.UNKNOWN);
        assertEquals(playColor, number.getCurrentTextColor());
        update(call, "119", 2, Call.STATE_RINGING, DisconnectCause.UNKNOWN);
        assertEquals(context.getColor(R.color.emergency_title), number.getCurrentTextColor());
        update(call, "119", 2, Call.STATE_HOLDING, DisconnectCause.UNKNOWN);
        assertEquals(playColor, number.getCurrentTextColor());
        endCall(call, "119", 2, DisconnectCause.REMOTE);
        assertEquals(context.getColor(R.color.emergency_title), number.getCurrentTextColor());
    }

    /**
     * Reminder states from the manager show or hide the banner: state 2 shows the no-SIM text and
     * state 0 hides it. The emergency-information link passes the current state, 1 here, to the
     * simplified-info screen as sos_reminder_visible. While location is shared, cancel opens a
     * dialog that ignores back and finishes the screen only on its positive button.
     */
    @Test
    public void remindersInformationAndExit() {
        EmergencyNumberActivity activity = start().get();
        View banner = activity.findViewById(R.id.remind_container);
        // State 2 is the one whose banner text is the no-SIM message.
        ReminderManager.getInstance().notifyRemindStateChanged(2);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(context.getString(R.string.notify_contact_fail_no_sim),
                ((TextView) activity.findViewById(R.id.remind)).getText().toString());
        ReminderManager.getInstance().notifyRemindStateChanged(0);
        assertEquals(View.GONE, banner.getVisibility());

        ReminderManager.getInstance().notifyRemindStateChanged(1);
        activity.findViewById(R.id.emergency_information_tv).performClick();
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.emergency.view.ViewSimplifiedInfoActivity",
                info.getComponent().getClassName());
        assertEquals(1, info.getIntExtra("sos_reminder_visible", 0));

        // While the location is shared, leaving asks first.
        ReminderManager.getInstance().sharingLocation = true;
        activity.findViewById(R.id.cancel_tv).performClick();
        assertFalse(activity.isFinishing());
        // The confirmation opened by cancel; the activity is not yet finishing.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * With SOS SMS enabled and both permissions granted, the screen opens the privacy statement on
     * start, and its positive button records the agreement.
     */
    @Test
    public void sendingSosSmsAsksForTheUnagreedPrivacyStatement() {
        SosEmergencyContactSettings.setAutoSendSosSmsEnabled(context, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.SEND_SMS, android.Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(SosEmergencyContactSettings.isSosPrivacyStatementAgreed(context));
    }
}
