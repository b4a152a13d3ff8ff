/*
 * Holds the list of sub-devices reported for a station. ESGetDevListCommand fills it through the
 * package-private clear and add methods, and callers read it through getDevList. Each entry is an
 * inner ESDevListInfo bound to its enclosing list object.
 */
package com.rallaria.easycamsdk;

import java.util.ArrayList;
import java.util.List;

public class ESDevListParam {
    public ESDevListParam() {
        // The field initializer runs before this body, so mDevList already exists here.
        mDevList.clear();
    }

    /**
     * Get device list
     */
    public List<ESDevListInfo> getDevList() {
        // Returns the live list, not a copy, so a later parse that clears and refills it changes
        // what earlier callers hold.
        return mDevList;
    }

    public String uid;

    // 基站列表
    private List<ESDevListInfo> mDevList = new ArrayList<ESDevListInfo>();

    /**
     * Package-private, so only code in this package can empty or extend the list.
     */
    void clearDevList() {
        mDevList.clear();
    }

    void addDevToDevList(ESDevListInfo device) {
        mDevList.add(device);
    }

    /**
     * Not static, so every instance needs an enclosing ESDevListParam and is created as param.new
     * ESDevListInfo(...).
     */
    public class ESDevListInfo {
        /**
         * Device mac
         */
        public String mDevMac;

        /**
         * Device sn
         */
        public String mDevSn;

        /**
         * Device name
         */
        public String mDevName;

        /**
         * Device online status
         */
        public int mOnlineStatus;

        /**
         * Device type
         */
        public int mDevType;

        /**
         * Version code
         */
        public int mVersionCode;

        /**
         * Newest version code
         */
        public int mNewestVersionCode;

        /**
         * The online status is the fourth argument, ahead of the device type, and callers must
         * keep this order.
         */
        public ESDevListInfo(String mDevMac, String mDevSn, String mDevName,
                             int mOnlineStatus, int mDevType, int mVersionCode,
                             int mNewestVersionCode) {
            super();
            this.mDevMac = mDevMac;
            this.mDevSn = mDevSn;
            this.mDevName = mDevName;
            this.mOnlineStatus = mOnlineStatus;
            this.mDevType = mDevType;
            this.mVersionCode = mVersionCode;
            this.mNewestVersionCode = mNewestVersionCode;

            isUpdateBitMap = false;
        }

        public boolean isUpdateBitMap;

    }
}
