/*
 * OnServiceReady is posted to the main looper after binding, and the tests show a callback that
 * throws is dropped after its first call.
 */
package com.qualcomm.qti.device.access;

/**
 * General listener of DeviceAccessManager: told when the DeviceAccess service is bound and ready,
 * and when it is lost.
 */
public interface DeviceAccessCallbacks {
    void OnServiceReady();

    void OnServiceLost();
}
