// Stand-in for com.google.android.gms.maps.model.MapStyleOptions (play-services-maps).
package com.google.android.gms.maps.model;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A map style, given as its JSON text (nothing is rendered, so it is not kept).
 */
public final class MapStyleOptions {

    public MapStyleOptions(String json) {
    }

    /**
     * Reads the style JSON from a raw resource.
     * @throws android.content.res.Resources.NotFoundException when the resource does not exist
     */
    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
        InputStream in = context.getResources().openRawResource(resourceId);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new MapStyleOptions(out.toString("UTF-8"));
        } catch (IOException e) {
            throw new RuntimeException("Failed to read resource " + resourceId, e);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }
}
