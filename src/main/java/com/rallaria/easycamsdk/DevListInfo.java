package com.rallaria.easycamsdk;

/**
 * Holds four public fields describing one listed device, with no logic.
 */
public class DevListInfo {
    public String uid;
    public int devType;
    public String devName;
    public String fwVer;
}
