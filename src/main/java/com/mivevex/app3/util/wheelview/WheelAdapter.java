package com.mivevex.app3.util.wheelview;

/**
 * Wheel adapter interface
 */
public interface WheelAdapter {
    /** Wheel items count */
    int getItemsCount();
    
    /** Wheel longest text length */
    int getMaximumLength();

    /**
     * Gets a wheel item 
     * @param index the item index
     * @return the wheel item text or null
     */
    String getItem(int index);
}
