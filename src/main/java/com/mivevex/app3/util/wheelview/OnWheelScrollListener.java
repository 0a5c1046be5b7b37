package com.mivevex.app3.util.wheelview;

/**
 * Wheel scrolled listener interface.
 * <p>The onScrollingStarted() method is called when Wheel View is just started to scroll
 * The onScrollingFinished() method is called when Wheel View is scrolled (just as flinging has ended)
 */
public interface OnWheelScrollListener {
    /**
     * Callback method to be invoked when scrolling started.
     * @param wheel the wheel view whose state has changed.
     */
    void onScrollingStarted(WheelView wheel);
    
    /**
     * Callback method to be invoked when scrolling ended.
     * @param wheel the wheel view whose state has changed.
     */
    void onScrollingFinished(WheelView wheel);
}
