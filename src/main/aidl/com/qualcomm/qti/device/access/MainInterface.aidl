package com.qualcomm.qti.device.access;

import com.qualcomm.qti.device.access.MainInterfaceCallback;

interface MainInterface {
    void registerCallback(MainInterfaceCallback callback);
    int createWirelessXrVd();
    int getDeviceType();
}
