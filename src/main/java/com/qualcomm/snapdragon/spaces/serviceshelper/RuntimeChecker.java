/*
 * Locates the runtime package on the device and reports or requests what it needs. A content
 * provider query resolves the runtime's package name once and caches it in a static field, falling
 * back to a default name. Package lookups try that name and, when it is not found, an older
 * package name. The permission checks read the runtime's PackageInfo with its requested
 * permissions. The request methods show a non-cancelable alert built from an activity held in a
 * shared static field, with one static flag per dialog kind that blocks repeat requests until a
 * button clears it.
 */
package com.qualcomm.snapdragon.spaces.serviceshelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

/**
 * The class holds no instance state: every field is static, so the cached package name, the stored
 * activity and the three dialog flags are shared by all callers in the process.
 */
public class RuntimeChecker {

    /**
     * Returns the grant state of the first requested permission whose name contains the camera
     * permission string, read from the REQUESTED_PERMISSION_GRANTED bit of
     * requestedPermissionsFlags at the same index. Flags that include that bit give true, and
     * flags of 0 give false. It also returns false when the runtime package cannot be found or
     * does not request the permission.
     */
    public static boolean CheckCameraPermissions(final android.app.Activity activity) {
        PackageInfo packageInfo = CheckPackage(activity);
        if (packageInfo != null && packageInfo.requestedPermissions != null) {
            for (int i = 0; i < packageInfo.requestedPermissions.length; i++) {
                if (packageInfo.requestedPermissions[i].contains("android.permission.CAMERA")) {
                    return (packageInfo.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0;
                }
            }
        }
        return false;
    }

    /**
     * Checks if we have the correct Runtime package installed.
     *
     * @param activity
     * @param context
     * @return Returns true if the package exists on the device.
     */
    public static boolean CheckInstalled(android.app.Activity activity, Context context) {
        // Passing null dialog options makes Check skip the dialog and only report whether the
        // package is present.
        return Check(activity, context, null);
    }

    /**
     * Checks if we have the correct Runtime package installed and displays an alert dialog if it's not.
     *
     * @param activity
     * @param context
     * @param dialogOptions The content for the popup dialog box.
     * @return Returns true if the package exists on the device.
     */
    public static boolean CheckInstalledWithDialog(android.app.Activity activity, Context context, DialogOptions dialogOptions) {
        // The result is still false when the dialog is shown, because show returns at once and the
        // quit button finishes the activity only later.
        return Check(activity, context, dialogOptions);
    }

    /**
     * Returns true only when the runtime requests SYSTEM_ALERT_WINDOW and the app-op for it,
     * looked up by the runtime's uid and package name, is MODE_ALLOWED. Any other mode, such as
     * MODE_DEFAULT or MODE_IGNORED, lets the loop continue, so the method ends in false.
     */
    public static boolean CheckOverlayPermissions(android.app.Activity activity) {
        // The OpenXR runtime needs the 'System Overlays' permission to render; check whether it has been granted.
        PackageInfo packageInfo = CheckPackage(activity);
        if (packageInfo != null && packageInfo.requestedPermissions != null) {
            Log.v( TAG, "Checking permissions for the OpenXR runtime (package: " + packageInfo.packageName + ")");
            for (int i = 0; i < packageInfo.requestedPermissions.length; i++) {
                if (packageInfo.requestedPermissions[i].equals("android.permission.SYSTEM_ALERT_WINDOW")) {
                    AppOpsManager appOpsManager = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
                    int mode;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        // Android Q means we have to call checkOpNoThrow differently.
                        mode = appOpsManager.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, packageInfo.applicationInfo.uid, packageInfo.packageName);
                    } else {
                        mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, packageInfo.applicationInfo.uid, packageInfo.packageName);
                    }
                    if (mode == android.app.AppOpsManager.MODE_ALLOWED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Looks up the runtime with GET_PERMISSIONS so that requestedPermissions and their flags are
     * filled in. If discovery failed, the discovered name is already the default package name, so
     * the fallback only needs to try the older name. Returns null if neither name is installed,
     * and every caller treats null as nothing to check or request.
     */
    public static PackageInfo CheckPackage(android.app.Activity activity) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = activity.getPackageManager().getPackageInfo(GetFoundPackageName(activity), PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            try {
                packageInfo = activity.getPackageManager().getPackageInfo(_oldPackageID, PackageManager.GET_PERMISSIONS);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return packageInfo;
    }

    /**
     * Shows a non-cancelable prompt offering to open the runtime, whatever the current grant state
     * is. Returns true when a prompt is shown or already showing, and false when the runtime
     * package cannot be found.
     */
    public static boolean RequestCameraPermissions(final android.app.Activity activity, SimpleDialogOptions dialogOptions) {
        // The flag stays true from the moment the dialog is shown until one of its buttons runs. A
        // second call made while the first dialog is open therefore returns early instead of
        // stacking another dialog.
        if (_isCameraPermissionsAlert == true) {
            // don't request camera permissions multiple times.
            return true;
        }

        // showAlertDialog reads the activity from this static field, so the field must be set
        // before the dialog is built.
        _callingActivity = activity;

        PackageInfo packageInfo = CheckPackage(activity);
        if (packageInfo != null && packageInfo.requestedPermissions != null) {
            if (dialogOptions == null) {
                Log.i(TAG, "No dialog options provided - using some sensible defaults.");
                dialogOptions = new SimpleDialogOptions();
                dialogOptions.Title = "OpenXR Runtime permissions";
                dialogOptions.Message = "Camera permissions for the OpenXR runtime are not granted. Some features might not work. Would you like to grant the camera permissions now? If you select yes, this application will close and you will need to re-start it.";
                dialogOptions.PositiveButtonText = "Yes";
                dialogOptions.NegativeButtonText = "Not Now";
            }

            OnClickListener positiveFunction = new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Launching the runtime's launcher activity and finishing this one matches the
                    // default message, which tells the user the app will close and must be
                    // restarted. When the runtime has no launch intent, the only effect is
                    // clearing the flag.
                    Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName);
                    if (null != intent) {
                        activity.startActivity(intent);
                        activity.finish();
                    }
                    _isCameraPermissionsAlert = false;
                }
            };

            OnClickListener negativeFunction = new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    _isCameraPermissionsAlert = false;
                }
            };

            // Passing false makes the dialog non-cancelable, so it can only be closed through a
            // button, and each button's listener clears the flag.
            showAlertDialog(
                    dialogOptions.Title,
                    dialogOptions.Message,
                    dialogOptions.PositiveButtonText,
                    positiveFunction,
                    dialogOptions.NegativeButtonText,
                    negativeFunction,
                    false
            );

            // The flag is set after show returns. Show does not block, so the listeners that clear
            // the flag run later, when the user taps a button.
            _isCameraPermissionsAlert = true;

            return true;
        }

