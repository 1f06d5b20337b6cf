/*
 * Wraps one scrollable child and lets the user drag it past its top, bottom, left or right edge
 * with a damped pull, then animates it back to the origin on release. dispatchTouchEvent sees
 * every event before the child does. DOWN picks the child and, once, its scroll axis; MOVE detects
 * when the child has hit an edge and switches from passing events through to moving this layout's
 * own scroll position; UP or CANCEL starts the spring back. The position runs through an
 * OverScroller that computeScroll applies each frame, and the over-scroll flags stay set until
 * that spring ends, so a DOWN during the spring is consumed here. Package-visible static helpers
 * let other code start scrolls and edge animations on this layout.
 */
package huawei.widget;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.OverScroller;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.viewpager.widget.ViewPager;

public class HwOverScrollLayout extends RelativeLayout {
    /**
     * Drives this layout's own scroll position. Its final X/Y is the point scrollToOffset measures
     * from, and computeScroll applies its current X/Y each frame.
     */
    private OverScroller scroller;
    OverScrollAnimator overScrollAnimator;
    TouchHelper touchHelper;
    /**
     * Set while a drag pulls the content past that edge: top and left mean a negative scroll,
     * bottom and right a positive one. They clear when the drag returns to zero, or in
     * computeScroll after release once the spring ends. While any is set, a DOWN is consumed.
     */
    boolean topOverScrolling;
    boolean bottomOverScrolling;
    boolean leftOverScrolling;
    boolean rightOverScrolling;
    ViewConfiguration viewConfiguration;
    /**
     * Once orientationResolved is set, exactly one of these is true. MOVE tests vertical first.
     */
    boolean horizontalScrollable;
    boolean verticalScrollable;
    /**
     * Whether the last DOWN landed inside the child's on-screen bounds. MOVEs that start outside
     * it skip the over-scroll logic entirely.
     */
    boolean touchInsideTarget;
    /**
     * The child whose canScrollVertically and canScrollHorizontally answers decide where the edges
     * are.
     */
    View scrollTarget;
    /**
     * Compared with EdgeState constants in flingToEdge. An edge animation starts only when this
     * matches the edge picked there.
     */
    int currentEdgeState;

    private GestureDetector gestureDetector;
    private boolean topOverScrollEnabled;
    private boolean bottomOverScrollEnabled;
    private boolean leftOverScrollEnabled;
    private boolean rightOverScrollEnabled;
    boolean topEdgeEffectEnabled;
    boolean bottomEdgeEffectEnabled;
    boolean rightEdgeEffectEnabled;
    boolean leftEdgeEffectEnabled;

    OverScroller secondaryScroller;
    /**
     * Set by a DOWN that interrupts a spring. The next idle computeScroll clears this flag instead
     * of the over-scroll flags. UP or CANCEL clears it directly.
     */
    private boolean verticalSpringPending;
    /**
     * Set on UP or CANCEL so that computeScroll clears the over-scroll flags once the spring-back
     * has finished.
     */
    private boolean touchReleased;
    /**
     * Set when a DOWN aborts a running spring. The first over-scroll MOVE re-seeds the scroller at
     * the frozen position and clears it.
     */
    private boolean pendingScrollStart;
    /**
     * Latch true once the finger passes the touch slop on the resolved axis. A DOWN resets them
     * only when the scroller is at rest on that axis.
     */
    private boolean verticalDragStarted;
    private boolean horizontalDragStarted;
    /**
     * DOWN position; the touch slop is measured from here.
     */
    private float touchDownX;
    private float touchDownY;
    /**
     * Previous pointer coordinate on each axis, with 0 meaning no baseline yet. A MOVE that finds
     * 0 only records a baseline.
     */
    private float lastTouchX;
    private float lastTouchY;
    /**
     * Set after the first DOWN that is not consumed for an active pull. Nothing clears it, so the
     * axis stays fixed for the life of the view.
     */
    private boolean orientationResolved;
    /**
     * Current pull in pixels during a drag, seeded from the scroller on DOWN. It is negative past
     * the top or left edge and positive past the bottom or right edge.
     */
    private int scrollStartX;
    private int scrollStartY;
    /**
     * Reset to zero on every DOWN.
     */
    float edgeOffset;
    float lastEdgeOffset;

