package huawei.widget;

/** The edges an over-scroll bounce runs past, as OverScrollAnimator.start takes them. */
final class EdgeDirection {
    static final int TOP = 1;
    static final int BOTTOM = 2;
    static final int LEFT = 3;
    static final int RIGHT = 4;

    private EdgeDirection() {
    }
}
