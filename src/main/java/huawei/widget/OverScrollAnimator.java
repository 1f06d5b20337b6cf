package huawei.widget;

/**
 * The bounce of a fling that ends at an edge: the content runs past the edge by a distance that
 * grows with the fling's speed (at most an eighth of the layout), then springs back.
 */
final class OverScrollAnimator implements Runnable {
    private static final long BOUNCE_MILLIS = 250L;
    private final HwOverScrollLayout layout;

    OverScrollAnimator(HwOverScrollLayout layout) {
        this.layout = layout;
    }

    static void start(OverScrollAnimator animator, float velocity, int direction) {
        HwOverScrollLayout layout = animator.layout;
        animator.stop();
        boolean vertical = direction == EdgeDirection.TOP || direction == EdgeDirection.BOTTOM;
        float size = vertical ? layout.getHeight() : layout.getWidth();
        int distance = (int) Math.min(Math.abs(velocity) / 50f, size / 8f);
        // Past the top (or left) edge the content is scrolled to negative offsets.
        int offset = direction == EdgeDirection.TOP || direction == EdgeDirection.LEFT
                ? -distance : distance;
        layout.edgeOffset = offset;
        HwOverScrollLayout.startScrollBy(layout, vertical ? 0 : offset, vertical ? offset : 0);
        layout.postDelayed(animator, BOUNCE_MILLIS);
    }

    @Override
    public void run() {
        layout.edgeOffset = 0f;
        HwOverScrollLayout.springBack(layout, 0, 0);
    }

    void stop() {
        layout.removeCallbacks(this);
    }
}
