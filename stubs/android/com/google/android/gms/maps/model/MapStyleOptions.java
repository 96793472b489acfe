// Stand-in for com.google.android.gms.maps.model.MapStyleOptions (play-services-maps).
package com.google.android.gms.maps.model;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A map style, kept as its JSON text.
 */
public final class MapStyleOptions {

    private final String json;

    public MapStyleOptions(String json) {
        this.json = json;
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
