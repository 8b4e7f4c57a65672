package com.oblanex;

import java.util.Hashtable;
import java.util.Map;

/**
 * Claims the results of the permission requests that the Unity side makes through the activity
 * with REQUEST_CODE, and keeps each permission's grant result in Results for the Unity side to
 * read.
 */
public class PermissionsChecker
{
    public static final int REQUEST_CODE = 1001;
    // permission name -> PackageManager.PERMISSION_GRANTED or PackageManager.PERMISSION_DENIED
    public static Map Results = new Hashtable();

    public static boolean onReceivePermission (int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode != REQUEST_CODE)
            return false;

        // An interrupted request arrives with empty arrays, so nothing is kept.
        for (int i = 0; i < permissions.length && i < grantResults.length; i ++)
            Results.put (permissions[i], grantResults[i]);

        return true;
    }
}
