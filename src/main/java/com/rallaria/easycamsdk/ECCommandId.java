/*
 * Holds the integer command IDs that a command writes as the cmdId field of its JSON message, as
 * the AE-info, password, PIR-clear and log-config commands do. The values form blocks, some
 * written in decimal and some in hex. Across all blocks every value is distinct, so a new ID has
 * to be checked against both notations.
 */
package com.rallaria.easycamsdk;

public class ECCommandId {
	/**
	 * The two session commands take the lowest values, 0 and 1.
	 */
	public static final int EC_CMD_ID_LOGIN = 0;
	public static final int EC_CMD_ID_LOGOUT = 1;
	
	/**
	 * This block runs from 515 to 536 with gaps: 521, 527, 528, 531, 533 and 534 are unassigned
	 * here.
	 */
	public static final int EC_CMD_ID_VIDEO_MIRROR = 515;
	public static final int EC_CMD_ID_VIDEO_FLIP = 516;
	public static final int EC_CMD_ID_GET_PIR_INFO = 517;
	public static final int EC_CMD_ID_SET_PIR_INFO = 518;
	public static final int EC_CMD_ID_RESTORE_TO_FACTORY = 519;
	public static final int EC_CMD_ID_FORMAT_SD_CARD = 520;
	public static final int EC_CMD_ID_GET_LED_FILL_LIGHT_SETTING = 522;
	public static final int EC_CMD_ID_SET_LED_FILL_LIGHT_SETTING = 523;
	public static final int EC_CMD_ID_OPEN_LOCK = 524;
	public static final int EC_CMD_ID_SET_RTMP_PUSH_ADDR_REQ_URL = 525;
	public static final int EC_CMD_ID_GET_RTMP_PUSH_ADDR_REQ_URL = 526;
	public static final int EC_CMD_ID_START_PLAY_SIREN = 529;
	public static final int EC_CMD_ID_STOP_PLAY_SIREN = 530;
	public static final int EC_CMD_ID_SET_OPEN_OR_CLOSE_LAMP = 532;
	public static final int EC_CMD_ID_CHANGE_STREAM_TYPE = 535;
	public static final int EC_CMD_ID_GET_LAMP_STATE = 536;
	/**
	 * Record commands use 768 to 772.
	 */
	public static final int EC_CMD_ID_GET_RECORD_BITMAP_BY_MON = 768;
	public static final int EC_CMD_ID_GET_PLAY_RECORD_LIST = 769;
	public static final int EC_CMD_ID_START_PLAY_EVENT_RECORD = 770;
	public static final int EC_CMD_ID_START_PLAY_RECORD = 771;
	public static final int EC_CMD_ID_STOP_PLAY_RECORD = 772;
	/**
	 * Message commands use 800 to 804.
	 */
	public static final int EC_CMD_ID_GET_MSG_DATE_BITMP = 800;
	public static final int EC_CMD_ID_GET_MSG_LIST_BY_TIME = 801;
	public static final int EC_CMD_ID_DELETE_MSG = 802;
	public static final int EC_CMD_ID_DELETE_ALL_MSGS = 803;
	public static final int EC_CMD_ID_GET_MSG_THUMBNAILS = 804;
	/**
	 * 1024 stands alone; 1280 to 1292 follow with 1281 unassigned.
	 */
	public static final int EC_CMD_ID_FW_UPGRADE = 1024;
	public static final int EC_CMD_ID_SET_FACTORY_DATA = 1280;
	public static final int EC_CMD_ID_START_SLEEP = 1282;
	public static final int EC_CMD_ID_GET_LOG_FILE_LIST = 1283;
	public static final int EC_CMD_ID_GET_LOG_CONFIG = 1284;
	public static final int EC_CMD_ID_SET_LOG_CONFIG = 1285;
	public static final int EC_CMD_ID_START_FILE_DOWNLOAD = 1286;
	public static final int EC_CMD_ID_STOP_FILE_DOWNLOAD = 1287;
	public static final int EC_CMD_ID_START_RECV_PIR_DATA = 1288;
	public static final int EC_CMD_ID_STOP_RECV_PIR_DATA = 1289;
	public static final int EC_CMD_ID_GET_PIR_STATUS = 1290;
	public static final int EC_CMD_ID_CLEAR_PIR_STATUS = 1291;
	public static final int EC_CMD_ID_GET_AE_INFOS = 1292;

    /**
     * In decimal, 0x000100 and 0x000101 are 256 and 257, and 0x000200 to 0x000202 are 512 to 514,
     * just below the decimal block that starts at 515, so a next value of 0x000203 would collide
     * with it.
     */
    public static final int EC_CMD_ID_OPEN_TALK = 0x000100;
    public static final int EC_CMD_ID_CLOSE_TALK = 0x000101;
    public static final int EC_CMD_ID_GET_DEV_INFO = 0x000200;
    public static final int EC_CMD_ID_SET_DEV_INFO = 0x000201;
    public static final int EC_CMD_ID_CHANGE_PASSWORD = 0x000202;

    /**
     * 0x000282 is 642; the station IDs after it lie from 0x001000 (4096) to 0x001034, above every
     * decimal ID.
     */
    public static final int EC_STATION_CMD_ID_FORCE_I_FRAME = 0x000282;
    public static final int EC_STATION_CMD_ID_START_SETUP_DEV = 0x001000;
    public static final int EC_STATION_CMD_ID_STOP_SETUP_DEV = 0x001001;
    public static final int EC_STATION_CMD_ID_DEL_DEV = 0x001002;
    public static final int EC_STATION_CMD_ID_GET_PAIRED_DEV_LIST = 0x001003;
    public static final int EC_STATION_CMD_ID_SET_PAIRED_DEV_NAME = 0x001004;
    public static final int EC_STATION_CMD_ID_FORMAT_SD_CARD = 0x001005;
    public static final int EC_STATION_CMD_ID_CHANGE_STREAM_TYPE = 0x001008;
    /**
     * This entry is listed after 0x001008, out of numeric order, so scan the whole block for a
     * free value rather than only its last line.
     */
    public static final int EC_STATION_CMD_ID_STATION_UPGRADE = 0x001006;
    public static final int EC_STATION_CMD_ID_GET_PAIRED_DEV_UPGRADE_INFO = 0x001007;
    public static final int EC_STATION_CMD_ID_GET_DEV_INFO = 0x001010;
    public static final int EC_STATION_CMD_ID_SET_DEV_INFO = 0x001011;
    public static final int EC_STATION_CMD_ID_CHANGE_PASSWORD = 0x001012;
    public static final int EC_STATION_CMD_ID_RESTORE_TO_FACTORY = 0x001013;
    public static final int EC_STATION_CMD_ID_GET_RECORD_BITMAP_BY_MON = 0x001020;
    public static final int EC_STATION_CMD_ID_GET_RECORD_LIST = 0x001021;
    public static final int EC_STATION_CMD_ID_START_PLAY_EVENT_RECORD = 0x001022;
    public static final int EC_STATION_CMD_ID_START_PLAY_RECORD = 0x001023;
    public static final int EC_STATION_CMD_ID_STOP_PLAY_RECORD = 0x001024;
    public static final int EC_STATION_CMD_ID_CMD_PLAY_RECORD = 0x001025;
    public static final int EC_STATION_CMD_ID_GET_MESSAGE = 0x001031;
    public static final int EC_STATION_CMD_ID_DELETE_MSG = 0x001032;
    public static final int EC_STATION_CMD_ID_DELETE_ALL_MSGS = 0x001033;
    public static final int EC_STATION_CMD_ID_GET_MSG_THUMBNAILS = 0x001034;
}
