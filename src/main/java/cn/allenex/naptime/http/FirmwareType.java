package cn.allenex.naptime.http;

/**
 * Device kinds the server keeps firmware for; the lower-case name is the URL segment.
 */
public enum FirmwareType {
    AIR
}
