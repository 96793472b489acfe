// Stand-in for com.google.android.gms.maps.SupportMapFragment (play-services-maps).
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The map fragment of the layout's {@code <fragment>} tag. It shows an empty frame and owns one
 * {@link GoogleMap}, which keeps camera, markers and polylines in memory.
 */
public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(getActivity());
    }

    /**
     * Delivers this fragment's map to the callback later, on the main thread.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (map == null) {
            map = new GoogleMap(getActivity().getApplicationContext());
        }
        final GoogleMap readyMap = map;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(readyMap);
            }
        });
    }
}
