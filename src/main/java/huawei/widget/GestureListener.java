/*
 * Passes each scroll step to the layout's TouchHelper to track the edge being approached, and each
 * fling's velocity on the scrollable axis to flingToEdge.
 */
package huawei.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;

/** Feeds HwOverScrollLayout's gestures to its TouchHelper and its edge bounce. */
final class GestureListener extends GestureDetector.SimpleOnGestureListener {
    private final HwOverScrollLayout layout;

    GestureListener(HwOverScrollLayout layout) {
        this.layout = layout;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        layout.touchHelper.onScroll(distanceX, distanceY);
        // Returns false so the gesture detector reports the event as not handled.
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        HwOverScrollLayout.flingToEdge(layout, layout.verticalScrollable ? velocityY : velocityX);
        return false;
    }
}
