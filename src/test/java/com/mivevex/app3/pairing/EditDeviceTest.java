/*
 * setUp stores two trackers and a lock in prefs, then creates the service, so the service starts
 * with those three devices. editScreen opens a device's details screen and follows rlyChangePhoto
 * to its edit screen. answer plays the camera, album or crop app for the last result request.
 * nameRefusal types a name, presses OK and returns the latest toast. Results are checked in prefs,
 * in the image files under CsstSHImageData's directory, in the service's names and in the bind and
 * setpic requests on the VendorServer stub.
 */
package com.mivevex.app3.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.EditText;

import com.mivevex.app3.R;
import com.mivevex.app3.activity.LockDetailActivity;
import com.mivevex.app3.activity.LockerEditAcitvity;
import com.mivevex.app3.activity.TrackDetailsActivity;
import com.mivevex.app3.activity.TrackREditActivity;
import com.mivevex.app3.model.TrackR;
import com.mivevex.app3.util.CsstSHImageData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** Editing a device's name and picture from its details screen; the camera and crop apps answer as results. */
@RunWith(RobolectricTestRunner.class)
public class EditDeviceTest {

    private static final String TRACKER = "AA:BB:CC:00:00:07";
    private static final String LOCK = "AA:BB:CC:00:00:08";
    private final PairingApp app = new PairingApp();

    @Before
    public void setUp() throws Exception {
        app.start();
        save(TRACKER, TrackR.TrackRDeviceType.E_DEVICE_TRACK_DEVICE, "Keys");
        // The Wallet tracker exists so that renaming Keys to "Wallet" is refused as a duplicate.
        save("AA:BB:CC:00:00:09", TrackR.TrackRDeviceType.E_DEVICE_TRACK_DEVICE, "Wallet");
        save(LOCK, TrackR.TrackRDeviceType.E_DEVICE_LOCK_DEVICE, "Door");
        app.startService();
    }

    @After
    public void tearDown() {
        app.server.stop();
    }

    private void save(String mac, TrackR.TrackRDeviceType type, String name) {
        TrackR track = new TrackR(type);
        track.setMacAddress(mac);
        track.setTrackName(name);
        app.prefs().saveNewTrack(track);
    }

    /**
     * The details screen gets the MAC under "bluetooth_address_key", and one second of idling lets
     * it load before the photo row is clicked.
     */
    private <T extends Activity> Activity editScreen(Class<T> details, String mac, Class<? extends Activity> edit) {
        Intent intent = new Intent(app.app, details).putExtra("bluetooth_address_key", mac);
        Activity detailsScreen = Robolectric.buildActivity(details, intent).setup().get();
        PairingApp.idle(1);
        return app.next(detailsScreen, edit, R.id.rlyChangePhoto);
    }

    /** The phone's camera or crop app writes its picture file and returns OK to the request it got last. */
    private static void answer(Activity screen, File output) throws Exception {
        // This takes the request out of the queue, and its intent tells receiveResult which
        // request the OK answers. The request must therefore be taken before the file is written
        // and the result sent.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // An album pick passes null and writes no file; it only returns the data URI. Camera and
        // crop write an 8×8 JPEG into the temp file the app named.
        if (output != null) {
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", output);
        }
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        PairingApp.idle(0);
    }

    /**
     * The latest toast of the test is returned, which can be an older one if this click showed
     * none.
     */
    private String nameRefusal(Activity edit, int nameId, int okId, String name) {
        ((EditText) edit.findViewById(nameId)).setText(name);
        edit.findViewById(okId).performClick();
        PairingApp.idle(0);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void renameTrackerWithAlbumPicture() throws Exception {
        Activity edit = editScreen(TrackDetailsActivity.class, TRACKER, TrackREditActivity.class);
        // An empty name is refused with name_is_nil. "Wallet", already used by the other tracker,
        // is refused with name_is_dump.
        assertEquals(edit.getString(R.string.Bind_iTrack_err_name_is_nil), nameRefusal(edit, R.id.editText, R.id.btnOK, ""));
        assertEquals(edit.getString(R.string.Bind_iTrack_err_name_is_dump),
                nameRefusal(edit, R.id.editText, R.id.btnOK, "Wallet"));

        edit.findViewById(R.id.changePhoto).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.choosePicture).performClick();
        // peekNextStartedActivityForResult leaves the request queued, so answer can still take it.
        // The album pick is followed by a crop request.
        assertEquals(Intent.ACTION_PICK, shadowOf(edit).peekNextStartedActivityForResult().intent.getAction());
        answer(edit, null);
        assertEquals("com.android.camera.action.CROP", shadowOf(edit).peekNextStartedActivityForResult().intent.getAction());
        answer(edit, CsstSHImageData.shareInstance().getCropTempFile());
        ((EditText) edit.findViewById(R.id.editText)).setText("Car keys");
        edit.findViewById(R.id.btnOK).performClick();
        PairingApp.idle(0);

        TrackR track = app.prefs().getTrack(TRACKER);
        assertEquals("Car keys", track.getTrackName());
        // The saved picture file carries the name prefs hold for the tracker, inside
        // getImgFileDir.
        assertTrue(new File(CsstSHImageData.shareInstance().getImgFileDir(), track.getPicFileName()).exists());
        assertEquals("Car keys", app.service.getTrackName(TRACKER));
        app.waitForRequest("setpic");
        assertEquals("Car keys", app.server.lastRequest("bind").getString("name"));
        assertFalse(app.server.lastRequest("setpic").getString("pic").isEmpty());
    }