    public HwOverScrollLayout(final Context context) {
        super(context);
        initialize();
    }

    public HwOverScrollLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public HwOverScrollLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    // Damped drag step: the further the view is already over-scrolled, the smaller the step,
    // and never larger than the raw delta.
    private static int computeDragOffset(final float delta, final float currentOffset) {
        // Worked numbers: delta 10 at offset 0 gives sqrt(2500) - 0 = 50, which the cap cuts to
        // 10. At offset 200 it gives sqrt(2500 + 40000) - 200 ≈ 6.16, truncated to 6. The sign
        // follows delta, so a zero delta yields zero.
        final float absDelta = Math.abs(delta);
        final float absOffset = Math.abs(currentOffset);
        final int offset = (int) ((Math.sqrt(absDelta * 250.0F + Math.pow(absOffset, 2.0D)) - absOffset)
                * Math.signum(delta));
        return Math.abs(offset) > Math.abs(delta) ? (int) delta : offset;
    }

    /**
     * Shared by all three constructors. It enables every edge for both dragging and edge effects,
     * and builds the scrollers and helpers against this view's context.
     */
    private void initialize() {
        this.topOverScrollEnabled = true;
        this.bottomOverScrollEnabled = true;
        this.leftOverScrollEnabled = true;
        this.rightOverScrollEnabled = true;
        this.topEdgeEffectEnabled = true;
        this.bottomEdgeEffectEnabled = true;
        this.rightEdgeEffectEnabled = true;
        this.leftEdgeEffectEnabled = true;
        this.edgeOffset = 0f;
        this.lastEdgeOffset = 0f;
        this.viewConfiguration = ViewConfiguration.get(this.getContext());
        this.scroller = new OverScroller(this.getContext());
        this.touchHelper = new TouchHelper(this);
        this.overScrollAnimator = new OverScrollAnimator(this);
        this.secondaryScroller = new OverScroller(this.getContext());
        // Fed every touch event at the top of dispatchTouchEvent.
        this.gestureDetector = new GestureDetector(
                new GestureListener(this));
    }

    /**
     * Turns an absolute target into a delta from the scroller's final position and animates to it.
     * For example, a final Y of -40 and a target of 0 animate scroll Y from -40 to 0.
     */
    private void scrollToOffset(final int offsetX, final int offsetY) {
        this.animateScrollTo(offsetX - this.scroller.getFinalX(),
                offsetY - this.scroller.getFinalY());
    }

    /**
     * Unlike scrollToOffset, the offsets here are relative: they are added to wherever the
     * scroller was last heading.
     */
    static void startScrollBy(final HwOverScrollLayout layout, final int offsetX, final int offsetY) {
        layout.animateScrollTo(offsetX, offsetY);
    }

    /**
     * With both baselines cleared, the next MOVE records a position instead of computing a delta.
     */
    private void resetTouchDeltas() {
        this.lastTouchY = 0f;
        this.lastTouchX = 0f;
    }

    /**
     * Only the resolved axis is tested, with vertical winning. Once either flag is set, neither is
     * tested again until a DOWN clears it. Distance is counted from the DOWN position: with a slop
     * of 8, moving from Y 100 to Y 108 starts the drag.
     */
    private void checkDragStart(final float currentX, final float currentY) {
        if (!this.verticalDragStarted && !this.horizontalDragStarted) {
            if (this.verticalScrollable) {
                this.verticalDragStarted = (Math.abs(currentY - this.touchDownY) >= this.viewConfiguration
                        .getScaledTouchSlop());
            } else if (this.horizontalScrollable) {
                this.horizontalDragStarted = (Math.abs(currentX - this.touchDownX) >= this.viewConfiguration
                        .getScaledTouchSlop());
            }
        }
    }

    /**
     * Each animation starts at the previous destination, not the current animated point, so
     * successive MOVE calls build on the latest target. invalidate schedules computeScroll for the
     * next frame.
     */
    private void animateScrollTo(final int offsetX, final int offsetY) {
        scroller.startScroll(scroller.getFinalX(),
                scroller.getFinalY(), offsetX, offsetY);
        this.invalidate();
    }