        return false;
    }

    /**
     * Follows the same flow as the camera request, but the positive button opens the system
     * 'Display over other apps' screen for the runtime package instead of launching the runtime.
     */
    public static boolean RequestOverlayPermissions(final android.app.Activity activity, SimpleDialogOptions dialogOptions) {
        // The OpenXR runtime needs the 'System Overlays' permission to render, so offer the user
        // a way to grant it via an alert dialog.

        if (_isDisplayingOverlayAlert == true) {
            // don't request overlay permissions multiple times.
            return true;
        }

        _callingActivity = activity;

        PackageInfo packageInfo = CheckPackage(activity);

        if (packageInfo != null && packageInfo.requestedPermissions != null) {
            if (dialogOptions == null) {
                Log.i(TAG, "No dialog options provided - using some sensible defaults.");
                dialogOptions = new SimpleDialogOptions();
                dialogOptions.Title = "OpenXR Runtime permissions";
                dialogOptions.Message = "The 'Display over other apps' permission is required for the OpenXR runtime to render XR content. Select 'Configure' to grant this permission manually by selecting 'Snapdragon Spaces' from the list shown.";
                dialogOptions.PositiveButtonText = "Configure";
                dialogOptions.NegativeButtonText = "Not Now";
            }

            OnClickListener positiveFunction = new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Send user to the 'Display over other apps' settings
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + packageInfo.packageName));
                    // The package: URI narrows the settings screen to the runtime's entry. The
                    // calling activity is finished right after the screen starts, so the app has
                    // to be started again afterwards.
                    activity.startActivityForResult(intent,0);
                    activity.finish();
                    _isDisplayingOverlayAlert = false;
                }
            };

            OnClickListener negativeFunction = new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    _isDisplayingOverlayAlert = false;
                }
            };

            showAlertDialog(
                    dialogOptions.Title,
                    dialogOptions.Message,
                    dialogOptions.PositiveButtonText,
                    positiveFunction,
                    dialogOptions.NegativeButtonText,
                    negativeFunction,
                    false
            );

            _isDisplayingOverlayAlert = true;

            return true;
        }

        return false;
    }

    /**
     * Unlike the two request methods, this one has no default texts, so the caller supplies the
     * title, the message and both button labels. The positive button only dismisses the dialog and
     * lets the app go on, while the negative button finishes the activity.
     */
    public static boolean ShowOlderRuntimeDialog(final android.app.Activity activity, SimpleDialogOptions dialogOptions) {
        if (_isOrcAlert == true) {
            // don't show the older runtime dialog multiple times.
            return true;
        }
        _callingActivity = activity;

        PackageInfo packageInfo = CheckPackage(activity);
        // The dialog is shown only when the runtime package exists; this method compares no
        // versions itself.
        if (packageInfo != null && packageInfo.requestedPermissions != null) {
            OnClickListener positiveFunction = new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    _isOrcAlert = false;
                }
            };

            OnClickListener negativeFunction = new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.finish();
                    _isOrcAlert = false;
                }
            };

            showAlertDialog(
                    dialogOptions.Title,
                    dialogOptions.Message,
                    dialogOptions.PositiveButtonText,
                    positiveFunction,
                    dialogOptions.NegativeButtonText,
                    negativeFunction,
                    false
            );

            _isOrcAlert = true;

            return true;
        }

        return false;
    }

    /**
     * Tries three names in turn (the discovered name, the default package name, the older package
     * name) and returns true at the first one that is installed. Flags of 0 suffice because only
     * existence matters. Only when all three lookups fail and options were given does it show a
     * non-cancelable dialog whose single QuitButtonTitle button finishes the activity; the method
     * then returns false.
     */
    private static boolean Check(Activity activity, Context context, DialogOptions dialogOptions) {
        try {
            context.getPackageManager().getPackageInfo(GetFoundPackageName(context), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // not installed under the discovered name
        }

        try {
            // When discovery fell back to the default, this repeats the first lookup with the same
            // name. It adds a check only when the discovered name differs from the default.
            context.getPackageManager().getPackageInfo(_packageID, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            try {
                context.getPackageManager().getPackageInfo(_oldPackageID, 0);
                return true;
            } catch (PackageManager.NameNotFoundException oldPackEx) {
                if (dialogOptions != null) {

                    new AlertDialog.Builder(activity)
                            .setTitle(dialogOptions.Title)
                            .setMessage(dialogOptions.Message)
                            .setCancelable(false)
                            .setNegativeButton(dialogOptions.QuitButtonTitle,  new OnClickListener () {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.finish();
                                }
                            })
                            .show();

                }
            }
        }
        return false;
    }

    /**
     * Get the dynamic package name from the Runtime's content provider
     */
    private static String GetFoundPackageName(Context context) {

        // Discovery runs only while the cache is null. After one attempt the field holds either
        // the provider's answer or the default name, so the provider is queried at most once per
        // class load.
        if (_foundPackageID == null) {
            try {
                // Builds a content URI from AUTHORITY and the runtime path, and asks only for the
                // package_name column.
                Uri contentUri = new Uri.Builder()
                        .scheme( ContentResolver.SCHEME_CONTENT )
                        .authority( AUTHORITY )
                        .path( RUNTIME_PATH )
                        .build();

                Cursor cursor = context.getContentResolver().query( contentUri, new String[]{ PROJECTION_PACKAGE_NAME }, null, null, null);

                if (cursor != null) {
                    try {
                        // The first row's package_name becomes the cached name. A missing column
                        // makes getColumnIndexOrThrow throw; the outer catch absorbs that, so the
                        // default below is used. The finally block closes the cursor on both
                        // paths.
                        cursor.moveToFirst();
                        _foundPackageID = cursor.getString(cursor.getColumnIndexOrThrow(PROJECTION_PACKAGE_NAME));
                    } finally {
                        cursor.close();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // A null cursor, a thrown exception and a null column value all end here the same way.
            if (_foundPackageID == null) {
                Log.d(TAG, "Problem discovering package_name dynamically, reverting to default name");
                _foundPackageID = _packageID;
            }
        }

        return _foundPackageID;
    }

    /**
     * Defaults to a cancelable dialog; every method in this class calls the seven-argument form
     * with false instead.
     */
    private static void showAlertDialog(String title, String message, String positiveButtonText, OnClickListener positiveFunction, String negativeButtonText, OnClickListener negativeFunction) {
        showAlertDialog(title, message, positiveButtonText, positiveFunction, negativeButtonText, negativeFunction, true);
    }

    private static void showAlertDialog(String title, String message, String positiveButtonText, OnClickListener positiveFunction, String negativeButtonText, OnClickListener negativeFunction, boolean cancelableOnTouch) {
        // Picks the device default dark theme when the calling activity's night-mode bits equal
        // UI_MODE_NIGHT_YES, and the light theme otherwise, so UI_MODE_NIGHT_NO and an undefined
        // mode both give light.
        boolean isDarkMode = (_callingActivity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

        AlertDialog.Builder alert = new AlertDialog.Builder(_callingActivity, isDarkMode ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

        alert.setTitle(title);
        alert.setMessage(message);
        // A button is added only when both its text and its listener are non-null, so a null label
        // leaves that button out.
        if (positiveButtonText != null && positiveFunction != null) {
            alert.setPositiveButton(positiveButtonText, positiveFunction);
        }
        if (negativeButtonText != null && negativeFunction != null) {
            alert.setNegativeButton(negativeButtonText, negativeFunction);
        }

        alert.setCancelable(cancelableOnTouch);
        alert.show();
    }

    // Constants
    private static final String TAG = "RuntimeChecker";

    /**
     * Authority of the runtime's content provider that reports its package name; RUNTIME_PATH and
     * PROJECTION_PACKAGE_NAME complete the query.
     */
    private static final String AUTHORITY =
            "com.qualcomm.qti.openxrruntime_broker";
    private static final String RUNTIME_PATH = "runtime";
    private static final String PROJECTION_PACKAGE_NAME = "package_name";

    /**
     * The default name is used when discovery fails and is the second name Check tries. The older
     * name is the last fallback in both Check and CheckPackage.
     */
    private static String _packageID = "com.qualcomm.qti.spaces.services";
    private static String _oldPackageID = "com.qualcomm.qti.openxrruntime";

    /**
     * Set by each request method and read by showAlertDialog, it keeps the last activity that
     * asked for a dialog until another request replaces it. The annotation silences lint's warning
     * about a static Activity field.
     */
    @SuppressLint("StaticFieldLeak")
    private static Activity _callingActivity = null;
    /**
     * There is one flag per dialog kind, so dialogs of different kinds can be open at once while
     * each kind is shown only once at a time.
     */
    private static boolean _isDisplayingOverlayAlert = false;
    private static boolean _isCameraPermissionsAlert = false;
    private static boolean _isOrcAlert = false;

    /**
     * Cache for GetFoundPackageName; null means discovery has not run yet.
     */
    private static String _foundPackageID = null;
}
