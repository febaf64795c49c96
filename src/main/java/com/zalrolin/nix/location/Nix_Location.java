package com.zalrolin.nix.location;

import android.location.Location;

/**
 * A target point for Nix_Compass, kept as latitude and longitude.
 */
public class Nix_Location {

    private double latitude;
    private double longitude;

    public Nix_Location(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Builds a Location of this point with the provider of the reference location, so it can be
     * compared with it (distanceTo, bearingTo).
     */
    public Location toLocation(Location reference) {
        Location location = new Location(reference.getProvider());
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }
}
