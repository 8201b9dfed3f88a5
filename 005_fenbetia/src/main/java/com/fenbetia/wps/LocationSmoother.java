package com.fenbetia.wps;

import com.fenbetia.Age;

import java.util.ArrayList;
import java.util.List;

/** Smoothes lat/lon/bearing values.
 */
abstract class LocationSmoother
{
    private LocationSmoother()
    {
    }

    // speed threshold for walking, in m/s
    private static final double WALKING_SPEED_THRESHOLD = 8.0 / 3.6;

    // maximum smoothing window size, in ms
    private static final int MAX_SMOOTHING_WINDOW = 10000;

    // minimum smoothing window size, in ms
    private static final int MIN_SMOOTHING_WINDOW = 6000;

    // minimum number of samples in a smoothing window
    private static final int MIN_SAMPLE_COUNT = 2;

    static boolean isWalkingSpeed(final double speed)
    {
        return speed <= WALKING_SPEED_THRESHOLD;
    }

    static boolean isWalking(final TimedLocation l)
    {
        return l.hasSpeed() && isWalkingSpeed(l.getSpeed());
    }

    /** Smoothes a location, writing the smoothed lat/lon or bearing into <code>result</code>.
     *
     * @param history the recent location history
     * @param location the newest location, included in the smoothing
     * @param result the result is returned here
     * @param mode the quantities to smooth: lat/lon or bearing
     * @param now the current time
     */
    static void smoothLocation(final LocationHistory history, final TimedLocation location, final TimedLocation result, final SmoothingMode mode, final Age now)
    {
        // the most recent location in the history
        final TimedLocation lastLocation = history.getLatest();
        if (lastLocation == null) {
            // not enough points in the cache, give up
            return;
        }

        final Age locationAge = location.getAge();
        final Age lastLocationAge = lastLocation.getAge();

        // is the result moving at walking speed?
        final boolean walking = isWalking(result);

        final int smoothingWindow;
        assert lastLocationAge.differenceFrom(locationAge) <= 2 * MAX_SMOOTHING_WINDOW;
        switch (mode) {
        case LATLON:
            // use larger windows while walking, and smaller windows for everything else
            smoothingWindow = walking ? MAX_SMOOTHING_WINDOW : MAX_SMOOTHING_WINDOW - 2000;
            break;

        case NONE:
            smoothingWindow = MAX_SMOOTHING_WINDOW;
            break;

        case BEARING:
            smoothingWindow = MIN_SMOOTHING_WINDOW;
            break;

        default:
            smoothingWindow = 0;
            break;
        }

        // create a list of recent locations to draw smoothing data from
        final List<TimedLocation> locations = new ArrayList<TimedLocation>();

        // always add the new location
        locations.add(location);

        for (TimedLocation l : history.getRecent(now, smoothingWindow - 1)) {
            if ((mode != SmoothingMode.BEARING) || (l.getBearing() != 0)) {
                locations.add(l);
            }
        }

        final int sampleCount = locations.size();

        if (sampleCount < MIN_SAMPLE_COUNT) {
            // not enough samples, give up
            return;
        }

        assert locationAge.differenceFrom(lastLocationAge) <= smoothingWindow;

        // if the previous location is too old, give up
        if (locationAge.differenceFrom(lastLocationAge) > smoothingWindow) {
            return;
        }

        //
        // now smooth bearing, if required
        //

        double resultBearing = 0;

        if (mode == SmoothingMode.BEARING) {
            // if at least half of the bearings point roughly north (below 90 or above 270
            // degrees), shift them so that they don't wrap around 0
            int countNearNorth = 0;
            for (int i = 0; i < locations.size(); i++) {
                if (locations.get(i).getBearing() < 90.0 || locations.get(i).getBearing() > 270.0) {
                    countNearNorth++;
                }
            }
            if (countNearNorth >= (locations.size() + 1) / 2) {
                for (int i = 0; i < locations.size(); i++) {
                    WPSLocation l = locations.get(i);
                    if (l.getBearing() > 180) {
                        // This converts the range of the bearing from 0..360
                        // to -180..180.
                        l.setBearing(l.getBearing() - 360);
                    }
                }
            }
        }

        //
        // now smooth the new location
        //

        switch (mode) {
        case LATLON: {
            // while walking, average all samples evenly; otherwise weight them by age
            double sumLat = 0; // sum of latitudes
            double sumLon = 0; // sum of longitudes
            double sumAlpha = 0; // sum of alphas
            for (int i = 0; i < locations.size(); i++) {
                if (walking) {
                    final double alpha = 1;
                    sumLat += alpha * locations.get(i).getLatitude();
                    sumLon += alpha * locations.get(i).getLongitude();
                    sumAlpha += alpha;
                } else {
                    final long age = locations.get(i).getAge().millisAt(now);
                    if (age <= smoothingWindow / 2) {
                        final double alpha = 0.04 * age / 1000.0 + 0.08;
                        sumLat += alpha * locations.get(i).getLatitude();
                        sumLon += alpha * locations.get(i).getLongitude();
                        sumAlpha += alpha;
                    } else {
                        final double alpha = -0.04 * age / 1000.0 + 0.4;
                        sumLat += alpha * locations.get(i).getLatitude();
                        sumLon += alpha * locations.get(i).getLongitude();
                        sumAlpha += alpha;
                    }
                }
            }

            if (sumAlpha != 0) {
                result.setLatitude(sumLat / sumAlpha);
                result.setLongitude(sumLon / sumAlpha);
            }

            break;
        }

        case BEARING: {
            // only the bearing is smoothed here, the location is left alone
            double sumAngle = 0; // sum of all angles
            double sumAlpha = 0; // sum of all alphas
            for (int i = 0; i < locations.size(); i++) {
                final long age = locations.get(i).getAge().millisAt(now);
                if (age <= smoothingWindow / 2) {
                    final double alpha = 0.11 * age / 1000.0;
                    sumAngle += alpha * locations.get(i).getBearing();
                    sumAlpha += alpha;
                } else {
                    final double alpha = -0.11 * age / 1000.0 + 0.66;
                    sumAngle += alpha * locations.get(i).getBearing();
                    sumAlpha += alpha;
                }
            }

            if (sumAlpha != 0) {
                resultBearing = sumAngle / sumAlpha;
                if (resultBearing < 0) {
                    // This converts the range of the bearing from -180..180
                    // back to 0..360.
                    resultBearing += 360.01;
                }

                result.setBearing(resultBearing);
            }

            break;
        }

        default:
            break;
        }
    }
}
