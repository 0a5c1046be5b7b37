package stubs.vendorserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the vendor's API server (the host Command.SERVER_API_URL names), replaced for the
 * tests and the start. Written from what the app's network commands send and read: one POST
 * endpoint taking a JSON body with "cmd" and an "auth" object, answering JSON with "status".
 * Accounts, devices, sightings and feedback live in memory. It runs on a free loopback port.
 */
public class VendorServer {

    private static final String SALT = "KkmA1A2A3,";
    private static final int MAX_DEVICES = 5;

    private static class Account {
        String email;
        String hash;    // Base64(MD5(SALT + password)), as the client computes it
        int uid;
        String token;
        boolean active = true;
        boolean relogin;
        String pushId;
        String version;
        final Map<String, JSONObject> devices = new LinkedHashMap<String, JSONObject>();
    }

    private final HttpServer mServer;
    private final Map<String, Account> mByEmail = new HashMap<String, Account>();
    private final Map<Integer, Account> mByUid = new HashMap<Integer, Account>();
    private final Map<String, JSONObject> mLastRequest = new HashMap<String, JSONObject>();
    private final List<JSONObject> mSightings = new ArrayList<JSONObject>();
    private final List<JSONObject> mFeedbacks = new ArrayList<JSONObject>();
    private double mMinVersion = 0;
    private boolean mActivationNeeded;
    private int mNextUid = 1;

