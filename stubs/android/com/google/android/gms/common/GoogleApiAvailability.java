// Stand-in for com.google.android.gms.common.GoogleApiAvailability (play-services-base).
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Tells whether Play services are installed.
 */
public class GoogleApiAvailability {

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    private static final String GMS_PACKAGE = "com.google.android.gms";

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    /**
     * @return SUCCESS when the package manager knows com.google.android.gms, else SERVICE_MISSING
     */
    public int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    /**
     * @return true for the codes the user can fix (missing, update required, disabled, invalid)
     */
    public boolean isUserResolvableError(int errorCode) {
        return errorCode == 1 || errorCode == 2 || errorCode == 3 || errorCode == 9;
    }
}
