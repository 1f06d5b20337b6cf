package huawei.widget;

/** Follows a gesture's scrolling to know which edge the content is moving toward. */
final class TouchHelper {
    private final HwOverScrollLayout layout;

    TouchHelper(HwOverScrollLayout layout) {
        this.layout = layout;
    }

    void reset() {
        layout.currentEdgeState = EdgeState.NONE;
    }

    /** Distances as GestureDetector gives them: positive when the finger moves up or left. */
    void onScroll(float distanceX, float distanceY) {
        if (layout.verticalScrollable && distanceY != 0f) {
            layout.currentEdgeState = distanceY < 0f ? EdgeState.TOP : EdgeState.BOTTOM;
        } else if (layout.horizontalScrollable && distanceX != 0f) {
            layout.currentEdgeState = distanceX < 0f ? EdgeState.LEFT : EdgeState.RIGHT;
        }
    }
}
