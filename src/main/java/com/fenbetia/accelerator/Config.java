package com.fenbetia.accelerator;

class Config {

    // build version: MAJOR.MINOR.PATCH.BUILD_NUMBER
    static final String VERSION = BuildProperties.VERSION;

    static final String DATA_DIR = Constants.PREFIX;
    static final String SERVER_URL = BuildProperties.ACCELERATOR_SERVER_URL;
    static final String USER_AGENT = "Accelerator-API/" + VERSION;

    // minimum distance in meters for a boundary fence rgn
    static final int BOUNDARY_FENCE_BUFFER = 150;
    static final int MIN_BOUNDARY_FENCE = 50;

    // number of fences server uses for enter transitions
    static final int MAX_ENTER_FENCES = 100;

    // Maximum total size of the tiling cache in bytes
    static final int MAX_TILING_SIZE = 85 * 1000;

    // Maximum tile size for a single request in bytes
    static final int MAX_TILING_SESSION_SIZE = 20 * 1000;

    // Threshold beyond which SDK should initial a new tiling request in seconds
    static final int TILE_FETCH_THRESHOLD = 60 * 60;

    // Threshold in seconds between successive history uploads
    static final int HISTORY_TIME_THRESHOLD = 60 * 60;

    // Maximum number of history entries that a transfer is allowed to have
    static int HISTORY_ENTRY_TRANSFER_LIMIT = 500;

    // Maximum number of seconds that a history entry is allowed to be on disk
    static final int HISTORY_TIME_LIMIT = 24 * 60 * 60;

    // Maximum number of history entries that SDK stores in cache
    static final int HISTORY_ENTRY_LIMIT = 60 * 60;

    // Maximum tile size for a single XPS request in bytes
    static final int MAX_XPS_TILING_SESSION_SIZE = 450 * 1024;

    // Maximum total size of the tiling cache in bytes
    static final int MAX_XPS_TILING_TOTAL_SIZE = 4 * 1024 * 1024;

    static final int ONE_SHOT_PERIOD = 1;
    /**
     * This value is in milliseconds: 15 * 1000 gives 15 s.
     */
    static final int ONE_SHOT_TIMEOUT = 15 * 1000;
    // Upper bound scheduled Sensor read requests in seconds
    static final int MAX_TRACKING_PERIOD = 20;
    /**
     * This value is in seconds: 24 * 60 * 60 gives 86400, one day.
     */
    static final int BACKGROUND_PERIOD = 24 * 60 * 60;
    /**
     * 300 seconds, or 5 minutes.
     */
    static final int REFRESH_PERIOD = 5 * 60;

    /**
     * Unlike the periods above, these two values are in milliseconds: 240000 ms (4 min) for enter
     * and 600000 ms (10 min) for exit.
     */
    static final int GEOFENCE_ENTER_PERIOD = 4 * 60 * 1000;
    static final int GEOFENCE_EXIT_PERIOD = 10 * 60 * 1000;

    static final String LOCATION_SERVER_URL = BuildProperties.LOCATION_SERVER_URL;

    /**
     * Enable debug notifications.
     */
    static final boolean ENABLE_DEBUG_NOTIFICATIONS = BuildProperties.ENABLE_DEBUG_NOTIFICATIONS;

}