    // Starts the edge animation for the edge the content currently rests against.
    static void flingToEdge(final HwOverScrollLayout layout, final float velocity) {
        // On the vertical axis, content not at the top counts as the bottom edge. On the
        // horizontal axis, content that can still scroll right counts as the left edge.
        if (layout.verticalScrollable) {
            if (layout.isAtTop()) {
                int direction = EdgeDirection.TOP;
                boolean inEdgeState = layout.currentEdgeState == EdgeState.TOP;
                if (layout.topEdgeEffectEnabled && inEdgeState) {
                    OverScrollAnimator.start(layout.overScrollAnimator, velocity, direction);
                }
            } else {
                int direction = EdgeDirection.BOTTOM;
                boolean inEdgeState = layout.currentEdgeState == EdgeState.BOTTOM;
                if (layout.bottomEdgeEffectEnabled && inEdgeState) {
                    OverScrollAnimator.start(layout.overScrollAnimator, velocity, direction);
                }
            }
        } else if (!layout.isAtRight()) {
            int direction = EdgeDirection.LEFT;
            boolean inEdgeState = layout.currentEdgeState == EdgeState.LEFT;
            if (layout.leftEdgeEffectEnabled && inEdgeState) {
                OverScrollAnimator.start(layout.overScrollAnimator, velocity, direction);
            }
        } else {
            int direction = EdgeDirection.RIGHT;
            boolean inEdgeState = layout.currentEdgeState == EdgeState.RIGHT;
            if (layout.rightEdgeEffectEnabled && inEdgeState) {
                OverScrollAnimator.start(layout.overScrollAnimator, velocity, direction);
            }
        }
    }

    // Always springs back to the origin; the offsets are ignored.
    static void springBack(final HwOverScrollLayout layout, final int offsetX, final int offsetY) {
        layout.scrollToOffset(0, 0);
    }

    /**
     * The edge tests ask the child whether it can scroll further that way. They need scrollTarget,
     * which is assigned in onFinishInflate, or on the first down for a layout built in code.
     */
    final boolean isAtTop() {
        return !scrollTarget.canScrollVertically(-1);
    }

    final boolean isAtBottom() {
        return !scrollTarget.canScrollVertically(1);
    }

    final boolean isAtLeft() {
        return !scrollTarget.canScrollHorizontally(-1);
    }

    final boolean isAtRight() {
        return !scrollTarget.canScrollHorizontally(1);
    }

    /**
     * Read only when a top pull would start, so a pull already in progress keeps going after this
     * is set to false.
     */
    public final void setTopOverScrollEnabled(final boolean topOverScrollEnabled) {
        this.topOverScrollEnabled = topOverScrollEnabled;
    }

    /**
     * Read only when a bottom pull would start; a pull already in progress is not stopped.
     */
    public final void setBottomOverScrollEnabled(final boolean bottomOverScrollEnabled) {
        this.bottomOverScrollEnabled = bottomOverScrollEnabled;
    }

