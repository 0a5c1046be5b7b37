package com.mivevex.app3.device;

import static com.mivevex.app3.device.Devices.TRACKER;
import static com.mivevex.app3.device.Devices.idle;

import android.content.DialogInterface;

import com.mivevex.app3.R;
import com.mivevex.app3.TestEnv;
import com.mivevex.app3.activity.TrackRMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScratchDeclareTest {
    @Test
    public void declare() throws Exception {
        Devices d = Devices.start();
        TrackRMainActivity screen = Devices.open(TrackRMainActivity.class, TRACKER).get();
        d.tracker.disconnect();
        idle(2);
        screen.findViewById(R.id.trackbutton2).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 50 && ShadowToast.getTextOfLatestToast() == null; i++) { Thread.sleep(100); idle(1); }
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast() + " / " + Devices.text(screen, R.id.distanceText) + " / " + Devices.text(screen, R.id.trackbutton2));
        d.stop();
    }
}
