// Stand-in for com.google.android.gms.maps.CameraUpdateFactory (play-services-maps).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Makes the camera moves the app uses.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /**
     * Moves the camera to the given position.
     */
    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current) {
                return cameraPosition;
            }
        });
    }

    /**
     * Centres the camera on latLng at the given zoom, keeping tilt and bearing.
     */
    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current) {
                return new CameraPosition(latLng, zoom, current.tilt, current.bearing);
            }
        });
    }

    /**
     * Changes the zoom only.
     */
    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current) {
                return new CameraPosition(current.target, zoom, current.tilt, current.bearing);
            }
        });
    }
}
