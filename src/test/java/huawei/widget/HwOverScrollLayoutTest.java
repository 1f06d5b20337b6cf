/*
 * Drives HwOverScrollLayout with synthetic touch events and checks that its first child gets an
 * ACTION_DOWN once no drag or spring-back is in progress. One test inflates the layout, drags down
 * twice (the second drag starting during the spring-back), advances scrolling frames with
 * computeScroll until the spring-back ends, then taps. The other builds the layout in code and
 * checks that a single tap reaches the child.
 */
package huawei.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.emergency.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HwOverScrollLayoutTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every masked action the child's touch listener sees, in order.
     */
    private final List<Integer> childActions = new ArrayList<>();

    private HwOverScrollLayout sized(HwOverScrollLayout layout) {
        // add() returns true, so the listener returns false and never consumes the event; it only
        // records it.
        layout.getChildAt(0).setOnTouchListener((v, e) -> !childActions.add(e.getActionMasked()));
        // An exact 720-pixel spec for both width and height, so the layout has a real size to
        // scroll against.
        int spec = View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY);
        layout.measure(spec, spec);
        layout.layout(0, 0, 720, 720);
        return layout;
    }

    // Events 50 ms apart, so the finger counts as stopped at each up and no fling starts.
    private static void touch(HwOverScrollLayout layout, int action, float y) {
        SystemClock.sleep(50);
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 100f, y, 0);
        layout.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void pullDown(HwOverScrollLayout layout, float from) {
        // Three moves to 10, 50 and 100 px below the start, then an up at the last point.
        touch(layout, MotionEvent.ACTION_MOVE, from + 10);
        touch(layout, MotionEvent.ACTION_MOVE, from + 50);
        touch(layout, MotionEvent.ACTION_MOVE, from + 100);
        touch(layout, MotionEvent.ACTION_UP, from + 100);
    }

    @Test
    public void tapAfterADragResumedDuringSpringBackReachesTheChild() {
        HwOverScrollLayout layout = (HwOverScrollLayout) LayoutInflater.from(context)
                .inflate(R.layout.edit_contact_activity_layout, null);
        ((RecyclerView) layout.getChildAt(0)).setLayoutManager(new LinearLayoutManager(context));
        sized(layout);
        touch(layout, MotionEvent.ACTION_DOWN, 100);
        pullDown(layout, 100);
        SystemClock.sleep(50);
        // One frame of the spring-back that the first drag's up started; the next down lands while
        // it is still running.
        layout.computeScroll();
        touch(layout, MotionEvent.ACTION_DOWN, 100);
        pullDown(layout, 100);
        // One second is assumed to be long enough for the spring-back to finish.
        SystemClock.sleep(1000);
        // The frame that ends the spring-back posts one more; nothing posts after that.
        layout.computeScroll();
        layout.computeScroll();
        // Only the final tap's events are checked.
        childActions.clear();
        touch(layout, MotionEvent.ACTION_DOWN, 100);
        // "[0]" means the child saw only ACTION_DOWN (0).
        assertEquals("[0]", childActions.toString());
    }

    @Test
    public void layoutBuiltInCodePassesTheDownToItsChild() {
        // Built without attributes, with a plain View as child 0 for the listener in sized().
        HwOverScrollLayout layout = new HwOverScrollLayout(context);
        layout.addView(new View(context));
        touch(sized(layout), MotionEvent.ACTION_DOWN, 100);
        assertEquals("[0]", childActions.toString());
    }
}
