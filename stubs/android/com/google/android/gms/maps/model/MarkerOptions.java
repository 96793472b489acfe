// Stand-in for com.google.android.gms.maps.model.MarkerOptions (play-services-maps).
package com.google.android.gms.maps.model;

/**
 * Plumbing: a marker as the map stand-in keeps it (position, title, snippet).
 */
public final class MarkerOptions {

    private LatLng position;
    private String title;
    private String snippet;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public String getTitle() {
        return title;
    }
}