    private VendorServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public static VendorServer start() {
        try {
            return new VendorServer();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/CommApiEx";
    }

    public void stop() {
        mServer.stop(0);
    }

    public synchronized JSONObject lastRequest(String cmd) {
        return mLastRequest.get(cmd);
    }

    public synchronized Map<String, JSONObject> devices(String email) {
        Account a = mByEmail.get(email);
        return a == null ? new LinkedHashMap<String, JSONObject>() : new LinkedHashMap<String, JSONObject>(a.devices);
    }

    public synchronized List<JSONObject> feedbacks() {
        return new ArrayList<JSONObject>(mFeedbacks);
    }

    /** Keep-alive answers 4 to app versions below this one. */
    public synchronized void setMinVersion(double version) {
        mMinVersion = version;
    }

    /** The account's next keep-alive answers 8, until it logs in again. */
    public synchronized void forceRelogin(String email) {
        mByEmail.get(email).relogin = true;
    }

    /** New accounts must be activated by email: register answers 18 and login 14 until setActive. */
    public synchronized void setActivationNeeded(boolean needed) {
        mActivationNeeded = needed;
    }

    public synchronized void setActive(String email, boolean active) {
        mByEmail.get(email).active = active;
    }

    private void handle(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            body.write(buf, 0, n);
        }
        String reply;
        try {
            reply = dispatch(new JSONObject(body.toString("UTF-8"))).toString();
        } catch (JSONException e) {
            reply = "{\"status\":1}";
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private synchronized JSONObject dispatch(JSONObject req) throws JSONException {
        String cmd = req.optString("cmd");
        mLastRequest.put(cmd, req);
        JSONObject auth = req.optJSONObject("auth");
        if (auth == null) {
            return status(1);
        }
        String user = req.optString("user");
        if (cmd.equals("register")) {
            if (mByEmail.containsKey(user)) {
                return status(17);
            }
            String hash = req.optString("passwd");
            if (!authOk(auth, hash)) {
                return status(16);
            }
            Account a = new Account();
            a.email = user;
            a.hash = hash;
            a.uid = mNextUid++;
            a.version = req.optString("version");
            a.active = !mActivationNeeded;
            mByEmail.put(user, a);
            mByUid.put(a.uid, a);
            return status(mActivationNeeded ? 18 : 0);
        }
        if (cmd.equals("feedback")) {
            if (!authOk(auth, md5b64(SALT))) {
                return status(16);
            }
            mFeedbacks.add(req);
            return status(0);
        }
        Account a = cmd.equals("login") ? mByEmail.get(user) : mByUid.get(auth.optInt("uid"));
        if (a == null) {
            return status(2);
        }
        if (!authOk(auth, a.hash)) {
            return status(16);
        }
        if (cmd.equals("login")) {
            if (!a.active) {
                return status(14);
            }
            a.token = UUID.randomUUID().toString();
            a.relogin = false;
            return status(0).put("uid", a.uid).put("token", a.token);
        }
        return accountCommand(cmd, req, a);
    }

    private JSONObject accountCommand(String cmd, JSONObject req, Account a) throws JSONException {
        String mac = req.optString("mac");
        JSONObject dev = a.devices.get(mac);
        switch (cmd) {
            case "changepasswd":
                a.hash = new String(Base64.getDecoder().decode(req.optString("newpasswd")), StandardCharsets.UTF_8);
                return status(0);
            case "keepalive":
                if (req.optDouble("version", 0) < mMinVersion) {
                    return status(4);
                }
                if (a.relogin) {
                    return status(8);
                }
                a.pushId = req.optString("pushid");
                a.version = req.optString("version");
                return status(0);
            case "bind":
                if (dev == null) {
                    if (a.devices.size() >= MAX_DEVICES) {
                        return status(6);
                    }
                    dev = new JSONObject().put("mac", mac).put("picid", 0).put("declare", 0).put("losttime", "");
                    a.devices.put(mac, dev);
                }
                dev.put("name", req.optString("name")).put("type", req.optString("type"))
                        .put("capability", req.optInt("capability"));
                return status(0);
            case "fetchall":
                JSONArray tracks = new JSONArray();
                for (JSONObject d : a.devices.values()) {
                    JSONObject copy = new JSONObject(d.toString());
                    copy.remove("pic");
                    tracks.put(copy);
                }
                return status(0).put("tracks", tracks);
            case "reportunknown":
                JSONArray macs = req.optJSONArray("macs");
                for (int i = 0; macs != null && i < macs.length(); i++) {
                    mSightings.add(new JSONObject().put("mac", macs.optString(i)).put("uid", a.uid)
                            .put("lon", req.optDouble("lon")).put("lat", req.optDouble("lat"))
                            .put("time", req.optString("time")));
                }
                return status(0);
            default:
                break;
        }
        if (dev == null) {
            return status(7);
        }
        switch (cmd) {
            case "unbind":
                a.devices.remove(mac);
                return status(0);
            case "setpic":
                dev.put("picid", req.optInt("picid")).put("pic", req.optString("pic"));
                return status(0);
            case "getpic":
                return status(0).put("pic", dev.optString("pic"));
            case "declarelost":
                boolean declare = req.optInt("declare") == 1;
                dev.put("declare", declare ? 1 : 0).put("losttime", declare ? req.optString("losttime") : "");
                if (declare) {
                    dev.put("lon", req.optDouble("lon")).put("lat", req.optDouble("lat"));
                }
                a.pushId = req.optString("pushid");
                return status(0);
            case "updateloc":
                dev.put("lastlon", req.optDouble("lon")).put("lastlat", req.optDouble("lat"));
                return status(0);
            case "getlostloc":
                for (int i = mSightings.size() - 1; i >= 0; i--) {
                    JSONObject s = mSightings.get(i);
                    if (s.optString("mac").equals(mac) && s.optInt("uid") != a.uid) {
                        return status(0).put("lat", s.optDouble("lat")).put("lon", s.optDouble("lon"))
                                .put("time", s.optString("time"));
                    }
                }
                return status(19);
            default:
                return status(1);
        }
    }

    private static boolean authOk(JSONObject auth, String hash) {
        String expected = md5b64(SALT + auth.optString("seq") + hash + auth.optString("random"));
        return expected.equals(auth.optString("passwd"));
    }

    private static String md5b64(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return Base64.getEncoder().encodeToString(md.digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject status(int status) throws JSONException {
        return new JSONObject().put("status", status);
    }
}
