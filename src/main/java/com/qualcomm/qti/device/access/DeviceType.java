/*
 * The service reports an ordinal, so reordering these constants would change which type every
 * reported value maps to.
 */
package com.qualcomm.qti.device.access;

/**
 * Type of the connected glass. The DeviceAccess service reports the ordinal.
 */
public enum DeviceType {
    UNKNOWN,
    WIRED,
    WIRELESS,
    AIO
}
