/*
 * Bundles a matched location with that entry's integer parameters and the matching table's long
 * values.
 */
package com.fenbetia.wps;

class LocationData {
    final Location location;
    final int[]    params;
    final long[]   extras;

    LocationData(Location location, int[] params, long[] extras) {
        this.location = location;
        this.params   = params;
        this.extras   = extras;
    }
}
