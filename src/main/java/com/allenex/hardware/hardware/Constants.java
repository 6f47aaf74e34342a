/*
 * Holds the hex-text framing markers, the fixed request frames sent to the device and the codes
 * used to recognise its replies, all as shared static constants. Each request frame is built when
 * the class initialises, by joining HEAD_FRAME, fixed hex segments and END_FRAME. Changing a
 * marker therefore changes every frame built from it.
 */
package com.allenex.hardware.hardware;

public class Constants {

    //MSG_BODY
    public static final int DATA_MAX = 0xFFFFFF;
    public static final String HEAD_FRAME = "AACC";
    public static final String END_FRAME = "CCAA";
    /**
     * The escape marker is two hex digits, half the width of the four-digit head and end markers.
     */
    public static final String ESCAPE_FRAME = "BB";

    //checkWear
    public static final int WEAR_THRESHOLD = 103;
    //collectionLength
    public static final int COLLECTION_LENGTH = 514;

    //MSG_HEAD
    public static final String HEAD_HID = "01000000000055";

    //MSG_REQUEST
    public static final String MSG_CMD_COLLECTION_START = HEAD_FRAME + "040003" + "210100" + "D6FF" + END_FRAME;
    public static final String MSG_CMD_COLLECTION_END = HEAD_FRAME + "040003" + "210200" + "D5FF" + END_FRAME;
    public static final String MSG_REQ_DEVICE_UPDATE = HEAD_FRAME + "040001" + "210200" + "D7FF" + END_FRAME;
    public static final String MSG_REQ_FIRMWARE_VERSION = HEAD_FRAME + "040006" + "210100" + "D3FF" + END_FRAME;
    public static final String MSG_REQ_HARDWARE_UPDATE = HEAD_FRAME + "040002" + "210200" + "D6FF" + END_FRAME;
    public static final String MSG_REQ_WEAR_STATE = HEAD_FRAME + "040003" + "210300" + "D4FF" + END_FRAME;
    public static final String MSG_REQ_DEVICE_INFO = HEAD_FRAME + "040001" + "210100" + "D8FF" + END_FRAME;
    /**
     * Unlike the request frames above, this value has no HEAD_FRAME or END_FRAME around it.
     */
    public static final String MSG_REQ_HARDWARE_UPDATE_TYPE="02280222";

    //MSG_RESPONSE
    public static final String MSG_RESP_COLLECTION = "1203";
    public static final String MSG_RESP_DEVICE_ID = "1201";
    public static final String MSG_RESP_FIRMWARE_VERSION = "1206";
    public static final String MSG_RESP_HARDWARE_UPDATE = "1102";
    public static final String MSG_RESP_COMM_SUCC = "110F";
    public static final String MSG_RESP_PLAY_BUTTON = "1104";

    /**
     * These button codes are four hex digits, the same width as the message codes above, but each
     * starts with 00.
     */
    public static final String MSG_RESP_BUTTON_CLICK = "0001";
    public static final String MSG_RESP_BUTTON_DOUBLE = "0002";
    public static final String MSG_RESP_VOLUME_UP = "0003";
    public static final String MSG_RESP_VOLUME_DOWN = "0004";


}
