package huawei.widget;

/** Which edge a drag moves HwOverScrollLayout's content toward (currentEdgeState). */
final class EdgeState {
    static final int NONE = 0;
    static final int TOP = 1;
    static final int BOTTOM = 2;
    static final int LEFT = 3;
    static final int RIGHT = 4;

    private EdgeState() {
    }
}
