package com.qualcomm.qti.openxr.input.spaces;

interface ISpacesInputClient {
    boolean performHapticFeedback(long durationNs, float frequency, float amplitude);
}
