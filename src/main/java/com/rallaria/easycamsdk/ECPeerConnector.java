/*
 * Runs one device login at a time through EasyCamApi and reports its outcome through callbacks a
 * subclass overrides, all on the main thread. start registers a result listener under this
 * connector's sequence number and calls logIn. It then posts a prepared message, and optionally a
 * delayed timeout, to a Handler on the main looper. The login result, cancel and the timeout each
 * test and clear mStartConnect under this object's lock. The first to clear it unregisters the
 * listener and posts its message; the others then find the flag false and do nothing.
 */
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class ECPeerConnector {
    private static final String TAG = "ECPeerConnector";
    /**
     * 登录结果，成功
     */
    public static final int LOGIN_RESULT_SUCCESS = 0;
    /**
     * 登录结果，无法连接到设备
     */
    public static final int LOGIN_RESULT_CONNECT_FAIL = -1;
    /**
     * 登录结果，认证失败
     */
    public static final int LOGIN_RESULT_AUTH_FAIL = -2;
    /**
     * 登录结果，连接设备数量超过上限
     */
    public static final int LOGIN_RESULT_EXCEED_MAX_CONNECTION = -3;
    /**
     * 登录结果，设备返回数据格式错误
     */
    public static final int LOGIN_RESULT_RESULT_FORMAT_ERROR = -4;
    /**
     * 登录结果，未知错误
     */
    public static final int LOGIN_RESULT_FAIL_UNKOWN = -5;
    /**
     * 登录结果，超时
     */
    public static final int LOGIN_RESULT_TIMEOUT = -6;

    /**
     * Singleton taken in the constructor; logIn, logOut and the listener calls all go through it.
     */
    private EasyCamApi mEasyCamApi;
    private String mUid;
    /**
     * Handle returned by logIn. It is -1 before start and again after cancel logs it out.
     * onLoginResult drops any result whose handle differs from this value.
     */
    private int mSessionHandle = -1;
    /**
     * Taken once per connector, so every later start on the same object registers its listener
     * under the same number.
     */
    private int mSeq;
    private int mStreamType = 0;
    /**
     * Created fresh in each start and set to null when removeListenMessage unregisters it.
     */
    private ECLoginResultCallback mLoginCallback;
    /**
     * True from start until a result, cancel, timeout or setLogoutComplete ends the attempt.
     * start, cancel, the result path and the timeout all test it under this object's lock before
     * acting.
     */
    private boolean mStartConnect;

    /**
     * Bound to the main looper because the constructor runs there, so every subclass callback runs
     * on the main thread whatever thread the login result comes from.
     */
    private ConnectorHandler mHandler;

    /**
     * 创建ECPeerConnector对象，连接设备的。
     * 
     * 创建后需要连接设备。用start函数发送连接指令。
     * @throws RuntimeException ECPeerConnector只允许在main线程中调用。如果不在
     *          main线程中调用，会抛出RuntimeException。
     */
    public ECPeerConnector() throws RuntimeException {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            /*
             * 不在应用的UI线程调用构造函数。
             */
            throw new RuntimeException("must running on UI thread");
        }
        mEasyCamApi = EasyCamApi.getInstance();
        mHandler = new ConnectorHandler(this);
        mSeq = SeqManager.getSeq();
    }

    /**
     * 设置连接时请求的流媒体类型。这个函数必须在start之前调用。
     * @param streamType 连接时请求的流媒体类型
     */
    public void setmStreamType(int streamType) {
        // Read only when start calls logIn, so a change made during an attempt applies to the next
        // start.
        mStreamType = streamType;
    }

    /**
     * 判断连接设备进程是否正在进行中。
     * @return  返回true, 连接进程在进行中。false，连接进程没有开始或结束。
     */
    public synchronized boolean isConnecting() {
        return mStartConnect;
    }

    /**
     * 开始连接设备。start实际是发出连接指令，最终会反馈连接结果。
     * @param uidType UID的类型
     * @param uid 连接的设备UID或者域名
     * @param username 连接的设备的用户名
     * @param password 连接的设备的密码
     * @param timeoutMs 连接超时时间，单位：毫秒。大于0表示有超时时间，到达超时时间后会回调onConnectCancelled。
     * @param setAutoCharging 是否设置关机充电模式
     * @param charging 设置是否关机充电模式，0是非充电模式，1是充电模式
     *
     * @return  返回值为int整数，代表EasyCam库中创建的链接的handle，后续操作都需要用这个Session 的handle。
     * @throws IllegalStateException  会抛出此异常表示当前已经在连接状态了，不能重复调用。
     */
    public synchronized int start(int uidType, String uid, String username, String password, int timeoutMs,int setAutoCharging,int charging)
            throws RuntimeException {
        // A second start is refused until the current attempt reports or setLogoutComplete clears
        // the flag.
        if (mStartConnect) {
            throw new IllegalStateException("connecting to peer, can not start again");
        }
        mUid = uid;
        mStartConnect = true;
        mLoginCallback = new ECLoginResultCallback();
        // The listener goes in before logIn returns a handle, so a result delivered before
        // mSessionHandle is assigned is compared against the previous value.
        mEasyCamApi.addLogInResultCallback(mLoginCallback, mSeq);
        mSessionHandle = mEasyCamApi.logIn(mUid, username, password, mSeq, setAutoCharging, charging, mStreamType, uidType, 30);
        if (mSessionHandle < 0) {
            /*
             * 返回的handle<0 表示后台操作失败，此时需要删除上面注册的回调。
             */
            removeListenMessage();
        }
        // Posted even when the handle is negative, so onPreparedConnection runs once per start and
        // receives the raw handle.
        Message msg = mHandler.obtainMessage();
        msg.what = ConnectorHandler.CALL_PREPARED_METHOD;
        msg.arg1 = mSessionHandle;
        msg.obj = mUid;
        mHandler.sendMessage(msg);
        // With timeoutMs of 0 or less nothing is scheduled. With 10000, CALL_TIMEOUT fires 10 s
        // later unless a result or cancel has removed it.
        if (timeoutMs > 0) {
            msg = mHandler.obtainMessage();
            msg.what = ConnectorHandler.CALL_TIMEOUT;
            msg.obj = mUid;
            mHandler.sendMessageDelayed(msg, timeoutMs);
        }
        return mSessionHandle;
    }

    /**
     * 注销完成时调用，结束连接状态
     */
    public synchronized void setLogoutComplete() {
        // Only clears the flag. A timeout still queued finds it false later and returns without
        // calling onConnectCancelled.
        mStartConnect = false;
    }

    /**
     * 取消连接，当前只能取消正在连接中的链接，如果连接已经完成了，无法取消了，需要注销连接。
     */
    public synchronized void cancel() {
        if (mStartConnect) {
            // A negative handle means logIn failed or the session was already logged out here, so
            // logOut is only called for a live handle.
            if (mSessionHandle >= 0) {
                int ret = mEasyCamApi.logOut(mSessionHandle);
                Log.d("LinkBell", "Terminate connect in cancel, mHandle:" + mSessionHandle + ",ret:" + ret);
                mSessionHandle = -1;
            }
            // Posts CALL_CANCELLED_METHOD. Handling that message removes the pending timeout and
            // calls onConnectCancelled with timeout false.
            processConnectCancel(mUid);
        }
    }

    // 用户可以在ECPeerConnector的派生类中重写这些回调函数，处理连接事件。

    /**
     * 发出连接指令后调用此回调函数
     *
     * @param sessionHandle 设备session句柄
     * @param uid EC设备的UID
     */
    protected void onPreparedConnection(int sessionHandle, String uid) {
    }

    /**
     * 连接结果回调函数。
     *
     * @param sessionHandle 设备session句柄
     * @param uid EC设备的UID
     * @param notificationToken 推送通知Token
     * @param isCharging 是否为关机充电模式
     * @param batPercent 当前电池电量百分比
     * @param resultCode 处理结果码
     */
    protected void onConnectResult(int sessionHandle, String uid, int notificationToken, int isCharging, int batPercent, int resultCode) {
    }

    /**
     * 如果调用了ECPeerConnector的cancel取消连接，或者连接超时会调用此函数
     *
     * @param uid     EC设备的UID
     * @param timeout 为true 表示该次连接是因为超时导致 反之 cancel函数取消连接时
     */
    protected void onConnectCancelled(String uid, boolean timeout) {
    }

    /**
     * ECPeerConnector返回连接结果的信息保存在此类中
     */
    private class ConnectObjInfo {
        public String mUid;	//Ec设备的UID
        public int mNotificationToken;//推送的Token
        public int mIsCharging;	//< (1:是关机充电模式;0:非关机充电模式)
        public int mBatPercent;	//< (当前电池电量百分比)
    }

    /**
     * ECPeerConnector的Handler,需要在主线程中运行。
     */
    private static class ConnectorHandler extends Handler {
        /**
         * 发出连接指令后通知用户
         */
        static final int CALL_PREPARED_METHOD = 1;
        /**
         * 当连接的响应回来后，会调用此函数返回通知给用户。
         */
        static final int CALL_RESULT_METHOD = 2;
        /**
         * 用户会主动取消连接，此时调用此函数通知用户，取消原因是用户手动取消。
         */
        static final int CALL_CANCELLED_METHOD = 3;
        /**
         * 当连接时间超时的情况下，会调用此函数通知用户，用户可以停止连接了或者报告连接超时。
         */
        static final int CALL_TIMEOUT = 4;

        private ECPeerConnector mConnector;
        ConnectorHandler(ECPeerConnector connector) {
            mConnector = connector;
        }

        @Override
        public void handleMessage(Message msg) {
            /*
             * 连接指令已发出
             */
            if (CALL_PREPARED_METHOD == msg.what) {
                int sessionHandle = msg.arg1;
                String uid = (String) msg.obj;
                mConnector.onPreparedConnection(sessionHandle, uid);
            } /*
             * 收到登录结果，此时需要将timeout message去掉。
             */
            else if (CALL_RESULT_METHOD == msg.what) {
                removeMessages(CALL_TIMEOUT);
                int sessionHandle = msg.arg1;
                // arg2 holds errorCode exactly as onLoginResult received it, and it becomes
                // resultCode.
                ConnectObjInfo obj = (ConnectObjInfo) msg.obj;
                mConnector.onConnectResult(sessionHandle, obj.mUid, obj.mNotificationToken, obj.mIsCharging, obj.mBatPercent, msg.arg2);
            } /*
             * 连接被用户主动取消。
             */
            else if (CALL_CANCELLED_METHOD == msg.what) {
                // Removing the timeout matters beyond the flag check: if start ran again first, a
                // stale timeout from the old attempt would find the flag set and end the new one.
                removeMessages(CALL_TIMEOUT);
                String uid = (String) msg.obj;
                mConnector.onConnectCancelled(uid, false);
            } /*
             * login超时，需停止连接动作。
             */
            else if (CALL_TIMEOUT == msg.what) {
                /*
                 * 如果超时时间到后，login已经返回了，就不再处理超时事件了，直接退出方法。
                 */
                synchronized (mConnector) {
                    // Testing and clearing under the lock makes this one step, so a result or
                    // cancel arriving at the same moment cannot report as well.
                    if (mConnector.mStartConnect) {
                        // Only the listener is removed here; unlike cancel, no logOut call is made
                        // for mSessionHandle.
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
     * 设备登陆的结果通知此类 主要是收到EasyCam动态库过来的消息
     */
    private class ECLoginResultCallback implements EasyCamApi.LoginResultCallback {
        @Override
        public void onLoginResult(int sessionHandle, int errorCode, int notificationToken, int isCharging, int batPercent) {
            Log.d(TAG, "onLoginResult, handle:" + sessionHandle + ", errorCode:" + errorCode);
            // Results for another handle, or ones arriving after the attempt ended, are only
            // logged. processConnectResult tests the flag again under the lock.
            if (sessionHandle == mSessionHandle && mStartConnect) {
                processConnectResult(sessionHandle, mUid, errorCode, notificationToken, isCharging, batPercent);
            }
        }
    }

    /**
     * 处理登录返回的连接结果 由Handler在主线程中通知用户
     *
     * @param sessionHandle 设备的session句柄
     * @param uid EC设备的UID
     * @param errorCode 错误码
     * @param notificationToken 推送通知Token
     * @param isCharging 是否为关机充电模式
     * @param batPercent 当前电池电量百分比
     */
    private synchronized void processConnectResult(int sessionHandle, String uid, int errorCode,
                                                   int notificationToken, int isCharging, int batPercent) {
        // Tested again because a timeout or cancel may have ended the attempt between
        // onLoginResult's unlocked check and this call.
        if (mStartConnect) {
            /*
             * 从监听队列中删除该监听，因为已经执行到这里说明，不需要监听了。
             */
            removeListenMessage();
            mStartConnect = false;

            // A Message carries only two ints, so the handle and error code go in arg1 and arg2
            // and the other values travel in this object.
            ConnectObjInfo connectObj = new ConnectObjInfo();
            connectObj.mUid = uid;
            connectObj.mNotificationToken = notificationToken;
            connectObj.mIsCharging = isCharging;
            connectObj.mBatPercent = batPercent;

            Message msg = mHandler.obtainMessage();
            msg.what = ConnectorHandler.CALL_RESULT_METHOD;
            msg.arg1 = sessionHandle;
            msg.arg2 = errorCode;
            msg.obj = connectObj;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * 处理连接被取消 需要将登录等监听去掉
     *
     * @param uid EC设备的UID
     */
    private synchronized void processConnectCancel(String uid) {
        if (mStartConnect) {
            removeListenMessage();
            mStartConnect = false;
            Message msg = mHandler.obtainMessage();
            msg.what = ConnectorHandler.CALL_CANCELLED_METHOD;
            msg.obj = mUid;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * 删除登录消息的监听
     */
    private void removeListenMessage() {
        // Every caller holds this object's lock. mLoginCallback stays null until the next start
        // creates a new listener.
        mEasyCamApi.removeLogInResultCallback(mLoginCallback);
        mLoginCallback = null;
    }
}
