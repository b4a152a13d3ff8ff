/*
 * Drives one login to a peer device through EasyCamApi and reports its stages through overridable
 * hooks on the main thread. start registers a login-result callback under this connector's
 * sequence number, asks loginStation for a session handle, posts a prepared message and, if a
 * timeout is given, a delayed timeout message. The result callback, cancel and the timeout can
 * each end the attempt. mStartConnect, checked under the object's lock, lets only the first one
 * act, and each of them unregisters the callback. ConnectorHandler then calls
 * onPreparedConnection, onConnectResult or onConnectCancelled on the main looper.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * ESPeerConnector
 */
public class ESPeerConnector {

    /**
     * Codes handed to onConnectResult as errorCode. Only 0 is success, and the value comes from
     * the login result reported by EasyCamApi.
     */
    public static final int LOGIN_RESULT_SUCCESS = 0;
    public static final int LOGIN_RESULT_CONNECT_FAIL = -1;
    public static final int LOGIN_RESULT_AUTH_FAIL = -2;
    public static final int LOGIN_RESULT_EXCEED_MAX_CONNECTION = -3;
    public static final int LOGIN_RESULT_RESULT_FORMAT_ERROR = -4;
    public static final int LOGIN_RESULT_FAIL_UNKNOWN = -5;
    /**
     * This class's own timer does not send this code. It ends the attempt through
     * onConnectCancelled with fromTimeout true.
     */
    public static final int LOGIN_RESULT_TIMEOUT = -6;

    private static final String TAG = "ESPeerConnector";

    /**
     * True from start until a result, cancel, timeout or setLogoutComplete ends the attempt. It
     * blocks a second start and decides which ending wins.
     */
    private boolean mStartConnect;
    private String mUid;

    // session handle
    private int mSessionHandle = -1;

    /**
     * Taken once in the constructor and used both to register the login callback and as an
     * argument to loginStation.
     */
    private int mSeq;

    // registered login callback
    private ECLoginResultCallback mLoginCallback;
    private EasyCamApi mEasyCamApi;

    /**
     * Built on the main thread in the constructor, so every message it handles runs on the main
     * looper.
     */
    private ConnectorHandler mHandler;

    /**
     * Read by the next start call, so set it before start for it to reach loginStation.
     */
    private int mStreamType = 0;

    /**
     * Create peer connector on UI Thread
     *
     * @throws RuntimeException
     */
    public ESPeerConnector() throws RuntimeException {
        // The no-argument Handler constructor binds to the calling thread's looper. This check
        // therefore puts every hook on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("must running on UI thread");
        }

