/*
 * Stand-in for PickerView 3.x (com.contrarywind:Android-PickerView, package com.bigkoo.pickerview),
 * which no repository reachable here serves. It shows the options in a plain AlertDialog; the
 * Builder keeps the looks that are set, which the plain dialog leaves to its theme.
 */
package com.bigkoo.pickerview;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import java.util.List;

/**
 * Keeps the Builder's settings and the list given to setPicker, which must be called before
 * show(). show() turns each option into a single-choice AlertDialog row via String.valueOf, with
 * the row at selectOption checked, and its submit button sends the checked row to the listener
 * with 0 for the second and third columns.
 */
public class OptionsPickerView {
    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int options2, int options3, View v);
    }

    private final Builder mBuilder;
    private List<?> mOptions;

    private OptionsPickerView(Builder builder) {
        mBuilder = builder;
    }

    public void setPicker(List<?> options) {
        mOptions = options;
    }

    /** One choice list; the submit button reports the checked row as options1 (no click view, as with the real show()). */
    public void show() {
        CharSequence[] items = new CharSequence[mOptions.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = String.valueOf(mOptions.get(i));
        }
        AlertDialog dialog = new AlertDialog.Builder(mBuilder.context)
                .setTitle(mBuilder.titleText)
                .setSingleChoiceItems(items, mBuilder.selectOption, null)
                .setPositiveButton(mBuilder.submitText, (d, which) -> mBuilder.listener.onOptionsSelect(
                        ((AlertDialog) d).getListView().getCheckedItemPosition(), 0, 0, null))
                .setNegativeButton(mBuilder.cancelText, null)
                .create();
        dialog.setCanceledOnTouchOutside(mBuilder.outSideCancelable);
        dialog.show();
    }

    public static class Builder {
        final Context context;
        final OnOptionsSelectListener listener;
        String cancelText;
        String submitText;
        String titleText;
        int subCalSize;
        int titleSize;
        int titleColor;
        int submitColor;
        int cancelColor;
        int titleBgColor;
        int bgColor;
        int contentTextSize;
        /**
         * The library's wheels wrap around when cyclic is set, but this stub stores these flags
         * and never reads them.
         */
        boolean cyclic1;
        boolean cyclic2;
        boolean cyclic3;
        int selectOption;
        boolean outSideCancelable = true;

        public Builder(Context context, OnOptionsSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder setCancelText(String text) {
            cancelText = text;
            return this;
        }

        public Builder setSubmitText(String text) {
            submitText = text;
            return this;
        }

        public Builder setTitleText(String text) {
            titleText = text;
            return this;
        }

        public Builder setSubCalSize(int size) {
            subCalSize = size;
            return this;
        }

        public Builder setTitleSize(int size) {
            titleSize = size;
            return this;
        }

        public Builder setTitleColor(int color) {
            titleColor = color;
            return this;
        }

        public Builder setSubmitColor(int color) {
            submitColor = color;
            return this;
        }

        public Builder setCancelColor(int color) {
            cancelColor = color;
            return this;
        }

        public Builder setTitleBgColor(int color) {
            titleBgColor = color;
            return this;
        }

        public Builder setBgColor(int color) {
            bgColor = color;
            return this;
        }

        public Builder setContentTextSize(int size) {
            contentTextSize = size;
            return this;
        }

        public Builder setCyclic(boolean cyclic1, boolean cyclic2, boolean cyclic3) {
            this.cyclic1 = cyclic1;
            this.cyclic2 = cyclic2;
            this.cyclic3 = cyclic3;
            return this;
        }

        public Builder setSelectOptions(int option1) {
            selectOption = option1;
            return this;
        }

        public Builder setOutSideCancelable(boolean cancelable) {
            outSideCancelable = cancelable;
            return this;
        }

        public OptionsPickerView build() {
            return new OptionsPickerView(this);
        }
    }
}
