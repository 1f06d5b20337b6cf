/*
 * Starts one activity or service, chosen by the start system property, under Robolectric with
 * native graphics on a 360×640 dp xhdpi screen. It first makes the device provisioned and stores
 * the contacts, preferences, granted permissions and intent extras given by further properties. A
 * service is created, started and left. An activity is set up, its texts are printed and a PNG of
 * it is written; optional follow and click steps may open another screen, which is then started
 * and shown the same way.
 */
package com.android.emergency;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start (README): starts the activity or service named by -Dstart=CLASS under
 * Robolectric, with -Dextras=key=value,key=value, prints the texts on screen and writes
 * target/screens/NAME.png. Not part of surefire's default run (its name ends in neither Test
 * nor Tests).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartHarness {

    @Test
    public void start() throws Exception {
        // Without -Dstart, the rescue power-key setting screen is started.
        Class<?> component = Class.forName(System.getProperty("start",
                "com.android.emergency.rescue.PowerKeySetting"));
        TestContacts.register();
        // The host is a set-up device.
        android.provider.Settings.Global.putInt(org.robolectric.RuntimeEnvironment.getApplication()
                .getContentResolver(), android.provider.Settings.Global.DEVICE_PROVISIONED, 1);
        // Format "Name:number;Name:number"; each entry is split at its first colon, so a name
        // cannot contain one.
        String contacts = System.getProperty("contacts", "");
        if (!contacts.isEmpty()) {
            java.util.List<android.net.Uri> uris = new java.util.ArrayList<>();
            for (String contact : contacts.split(";")) {
                uris.add(TestContacts.add(contact.substring(0, contact.indexOf(':')),
                        contact.substring(contact.indexOf(':') + 1)));
            }
            TestContacts.store(org.robolectric.RuntimeEnvironment.getApplication(),
                    uris.toArray(new android.net.Uri[0]));
        }
        // -Dprefs="name=Mary Major;blood_type=A+": the owner's stored information
        for (String pref : System.getProperty("prefs", "").split(";")) {
            if (pref.contains("=")) {
                android.preference.PreferenceManager.getDefaultSharedPreferences(
                        org.robolectric.RuntimeEnvironment.getApplication()).edit()
                        .putString(pref.substring(0, pref.indexOf('=')),
                                pref.substring(pref.indexOf('=') + 1)).commit();
            }
        }
        // -Dgrant=android.permission.READ_CONTACTS: runtime permissions the user has granted
        for (String permission : System.getProperty("grant", "").split(",")) {
            if (!permission.isEmpty()) {
                org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                        .grantPermissions(permission);
            }
        }
        // Extras are comma-separated key=value pairs split at the first '='. A value of digits
        // with an optional minus becomes an int, true or false becomes a boolean, and anything
        // else a string; for example "count=3,on=true,name=x" gives 3, true and "x". Pairs without
        // '=' are skipped, which also covers an empty property.
        Intent intent = new Intent();
        String extras = System.getProperty("extras", "");
        for (String pair : extras.split(",")) {
            if (pair.contains("=")) {
                String key = pair.substring(0, pair.indexOf('='));
                String value = pair.substring(pair.indexOf('=') + 1);
                if (value.matches("-?\\d+")) {
                    intent.putExtra(key, Integer.parseInt(value));
                } else if (value.equals("true") || value.equals("false")) {
                    intent.putExtra(key, Boolean.parseBoolean(value));
                } else {
                    intent.putExtra(key, value);
                }
            }
        }
        // A service gets create and one start command with flags 0 and start id 1; no screen is
        // drawn for it.
        if (Service.class.isAssignableFrom(component)) {
            Robolectric.buildService(component.asSubclass(Service.class), intent)
                    .create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("started " + component.getName());
            return;
        }
        // -Dfollow=SECONDS: the screen runs that long, a second at a time, printing its texts;
        // then the screen it opened, if any, is started and shown too. A first blank screen warms
        // the host's drawing up (seconds), so that a timed screen starts on time.
        int follow = Integer.getInteger("follow", 0);
        if (follow > 0) {
            Robolectric.buildActivity(Activity.class).setup();
        }
        Activity activity = Robolectric.buildActivity(component.asSubclass(Activity.class), intent)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        show(activity);
        // Each round sleeps a real second, runs the looper's queued work and prints what is
        // visible, noting once the screen is finishing.
        for (int i = 1; i <= follow; i++) {
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== after " + i + " s" + (activity.isFinishing() ? " (finished)" : ""));
            printTexts(activity.getWindow().getDecorView());
        }
        // -Dclick=TEXT: the view showing TEXT, or the nearest clickable view around it, is
        // clicked; then the screen it opened, if any, is started and shown too.
        String click = System.getProperty("click", "");
        if (!click.isEmpty()) {
            View target = find(activity.getWindow().getDecorView(), click);
            // Climbs from the matched text to the nearest clickable ancestor, since the text
            // itself is often not the click target.
            while (!target.isClickable()) {
                target = (View) target.getParent();
            }
            target.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A next screen is looked for only after a follow or click step, since only these can open
        // one.
        Intent next = follow > 0 || !click.isEmpty()
                ? shadowOf(activity).getNextStartedActivity() : null;
        // An implicit intent is resolved through the package manager to a concrete activity before
        // it is started.
        if (next != null && next.getComponent() == null) {
            next.setComponent(next.resolveActivity(activity.getPackageManager()));
        }
        if (next != null && next.getComponent() != null) {
            Activity opened = Robolectric.buildActivity(Class.forName(
                    next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            show(opened);
        }
    }

    /**
     * Prints the screen's texts and those of a showing dialog, then draws the decor view into a
     * bitmap of its laid-out size and writes it as target/screens/<simple class name>.png; a
     * second run overwrites the same file.
     */
    private static void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("wrote " + out.getAbsolutePath());
    }

    /**
     * Depth-first in child order; the first TextView whose whole text equals the given text wins,
     * and null means none matched.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * A view that is not VISIBLE is skipped with all its children, so hidden texts never print;
     * empty texts are skipped too.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
