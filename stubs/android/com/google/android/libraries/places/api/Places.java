// Stand-in for com.google.android.libraries.places.api.Places (Places SDK).
package com.google.android.libraries.places.api;

import android.content.Context;

/**
 * Holds the API key given at start; the search screen needs it to be set.
 */
public final class Places {

    private static String apiKey;

    private Places() {
    }

    public static boolean isInitialized() {
        return apiKey != null;
    }

    public static void initialize(Context context, String apiKey) {
        Places.apiKey = apiKey;
    }
}
