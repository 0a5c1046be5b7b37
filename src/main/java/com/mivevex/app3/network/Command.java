/*
 * Base class for one JSON-over-HTTPS API call. A subclass builds the request text in
 * makeRequestString, usually adding an auth object from one of the appendAuthHead methods, and
 * execTask posts it to SERVER_API_URL, parses the reply and stores a status code that success and
 * the other getters read. The auth object signs a per-account sequence number from PrefsManager.
 * execTask writes back any larger sequence the server returns, so the append call must run inside
 * makeRequestString for that update to happen.
 */
package com.mivevex.app3.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.mivevex.app3.TrackRApplication;
import com.mivevex.app3.prefs.PrefsManager;
import com.mivevex.app3.util.TrackLog;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Command {

    public static final String SERVER_HELP_HTTP = "https://api.vendor.example:8091";
    public static String SERVER_API_URL = "https://api.vendor.example:8092/CommApiEx";

    /**
     * Status codes the server returns in its status field; execTask copies the received value into
     * mCommandExecResult, where these are compared.
     */
    public static int ERR_RSP_SUCCESS = 0x0;
    public static int ERR_RSP_INPUT_INVALID = 0x0001;
    public static int ERR_RSP_ACCOUNT_NOT_EXIST = 0x0002;
    public static int ERR_RSP_VER_TOO_LOW = 0x0004;
    public static int ERR_RSP_PIC_NOT_EXIST = 0x0005;
    public static int ERR_RSP_BIND_LARGE_THEN_MAX_5 = 0x0006;
    public static int ERR_RSP_DEV_NOT_EXIST = 0x0007;
    public static int ERR_RSP_ACCOUNT_NEED_RELOGIN = 0x0008;
    public static int ERR_RSP_SEND_EMAIL_FAILED = 9;
    public static int ERR_RSP_ACCOUNT_NOT_ACTIVE = 14;
    public static int ERR_RSP_ACCOUNT_EXIST = 17;
    public static int ERR_RSP_NOT_FOUND_DEVICE = 19;

    public static int ERR_RSP_PWD_ERROR = 16;
    public static int ERR_RSP_UNKNOWN = 0x0015; // 21
    public static int ERR_RSP_NEED_EMAIL_ACTIVE = 0x0012;

    public static int SUCC_RSP_SUB_NEED_RESCON = 0x0100;

    // custom error codes
    public static int ERR_SRV_NO_RESPONSE = 0x1000;
    /**
     * Like ERR_SRV_NO_RESPONSE above, set by the client: execTask uses this when the HTTPS post
     * throws, and ERR_SRV_NO_RESPONSE when a reply has no status field.
     */
    public static int ERR_NETWORD_ERROR = 0x1001;

    public static final String LOG_TAG = "Command";
    public static final int DEF_HTTP_REQ_TIMEOUT_MS = 20000;
    protected int mDefHttpReqTimeoutMS = DEF_HTTP_REQ_TIMEOUT_MS;
    protected JSONObject mResultJason;
    protected int mCommandExecResult = 0;
    private String mStringNetworkError;
    private String mPassword;
    public static final String LINE_SPLITTER = "\r\n";
    public static final String SEQUENCE =  "seq";
    public static final String STATUS = "status";
    protected int mUid;
    private Context mContext;
    /**
     * Preferences key under which the auth sequence is read and later updated; while it stays
     * null, execTask skips the sequence update.
     */
    private String mSeqKeyPrefex = null;

    public Command(Context ctx) {
        mContext = ctx;
        PrefsManager pm = PrefsManager.singleInstance(ctx);
        mPassword = pm.getPassword();
        mUid = pm.getUid();
    }

    /**
     * Uses the given password without reading preferences; mUid stays 0.
     */
    public Command(Context ctx, String password) {
        mContext = ctx;
        mPassword = password;
        mUid = 0;
    }

    public String getPassword() {
        return mPassword;
    }

    /**
     * Prepends a fixed prefix, takes the MD5 of the bytes in the platform default charset and
     * returns the 16-byte digest as 24 Base64 characters without line breaks.
     */
    public String getPasswordMd5Value(String pwd) {
        //密码MD5 计算方法： 密码加上字符串”KkmA1A2A3,”前缀后计算MD5，结果以Base64编码
        pwd = "KkmA1A2A3," + pwd;
        byte[] digest = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(pwd.getBytes());
            digest = md.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return Base64.encodeToString(digest, Base64.NO_WRAP);
    }

    /**
     * The signature input is prefix plus seq, then the Base64 password digest of mPassword, then
     * random, hashed and Base64-encoded again, so the server must build the same string in the
     * same order to match.
     */
    public String getMd5AuthValue(String seq, String random) {
        //数字签名计算方法：
        // （1） 数字签名采用 MD5 混合加密算法。
        // （2） 算法由3部分构成：
        //. > 固定字符串 “KkmA1A2A3,” 与 seq字符串拼成的字符串（记为：A）
        //. > 用户登陆密码MD5校验值字符串(记为：B)
        //. > 随机码字符串(记为：C)
        //（3） 具体计算规则是  数字签名 = Base64(MD5值（A+B+C）);
        String auth = "KkmA1A2A3," + seq;
        auth += getPasswordMd5Value(mPassword);
        auth += random;

        byte[] digest = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(auth.getBytes());
            digest = md.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            digest = null;
        }
        return Base64.encodeToString(digest, Base64.NO_WRAP);
    }

    abstract protected String makeRequestString();

    protected void postAction() {
        //defalt no any action
    }

    public void setHttpReqTimeoutMS(int timeoutMs) {
        this.mDefHttpReqTimeoutMS = timeoutMs;
    }

    protected boolean appendAuthHeadWithoutUid(JSONObject jrequest, String seqkey) {
        // Used when seqkey is null; mSeqKeyPrefex is then left as it was, so no sequence is
        // written back unless an earlier call set it.
        String seq = "12498";   // default sequence when no sequence key is given
        if (seqkey != null) {
            PrefsManager pm = PrefsManager.singleInstance(mContext);
            mSeqKeyPrefex = seqkey;
            seq = String.valueOf(pm.getAuthSequence(mSeqKeyPrefex));
        }

        // Gives a value from 0 to 4294967294; for example Math.random() of 0.5 gives 2147483647.5,
        // truncated to 2147483647.
        double rand = Math.random() * (4294967295.0);
        String random = String.valueOf((long) rand);

        // This IllegalArgumentException is not caught by the JSONException handler below, so it
        // propagates out of makeRequestString.
        if (mPassword == null)
            throw new IllegalArgumentException("Password not set.");

        String md5str = getMd5AuthValue(seq, random);

        try {
            JSONObject jauth = new JSONObject();

            jauth.put("tag", 2.0);
            // Sends the string "0" as uid and tag as the number 2.0, whereas appendAuthHeadWithUid
            // sends mUid and the string "2.0".
            jauth.put("uid", "0");
            jauth.put("customerid", "" + TrackRApplication.CUSTOMER_ID);
            jauth.put("passwd", md5str);
            jauth.put("seq", seq);
            jauth.put("random", random);
            jauth.put("ostype", "2");

            jrequest.put("auth", jauth);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Keys the sequence by the stored email, so each account keeps its own counter, and rejects an
     * empty password as well as a null one.
     */
    protected boolean appendAuthHeadWithUid(JSONObject jrequest) {
        PrefsManager pm = PrefsManager.singleInstance(mContext);
        mSeqKeyPrefex = pm.getEmail();
        String seq = String.valueOf(pm.getAuthSequence(mSeqKeyPrefex));

        double rand = Math.random() * (4294967295.0);
        String random = String.valueOf((long) rand);

        if (TextUtils.isEmpty(mPassword))
            throw new IllegalArgumentException("Password not set.");

        String md5str = getMd5AuthValue(seq, random);

        try {
            JSONObject jauth = new JSONObject();

            jauth.put("tag", "2.0");
            jauth.put("uid", mUid);
            jauth.put("customerid", "" + TrackRApplication.CUSTOMER_ID);
            jauth.put("passwd", md5str);
            jauth.put("seq", seq);
            jauth.put("random", random);
            jauth.put("ostype", "2");

            jrequest.put("auth", jauth);

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Returns true only when the post completed and the resulting status equals ERR_RSP_SUCCESS.
     */
    public boolean execTask() {
        boolean requestSent = false;
        StringBuilder response = null;
        String requestStr = makeRequestString();

        // An empty or null request skips sending; mCommandExecResult keeps its earlier value, but
        // requestSent stays false, so execTask returns false.
        if (TextUtils.isEmpty(requestStr)) {
            TrackLog.e(LOG_TAG, "execTask get empty request");
        } else {
            try {
                mStringNetworkError = "";
                mCommandExecResult = ERR_SRV_NO_RESPONSE;

                response = new HttpsRequest().sendHttpsPost(mContext, SERVER_API_URL, requestStr, mDefHttpReqTimeoutMS);
                requestSent = true;
            } catch (MalformedURLException e) {
                TrackLog.e(LOG_TAG, "url is malformated." + e.getMessage());
                mStringNetworkError = e.getMessage();
                mCommandExecResult = ERR_NETWORD_ERROR;
            } catch (SocketTimeoutException e) {
                TrackLog.e(LOG_TAG, "socket timeout." + e.getMessage());
                mCommandExecResult = ERR_NETWORD_ERROR;
                mStringNetworkError = e.getMessage();
            } catch (IOException e) {
                TrackLog.e(LOG_TAG, "io exception." + e.getMessage());
                e.printStackTrace();
                mCommandExecResult = ERR_NETWORD_ERROR;
                mStringNetworkError = e.getMessage();
            } catch (Exception e) {
                TrackLog.e(LOG_TAG, "other exception." + e.getMessage());
                e.printStackTrace();
                mCommandExecResult = ERR_NETWORD_ERROR;
                mStringNetworkError = e.getMessage();
            }

            // Reached only when the post returned; a null response or a parse failure leaves
            // mResultJason as it was.
            if (requestSent) {
                if (response != null) {
                    parseJasonResponse(response);
                }

                if (isSrvReplay()) {
                    if (mSeqKeyPrefex != null) {
                        PrefsManager pm = PrefsManager.singleInstance(mContext);
                        long lastSeq = pm.getAuthSequence(mSeqKeyPrefex);
                        // Reads the server's seq, defaulting to 0, and stores it only if larger,
                        // so the counter never moves backwards: stored 12 and reply 15 stores 15,
                        // while reply 10 keeps 12.
                        int curSeq = TrackJasonObject.getInt(mResultJason, SEQUENCE, 0);
                        if (curSeq > lastSeq) {
                            pm.setAuthSequence(mSeqKeyPrefex, curSeq);
                        }
                    }
                    // ERR_RSP_UNKNOWN (21) is the fallback value handed to getInt.
                    mCommandExecResult = TrackJasonObject.getInt(mResultJason, STATUS, ERR_RSP_UNKNOWN);
                } else {
                    // A reply without a status field, or one that did not parse, counts as no
                    // server response.
                    mCommandExecResult = ERR_SRV_NO_RESPONSE;
                }

                if (mCommandExecResult != ERR_RSP_SUCCESS) {
                    TrackLog.e(LOG_TAG, "Command execute failed:" + mCommandExecResult);
                }
            }
        }
        
        // Runs on every path, including an empty request or a network failure, so an override sees
        // whichever result code was left in place.
        postAction();
        return requestSent && success();
    }

    /**
     * Stores the parsed object for isSrvReplay, execTask and getSubError; on bad JSON it logs and
     * returns false without clearing the previous object.
     */
    public boolean parseJasonResponse(StringBuilder response) {

        try {
            mResultJason = new JSONObject(response.toString());
        } catch (JSONException e) {
            TrackLog.e(LOG_TAG, "Parse Jason network command response failed");
            return false;
        }
        return true;
    }

    /**
     * True only when a reply parsed into an object that has a status field; the value's type is
     * not checked here.
     */
    public boolean isSrvReplay() {
        if (mResultJason == null)
            return false;
        return mResultJason.has(STATUS);
    }

    public boolean success() {
        return getResponseResult() == ERR_RSP_SUCCESS;
    }

    public int getResponseResult() {
        return mCommandExecResult;
    }

    public boolean resultError() {
        return getResponseResult() != ERR_RSP_SUCCESS;
    }

    public boolean isNetworkError() {
        return mCommandExecResult == ERR_NETWORD_ERROR;
    }

    public boolean isPasswordError() {
        return mCommandExecResult == ERR_RSP_PWD_ERROR;
    }

    public String getNetErrMsg() {
        return mStringNetworkError;
    }

    public void dumpDebugInfo() {
        if (isNetworkError()) {
            TrackLog.v(LOG_TAG, "network error");
        } else if (resultError()) {
            TrackLog.v(LOG_TAG, "result error");
        } else {
            TrackLog.v(LOG_TAG, "unknown error.");
        }
    }

    /**
     * Any failed command, network errors included, reports ERR_SRV_NO_RESPONSE; on success the
     * suberr field is returned, defaulting to ERR_RSP_SUCCESS.
     */
    public int getSubError() {
        if (!success()) {
            return ERR_SRV_NO_RESPONSE;
        }
        return TrackJasonObject.getInt(mResultJason, "suberr", ERR_RSP_SUCCESS);
    }
}
