/*
 * In the tests, glass states 1 to 4 from the service reach these four methods in declaration
 * order.
 */
package com.qualcomm.qti.device.access;

/**
 * Dedicated listener of the glass state the DeviceAccess service reports.
 */
public interface GlassListener {
    void GlassConnected();

    void GlassDisconnected();

    void GlassIdle();

    void GlassActive();
}