        mEasyCamApi = EasyCamApi.getInstance();
        mHandler = new ConnectorHandler(this);
        mSeq = SeqManager.getSeq();
    }

    public void setmStreamType(int streamType) {
        this.mStreamType = streamType;
    }

    /**
     * The mStartConnect check drops a result that arrives after a cancel or timeout has already
     * ended the attempt. The device fields travel in a ConnectObjInfo because a Message carries
     * only two int arguments.
     */
    private synchronized void processConnectResult(int handle, String uid, int errorCode,
                                                   int notificationToken, int isCharging, int batPercent) {
        if (!mStartConnect) {
            return;
        }

        removeListenMessage();
        mStartConnect = false;

        ConnectObjInfo objInfo = new ConnectObjInfo();
        objInfo.mUid = uid;
        objInfo.mNotificationToken = notificationToken;
        objInfo.mIsCharging = isCharging;
        objInfo.mBatPercent = batPercent;

        Message ms = mHandler.obtainMessage();
        ms.what = ConnectorHandler.CALL_RESULT_METHOD;
        ms.arg1 = handle;
        ms.arg2 = errorCode;
        ms.obj = objInfo;

        mHandler.sendMessage(ms);
    }

    /**
     * Ends the attempt the same way processConnectResult does but posts a cancel message instead.
     * It does nothing if the attempt has already ended.
     */
    private synchronized void processConnectCancel(String uid) {
        if (!mStartConnect) {
            return;
        }

        removeListenMessage();
        mStartConnect = false;

        Message ms = mHandler.obtainMessage();
        ms.what = ConnectorHandler.CALL_CANCELLED_METHOD;
        ms.obj = mUid;
        mHandler.sendMessage(ms);
    }

    /**
     * Every caller holds this object's lock when it runs, so unregistering cannot interleave with
     * start.
     */
    private void removeListenMessage() {
        mEasyCamApi.removeLogInResultCallback(mLoginCallback);
        mLoginCallback = null;
    }

    public synchronized boolean isConnecting() {
        return mStartConnect;
    }

    /**
     * Start connection,
     *
     * @param devSeq         device sequence,
     * @param uid            device uid
     * @param account        account
     * @param password       password
     * @param connectTimeout timeout in milliseconds, no timeout if not positive
     * @param mode
     * @param timeZone
     * @return session handle
     * @throws RuntimeException
     */
    public synchronized int start(int devSeq, String uid, String account,
                                  String password, int connectTimeout, int mode, int timeZone)
            throws RuntimeException {
        // Only one attempt may run at a time, and a result, cancel or timeout must end it first.
        if (mStartConnect) {
            throw new IllegalStateException(
                    "connecting to peer, can not start again");
        }

        mUid = uid;
        mStartConnect = true;

        // add handler
        mLoginCallback = new ECLoginResultCallback();
        mEasyCamApi.addLogInResultCallback(mLoginCallback, mSeq);

        // start to login
        mSessionHandle = mEasyCamApi.loginStation(uid, account, "admin", password, mSeq, mode, timeZone, mStreamType, devSeq, connectTimeout / 1000);
        // A negative handle means loginStation failed. The callback is removed, but the prepared
        // message below still carries the negative handle to onPreparedConnection.
        if (mSessionHandle < 0) {
            // login fail,
            removeListenMessage();
        }

        Message ms = mHandler.obtainMessage();
        ms.what = ConnectorHandler.CALL_PREPARED_METHOD;
        ms.arg1 = mSessionHandle;
        ms.obj = mUid;
        mHandler.sendMessage(ms);

        // loginStation gets connectTimeout / 1000 whole seconds, so 15500 ms becomes 15, while
        // this local timer uses the full milliseconds. A zero or negative value arms no timer.
        if (connectTimeout > 0) {
            ms = mHandler.obtainMessage();
            ms.what = ConnectorHandler.CALL_TIMEOUT;
            ms.obj = mUid;
            mHandler.sendMessageDelayed(ms, connectTimeout);
        }

        return mSessionHandle;
    }

    /**
     * Only clears the flag. It neither unregisters the callback nor posts any hook.
     */
    public synchronized void setLogoutComplete() {
        mStartConnect = false;
    }

    /**
     * Cancel connection
     */
    public synchronized void cancel() {
        // Once the attempt has ended there is nothing to cancel.
        if (!mStartConnect) {
            return;
        }

        // logout when sessionHandle is correct
        if (mSessionHandle >= 0) {
            // Logs out a valid handle only, then resets it to -1, so a late result with the old
            // handle fails the match in ECLoginResultCallback.
            int ret = mEasyCamApi.logOut(mSessionHandle);
            Log.d("LinkBell", "Terminate connect in cancel, mHandle:" + mSessionHandle + ",ret:" + ret);
            mSessionHandle = -1;
        }

        processConnectCancel(mUid);
    }

    /**
     * Called on the handler's thread once the login has been started
     *
     * @param handle session handle
     * @param uid    device UID
     */
    protected void onPreparedConnection(int handle, String uid) {
    }

    /**
     * Called on the handler's thread with the login result
     *
     * @param handle            session handle
     * @param uid               device UID
     * @param notificationToken
     * @param isCharging
     * @param errorCode         see LOGIN_RESULT_SUCCESS,
     *                          LOGIN_RESULT_CONNECT_FAIL,
     *                          LOGIN_RESULT_AUTH_FAIL,
     *                          LOGIN_RESULT_EXCEED_MAX_CONNECTION,
     *                          LOGIN_RESULT_RESULT_FORMAT_ERROR,
     *                          LOGIN_RESULT_FAIL_UNKNOWN
     */
    protected void onConnectResult(int handle, String uid,
                                   int notificationToken, int isCharging, int batPercent, int errorCode) {

    }

    /**
     * Called on the handler's thread when connecting was cancelled
     *
     * @param fromTimeout
     */
    protected void onConnectCancelled(String uid, boolean fromTimeout) {
    }

    /**
     * Turns the posted messages into hook calls on the looper it was created on.
     */
    private static class ConnectorHandler extends Handler {

        static final int CALL_PREPARED_METHOD = 1;
        static final int CALL_RESULT_METHOD = 2;
        static final int CALL_CANCELLED_METHOD = 3;
        static final int CALL_TIMEOUT = 4;

        private ESPeerConnector mConnector;

        ConnectorHandler(ESPeerConnector context) {
            mConnector = context;
        }

        @Override
        public void handleMessage(Message msg) {

            if (CALL_PREPARED_METHOD == msg.what) {
                int handle = msg.arg1;
                String uid = (String) msg.obj;
                mConnector.onPreparedConnection(handle, uid);
            } else if (CALL_RESULT_METHOD == msg.what) {
                // A result ends the attempt, so the pending timeout message is dropped.
                removeMessages(ConnectorHandler.CALL_TIMEOUT);

                int handle = msg.arg1;
                ConnectObjInfo objInfo = (ConnectObjInfo) msg.obj;
                mConnector.onConnectResult(handle, objInfo.mUid, objInfo.mNotificationToken, objInfo.mIsCharging,
                        objInfo.mBatPercent, msg.arg2);
            } else if (CALL_CANCELLED_METHOD == msg.what) {
                removeMessages(ConnectorHandler.CALL_TIMEOUT);

                String uid = (String) msg.obj;
                mConnector.onConnectCancelled(uid, false);
            } else if (CALL_TIMEOUT == msg.what) {
                // Takes the same lock as start, cancel and the result path. It cancels only if no
                // other ending got there first, and otherwise returns without calling a hook.
                synchronized (mConnector) {
                    if (mConnector.mStartConnect) {
                        // if timeout, cancel connecting
                        mConnector.removeListenMessage();
                        mConnector.mStartConnect = false;
                    } else {
                        return;
                    }
                }
                String uid = (String) msg.obj;
                mConnector.onConnectCancelled(uid, true);
            }

        }
    }

    /**
     * Forwards a login result only when it matches the current handle and an attempt is still
     * running. A result for an older handle is ignored.
     */
    private class ECLoginResultCallback implements
            EasyCamApi.LoginResultCallback {

        @Override
        public void onLoginResult(int handle, int errorCode, int notificationToken, int isCharging, int batPercent) {
            Log.d(TAG, "onLoginResult, handle:" + handle + ", errorCode:"
                    + errorCode);
            if (handle != mSessionHandle || !mStartConnect) {
                return;
            }

            processConnectResult(handle, mUid, errorCode, notificationToken, isCharging, batPercent);
        }

    }

    /**
     * Carries the device fields of one login result from the callback to the handler.
     */
    private class ConnectObjInfo {
        public String mUid;
        public int mNotificationToken;
        public int mIsCharging;
        public int mBatPercent;
    }

}
