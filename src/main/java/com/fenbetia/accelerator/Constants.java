/*
 * Shared constants: a name prefix, an Earth radius and tile settings.
 */
package com.fenbetia.accelerator;

class Constants {
    static final String PREFIX = "com.fenbetia.accelerator";

    static final float EARTH_RADIUS = 6372800.0f;
    static final int TILE_LEVEL = 2;
    static final int TILE_MAIN_GROUP_SIZE = 9;
}
