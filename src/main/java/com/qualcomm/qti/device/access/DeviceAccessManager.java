/*
 * Connects an app to a device-access service in the runtime package, tracks which kind of headset
 * is attached, and passes service and glass events on to registered listeners. start() resolves
 * the runtime package through a content provider query, starts the service and binds to it.
 * onServiceConnected then stores the interface, registers the callback stub, reads the device
 * type, and for a wireless device may ask the service to create a wireless virtual display before
 * listeners get OnServiceReady on the shared handler. A disconnect or stop() posts the shutdown,
 * which unbinds and reports OnServiceLost. Nearly all state is static, so every instance shares
 * the service interface, the flags and both listener lists.
 */
package com.qualcomm.qti.device.access;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceAccessManager {
    // Handler used to post the startup and shutdown runners
    private static Handler connectionHandler = new Handler();
    // For this version
    private static final String VERSION = "0.1.0.4";
    // Log TAG
    private static final String TAG = "DeviceAccess-Manager";
    // Singleton of the DeviceAccessManager
    private static DeviceAccessManager _instance = null;
    /**
     * Content provider authority that getRuntimePackageName queries to learn which package hosts
     * the service.
     */
    private static final String AUTHORITY = "com.qualcomm.qti.openxrruntime_broker";
    /**
     * Static cache of the resolved runtime package. Until getRuntimePackageName sets it, it is
     * null, and startWirelessVDService and bindDeviceAccess build their intents from it, which is
     * why start() resolves it first.
     */
    private static String mRuntimePackageName = null;
    private static final String RUNTIME_PATH = "runtime";
    private static final String PROJECTION_PACKAGE_NAME = "package_name";

    // Application context of the activity passed to start()
    private Context mContext = null;

    // Dedicated Listener list
    private static List<GlassListener> _glassListenerList = new CopyOnWriteArrayList<GlassListener>();
    // General list of listeners
    private static List<DeviceAccessCallbacks> _deviceAccessCallbackList = new ArrayList<DeviceAccessCallbacks>();

    // Interface of the bound DeviceAccess service
    private static MainInterface gDeviceAccessService;

    // A flag that indicates that we have started the DeviceAccess service
    private static boolean wasServiceStarted = false;

    /**
     * Set from the service's integer device type used as an ordinal into DeviceType.values(). It
     * is reset to UNKNOWN on service disconnect and on glass state 2.
     */
    private static DeviceType currentConnectedDeviceType = DeviceType.UNKNOWN;

    /**
     * Keeps the callback stub registered at most once per binding. Every path that drops the
     * interface clears it, so the next connection registers again.
     */
    private static boolean callbackHasBeenRegistered = false;

    /**
     * Replaces any earlier singleton with this object even when called directly, while the static
     * listener lists and service state carry over; a null callback is skipped.
     */
    public DeviceAccessManager(DeviceAccessCallbacks deviceAccessCallbacks) {
        Log.d(TAG, "Version: " + VERSION);
        Log.d(TAG, "wasServiceStarted: " + wasServiceStarted);
        _instance = this;
        addDeviceAccessCallback(deviceAccessCallbacks);
    }

    /**
     * Lazily creates the singleton; later calls only add their callback to the shared list, where
     * a duplicate by equals is ignored.
     */
    public static DeviceAccessManager getInstance(DeviceAccessCallbacks deviceAccessCallbacks) {
        if (_instance == null) {
            _instance = new DeviceAccessManager(deviceAccessCallbacks);
        } else {
            _instance.addDeviceAccessCallback(deviceAccessCallbacks);
        }
        return _instance;
    }


    /**
     * Returns true when a wireless virtual display is ready or not needed. With no interface yet
     * it only starts the service and returns false. Example: type WIRELESS and no matching display
     * gives id 0, so createWirelessXrVd is called; a result of 5 maps to 1 and true, while -1 maps
     * to 0 and false. The flag fromServiceConnection is only logged.
     */
    private boolean setupWirelessVDifNeeded(boolean fromServiceConnection) {
        int returnCode;
        if (gDeviceAccessService == null) {
            Log.d(TAG, "We have a problem, trying to setupWirelessVDifNeeded but we have no gDeviceAccessService");
            startWirelessVDService(mContext);
            return false;
        } else {
            try {
                // Registers the stub here as well, since a shutdown may have cleared the flag
                // while the interface is set again later.
                if (!callbackHasBeenRegistered) {
                    gDeviceAccessService.registerCallback(mMainInterfaceCallback);
                    callbackHasBeenRegistered = true;
                }
                Log.d(TAG,"currentConnectedDeviceType is " + currentConnectedDeviceType);
                //Look for a Lenovo Viewer. Also check if it's already setup, otherwise create the wireless VD
                if (currentConnectedDeviceType != DeviceType.AIO && currentConnectedDeviceType != DeviceType.WIRED
                && getLaunchDisplayId(false) == 0) {
                    returnCode = gDeviceAccessService.createWirelessXrVd();
                    if (returnCode != -1) {
                        Log.d(TAG, "createWirelessXrVd successfully : " + returnCode);
                        returnCode = 1;
                    } else {
                        Log.d(TAG, "createWirelessXrVd failed : " + returnCode);
                        returnCode = 0;
                    }
                    Log.d(TAG, "Wireless service was found and connected, resuming application startup flow: " + fromServiceConnection);
                } else {
                    Log.d(TAG, "We have a wired glass, AIO or wirelessxrvd already found, so we didn't need to create one again.");
                    returnCode = 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return returnCode == 1;
        }
    }

    /**
     * Posted after each successful connection; calls OnServiceReady on every listener. Listeners
     * that throw are collected and removed after the loop, because removing from the ArrayList
     * while iterating it would throw ConcurrentModificationException.
     */
    private Runnable startupRunner = new Runnable() {
        public void run() {
            Log.d(TAG, "startupRunner started");
            if (!_deviceAccessCallbackList.isEmpty()) {
                List<DeviceAccessCallbacks> listenerRemovalList = new ArrayList<DeviceAccessCallbacks>();
                for (DeviceAccessCallbacks deviceAccessCallbacks : _deviceAccessCallbackList) {
                    try {
                        deviceAccessCallbacks.OnServiceReady();
                    } catch (Exception e) {
                        e.printStackTrace();
                        listenerRemovalList.add(deviceAccessCallbacks);
                    }
                }
                for (DeviceAccessCallbacks deviceAccessCallbacks : listenerRemovalList) {
                    _deviceAccessCallbackList.remove(deviceAccessCallbacks);
                }
            }
            Log.d(TAG, "startupRunner DONE");
        }
    };

    /**
     * Unbinds and drops the service interface, notifies listeners with OnServiceLost, then clears
     * mContext. After this, start() must run again before bindDeviceAccess or getLaunchDisplayId,
     * since both use mContext.
     */
    private Runnable shutdownRunner = new Runnable() {
        // Can run twice, after stop() and after onServiceDisconnected; the second run finds
        // mContext null and skips the unbind.
        public void run() {
            Log.d(TAG, "shutdownRunner started");
            if (mContext != null && wvdConnection != null) {
                try {
                    // Unbinding something not bound throws; that is only logged so the listener
                    // notices below still happen.
                    mContext.unbindService(wvdConnection);
                } catch (Exception e) {
                    Log.d(TAG,"Caught and exception ( "+e+")");
                }

            }
            gDeviceAccessService = null;
            callbackHasBeenRegistered = false;
            if (!_deviceAccessCallbackList.isEmpty()) {
                List<DeviceAccessCallbacks> listenerRemovalList = new ArrayList<DeviceAccessCallbacks>();
                for (DeviceAccessCallbacks deviceAccessCallbacks : _deviceAccessCallbackList) {
                    try {
                        deviceAccessCallbacks.OnServiceLost();
                    } catch (Exception e) {
                        e.printStackTrace();
                        listenerRemovalList.add(deviceAccessCallbacks);
                    }
                }
                for (DeviceAccessCallbacks deviceAccessCallbacks : listenerRemovalList) {
                    _deviceAccessCallbackList.remove(deviceAccessCallbacks);
                }
            }
            mContext = null;
            Log.d(TAG, "shutdownRunner DONE");
        }
    };

    /**
     * Ignores null. A listener already present by equals is logged with a stack trace and not
     * added, so each listener gets each event once.
     */
    public void addDeviceAccessCallback(DeviceAccessCallbacks deviceAccessCallbacks) {
        if (deviceAccessCallbacks != null) {
            Log.d(TAG, "addDeviceAccessCallback");
            for (DeviceAccessCallbacks deviceAccessCallbackIns : _deviceAccessCallbackList) {
                if (deviceAccessCallbackIns.equals(deviceAccessCallbacks)) {
                    Log.i(TAG, "Attempt to add duplicate listener");
                    try {
                        throw new Exception();
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
            _deviceAccessCallbackList.add(deviceAccessCallbacks);
        }
    }

    /**
     * Removes the first entry equal to the argument; a listener not in the list leaves it
     * unchanged.
     */
    public void removeDeviceAccessCallback(DeviceAccessCallbacks deviceAccessCallbacks) {
        Log.d(TAG, "removeDeviceAccessCallback");
        _deviceAccessCallbackList.remove(deviceAccessCallbacks);
    }

    /**
     * Binding callbacks; the handler runners they post do the listener work after these methods
     * return.
     */
    private ServiceConnection wvdConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "wvdConnection onServiceConnected()");
            gDeviceAccessService = MainInterface.Stub.asInterface(service);
            if (gDeviceAccessService != null) {
                try {
                    if (!callbackHasBeenRegistered) {
                        gDeviceAccessService.registerCallback(mMainInterfaceCallback);
                        callbackHasBeenRegistered = true;
                    }

                    if (gDeviceAccessService != null)
                        currentConnectedDeviceType = DeviceType.values()[gDeviceAccessService.getDeviceType()];
                    Log.d(TAG,"ServiceConnected - Device Type is : "+currentConnectedDeviceType);
                    // Only a WIRELESS device tries to create the display, and its result is
                    // ignored: startup is posted either way.
                    if (currentConnectedDeviceType == DeviceType.WIRELESS) {
                        setupWirelessVDifNeeded(false);
                    }
                    // Posting with a 1 ms delay moves the listener calls onto the handler's looper
                    // thread, after this callback has returned.
                    connectionHandler.postDelayed(startupRunner, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.d(TAG, "onServiceConnected DONE");
        }

        // Clears wasServiceStarted so the next bind starts the service again, resets the device
        // type and drops the interface, then posts the shutdown that reports OnServiceLost and
        // clears mContext.
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, " onServiceDisconnected");
            wasServiceStarted = false;
            currentConnectedDeviceType = DeviceType.UNKNOWN;
            if (gDeviceAccessService != null) {
                try {
                    Log.d(TAG, "didn't call destroyWirelessVd()");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            gDeviceAccessService = null;
            callbackHasBeenRegistered = false;

            connectionHandler.postDelayed(shutdownRunner, 1);

            Log.d(TAG, " onServiceDisconnected DONE");
        }
    };

    /**
     * Receives glass state changes from the service. Per the switch, 1 is connected, 2
     * disconnected, 3 idle and 4 active; any other value reaches no listener. On 1 the device type
     * is read again and a wireless device may get its display created; on 2 the type becomes
     * UNKNOWN.
     */
    private final MainInterfaceCallback.Stub mMainInterfaceCallback = new MainInterfaceCallback.Stub() {
        public void onGlassChanged(int state) {
            Log.d(TAG, "onGlassChanged(" + state + "), listenerListSize: " + _glassListenerList.size());
            if (state == 1) {
                try {
                    if (gDeviceAccessService != null)
                        currentConnectedDeviceType = DeviceType.values()[gDeviceAccessService.getDeviceType()];
                    if (currentConnectedDeviceType == DeviceType.WIRELESS) {
                        setupWirelessVDifNeeded(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (state == 2) {
                currentConnectedDeviceType = DeviceType.UNKNOWN;
            }
            if (!_glassListenerList.isEmpty()) {
                // The CopyOnWriteArrayList lets listeners be added or removed from other threads
                // during this loop; listeners that throw are still removed afterwards.
                List<GlassListener> listenerRemovalList = new ArrayList<GlassListener>();
                for (GlassListener glassListener : _glassListenerList) {
                    switch (state) {
                        case 1:
                            try {
                                glassListener.GlassConnected();
                            } catch (Exception e) {
                                e.printStackTrace();
                                listenerRemovalList.add(glassListener);
                            }
                            break;
                        case 2:
                            try {
                                glassListener.GlassDisconnected();
                            } catch (Exception e) {
                                e.printStackTrace();
                                listenerRemovalList.add(glassListener);
                            }
                            break;
                        case 3:
                            try {
                                glassListener.GlassIdle();
                            } catch (Exception e) {
                                e.printStackTrace();
                                listenerRemovalList.add(glassListener);
                            }
                            break;
                        case 4:
                            try {
                                glassListener.GlassActive();
                            } catch (Exception e) {
                                e.printStackTrace();
                                listenerRemovalList.add(glassListener);
                            }
                            break;
                    }
                }
                for (GlassListener glassListener : listenerRemovalList) {
                    _glassListenerList.remove(glassListener);
                }
            }
            Log.d(TAG, "onGlassChanged(" + state + ") DONE");
        }

        // Link status values are only logged; no listener hears of them.
        public void onWirelessLinkStatusChanged(int status) {
            Log.d(TAG, "onWirelessLinkStatusChanged(" + status + ")");
        }
    };

    /**
     * Ignores null and skips a listener already present by equals, so glass events reach it once.
     */
    public void addGlassListener(GlassListener glassListener) {
        if (glassListener != null) {
            Log.d(TAG, "addGlassListener: " + glassListener);
            for (GlassListener glassListenerIns : _glassListenerList) {
                if (glassListenerIns.equals(glassListener)) {
                    Log.i(TAG, "Attempt to add duplicate listener");
                    return;
                }
            }
            _glassListenerList.add(glassListener);
        }
    }

    public void removeGlassListener(GlassListener glassListener) {
        Log.d(TAG, "removeGlassListener: " + glassListener);
        // Logs whether a matching listener was found and removed.
        Log.d(TAG, "removed listener is " + _glassListenerList.remove(glassListener));
    }


    /**
     * Starts the service at most once while wasServiceStarted holds. The flag is set only after
     * the start call returns, so a failure such as a null package name leaves it false and a later
     * call tries again.
     */
    public void startWirelessVDService(Context context) {
        if (wasServiceStarted) {
            Log.d(TAG, "Service was started already...");
        } else {
            try {
                Intent service = new Intent()
                        .setClassName(mRuntimePackageName, "com.qualcomm.qti.device.access.MainService");

                service.setAction(MainInterface.class.getName());
                Log.d(TAG, "Start service");
                // From Android O the service is started with startForegroundService; older
                // versions use startService.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    context.startForegroundService(service);
                } else {
                    context.startService(service);
                }
                Log.d(TAG, "Started service");
                wasServiceStarted = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the bindService result when no interface exists yet; true there means only that
     * binding was requested, and the interface arrives later in onServiceConnected. With an
     * interface already present it returns setupWirelessVDifNeeded's result instead. A null
     * mContext, as after shutdown, throws, is caught and gives false.
     */
    public boolean bindDeviceAccess() {
        boolean returnCode = false;
        try {
            if (!wasServiceStarted) {
                startWirelessVDService(mContext);
            }
            if (gDeviceAccessService == null) {
                Intent service = new Intent()
                        .setClassName(mRuntimePackageName, "com.qualcomm.qti.device.access.MainService");
                service.setAction(MainInterface.class.getName());
                Log.d(TAG, "Calling bindService");
                returnCode = mContext.bindService(service, wvdConnection, Context.BIND_AUTO_CREATE);
            } else {
                Log.d(TAG,"Calling setupWirelessVDifNeeded(true)");
                returnCode = setupWirelessVDifNeeded(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnCode;
    }

    public void start(Activity activity) {
        Log.d(TAG, "start called");
        // Must come first, since the service intents need the package name.
        getRuntimePackageName(activity);
        // Forces a fresh service start even if the flag is left over from an earlier session.
        wasServiceStarted = false;
        // Keeps the application context rather than the activity, so later binding and display
        // queries do not depend on this activity staying alive.
        mContext = activity.getApplicationContext();
        startWirelessVDService(mContext);
        Log.d(TAG, "Going to call bindDeviceAccess");
        if (!bindDeviceAccess()) {
            Log.e(TAG, "Could not bind to DeviceAccess Service");
        }
        Log.d(TAG, "Service bound and started");

    }

    /**
     * Only posts the shutdown, which also clears the service interface.
     */
    public void stop() {
        Log.d(TAG, "Posting shutdown of this module");
        // The shutdown runs later on the handler, so a start() made before it runs has its binding
        // undone and mContext cleared by it.
        connectionHandler.postDelayed(shutdownRunner, 1);
    }

    /**
     * Reports UNKNOWN whenever no interface is held, even if the field still holds an older type.
     */
    public DeviceType getDeviceType() {
        if (gDeviceAccessService == null) {
            return DeviceType.UNKNOWN;
        } else {
            return currentConnectedDeviceType;
        }
    }

    /**
     * Returns 0 when no XR display is chosen. AIO devices return 0 without a query. Presentation
     * displays are scanned in order: the first one with the product and manufacturer pair below is
     * returned whatever isWireless is, while a display named WirelessXRDisplay counts only when
     * isWireless is true. Needs mContext, so it must not run after shutdown.
     */
    public int getLaunchDisplayId(boolean isWireless) {
        int possibleDisplayId = 0;

        if (currentConnectedDeviceType == DeviceType.AIO) {
            Log.i(TAG,"No need to look for launchDisplay since we are AIO device");
            return possibleDisplayId;
        }
        DisplayManager displayManager = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        for (Display display : displays) {
            int xrDisplayId = display.getDisplayId();
            String xrDisplayStr = "";
            String xrManufacturerStr = "";
            try {
                // Product info is read only on Android S and later; any exception here leaves both
                // strings empty, so only the name test can match.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    xrDisplayStr = display.getDeviceProductInfo().getProductId();
                    xrManufacturerStr = display.getDeviceProductInfo().getManufacturerPnpId();
                }
            } catch (Exception e) {
                // Ignore this
            }
            String xrDisplayName = display.getName();
            Log.v(TAG, "Enumerating found display with (Id, name, productId, manufacturerId): (" + possibleDisplayId + ", " + xrDisplayName + ", " + xrDisplayStr + ", " + xrManufacturerStr + ")");

            if (xrDisplayStr.equals("29953") && xrManufacturerStr.equals("LEN")) {
                Log.v(TAG, "Found Lenovo A3 Viewer device!");
                possibleDisplayId = xrDisplayId;
                break;
            }
            if (xrDisplayName.equals("WirelessXRDisplay")) {
                Log.v(TAG, "Found Spaces OpenXR VR Display meaning we have a Wireless Viewer device!");
                if(isWireless) {
                    possibleDisplayId = xrDisplayId;
                    Log.i(TAG,"display.getFlags(): " + display.getFlags());
                    Log.i(TAG,"display.getFlags() & DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY: " + (display.getFlags() & DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY));
                    // The wireless display is kept only if it has the own-content-only flag.
                    // Example: display id 5 with that bit set returns 5; the same display without
                    // the bit returns 0, and the scan stops either way.
                    if ((display.getFlags() & DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY) == 0) {
                        possibleDisplayId = 0;
                        Log.w(TAG, "Virtual display is created by native display - dual activity not supported, setting displayID to 0");
                    }
                    break;
                } else {
                    Log.v(TAG,"But we are told to ignore it");
                }
            }
        }

        return possibleDisplayId;
    }

    /**
     * The result is cached in a static field, so the broker is queried only until a name is found.
     * No broker (a null cursor) and any exception, including an empty cursor or a missing column,
     * fall back to the default package.
     */
    public String getRuntimePackageName(Context context) {
        // Discover the package name to use first
        if (mRuntimePackageName == null) {
            try {
                // moveToFirst's result is not checked, so an empty cursor makes getString throw
                // and the default package is used.
                String packageName = "";
                Uri deviceUri = new Uri.Builder()
                        .scheme(ContentResolver.SCHEME_CONTENT)
                        .authority(AUTHORITY)
                        .path(RUNTIME_PATH)
                        .build();
                String[] projection = new String[]{PROJECTION_PACKAGE_NAME};

                // Queries the broker for the single package_name column; no selection or sort
                // order.
                Cursor cursor = context.getContentResolver().query(deviceUri, projection, null, null, null);

                if (cursor != null) {
                    try {
                        cursor.moveToFirst();
                        packageName = cursor.getString(cursor.getColumnIndexOrThrow(PROJECTION_PACKAGE_NAME));
                    } finally {
                        // Closing in finally releases the cursor even when the column lookup
                        // throws.
                        cursor.close();
                    }
                    mRuntimePackageName = packageName;
                } else {
                    throw new IllegalStateException("No runtime broker");
                }

                Log.d(TAG, "Discovered the package name: " + mRuntimePackageName);
            } catch (Exception e) {
                e.printStackTrace();
                // As a default
                mRuntimePackageName = "com.qualcomm.qti.spaces.services";
                Log.d(TAG, "Problem finding package name, using default: " + mRuntimePackageName);
            }
        }
        return mRuntimePackageName;

    } //getRuntimePackageName


}
