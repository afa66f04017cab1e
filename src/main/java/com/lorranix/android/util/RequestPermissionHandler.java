/*
 * Requests Android runtime permissions and reports the outcome through a two-method listener.
 * requestPermission stores the activity, request code and listener. On API 23 and later it drops
 * permissions already granted and handles each remaining one in turn: it shows a rationale dialog
 * or requests the permission directly, and records in a boolean preference keyed by the permission
 * name that it was asked. A permission that was asked before, and for which the system no longer
 * offers a rationale, gets a dialog leading to the settings page or an immediate failure. The
 * caller must forward its activity's permission results to onRequestPermissionsResult.
 */
package com.lorranix.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class RequestPermissionHandler {
    /**
     * Set on every requestPermission call and read later by the dialogs and the result callback,
     * so a second request replaces the first one's activity, code and listener.
     */
    private Activity mActivity;
    private int mRequestCode;
    private RequestPermissionListener mRequestPermissionListener;

    /**
     * Below API 23 permissions are granted at install, so success is reported at once without
     * checking the list.
     */
    public void requestPermission(Activity activity, @NonNull List<PermissionAndExplanation> permissions, int requestCode, RequestPermissionListener listener) {
        mActivity = activity;
        mRequestCode = requestCode;
        mRequestPermissionListener = listener;
        if (!needRequestRuntimePermissions()) {
            mRequestPermissionListener.onSuccess();
        } else {
            requestUnGrantedPermissions(permissions, requestCode);
        }
    }

    /**
     * API 23 is where Android began runtime permission requests; below it isPermissionGranted
     * always answers true.
     */
    public static boolean needRequestRuntimePermissions() {
        return Build.VERSION.SDK_INT >= 23;
    }

    /**
     * Each un-granted permission is requested in its own requestPermissions call with the same
     * request code, so with two missing permissions onRequestPermissionsResult can run twice and
     * the listener can hear from each. If nothing is missing, onSuccess fires immediately.
     */
    private void requestUnGrantedPermissions(List<PermissionAndExplanation> permissions, final int requestCode) {
        List<PermissionAndExplanation> unGrantedPermissions = findUnGrantedPermissions(permissions);
        if (unGrantedPermissions.size() == 0) {
            mRequestPermissionListener.onSuccess();
        } else {
            for (int index = 0; index < unGrantedPermissions.size(); index++) {
                final PermissionAndExplanation permissionAndExplanation = unGrantedPermissions.get(index);
                checkPermissionPreference(permissionAndExplanation.getPermission());
                ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permissionAndExplanation.getPermission());
                // shouldShowRequestPermissionRationale return false when the
                //permission was denied before but checked 'Do not remind me' (or something similar) for that permission,
                //and we have already requested this permission before.
                if (checkPermissionPreference(permissionAndExplanation.getPermission())
                        && !ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permissionAndExplanation.getPermission())) {
                    //if user check the Do not ask me
                    String forceMessage = permissionAndExplanation.getForceMessage();
                    // With no force message there is nothing to show, so this permission fails at
                    // once while the loop goes on with the others.
                    if (forceMessage != null) {
                        ProjectUtil.doAlertDialog(forceMessage, permissionAndExplanation.getTitleMessage(), mActivity, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                openSettingsPage();
                            }
                        });
                    } else {
                        mRequestPermissionListener.onFailed();
                    }

                } else {
                    // Both paths below mark the permission as asked before requesting it, which is
                    // what lets a later call reach the settings branch above once the system stops
                    // offering the rationale.
                    final String rationaleMessage = permissionAndExplanation.getRationaleMessage();
                    if (rationaleMessage != null) {
                        ProjectUtil.doAlertDialog(rationaleMessage, permissionAndExplanation.getTitleMessage(), mActivity, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Marking and requesting happen only when the rationale dialog's
                                // button is pressed.
                                updatePermissionPreferance(permissionAndExplanation.getPermission(), true);
                                ActivityCompat.requestPermissions(mActivity, new String[]{permissionAndExplanation.getPermission()}, requestCode);
                            }
                        });
                    } else {
                        updatePermissionPreferance(permissionAndExplanation.getPermission(), true);
                        ActivityCompat.requestPermissions(mActivity, new String[]{permissionAndExplanation.getPermission()}, requestCode);
                    }
                }
            }
        }
    }

    /**
     * Opens this app's system details screen through a package URI, where the user can grant a
     * permission the system will no longer prompt for.
     */
    private void openSettingsPage() {
        Intent intent = new Intent();
        intent.setAction( Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
        Uri uri = Uri.fromParts( "package", mActivity.getPackageName(), null );
        intent.setData( uri );
        mActivity.startActivity(intent);
    }

    /**
     * The preference key is the permission string itself, and this class only ever writes true,
     * meaning the permission has been requested before.
     */
    private void updatePermissionPreferance(String permission, boolean needAsked) {
        ProjectUtil.updatePrefBoolParam(mActivity, permission, needAsked);
    }

    private boolean checkPermissionPreference(String permission) {
        return ProjectUtil.readPrefBoolParam(mActivity, permission);
    }

    /**
     * Static so it can be used without an instance; below API 23 it reports every permission as
     * granted.
     */
    public static boolean isPermissionGranted(Context context, String permission) {
        if (needRequestRuntimePermissions()) {
            return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * Keeps the caller's order, so dialogs and prompts appear in the order the list was given.
     */
    private List<PermissionAndExplanation> findUnGrantedPermissions(List<PermissionAndExplanation> permissions) {
        List<PermissionAndExplanation> unGrantedPermissions = new ArrayList<>();
        for (PermissionAndExplanation permission : permissions) {
            if (!isPermissionGranted(mActivity, permission.getPermission())) {
                unGrantedPermissions.add(permission);
            }
        }
        return unGrantedPermissions;
    }

    /**
     * Results for any other request code are ignored. A single denied entry reports onFailed and
     * stops the loop; an empty result array also counts as failure.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == mRequestCode) {
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        mRequestPermissionListener.onFailed();
                        return;

                    }
                }
                mRequestPermissionListener.onSuccess();
            } else {
                // Permission was not granted
                mRequestPermissionListener.onFailed();
            }
        }
    }

    /**
     * Describes one permission to request: the dialog title, the permission name, the rationale
     * shown before asking, and an optional message for when the system will no longer prompt. A
     * null rationale requests without a dialog.
     */
    public static class PermissionAndExplanation {
        String title;
        String permission;
        String rationaleMessage;
        String forceMessage;

        /**
         * Leaves forceMessage null, so a permission the system no longer prompts for fails
         * straight away instead of pointing to settings.
         */
        public PermissionAndExplanation(String title, String permission, String rationaleMessage) {
            this(title, permission, rationaleMessage, null);
        }

        public PermissionAndExplanation(String title, String permission, String rationaleMessage, String forceMessage) {
            this.title = title;
            this.permission = permission;
            this.rationaleMessage = rationaleMessage;
            this.forceMessage = forceMessage;
        }

        public String getPermission() {
            return permission;
        }

        public String getRationaleMessage() {
            return rationaleMessage;
        }

        public String getForceMessage() {
            return forceMessage;
        }

        public String getTitleMessage() {
            return title;
        }
    }

    /**
     * Either method can be called more than once per requestPermission call, once for each
     * permission result or dialog path.
     */
    public interface RequestPermissionListener {
        void onSuccess();

        void onFailed();
    }
}
