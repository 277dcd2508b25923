package com.qualcomm.qti.openxr.input.spaces;

import android.os.SharedMemory;
import com.qualcomm.qti.openxr.input.data.XrDevicePosef;
import com.qualcomm.qti.openxr.input.spaces.ISpacesInputClient;

interface ISpacesInputHost {
    XrDevicePosef getHeadPose();
    SharedMemory getPoseSharedMemory();
    SharedMemory getEventQueueSharedMemory();
    void registerClient(ISpacesInputClient client);
    void unregisterClient();
    void onDeviceConnectionStateChanged(boolean connected);
}
