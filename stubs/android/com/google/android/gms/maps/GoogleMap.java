// Stand-in for com.google.android.gms.maps.GoogleMap (play-services-maps).
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A map without tiles: it keeps the camera, the markers and polylines drawn on it, the
 * my-location flag and the listeners, so that a test can read back what the app did.
 * Camera moves take effect at once; the idle listener is then called on the main thread.
 */
public final class GoogleMap {

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMyLocationButtonClickListener {
        /**
         * @return true when handled; false lets the map move to the user's location
         */
        boolean onMyLocationButtonClick();
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<MarkerOptions> markers = new ArrayList<>();
    private final List<PolylineOptions> polylines = new ArrayList<>();

    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private boolean myLocationEnabled;
    private OnCameraIdleListener cameraIdleListener;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;

    GoogleMap(Context context) {
        this.context = context;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /**
     * Applies the update at once (zoom kept within 2..21), then posts onCameraIdle.
     */
    public void animateCamera(CameraUpdate update) {
        CameraPosition next = update.apply(cameraPosition);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        cameraPosition = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraIdleListener != null) {
                    cameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    /**
     * Removes all markers and polylines.
     */
    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    /**
     * @throws SecurityException when enabling without a location permission
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && !hasLocationPermission()) {
            throw new SecurityException("my location requires ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * @return true: the style is always accepted
     */
    public boolean setMapStyle(MapStyleOptions style) {
        return true;
    }

    /**
     * Plumbing (used by DecodeRoute): keeps the marker's options.
     */
    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    /**
     * Plumbing (used by DecodeRoute): keeps the polyline's options.
     */
    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
    }

    /**
     * Plumbing for tests: the markers drawn since the last clear.
     */
    public List<MarkerOptions> getMarkers() {
        return markers;
    }

    /**
     * Plumbing for tests: the polylines drawn since the last clear.
     */
    public List<PolylineOptions> getPolylines() {
        return polylines;
    }

    /**
     * Plumbing for tests: a tap on the my-location button, which is shown only while the
     * my-location layer and the button are enabled. When the listener does not handle it, the
     * camera moves to the last known fix of the LocationManager (GPS, else network).
     */
    public void performMyLocationButtonClick() {
        if (!myLocationEnabled || !uiSettings.isMyLocationButtonEnabled()) {
            return;
        }
        if (myLocationButtonClickListener != null && myLocationButtonClickListener.onMyLocationButtonClick()) {
            return;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location != null) {
            LatLng target = new LatLng(location.getLatitude(), location.getLongitude());
            animateCamera(CameraUpdateFactory.newLatLngZoom(target, cameraPosition.zoom));
        }
    }

    private boolean hasLocationPermission() {
        return context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED
                || context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}
