package com.qualcomm.qti.device.access;

interface MainInterfaceCallback {
    void onGlassChanged(int state);
    void onWirelessLinkStatusChanged(int status);
}