    @Test
    public void lockPictureFromCamera() throws Exception {
        // The permissions are granted before takePhoto is clicked, which is expected to start
        // ACTION_IMAGE_CAPTURE at once.
        shadowOf(app.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity edit = editScreen(LockDetailActivity.class, LOCK, LockerEditAcitvity.class);
        edit.findViewById(R.id.changeLockImage).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.takePhoto).performClick();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(edit).peekNextStartedActivityForResult().intent.getAction());
        // The camera writes the photo temp file first, then crop writes the crop temp file,
        // answering the two requests in order.
        answer(edit, CsstSHImageData.shareInstance().getPhotoTempFile());
        answer(edit, CsstSHImageData.shareInstance().getCropTempFile());
        edit.findViewById(R.id.btnOK).performClick();
        PairingApp.idle(0);

        TrackR lock = app.prefs().getTrack(LOCK);
        assertTrue(new File(CsstSHImageData.shareInstance().getImgFileDir(), lock.getPicFileName()).exists());
        app.waitForRequest("setpic");
        assertFalse(app.server.lastRequest("setpic").getString("pic").isEmpty());
    }

    @Test
    public void renamingALockKeepsItsPicture() throws Exception {
        // A picture already exists under the lock's stored file name, so the test can show that a
        // rename neither deletes it nor changes its id.
        File pic = new File(CsstSHImageData.shareInstance().getImgFileDir(), app.prefs().getPicFileName(LOCK));
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", pic);
        int picId = app.prefs().getTrack(LOCK).getPicID();
        Activity edit = editScreen(LockDetailActivity.class, LOCK, LockerEditAcitvity.class);
        // Only used to type and save. The toast is ignored here.
        nameRefusal(edit, R.id.lock_type_name, R.id.btnOK, "Garage");

        assertEquals("Garage", app.prefs().getTrack(LOCK).getTrackName());
        assertTrue(pic.exists());
        assertEquals(picId, app.prefs().getTrack(LOCK).getPicID());
        app.waitForRequest("setpic");
    }

    /** Before the service connects, saving asks to wait and cancel leaves. */
    @Test
    public void lockEditBeforeTheServiceConnects() {
        Intent intent = new Intent(app.app, LockerEditAcitvity.class).putExtra("bluetooth_address_key", LOCK);
        // Only create() runs and the looper is not idled before the click, so the service
        // connection has not reached the screen.
        Activity cancel = Robolectric.buildActivity(LockerEditAcitvity.class, intent).create().get();
        cancel.findViewById(R.id.btnCancel).performClick();
        assertTrue(cancel.isFinishing());

        Activity edit = Robolectric.buildActivity(LockerEditAcitvity.class, intent).create().get();
        // Saving before the connection shows wait_a_moment, keeps the screen open and leaves the
        // name "Door".
        assertEquals(edit.getString(R.string.wait_a_moment), nameRefusal(edit, R.id.lock_type_name, R.id.btnOK, "Garage"));
        assertFalse(edit.isFinishing());
        assertEquals("Door", app.prefs().getTrack(LOCK).getTrackName());
    }

    @Test
    public void backLeavesLockEditWithoutSaving() {
        Activity edit = editScreen(LockDetailActivity.class, LOCK, LockerEditAcitvity.class);
        ((EditText) edit.findViewById(R.id.lock_type_name)).setText("Garage");
        // Volume up is not consumed, but back finishes the screen, and the typed "Garage" is never
        // saved.
        assertFalse(edit.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertTrue(edit.isFinishing());
        assertEquals("Door", app.prefs().getTrack(LOCK).getTrackName());
    }
}
