/*
 * hasPermissions returns false at the first permission not granted. It returns true when all are
 * granted, when the list is empty, or when the context or the array is null.
 */
package jp.dalnodor.mikumikuphoto.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

/**
 * パーミッション系のヘルパー
 */
public class Permissions {

    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
}
