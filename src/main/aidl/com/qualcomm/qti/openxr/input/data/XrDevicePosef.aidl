package com.qualcomm.qti.openxr.input.data;

parcelable XrDevicePosef;
