/*
 * Runs the account commands synchronously with execTask against the VendorServer stub that TestEnv
 * starts fresh for each test. All commands share the PrefsManager singleton for this context. Once
 * signIn saves the email, password and uid, later commands built with no account arguments act for
 * that account. Each test reads results from the command object after execTask returns: success
 * flags, error codes, uid, token or fetched devices.
 */
package com.mivevex.app3.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mivevex.app3.TestEnv;
import com.mivevex.app3.model.TrackR;
import com.mivevex.app3.prefs.PrefsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import stubs.vendorserver.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class AccountCommandsTest {

    private VendorServer server;
    private Context ctx;
    private PrefsManager pm;

    @Before
    public void setUp() throws Exception {
        server = TestEnv.startServer();
        ctx = TestEnv.context();
        pm = PrefsManager.singleInstance(ctx);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * signIn registers and logs in, asserting both succeed, then stores the credentials and uid in
     * prefs. Bind, fetch and change-password commands get no email, so every test that uses them
     * must call this first.
     */
    private LoginCommand signIn(String email, String password) {
        RegisterCommand reg = new RegisterCommand(ctx, email, password, "1", "5.0");
        reg.execTask();
        assertTrue(reg.success());
        LoginCommand login = new LoginCommand(ctx, email, password, "5.0");
        login.execTask();
        assertTrue(login.success());
        pm.saveEmail(email);
        pm.savePassword(password);
        pm.saveUid(login.getUid());
        return login;
    }

    @Test
    public void registerThenLogin() {
        LoginCommand login = signIn("a@example.com", "secret");
        assertTrue(login.getUid() > 0);
        assertFalse(login.getToken().isEmpty());

        // Registering the same email again, even with another password, is flagged as an existing
        // user.
        RegisterCommand again = new RegisterCommand(ctx, "a@example.com", "other", "1", "5.0");
        again.execTask();
        assertTrue(again.isRegisterUserExist());
        // This email was never registered, so login returns ERR_RSP_ACCOUNT_NOT_EXIST.
        LoginCommand unknown = new LoginCommand(ctx, "b@example.com", "secret", "5.0");
        unknown.execTask();
        assertEquals(Command.ERR_RSP_ACCOUNT_NOT_EXIST, unknown.getResponseResult());
    }

    @Test
    public void loginWithWrongPasswordFailsAuth() {
        signIn("c@example.com", "secret");
        LoginCommand login = new LoginCommand(ctx, "c@example.com", "wrong", "5.0");
        login.execTask();
        assertTrue(login.isPasswordError());
        // A failed login leaves the uid at 0.
        assertEquals(0, login.getUid());
    }

    @Test
    public void sixthDeviceIsRefusedButRebindUpdates() {
        signIn("d@example.com", "secret");
        // Five binds with MACs AA:00:00:00:00:00 to AA:00:00:00:00:04 fill the account's limit.
        for (int i = 0; i < 5; i++) {
            BindCommand bind = new BindCommand(ctx, "tag" + i, "AA:00:00:00:00:0" + i, "0", 0);
            bind.execTask();
            assertTrue(bind.success());
        }
        BindCommand sixth = new BindCommand(ctx, "tag5", "AA:00:00:00:00:05", "0", 0);
        sixth.execTask();
        assertEquals(Command.ERR_RSP_BIND_LARGE_THEN_MAX_5, sixth.getResponseResult());
        // This rebinds a MAC that is already bound, with a new name and type 20. It succeeds at
        // the limit, and the fetch below still counts 5 devices.
        BindCommand rename = new BindCommand(ctx, "door", "AA:00:00:00:00:00", "20", 0);
        rename.execTask();
        assertTrue(rename.success());

        FetchAllTrackRCommand fetch = new FetchAllTrackRCommand(ctx);
        fetch.execTask();
        HashMap<String, TrackR> tracks = fetch.getBoundTrackRs();
        assertEquals(5, tracks.size());
        assertEquals("door", tracks.get("AA:00:00:00:00:00").getTrackName());
        assertEquals(20, tracks.get("AA:00:00:00:00:00").getTrackType());
    }

    @Test
    public void changedPasswordAuthenticatesOnceSaved() {
        signIn("e@example.com", "old");
        // Arguments are the new password, then the old one.
        ChangePasswordCommand change = new ChangePasswordCommand(ctx, "new", "old");
        change.execTask();
        assertTrue(change.success());

        // Prefs still hold "old", so this fetch fails authentication until the new password is
        // saved.
        FetchAllTrackRCommand stale = new FetchAllTrackRCommand(ctx);
        stale.execTask();
        assertTrue(stale.isPasswordError());
        pm.savePassword("new");
        FetchAllTrackRCommand fresh = new FetchAllTrackRCommand(ctx);
        fresh.execTask();
        assertTrue(fresh.success());
    }
}
