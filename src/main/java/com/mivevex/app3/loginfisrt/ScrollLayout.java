/*
 * Pages its children horizontally: each child is measured with this view's own size and laid out
 * at x = index × width, so scrolling by one width shows the next page. onInterceptTouchEvent
 * claims a drag once it passes the touch slop. onTouchEvent then follows the finger and, on
 * release, picks a page from fling speed or position. snapToScreen starts a Scroller animation
 * that computeScroll plays frame by frame. mCurScreen holds the page last snapped to, and the
 * listener hears about it only when it changes.
 */
package com.mivevex.app3.loginfisrt;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Lays its children side by side, each one a full page wide, and moves between them with a
 * horizontal swipe; every change of page is reported to the OnViewChangeListener.
 */
public class ScrollLayout extends ViewGroup {

    /**
     * Fling speed in pixels per second, compared with the tracker's velocity computed per 1000 ms;
     * a release faster than this moves one page in the fling's direction.
     */
    private static final int SNAP_VELOCITY = 600;

    private final Scroller mScroller;
    private final int mTouchSlop;
    private VelocityTracker mVelocityTracker;
    /**
     * Page last chosen by snapToScreen; the layout jump and the fling rule both start from it.
     */
    private int mCurScreen = 0;
    private float mLastMotionX;
    private boolean mDragging = false;
    private OnViewChangeListener mOnViewChangeListener;

    public ScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void SetOnViewChangeListener(OnViewChangeListener listener) {
        mOnViewChangeListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Children get the same measure specs as this view, so each one is as wide as one page.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Child i spans [i × width, (i + 1) × width); with a width of 1080, child 2 sits at
            // 2160..3240.
            child.layout(i * width, 0, (i + 1) * width, b - t);
        }
        // After a size change, and only when no animation is running, jump straight to the current
        // page so it stays in view at the new width.
        if (changed && mScroller.isFinished()) {
            scrollTo(mCurScreen * width, 0);
        }
    }

    public void snapToScreen(int whichScreen) {
        // Clamps to a valid page; with no children the upper bound is -1 and max turns it into 0.
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        int delta = whichScreen * getWidth() - getScrollX();
        // The duration in milliseconds equals the distance in pixels: from scrollX 400 to page 1
        // at width 1080 the delta is 680, so the animation takes 680 ms.
        mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta));
        invalidate();
        // The listener hears only real page changes; snapping back to the same page just animates.
        if (whichScreen != mCurScreen) {
            mCurScreen = whichScreen;
            if (mOnViewChangeListener != null) {
                mOnViewChangeListener.OnViewChange(mCurScreen);
            }
        }
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset returns true while the animation runs; each frame scrolls to its
        // position and posts another redraw, which calls back here until the animation finishes.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Taps reach the pages' own views; a horizontal drag beyond the slop is taken here.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mLastMotionX = ev.getX();
            mDragging = false;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE
                && Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
            // Once this returns true, the children get a cancel and the rest of the gesture goes
            // to onTouchEvent.
            mDragging = true;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A tracker is obtained lazily for each gesture and released on up or cancel.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        float x = event.getX();

        // The raw action is compared, so secondary-pointer events, which carry a pointer index,
        // fall to default.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Touching during an animation stops it where it is, so the drag continues from
                // the current offset.
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                mLastMotionX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                // A finger moving left gives a positive delta and scrolls toward later pages;
                // after interception the first move is measured from the down point, so the page
                // catches up over the slop distance.
                int deltaX = (int) (mLastMotionX - x);
                mLastMotionX = x;
                int maxScroll = (getChildCount() - 1) * getWidth();
                // The scroll stays between the first and last page: with 3 pages at width 1080 the
                // range is 0..2160.
                scrollTo(Math.max(0, Math.min(getScrollX() + deltaX, maxScroll)), 0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = mVelocityTracker.getXVelocity();
                // Positive velocity means the finger moved right, which goes back one page; the
                // page bounds keep a fling from leaving either end.
                if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {
                    snapToScreen(mCurScreen - 1);
                } else if (velocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
                    // A fast leftward fling goes forward one page; if neither test passes, the
                    // nearest page wins, e.g. scrollX 1700 at width 1080 gives (1700 + 540) / 1080
                    // = page 2.
                    snapToScreen(mCurScreen + 1);
                } else {
                    // A slow drag settles on the page that shows the most.
                    snapToScreen((getScrollX() + getWidth() / 2) / getWidth());
                }
                // The tracker is released and nulled so the next gesture obtains a fresh one;
                // mDragging resets so taps reach the children again.
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mDragging = false;
                break;
            default:
                break;
        }
        // Every event is consumed, including a down that no child took, so the whole gesture comes
        // here.
        return true;
    }
}