    @Override
    public void computeScroll() {
        // While the scroller animates, each frame applies its position and asks for another frame.
        if (this.scroller.computeScrollOffset()) {
            this.scrollTo(this.scroller.getCurrX(), this.scroller.getCurrY());
            this.postInvalidate();
        } else if (this.verticalSpringPending) {
            this.verticalSpringPending = false;
        } else if (this.touchReleased) {
            this.topOverScrolling = false;
            this.bottomOverScrolling = false;
            this.leftOverScrolling = false;
            this.rightOverScrolling = false;
            this.touchReleased = false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent motionEvent) {
        // The detector sees each event with its original action, before any rewrite to CANCEL or
        // DOWN below.
        this.gestureDetector.onTouchEvent(motionEvent);
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                overScrollAnimator.stop();
                touchHelper.reset();
                edgeOffset = 0f;
                // A layout built in code gets no onFinishInflate pass, so the first child is
                // picked here. This path needs a child, since its bounds are read next.
                if (scrollTarget == null) {
                    scrollTarget = getChildAt(0);
                }
                final View targetView = scrollTarget;
                // Screen coordinates are used on both sides, so the test holds when the child is
                // offset or this layout is nested.
                final RectF targetBounds = new RectF();
                final int[] location = new int[2];
                targetView.getLocationOnScreen(location);
                targetBounds.left = location[0];
                targetBounds.top = location[1];
                targetBounds.right = location[0] + targetView.getWidth();
                targetBounds.bottom = location[1] + targetView.getHeight();
                this.touchInsideTarget = targetBounds.contains(motionEvent.getRawX(),
                        motionEvent.getRawY());
                this.touchDownY = motionEvent.getY();
                this.lastTouchY = 0F;
                // A non-zero scroller position here means a spring-back from an earlier gesture is
                // still running.
                this.scrollStartY = this.scroller.getCurrY();
                this.touchDownX = motionEvent.getX();
                this.lastTouchX = 0F;
                this.scrollStartX = this.scroller.getCurrX();
                // Drag latches reset only on an axis at rest, so a touch that catches a spring
                // keeps the earlier drag state.
                if (this.scrollStartY == 0) {
                    this.verticalDragStarted = false;
                }

                if (this.scrollStartX == 0) {
                    this.horizontalDragStarted = false;
                }

                // Freezes a running spring-back and marks the scroller for re-seeding on the first
                // move. verticalSpringPending makes the next idle computeScroll skip the flag
                // reset once, unless the finger lifts first.
                if (this.scrollStartX != 0 || this.scrollStartY != 0) {
                    this.pendingScrollStart = true;
                    this.verticalSpringPending = true;
                    this.scroller.abortAnimation();
                }

                boolean verticalOverScrolling = this.topOverScrolling || this.bottomOverScrolling;
                boolean horizontalOverScrolling = this.leftOverScrolling || this.rightOverScrolling;
                // While pulled content is still springing back, the DOWN is not passed to the
                // child.
                if (verticalOverScrolling || horizontalOverScrolling) {
                    return true;
                } else {
                    // The axis comes from the child's type. List, scroll and web views are
                    // vertical. Horizontal scroll views and pagers are horizontal. A RecyclerView
                    // follows its linear or staggered layout manager's orientation, and anything
                    // else counts as vertical.
                    if (!this.orientationResolved) {
                        resolveOrientation:
                        {
                            View mScrollableTarget = this.scrollTarget;
                            if (mScrollableTarget instanceof AbsListView) {
                                this.horizontalScrollable = false;
                                this.verticalScrollable = true;
                            } else if (mScrollableTarget instanceof ScrollView) {
                                this.horizontalScrollable = false;
                                this.verticalScrollable = true;
                            } else if (mScrollableTarget instanceof WebView) {
                                this.horizontalScrollable = false;
                                this.verticalScrollable = true;
                            } else {
                                int orientation = -1;
                                if (mScrollableTarget instanceof RecyclerView) {
                                    RecyclerView recyclerView = (RecyclerView) mScrollableTarget;
                                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                                    if (layoutManager instanceof StaggeredGridLayoutManager) {
                                        orientation = ((StaggeredGridLayoutManager) layoutManager).getOrientation();
                                    } else if (layoutManager instanceof LinearLayoutManager) {
                                        orientation = ((LinearLayoutManager) layoutManager).getOrientation();
                                    } else {
                                        // Any other layout manager counts as vertical. The
                                        // assignments after this block then set the flags from
                                        // orientation.
                                        this.horizontalScrollable = false;
                                        this.verticalScrollable = true;
                                        orientation = RecyclerView.VERTICAL;
                                    }

                                    // Because the orientation is RecyclerView's HORIZONTAL or
                                    // VERTICAL, exactly one of these flags ends up true.
                                    this.horizontalScrollable = (orientation == RecyclerView.HORIZONTAL);
                                    this.verticalScrollable = (orientation == RecyclerView.VERTICAL);
                                } else {
                                    if (mScrollableTarget instanceof HorizontalScrollView) {
                                        this.horizontalScrollable = true;
                                        this.verticalScrollable = false;
                                        // The labeled break skips the default vertical assignment
                                        // below.
                                        break resolveOrientation;
                                    }
                                    if (mScrollableTarget instanceof ViewPager) {
                                        this.horizontalScrollable = true;
                                        this.verticalScrollable = false;
                                        break resolveOrientation;
                                    }
                                    this.horizontalScrollable = false;
                                    this.verticalScrollable = true;
                                }
                            }
                        }
                        this.orientationResolved = true;
                    }

                    break;
                }
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release always animates to the origin, whether or not a pull happened. With the
                // scroller already at 0,0 this is a zero-length scroll. touchReleased lets
                // computeScroll clear the flags when it ends.
                this.touchReleased = true;
                // Cleared so that the idle frame after this spring clears the over-scroll flags
                // instead of skipping them.
                this.verticalSpringPending = false;
                this.scrollToOffset(0, 0);
                break;
            case MotionEvent.ACTION_MOVE:
                // Over-scroll handling applies only to gestures that began on the child.
                if (this.touchInsideTarget && this.scrollTarget != null) {
                    if (this.verticalScrollable) {
                        if (this.topOverScrolling || this.bottomOverScrolling) {
                            // Re-seeds the scroller at the position frozen on DOWN, so
                            // scrollToOffset measures from there and not from the aborted spring's
                            // destination.
                            if (this.pendingScrollStart) {
                                this.pendingScrollStart = false;
                                scroller.startScroll(scrollStartX,
                                        scrollStartY, 0, 0);
                            }

                            boolean keepOverScrolling;
                            // The first MOVE of a pull, or the first after a pointer change, only
                            // sets the baseline.
                            if (this.lastTouchY == 0f) {
                                this.lastTouchY = motionEvent.getY();
                                keepOverScrolling = true;
                            } else {
                                // Positive when the finger moves up. Past the top, scrollStartY is
                                // negative, so an upward move shrinks the pull. Example: at -200,
                                // a 10-pixel downward move adds -6, giving -206.
                                final float offsetY = this.lastTouchY
                                        - motionEvent.getY();
                                this.scrollStartY += computeDragOffset(
                                        offsetY, this.scrollStartY);
                                this.lastTouchY = motionEvent.getY();
                                // Prevent the user from dragging past the edge into the opposite direction.
                                if (this.topOverScrolling && this.scrollStartY > 0) {
                                    this.scrollStartY = 0;
                                }
                                if (this.bottomOverScrolling && this.scrollStartY < 0) {
                                    this.scrollStartY = 0;
                                }
                                this.scrollToOffset(this.scrollStartX,
                                        this.scrollStartY);
                                // The clamps above make a pull that crosses back over the edge
                                // land exactly on 0, which counts as released.
                                final boolean releasedTop = this.topOverScrolling
                                        && !this.bottomOverScrolling
                                        && this.scrollStartY == 0;
                                final boolean releasedBottom = this.bottomOverScrolling
                                        && !this.topOverScrolling
                                        && this.scrollStartY == 0;
                                if (releasedTop || releasedBottom) {
                                    this.lastTouchY = 0F;
                                    // Back at the edge: clear the over-scroll flags
                                    this.topOverScrolling = false;
                                    this.bottomOverScrolling = false;
                                    // Keep consuming only if the content cannot scroll either way
                                    keepOverScrolling = this.isAtBottom() && this.isAtTop();
                                } else {
                                    keepOverScrolling = true;
                                }
                            }

                            // Hands control back by dispatching the same event object twice, first
                            // as DOWN and then as MOVE, so the child starts a fresh gesture at the
                            // current point. The event's action is left as MOVE.
                            if (!keepOverScrolling) {
                                // Hand the gesture back to the child as a fresh down + move
                                this.lastTouchY = 0F;
                                this.scrollStartY = 0;
                                motionEvent.setAction(MotionEvent.ACTION_DOWN);
                                super.dispatchTouchEvent(motionEvent);
                                motionEvent.setAction(MotionEvent.ACTION_MOVE);
                                return super.dispatchTouchEvent(motionEvent);
                            } else {
                                // While the content is pulled, the child receives none of these
                                // moves.
                                return true;
                            }
                        } else {
                            // Start a drag once the touch slop is passed.
                            this.checkDragStart(motionEvent.getX(),
                                    motionEvent.getY());
                            // The baseline move is consumed and never reaches the child.
                            if (this.lastTouchY == 0f) {
                                this.lastTouchY = motionEvent.getY();
                                return true;
                            } else {
                                float currentY = motionEvent.getY();
                                boolean startTopOverScroll;
                                if (this.topOverScrolling) {
                                    startTopOverScroll = true;
                                } else if (this.topOverScrollEnabled && this.verticalDragStarted) {
                                    // A top pull starts only when the drag has passed the slop,
                                    // the finger is moving down, and the child cannot scroll
                                    // further up.
                                    startTopOverScroll = ((this.lastTouchY - currentY < 0f) && this.isAtTop());
                                } else {
                                    startTopOverScroll = false;
                                }

                                boolean startBottomOverScroll;
                                // On the move that starts a pull, the child gets a CANCEL so it
                                // drops the gesture. This move only sets the baseline, and the
                                // next one enters the over-scroll branch.
                                if ((!this.topOverScrolling) && startTopOverScroll) {
                                    this.lastTouchY = motionEvent.getY();
                                    this.topOverScrolling = startTopOverScroll;
                                    motionEvent.setAction(MotionEvent.ACTION_CANCEL);
                                    super.dispatchTouchEvent(motionEvent);
                                    return true;
                                } else {
                                    this.topOverScrolling = startTopOverScroll;
                                    currentY = motionEvent.getY();
                                    if (this.bottomOverScrolling) {
                                        startBottomOverScroll = true;
                                    } else if (this.bottomOverScrollEnabled
                                            && this.verticalDragStarted) {
                                        // A bottom pull needs the finger moving up while the child
                                        // cannot scroll further down.
                                        startBottomOverScroll = ((this.lastTouchY
                                                - currentY > 0f) && this
                                                .isAtBottom());
                                    } else {
                                        startBottomOverScroll = false;
                                    }

                                    if ((!this.bottomOverScrolling) && startBottomOverScroll) {
                                        this.lastTouchY = motionEvent.getY();
                                        this.bottomOverScrolling = startBottomOverScroll;
                                        motionEvent.setAction(MotionEvent.ACTION_CANCEL);
                                        super.dispatchTouchEvent(motionEvent);
                                        return true;
                                    } else {
                                        this.bottomOverScrolling = startBottomOverScroll;
                                        this.lastTouchY = motionEvent.getY();
                                        // No pull has started, so the break passes this move on to
                                        // the child.
                                        break;
                                    }
                                }
                            }
                        }
                    } else if (this.horizontalScrollable) {
                        // Mirrors the vertical branch on X: the pull is negative past the left
                        // edge and positive past the right.
                        if (this.leftOverScrolling
                                || this.rightOverScrolling) {
                            if (this.pendingScrollStart) {
                                this.pendingScrollStart = false;
                                this.scroller.startScroll(this.scrollStartX, this.scrollStartY, 0, 0);
                            }

                            boolean keepOverScrolling;
                            if (this.lastTouchX == 0f) {
                                this.lastTouchX = motionEvent.getX();
                                keepOverScrolling = true;
                            } else {
                                final float offsetX = this.lastTouchX
                                        - motionEvent.getX();
                                // Damped by the current pull. For example, a 10-pixel leftward
                                // move at scrollStartX 150 adds 8, since sqrt(25000) - 150 ≈ 8.11.
                                final int dragOffset = computeDragOffset(
                                        offsetX, this.scrollStartX);
                                this.scrollStartX += dragOffset;
                                this.lastTouchX = motionEvent.getX();
                                if (this.leftOverScrolling && this.scrollStartX > 0) {
                                    this.scrollStartX = 0;
                                }

                                if (this.rightOverScrolling && this.scrollStartX < 0) {
                                    this.scrollStartX = 0;
                                }

                                this.scrollToOffset(this.scrollStartX,
                                        this.scrollStartY);
                                final boolean releasedLeft = this.leftOverScrolling
                                        && !this.rightOverScrolling
                                        && this.scrollStartX == 0;
                                final boolean releasedRight = this.rightOverScrolling
                                        && !this.leftOverScrolling
                                        && this.scrollStartX == 0;
                                // Back at the edge, consuming continues only if the child cannot
                                // scroll horizontally in either direction.
                                if (releasedLeft || releasedRight) {
                                    this.lastTouchX = 0f;
                                    this.rightOverScrolling = false;
                                    this.leftOverScrolling = false;
                                    keepOverScrolling = (this.isAtLeft() && this
                                            .isAtRight());
                                } else {
                                    keepOverScrolling = true;
                                }
                            }

                            // Same handback as the vertical branch: a fresh DOWN and then a MOVE
                            // on the same event object.
                            if (!keepOverScrolling) {
                                this.lastTouchX = 0f;
                                this.scrollStartX = 0;
                                motionEvent.setAction(MotionEvent.ACTION_DOWN);
                                super.dispatchTouchEvent(motionEvent);
                                motionEvent.setAction(MotionEvent.ACTION_MOVE);
                                return super.dispatchTouchEvent(motionEvent);
                            } else {
                                return true;
                            }
                        } else {
                            this.checkDragStart(motionEvent.getX(),
                                    motionEvent.getY());
                            // The first horizontal move only records the baseline and is consumed.
                            if (this.lastTouchX == 0f) {
                                this.lastTouchX = motionEvent.getX();
                                return true;
                            } else {
                                final float currentX = motionEvent.getX();
                                boolean startLeftOverScroll;
                                if (this.leftOverScrolling) {
                                    startLeftOverScroll = true;
                                } else if (this.leftOverScrollEnabled
                                        && this.horizontalDragStarted) {
                                    // A left pull needs the slop passed, the finger moving right,
                                    // and a child that cannot scroll further left.
                                    startLeftOverScroll = ((this.lastTouchX - currentX < 0f) && this
                                            .isAtLeft());
                                } else {
                                    startLeftOverScroll = false;
                                }

                                boolean startRightOverScroll;
                                // Starting the pull cancels the child's gesture, and this move
                                // sets the pull's baseline.
                                if ((!this.leftOverScrolling) && startLeftOverScroll) {
                                    this.lastTouchX = motionEvent.getX();
                                    this.leftOverScrolling = startLeftOverScroll;
                                    motionEvent.setAction(MotionEvent.ACTION_CANCEL);
                                    super.dispatchTouchEvent(motionEvent);
                                    return true;
                                } else {
                                    this.leftOverScrolling = startLeftOverScroll;
                                    final float touchX = motionEvent.getX();
                                    if (this.rightOverScrolling) {
                                        startRightOverScroll = true;
                                    } else if (this.rightOverScrollEnabled
                                            && this.horizontalDragStarted) {
                                        // A right pull needs the finger moving left while the
                                        // child cannot scroll further right.
                                        startRightOverScroll = ((this.lastTouchX
                                                - touchX > 0f) && this
                                                .isAtRight());
                                    } else {
                                        startRightOverScroll = false;
                                    }

                                    if ((!this.rightOverScrolling) && startRightOverScroll) {
                                        this.lastTouchX = motionEvent.getX();
                                        this.rightOverScrolling = startRightOverScroll;
                                        motionEvent.setAction(MotionEvent.ACTION_CANCEL);
                                        super.dispatchTouchEvent(motionEvent);
                                        return true;
                                    } else {
                                        this.rightOverScrolling = startRightOverScroll;
                                        this.lastTouchX = motionEvent.getX();
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        // Neither axis flag is set, so the event goes to the children unchanged.
                        break;
                    }
                } else {
                    // Touches that began outside the child, or with no child, go to the children
                    // untouched.
                    return super.dispatchTouchEvent(motionEvent);
                }
            case MotionEvent.ACTION_POINTER_DOWN:
                // Clearing the baselines on a pointer change makes the next MOVE set a new
                // baseline, so a change in which finger index 0 reports does not turn into a jump
                // in the pull.
                this.resetTouchDeltas();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                this.resetTouchDeltas();
                break;
            default:
                break;
        }

        return super.dispatchTouchEvent(motionEvent);
    }

    @Override
    protected void onFinishInflate() {
        // Inflation with zero children or several children throws here. After this, scrollTarget
        // is the single child.
        if (this.getChildCount() != 1) {
            throw new IllegalStateException(
                    "HwOverScrollLayout can only support exactly 1 direct mChild.");
        } else {
            this.scrollTarget = this.getChildAt(0);
            if (this.scrollTarget != null) {
                // The child's own edge glow does not draw alongside this layout's over-scroll.
                this.scrollTarget.setOverScrollMode(View.OVER_SCROLL_NEVER);
            }

            super.onFinishInflate();
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Claims every event that reaches it, so when no child takes the DOWN this layout still
        // returns true and keeps receiving the gesture.
        return true;
    }
}
