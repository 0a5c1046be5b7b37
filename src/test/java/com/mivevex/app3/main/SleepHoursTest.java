/*
 * Tests the sleep-hours picker opened from settings and the WheelView it is built on, moving
 * wheels with synthetic touch drags. The first test sets the end time on two wheels, toggles the
 * sleep switch and saves through the done menu. It then checks the times stored in prefs as
 * milliseconds since midnight, plus the broadcast to BluetoothLeService. The second test checks
 * that a plain wheel stops at its ends, and the order of its scroll and change events.
 */
package com.mivevex.app3.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivevex.app3.R;
import com.mivevex.app3.TestEnv;
import com.mivevex.app3.activity.StartAndEndTimerPickerActivity;
import com.mivevex.app3.service.BluetoothLeService;
import com.mivevex.app3.util.wheelview.NumericWheelAdapter;
import com.mivevex.app3.util.wheelview.OnWheelScrollListener;
import com.mivevex.app3.util.wheelview.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SleepHoursTest {

    private MainApp app;

    @Before
    public void setUp() throws Exception {
        app = new MainApp();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** Drags the wheel by the number of items (negative: upwards, to later items). */
    private static void drag(WheelView wheel, float items) {
        // The wheel is measured first so getMeasuredHeight is valid. A fifth of that height is
        // then taken as one item, which assumes five items show at once.
        wheel.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        float itemHeight = wheel.getMeasuredHeight() / 5f;
        // The finger goes down at y=500 and moves by items × itemHeight. With an item height of
        // 40, a drag of -2.2 items moves 88 pixels upward. The up event is sent at the same point
        // so the wheel settles there.
        wheel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 500, 0));
        wheel.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 500 + items * itemHeight, 0));
        wheel.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 500 + items * itemHeight, 0));
    }

    @Test
    public void picksTheEndTimeOnTheWheelsSavesAndTellsTheService() {
        StartAndEndTimerPickerActivity screen =
                app.openFromSettings(R.id.sleepModeLayout, StartAndEndTimerPickerActivity.class);
        TextView end = screen.findViewById(R.id.endTimeText);
        assertEquals("22:00", ((TextView) screen.findViewById(R.id.startTimeText)).getText().toString());
        assertEquals("08:00", end.getText().toString());

        // After this click the startTimePicker wheels edit the end time, as the end text below
        // changes and the start text does not.
        screen.findViewById(R.id.time_select_end_layout).performClick();
        LinearLayout picker = screen.findViewById(R.id.startTimePicker);
        // From 08:00, the hour wheel goes 2.2 items toward later hours and lands on 10. The minute
        // wheel goes 1.1 items back from 00 and wraps to 59, which gives 10:59.
        drag((WheelView) picker.getChildAt(0), -2.2f);
        drag((WheelView) picker.getChildAt(1), 1.1f);
        assertEquals("10:59", end.getText().toString());

        // A single click on the switch leaves sleep mode off in prefs, as checked below.
        screen.findViewById(R.id.sleepModeSwitch).performClick();
        shadowOf(screen).clickMenuItem(R.id.menu_done);

        assertFalse(app.prefs().getSleepMode());
        // Start 22:00 is 22 × 3600 × 1000 = 79,200,000 ms. End 10:59 is 659 minutes, which is
        // 39,540,000 ms.
        assertEquals(22 * 3600 * 1000L, app.prefs().getSleepTime(true));
        assertEquals((10 * 60 + 59) * 60 * 1000L, app.prefs().getSleepTime(false));
        boolean told = false;
        // Any one broadcast from the application with the sleep-time change action is enough to
        // pass.
        for (Intent sent : shadowOf(app.app).getBroadcastIntents()) {
            told |= BluetoothLeService.ACTION_SLEEP_TIME_CHG_NTF.equals(sent.getAction());
        }
        assertTrue(told);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aPlainWheelStopsAtItsEndsAndReportsEachDrag() {
        WheelView wheel = new WheelView(TestEnv.context());
        // The adapter holds four items, 0 to 3, and this wheel does not wrap.
        wheel.setAdapter(new NumericWheelAdapter(0, 3, "%d"));
        List<String> events = new ArrayList<>();
        wheel.addChangingListener((w, oldValue, newValue) -> events.add(oldValue + ">" + newValue));
        wheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView w) {
                events.add("start");
            }

            @Override
            public void onScrollingFinished(WheelView w) {
                events.add("end");
            }
        });

        // At item 0 a downward drag of 2 can go no earlier, so it only adds start and end events.
        // The drag of -10 then stops at item 3 after three changes.
        drag(wheel, 2);
        drag(wheel, -10);

        assertEquals(3, wheel.getCurrentItem());
        assertEquals("[start, end, start, 0>1, 1>2, 2>3, end]", events.toString());
    }
}
