package com.mivevex.app3.util.wheelview;

/**
 * Wheel items for the whole numbers from min to max, written with a String.format pattern such
 * as "%02d".
 */
public class NumericWheelAdapter implements WheelAdapter {

    private final int mMinValue;
    private final int mMaxValue;
    private final String mFormat;

    public NumericWheelAdapter(int minValue, int maxValue, String format) {
        mMinValue = minValue;
        mMaxValue = maxValue;
        mFormat = format;
    }

    @Override
    public int getItemsCount() {
        return mMaxValue - mMinValue + 1;
    }

    @Override
    public int getMaximumLength() {
        return Math.max(String.format(mFormat, mMinValue).length(), String.format(mFormat, mMaxValue).length());
    }

    @Override
    public String getItem(int index) {
        return String.format(mFormat, mMinValue + index);
    }
}
