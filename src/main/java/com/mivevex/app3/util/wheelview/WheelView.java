package com.mivevex.app3.util.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of the adapter's items: the current item sits in the middle band with its
 * neighbours above and below. Dragging turns the wheel one item per item height; on release it
 * settles on the item in the band. Changes of the current item go to the changing listeners, the
 * start and end of a drag to the scrolling listeners.
 */
public class WheelView extends View {

    private static final int VISIBLE_ITEMS = 5;

    private WheelAdapter mAdapter;
    private int mCurrentItem = 0;
    private boolean mCyclic = false;

    private final Paint mItemPaint;
    private final Paint mCurrentPaint;
    private final int mItemHeight;

    /** How far the drag has moved the items from their resting place, in pixels; down is positive. */
    private float mScrollOffset = 0;
    private float mLastTouchY;
    private boolean mScrolling = false;

    private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
    private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();

    public WheelView(Context context) {
        super(context);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
                context.getResources().getDisplayMetrics());
        mItemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mItemPaint.setTextSize(textSize);
        mItemPaint.setTextAlign(Paint.Align.CENTER);
        mItemPaint.setColor(Color.GRAY);
        mCurrentPaint = new Paint(mItemPaint);
        mCurrentPaint.setColor(Color.BLACK);
        mItemHeight = (int) (textSize * 2);
    }

    public void setAdapter(WheelAdapter adapter) {
        mAdapter = adapter;
        requestLayout();
        invalidate();
    }

    /** A cyclic wheel goes on from the last item to the first and back. */
    public void setCyclic(boolean cyclic) {
        mCyclic = cyclic;
        invalidate();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    /**
     * Out-of-range indexes wrap round on a cyclic wheel and are ignored on another; a new current
     * item is reported to the changing listeners.
     */
    public void setCurrentItem(int index) {
        int count = mAdapter == null ? 0 : mAdapter.getItemsCount();
        if (count == 0) {
            return;
        }
        if (mCyclic) {
            index = ((index % count) + count) % count;
        } else if (index < 0 || index >= count) {
            return;
        }
        if (index != mCurrentItem) {
            int old = mCurrentItem;
            mCurrentItem = index;
            for (OnWheelChangedListener listener : mChangingListeners) {
                listener.onChanged(this, old, index);
            }
            invalidate();
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        mChangingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        mScrollingListeners.add(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxLength = mAdapter == null ? 0 : mAdapter.getMaximumLength();
        int width = (int) (mCurrentPaint.measureText("0") * (maxLength + 2));
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(mItemHeight * VISIBLE_ITEMS, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = mAdapter == null ? 0 : mAdapter.getItemsCount();
        if (count == 0) {
            return;
        }
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        float textOffset = -(mCurrentPaint.descent() + mCurrentPaint.ascent()) / 2;

        // One extra item on each side fills the gap a drag opens.
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = mCurrentItem + i;
            if (mCyclic) {
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            String text = mAdapter.getItem(index);
            if (text == null) {
                continue;
            }
            float y = centerY + i * mItemHeight + mScrollOffset + textOffset;
            canvas.drawText(text, centerX, y, i == 0 ? mCurrentPaint : mItemPaint);
        }

        // The band of the current item.
        canvas.drawLine(0, centerY - mItemHeight / 2f, getWidth(), centerY - mItemHeight / 2f, mItemPaint);
        canvas.drawLine(0, centerY + mItemHeight / 2f, getWidth(), centerY + mItemHeight / 2f, mItemPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mAdapter == null || mAdapter.getItemsCount() == 0) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastTouchY = event.getY();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mScrolling) {
                    mScrolling = true;
                    for (OnWheelScrollListener listener : mScrollingListeners) {
                        listener.onScrollingStarted(this);
                    }
                }
                mScrollOffset += event.getY() - mLastTouchY;
                mLastTouchY = event.getY();
                turnByOffset();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mScrollOffset = 0;
                if (mScrolling) {
                    mScrolling = false;
                    for (OnWheelScrollListener listener : mScrollingListeners) {
                        listener.onScrollingFinished(this);
                    }
                }
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Moving the items down by more than half an item brings the previous item into the band,
     * moving them up the next; a plain wheel stops at its ends.
     */
    private void turnByOffset() {
        int count = mAdapter.getItemsCount();
        while (mScrollOffset > mItemHeight / 2f) {
            if (!mCyclic && mCurrentItem == 0) {
                mScrollOffset = 0;
                break;
            }
            setCurrentItem(mCurrentItem - 1);
            mScrollOffset -= mItemHeight;
        }
        while (mScrollOffset < -mItemHeight / 2f) {
            if (!mCyclic && mCurrentItem == count - 1) {
                mScrollOffset = 0;
                break;
            }
            setCurrentItem(mCurrentItem + 1);
            mScrollOffset += mItemHeight;
        }
    }
}
