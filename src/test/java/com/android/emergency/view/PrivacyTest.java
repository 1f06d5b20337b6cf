/*
 * Checks the privacy statement screen and the link span that opens it. The first test sets the
 * static privacyStatementCount before a pause/resume cycle, so the screen rebuilds its text from
 * that value, then compares the shown date and content with the expected formatted strings; the
 * second calls the span's onClick directly and checks which activity was started next.
 */
package com.android.emergency.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.android.emergency.EmergencyUtils;
import com.android.emergency.PrivacyLinkSpan;
import com.android.emergency.R;

import java.text.DateFormat;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PrivacyTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void showsDateAndCountUpCloses() {
        ActivityController<ViewPrivacyNotificationActivity> controller =
                Robolectric.buildActivity(ViewPrivacyNotificationActivity.class).setup();
        // The count text is rebuilt on resume.
        EmergencyUtils.privacyStatementCount = 5;
        controller.pause().resume();
        ViewPrivacyNotificationActivity activity = controller.get();
        // The expected date uses the default locale's LONG style, so the check holds under
        // whatever locale the tests run in.
        String date = DateFormat.getDateInstance(DateFormat.LONG)
                .format(new GregorianCalendar(2019, 8, 20).getTime());
        assertEquals(context.getString(R.string.emergency_update_time, date),
                ((TextView) activity.findViewById(R.id.update_date_text)).getText().toString());
        // The count set above fills the first argument of the content string; 30 fills the second.
        assertEquals(context.getString(R.string.sos_privacy_statement_content1, 5, 30),
                ((TextView) activity.findViewById(R.id.notification_content1)).getText()
                        .toString());
        // Resets the shared static field, which would otherwise carry 5 into later tests in the
        // same run.
        EmergencyUtils.privacyStatementCount = 3;
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sosPrivacyLinkOpensIt() {
        Activity sosScreen = Robolectric.buildActivity(Activity.class).create().get();
        // The span is passed a null view, and its click still starts the privacy screen from the
        // given activity.
        new PrivacyLinkSpan(sosScreen, "sos_privacy_statement").onClick(null);
        assertEquals(ViewPrivacyNotificationActivity.class.getName(),
                shadowOf(sosScreen).getNextStartedActivity().getComponent().getClassName());
    }
}
