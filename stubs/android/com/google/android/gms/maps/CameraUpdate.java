// Stand-in for com.google.android.gms.maps.CameraUpdate (play-services-maps).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * An opaque camera move: a function from the current camera position to the new one. Made by
 * {@link CameraUpdateFactory}, applied by {@link GoogleMap#animateCamera}.
 */
public final class CameraUpdate {

    interface Move {
        CameraPosition apply(CameraPosition current);
    }

    private final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }

    CameraPosition apply(CameraPosition current) {
        return move.apply(current);
    }
}
