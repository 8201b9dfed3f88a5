/*
 * Estimates a position from one Wi-Fi scan and keeps state across calls to refine later estimates.
 * Each call to calculateLocation works on copies of the beacons and their known fixes, records the
 * scan in beaconHistory, drops beacons older than five seconds and keeps beacon/fix pairs aligned.
 * It then filters the fixes around a reference point and averages the survivors, weighting each by
 * signal strength and fix quality. The raw and the smoothed result are appended to two parallel
 * bounded histories. Later calls read those histories as the previous position, for time-weighted
 * smoothing, and for speed and bearing estimates, so results depend on the order and timestamps of
 * calls.
 */
package com.fenbetia.wps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Package-private calculateLocation override plus helpers; smoothLocation and computeBearing are
 * also package-private and read the same shared histories.
 */
class WifiLocationEngine extends LocationDeterminationAlgorithm {

    private final Logger log;
    /**
     * Receives every scan in calculateLocation before stale beacons are removed; read per beacon
     * for signal averaging and per scan for the movement checks in computeSpeed.
     */
    private final BeaconHistory beaconHistory;
    /**
     * Weighted positions before smoothing, one entry per calculateLocation call and null when none
     * was computed; smoothLocation averages these, and the methods here read index 0 as the newest
     * entry.
     */
    private final BoundedList<WPSLocation> rawLocations;
    /**
     * Returned results, appended in the same call as rawLocations so index i of both lists belongs
     * to the same call; a non-null entry here always has a non-null raw entry at the same index.
     */
    private final BoundedList<WPSLocation> resultHistory;
    
    WifiLocationEngine()
    {
        this.log = Logger.getLogger(WifiLocationEngine.class);
        this.beaconHistory = new BeaconHistory(42);
        this.rawLocations = new BoundedList<WPSLocation>(42);
        this.resultHistory = new BoundedList<WPSLocation>(42);
    }

    /**
     * Sum of absolute degree differences with no projection, so a degree of longitude counts the
     * same as a degree of latitude; its only caller is removeIsolatedLocations, whose threshold is
     * therefore in degrees.
     */
    private static double manhattanDistance(Location a, Location b) {
        return 1.0 * Math.abs(a.latitude - b.latitude) + Math.abs(a.longitude - b.longitude);
    }

    /**
     * Removes, in place, every location with no other location closer than threshold. Removal
     * leaves index unchanged so the next element slides into that slot; otherwise index advances.
     * Since distance is symmetric, a kept element's neighbour is never removed later. A lone
     * element has no neighbour, so the result never holds exactly one entry. Example with
     * threshold 0.05: points at offsets 0, 0.01 and 1.0 degrees keep the first two and drop the
     * third.
     */
    private static void removeIsolatedLocations(ArrayList<? extends Location> locations, double threshold)
    {
        int index = 0;
        while (true) {
            if (index < locations.size()) {
                Location location = locations.get(index);
                int i = 0;

                do {
                    // The scan reached the end without finding a neighbour, so the element is
                    // dropped and the same index is examined again.
                    if (i >= locations.size()) {
                        locations.remove(index);
                        break;
                    }

                    // Skipping index == i stops a point from counting itself as its own neighbour.
                    if (index != i && manhattanDistance(location, locations.get(i)) < threshold) {
                        ++index;
                        break;
                    }

                    ++i;
                } while (true);
                continue;
            }
            break;
        }
    }

    /**
     * Spherical law of cosines with an earth radius of 6372800 m; the factor converts degrees to
     * radians, and the result is in metres.
     */
    private static double greatCircleDistance(Location a, Location b)
    {
        double radianAlatitude = a.getLatitude() * 0.017453292519943278D;
        double radianAlongitude = a.getLongitude() * 0.017453292519943278D;
        double radianBlatitude = 0.017453292519943278D * b.getLatitude();
        double radianBlongitude = 0.017453292519943278D * b.getLongitude();
        double distance = 6372800.0D * Math.acos(Math.sin(radianAlatitude) * Math.sin(radianBlatitude) + Math.cos(radianAlatitude) * Math.cos(radianBlatitude) * Math.cos(radianAlongitude - radianBlongitude));

        // Rounding can push the acos argument slightly past ±1, for example for identical points,
        // which yields NaN; such results are reported as zero distance.
        if (!Double.isInfinite(distance) && !Double.isNaN(distance)) {
            return distance;
        }

        return 0.0D;
    }

    /**
     * Picks a reference point and then keeps only fixes lying in a ring around it, rewriting fixes
     * in place. The list ends up empty when no reference can be chosen. With no fixes it returns
     * without changing anything.
     */
    private void refineLocation(ArrayList<LocationFix> fixes, long timestamp)
    {
        Location estimate = null;
        WPSLocation lastResult = null;

        // Takes the first non-null result. It becomes the reference only if its paired raw
        // location is under 20 s old, but lastResult keeps it even when stale, for the fallbacks
        // below.
        if (!resultHistory.isEmpty()) {
            for (int i = 0; i < resultHistory.size(); ++i) {
                lastResult = resultHistory.get(i);
                if (lastResult != null) {
                    if (timestamp - rawLocations.get(i).getTime() < 20000L) {
                        estimate = lastResult;
                    }
                    break;
                }
            }
        }

        if (estimate == null) {
            if (fixes.size() >= 3) {
                // With three or more fixes, isolated fixes (no neighbour within 0.05 degrees) are
                // removed first so outliers do not shift the median.
                removeIsolatedLocations(fixes, 0.05D);

                int fixCount = fixes.size();

                // removeIsolatedLocations cannot leave exactly one fix, so reaching here with one
                // or fewer means all were removed.
                assert fixCount != 1;

                if (fixCount <= 1) {
                    assert fixCount == 0;

                    log.debug(strings[3]);
                    fixes.clear();
                    return;
                }

                ArrayList<LocationFix> byLatitude = (ArrayList<LocationFix>)fixes.clone();
                ArrayList<LocationFix> byLongitude = (ArrayList<LocationFix>)fixes.clone();

                Collections.sort(byLatitude, Location.LATITUDE_COMPARATOR);
                Collections.sort(byLongitude, Location.LONGITUDE_COMPARATOR);

                // Lower median: 4 fixes give index 1, 5 fixes give index 2.
                int medianIndex = (fixCount - 1) / 2;

                // Latitude and longitude medians are taken independently, so the estimate may
                // match neither coordinate of any single fix.
                estimate = new Location(byLatitude.get(medianIndex).getLatitude(), byLongitude.get(medianIndex).getLongitude());
            } else if (fixes.size() == 2) {
                // Two fixes: if they lie within 300 m, the first one is the reference. Otherwise
                // the last result is used even if stale, and with no last result the fixes are
                // discarded.
                Location primaryLocation = fixes.get(0);
                double distance = greatCircleDistance(primaryLocation, fixes.get(1));

                if (distance < 300.0D) {
                    estimate = new Location(primaryLocation.getLatitude(), primaryLocation.getLongitude());
                } else if (lastResult != null) {
                    estimate = lastResult;
                } else {
                    log.debug(strings[3]);
                    fixes.clear();
                    return;
                }
            } else if (fixes.size() == 1) {
                // A single fix is checked against the previous result when one exists, and only
                // otherwise used as its own reference.
                if (lastResult != null) {
                    estimate = lastResult;
                } else {
                    Location primaryLocation = fixes.get(0);

                    estimate = new Location(primaryLocation.getLatitude(), primaryLocation.getLongitude());
                }
            } else {
                assert fixes.isEmpty();

                log.debug(strings[2]);
                return;
            }
        }

        // Distance in metres of each fix from the reference, indexed like the list before it is
        // cleared.
        double[] distances = new double[fixes.size()];

        for (int i = 0; i < distances.length; ++i) {
            distances[i] = greatCircleDistance(estimate, fixes.get(i));
        }

        // tmp keeps the original order so distances[i] still matches tmp.get(i) after fixes is
        // cleared and refilled with only the accepted entries.
        ArrayList<LocationFix> tmp = (ArrayList<LocationFix>)fixes.clone();

        fixes.clear();

        // Without a previous result the elapsed time stays 0, so no movement allowance is added.
        long timeSinceLastLocation = 0L;

        if (lastResult != null) {
            timeSinceLastLocation = timestamp - lastResult.getTime();
        }

        double distanceFromLastLocation = 0.0D;

        // Movement allowance of 10 m per elapsed second, used only when the last result is at most
        // 20 s old; 5000 ms gives 50 m, and older results give none.
        if (timeSinceLastLocation <= 20000L) {
            distanceFromLastLocation = timeSinceLastLocation / 1000.0D * 10.0D;
        }

        // Starting below zero lets the first ring include fixes at distance 0.
        double minDistance = -1.0D;
        int searchRadius = 75;
        int attempt = 0;

        // Widen the search ring until enough fixes agree or all fixes are taken
        while (attempt < 3) {
            // Outer ring edges are 75, 150 and 300 m plus the allowance. Rings do not overlap, so
            // fixes accumulate across attempts, and fixes beyond the last edge are never taken.
            // With no allowance and distances 10, 100, 200 and 400, the rings take one fix each
            // and stop at three, dropping 400.
            double maxDistance = searchRadius + distanceFromLastLocation;

            for (int i = 0; i < distances.length; ++i) {
                if (distances[i] >= minDistance && distances[i] < maxDistance) {
                    fixes.add(tmp.get(i));
                }
            }

            if (fixes.size() >= 3 || fixes.size() == distances.length) {
                break;
            }

            minDistance = maxDistance;
            searchRadius *= 2;
            ++attempt;
        }

        // Refilled in ring order, so the list is re-sorted by natural order before it is aligned
        // with the beacons again.
        Collections.sort(fixes);

        if (fixes.isEmpty()) {
            // All fixes fell outside every ring or were discarded above.
            log.debug(strings[3]);
        }
    }

    /**
     * Removes in place each beacon whose timestamp is earlier than expirationTime. The iterator's
     * remove allows deletion during the walk, and the debug message is built only when that level
     * is enabled.
     */
    private void removeStaleBeacons(ArrayList<AccessPointInfo> beacons, long expirationTime)
    {
        Iterator itr = beacons.iterator();

        while (itr.hasNext()) {
            AccessPointInfo beacon = (AccessPointInfo)itr.next();

            if (beacon.getTimestamp() < expirationTime) {
                if (this.log.isEnabled(LogLevel.DEBUG)) {
                    this.log.debug(strings[0] + beacon + strings[1] + expirationTime);
                }

                itr.remove();
            }
        }
    }

    /**
     * Runs SortedCollections.diff with a ListCompactor over both lists, then drops entries past
     * compactor.index from the end of each list. That leaves both lists the same length, so
     * computeWeightedLocation can pair beacons.get(i) with locationFixes.get(i). calculateLocation
     * sorts both lists before the first call.
     */
    private static void sortAndTruncate(ArrayList<AccessPointInfo> beacons, ArrayList<LocationFix> locationFixes)
    {
        ListCompactor compactor = new ListCompactor(beacons, locationFixes);

        SortedCollections.diff(beacons, locationFixes, compactor, Identifiable.COMPARATOR);

        while (true) {
            if (beacons.size() <= compactor.index) {
                break;
            }

            beacons.remove(beacons.size() - 1);
        }

        while (true) {
            if (locationFixes.size() <= compactor.index) {
                break;
            }

            locationFixes.remove(locationFixes.size() - 1);
        }

        assert beacons.size() == locationFixes.size();
    }

    /**
     * Returns 250 for an empty list and otherwise a value clamped to 10..250. The loop keeps the
     * smallest accuracy, stored in maxAccuracy. More fixes and smaller accuracy give a smaller
     * result. One fix with accuracy 0.5 gives about 323, clamped to 250. Four fixes with smallest
     * accuracy 0.16667 give (2.905 + 0.363 - 4) × 40.77 + 86.67 ≈ 57.
     */
    private static double estimateHorizontalError(ArrayList<LocationFix> fixes)
    {
        if (fixes.isEmpty()) {
            return 250.0D;
        }
        
        double maxAccuracy = fixes.get(0).getAccuracy();

        for (int i = 0; i < fixes.size(); ++i) {
            if (fixes.get(i).getAccuracy() < maxAccuracy) {
                maxAccuracy = fixes.get(i).getAccuracy();
            }
        }

        double invCountBias = Math.sqrt(1.0D / fixes.size()) / 0.1721D;
        double confidence = Math.pow(11.0D, (maxAccuracy - 0.16667D) / 0.3334D) / 2.7546D;
        double estimated = (invCountBias + confidence - 4.0D) * 70.85D / 1.7376D + 86.67D;

        if (estimated < 10.0D) {
            return 10.0D;
        }

        return estimated > 250.0D ? 250.0D : estimated;
    }

    /**
     * Averages the fix coordinates weighted by signal strength, accuracy and confidence. With no
     * fixes it repeats the last result if that is recent, and otherwise returns null.
     */
    private WPSLocation computeWeightedLocation(ArrayList<AccessPointInfo> beacons, ArrayList<LocationFix> locationFixes, long timestamp)
    {
        WPSLocation lastLocation = null;

        // lastLocation is the first non-null result, or null when its paired raw location is 20 s
        // or more old; it decides the signal averaging below and the fallback at the end.
        if (!resultHistory.isEmpty())
        {
            for(int i = 0; i < resultHistory.size(); ++i)
            {
                lastLocation = resultHistory.get(i);

                if(lastLocation != null)
                {
                    if( (timestamp - rawLocations.get(i).getTime()) >= 20000 )
                    {
                        lastLocation = null;
                    }
                    
                    break;
                }
            }
        }

        if (!locationFixes.isEmpty()) {
            // Weights depend on the pairing by index that sortAndTruncate established.
            double[] rawWeights = new double[locationFixes.size()];
            double sumWeights = 0.0D;

            for (int i = 0; i < locationFixes.size(); ++i) {
                AccessPointInfo beacon = beacons.get(i);
                LocationFix locationFix = locationFixes.get(i);

                assert locationFix.getTimestamp().equals(beacon.getAddress());

                // The value from getChannel is used as signal strength in dBm; readings at or
                // above -20 are replaced by -90 and a warning is logged.
                double rssi_dBm = beacon.getChannel();

                if (rssi_dBm >= -20.0D) {
                    rssi_dBm = -90;
                    log.warn(beacon + strings[5]);
                }

                // While slow, average the signal over the recent history of this beacon
                if (((lastLocation != null ? lastLocation.getSpeed() : 0.0)) < 16.095284081764046D) {
                    // Averages the current reading with up to four earlier non-zero readings from
                    // history indices 1 to 4; index 0 is skipped and the current value used in its
                    // place. Current -70 with history values -60, 0, -80 gives (-70 - 60 - 80) / 3
                    // = -70.
                    List history = beaconHistory.getHistory(beacon);

                    assert history != null;

                    double avgSignal = rssi_dBm;
                    int usableMeanSamples = 1;

                    for (int j = 1; j < history.size() && j < 5; ++j) {
                        if (((AccessPointInfo)history.get(j)).getChannel() != 0) {
                            avgSignal += ((AccessPointInfo)history.get(j)).getChannel();
                            ++usableMeanSamples;
                        }
                    }

                    rssi_dBm = avgSignal / usableMeanSamples;
                }

                // Accuracy is clamped to 1/6..0.5 because it is used as the exponent on the signal
                // power below.
                double alphaPrior = locationFix.getAccuracy();

                if (alphaPrior > 0.5D) {
                    if (log.isEnabled(LogLevel.DEBUG)) {
                        log.debug(locationFix + strings[4]);
                    }

                    alphaPrior = 0.50D;
                } else if (alphaPrior < 0.16666666666666666D) {
                    if (log.isEnabled(LogLevel.DEBUG)) {
                        log.debug(locationFix + strings[4]);
                    }

                    alphaPrior = 0.16666666666666666D;
                }

                // Maps confidence onto 0.001..1 on a log scale between 18 and 49, with values
                // outside that range pinned to an end. A confidence of 30 maps to about 0.511.
                double confidence = locationFix.getConfidence();

                if (confidence < 18.0D) {
                    if (log.isEnabled(LogLevel.DEBUG)) {
                        log.debug(locationFix + strings[7]);
                    }

                    confidence = 0.001D;
                } else if (confidence > 49.0D) {
                    if (log.isEnabled(LogLevel.DEBUG)) {
                        log.debug(locationFix + strings[7]);
                    }

                    confidence = 1.0D;
                } else {
                    confidence = 0.999D * (Math.log10(confidence) - Math.log10(18.0D)) / (Math.log10(49.0D) - Math.log10(18.0D)) + 0.001D;
                }

                // Converts dBm to linear power and raises it to the accuracy exponent. At an
                // exponent of 0.5, a beacon 10 dB stronger weighs about 3.16 times more; -60 dBm
                // gives 10^-3 before the confidence factor.
                double eta = confidence * Math.pow(Math.pow(10.0D, rssi_dBm / 10.0D), alphaPrior);

                sumWeights += eta;
                rawWeights[i] = eta;
            }

            double latitude = 0.0D;
            double longitude = 0.0D;

            // Dividing by the sum makes the weights add up to 1, so the result is a convex
            // combination of the fix coordinates.
            for (int i = 0; i < locationFixes.size(); ++i) {
                double weight = rawWeights[i] / sumWeights;

                latitude += weight * locationFixes.get(i).getLatitude();
                longitude += weight * locationFixes.get(i).getLongitude();
            }

            double hpe = estimateHorizontalError(locationFixes);

            if (log.isEnabled(LogLevel.DEBUG)) {
                log.debug(strings[6] + latitude + strings[8] + longitude);
            }

            // Speed and bearing start at 0; calculateLocation fills them in afterwards.
            return new WPSLocation(latitude, longitude, timestamp, hpe, locationFixes.size(), 0.0D, 0.0D, null, null);
        }
        else if(lastLocation != null)
        {
            // No fixes but a recent result: repeat its position, time, speed and bearing, with the
            // error estimate for an empty list, which is 250.
            return new WPSLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.getTime(), estimateHorizontalError(locationFixes),
                                   lastLocation.getNAP(), lastLocation.getSpeed(), lastLocation.getBearing(), null, null);
        }

        return null;
    }

    /**
     * Builds a window of the new location plus up to four non-null results and requires three
     * entries. It rejects windows spanning over 25 s and averages the median pairwise speed with
     * the end-to-end speed, dividing by 1.8. It blends in the previous speed, then applies caps
     * derived from beacon history. Pairwise speeds [2, 3, 5] with end-to-end 4 give (3 + 4) / 2 /
     * 1.8 ≈ 1.94. Blended with a previous 1.0 that becomes 1.83, returned as 6.59.
     */
    private double computeSpeed(WPSLocation location)
    {
        int weightedWindowWidth = 5;
        double maxIndividualSpeed = 41.66666666666667D;
        int minFixesRequired = 3;
        int maxTimeDiffRequired = 20000;

        if (resultHistory.isEmpty()) {
            return 0.0D;
        }

        Location baseLocation = resultHistory.get(0);

        if (baseLocation == null) {
            return 0.0D;
        }

        ArrayList fixes = new ArrayList(resultHistory.size());

        fixes.add(location);

        for (int i = 0; (i < resultHistory.size()) && (fixes.size() < weightedWindowWidth); ++i) {
            if (resultHistory.get(i) != null) {
                fixes.add(resultHistory.get(i));
            }
        }

        if (fixes.size() < minFixesRequired) {
            return 0.0D;
        }

        long maxTimeDiffInWindow = maxTimeDiffRequired + weightedWindowWidth * 1000;

        // Span is measured from the newest stored result to the oldest window entry; 20000 + 5 ×
        // 1000 = 25000 ms.
        if (resultHistory.get(0).getTime() - ((Location)fixes.get(fixes.size() - 1)).getTime() > maxTimeDiffInWindow) {
            return 0.0D;
        }

        ArrayList speedList = new ArrayList(fixes.size());

        for (int i = 0; i < fixes.size() - 1; ++i) {
            // Entries with equal times are skipped so no speed is divided by a zero interval.
            if (((Location)fixes.get(i)).getTime() == ((Location)fixes.get(i + 1)).getTime()) {
                continue;
            }

            double distance = greatCircleDistance((Location)fixes.get(i), (Location)fixes.get(i + 1));

            double timeDiff = (((Location)fixes.get(i)).getTime() - ((Location)fixes.get(i + 1)).getTime()) / 1000.0D;

            double estimated = distance / timeDiff;

            // Each pairwise speed is capped at 41.67 m/s (150 km/h) so one jump cannot dominate
            // the median.
            if (estimated > maxIndividualSpeed) {
                estimated = maxIndividualSpeed;
            }

            speedList.add(Double.valueOf(estimated));
        }

        if (speedList.isEmpty()) {
            return 0.0D;
        }

        Collections.sort(speedList);

        int speedListNumFixes = speedList.size();
        // Lower median of the sorted pairwise speeds.
        double instantSum = ((Double)speedList.get((speedListNumFixes - 1) / 2)).doubleValue();

        instantSum += greatCircleDistance((Location)fixes.get(0), (Location)fixes.get(fixes.size() - 1)) / ((((Location)fixes.get(0)).getTime() - ((Location)fixes.get(fixes.size() - 1)).getTime()) / 1000.0D);

        double instantaneousSpeed = instantSum / 2.0D / 1.8D;

        double alpha = 0.88D;

        // Smoothing with weight 0.88 on the new value and 0.12 on the speed stored with the newest
        // result.
        instantaneousSpeed = instantaneousSpeed * alpha + (1.0D - alpha) * resultHistory.get(0).getSpeed();

        double stddevBeaconChannel = 0.0D;
        double avgBeaconNumberPerLocation = 0.0D;
        int numBeacons = 0;

        Iterator scans = beaconHistory.iterator();

        while (scans.hasNext()) {
            List scan = (BoundedList)scans.next();
            double avgBeaconChannelPerLocation = 0.0D;
            double stddevBeaconChannelPerLocation = 0.0D;
            int numBeaconsPerLocation = 0;

            // Per scan, counts leading entries with non-zero values no more than 11 s older than
            // the new location. It stops at the first entry failing either test and accumulates
            // the sum and the sum of squares.
            for (int j = 0; (j < scan.size()) && (((AccessPointInfo)scan.get(j)).getChannel() != 0) && (((AccessPointInfo)scan.get(j)).getChannel() != 0) && (((Location)fixes.get(0)).getTime() - ((AccessPointInfo)scan.get(j)).getTimestamp() <= 11000L); ++j) {
                ++numBeaconsPerLocation;
                int currentChannel = ((AccessPointInfo)scan.get(j)).getChannel();

                stddevBeaconChannelPerLocation += currentChannel * currentChannel;
                avgBeaconChannelPerLocation += currentChannel;
            }

            if (numBeaconsPerLocation != 0) {
                // Per-scan standard deviation, sqrt(E[x²] - E[x]²), multiplied by the count so
                // that dividing by numBeacons later gives a count-weighted mean.
                stddevBeaconChannel += Math.sqrt(stddevBeaconChannelPerLocation / numBeaconsPerLocation - avgBeaconChannelPerLocation * avgBeaconChannelPerLocation / numBeaconsPerLocation / numBeaconsPerLocation) * numBeaconsPerLocation;
            }

            numBeacons += numBeaconsPerLocation;

            // Counts leading non-zero entries within 21 s across all scans; divided later by the
            // scan count to get beacons per scan.
            for (int j = 0; (j < scan.size()) && (((AccessPointInfo)scan.get(j)).getChannel() != 0) && (((AccessPointInfo)scan.get(j)).getChannel() != 0); ++j) {
                if (((Location)fixes.get(0)).getTime() - ((AccessPointInfo)scan.get(j)).getTimestamp() > 21000L) {
                    break;
                }

                ++avgBeaconNumberPerLocation;
            }
        }

        double maxAllowedSpeed = maxIndividualSpeed;
        double minAllowedSpeed = 0.0D;

        // Requires at least four counted readings. A spread under 2 or more than 8 beacons per
        // scan on average means zero speed, and 7.5 to 8 per scan caps the speed at 2.
        if (!beaconHistory.isEmpty() && numBeacons >= minFixesRequired + 1)
        {
            stddevBeaconChannel /= numBeacons;
            avgBeaconNumberPerLocation /= beaconHistory.scanCount();

            if (stddevBeaconChannel < 2.0D) {
                return 0.0D;
            }

            if (avgBeaconNumberPerLocation > 8.0D) {
                return 0.0D;
            }

            if (avgBeaconNumberPerLocation > 7.5D) {
                maxAllowedSpeed = 2.0D;
                minAllowedSpeed = 0.0D;
            }
        }

        if (instantaneousSpeed > maxAllowedSpeed) {
            instantaneousSpeed = maxAllowedSpeed;
        }

        if (instantaneousSpeed < minAllowedSpeed) {
            instantaneousSpeed = minAllowedSpeed;
        }

        // m/s to km/h
        return instantaneousSpeed * 3600.0D / 1000.0D;
    }

    /**
     * Returns 0 when the location is at (0, 0), when fewer than three results exist, or when any
     * of the first three is null or has zero speed. Otherwise it takes the initial bearing from
     * each earlier fix in a window of up to 21 toward the new location. It picks a value from the
     * sorted newest angles, with fewer angles when they spread more, and returns degrees in
     * 0..360.
     */
    double computeBearing(WPSLocation location)
    {
        int maxCoarseWindowWidth = 21;
        int medianWindowWidth = 5;

        int minFixesRequired = 3;
        int maxTimeDiffRequired = 41000;
        double bearingMerge = 1.570796326794895D;

        if ((location.getLatitude() == 0.0D) && (location.getLongitude() == 0.0D)) {
            return 0.0D;
        }

        if (resultHistory.size() < minFixesRequired) {
            return 0.0D;
        }

        for (int i = 0; i < minFixesRequired; ++i) {
            if ((resultHistory.get(i) == null) || (resultHistory.get(i).getSpeed() == 0.0D)) {
                return 0.0D;
            }
        }

        ArrayList fixes = new ArrayList(resultHistory.size());

        fixes.add(location);

        int i = 0;
        while ((i < resultHistory.size()) && (fixes.size() < maxCoarseWindowWidth)) {
            if (resultHistory.get(i) != null) {
                fixes.add(resultHistory.get(i));
            }

            ++i;
        }

        if (fixes.size() < minFixesRequired) {
            return 0.0D;
        }

        // The window may span at most 41 s from the new location to its oldest entry.
        if (location.getTime() - ((Location)fixes.get(fixes.size() - 1)).getTime() > maxTimeDiffRequired) {
            return 0.0D;
        }

        ArrayList bearingList = new ArrayList(fixes.size());

        for (i = 1; i < fixes.size(); ++i) {
            double lat1 = location.getLatitude() * 0.017453292519943278D;
            double lgn1 = location.getLongitude() * 0.017453292519943278D;

            double lat2 = 0.017453292519943278D * ((Location)fixes.get(i)).getLatitude();
            double lgn2 = 0.017453292519943278D * ((Location)fixes.get(i)).getLongitude();

            // Initial-bearing formula from fix i toward the new location, in radians in (-π, π]
            // with 0 meaning north.
            double angle = Math.atan2(Math.sin(lgn1 - lgn2) * Math.cos(lat1), Math.cos(lat2) * Math.sin(lat1) - Math.sin(lat2) * Math.cos(lat1) * Math.cos(lgn1 - lgn2));

            bearingList.add(Double.valueOf(angle));
        }

        if (bearingList.isEmpty()) {
            return 0.0D;
        }

        double bearingRad = 0.0D;
        int numTopLeft = 0;

        for (i = 0; i < bearingList.size(); ++i) {
            // Counts angles beyond ±π/2, that is, pointing into the southern half.
            if ((((Double)bearingList.get(i)).doubleValue() > bearingMerge) || (((Double)bearingList.get(i)).doubleValue() < -bearingMerge)) {
                ++numTopLeft;
            }
        }

        // Mostly pointing south: move negative angles to the 0..2pi range to avoid wrap-around
        if (numTopLeft > bearingList.size() / 2) {
            for (i = 0; i < bearingList.size(); ++i) {
                if (((Double)bearingList.get(i)).doubleValue() < 0.0D) {
                    bearingList.set(i, Double.valueOf(((Double)bearingList.get(i)).doubleValue() + 6.28318530717958D));
                }

            }

        }

        // bearingRad becomes the mean angle and stdDev the variance E[x²] - mean², in radians
        // squared.
        double stdDev = 0.0D;

        for (i = 0; i < bearingList.size(); ++i) {
            bearingRad += ((Double)bearingList.get(i)).doubleValue();
            stdDev += ((Double)bearingList.get(i)).doubleValue() * ((Double)bearingList.get(i)).doubleValue();
        }

        bearingRad /= bearingList.size();
        stdDev /= bearingList.size();
        stdDev -= bearingRad * bearingRad;

        int coarseWindowWidth = 0;

        // Wider spread selects fewer of the newest angles: over 2.8 uses 2, over 2.5 uses 3, over
        // 2.3 uses 5, and otherwise up to 21; the count is capped at the list size.
        if (stdDev > 2.8D) {
            coarseWindowWidth = 2;
        } else if (stdDev > 2.5D) {
            coarseWindowWidth = 3;
        } else if (stdDev > 2.3D) {
            coarseWindowWidth = medianWindowWidth;
        } else {
            coarseWindowWidth = maxCoarseWindowWidth;
        }

        if (coarseWindowWidth > bearingList.size()) {
            coarseWindowWidth = bearingList.size();
        }

        // Only the first coarseWindowWidth angles, those toward the most recent fixes, are sorted.
        // Index (w + 1) / 2 of that part is taken, so a width of 5 takes index 3.
        Collections.sort(bearingList.subList(0, coarseWindowWidth));

        double bearing = ((Double)bearingList.get((coarseWindowWidth + 1) / 2)).doubleValue() * 180.0D / 3.14159265358979D;

        if (bearing < 0.0D) {
            // Negative angles from atan2 are moved into the positive range by adding 360.01.
            bearing += 360.01D;
        }

        return bearing;
    }

    /**
     * Averages the new location with recent raw locations, either for position or for bearing
     * depending on mode. It returns null for null input or for input more than 20 s older than the
     * previous result. The input is returned unchanged when there is no history, when it is newer
     * than the previous result by more than the mode's timeout, or when fewer than two samples
     * remain. The returned object always has speed 0. POSITION mode leaves bearing 0, and BEARING
     * mode leaves latitude and longitude 0.
     */
    WPSLocation smoothLocation(WPSLocation location, EstimateMode mode, long timestamp)
    {
        if (location == null) {
            return null;
        }

        long refTime = location.getTime();

        double smoothLat = 0.0D;
        double smoothLon = 0.0D;
        double smoothSpeed = 0.0D;
        double smoothBearing = 0.0D;
        double prevSpeed = 0.0D;
        long prevRefTime = 0L;

        if (resultHistory.isEmpty()) {
            return location;
        }

        WPSLocation estimate = resultHistory.get(0);

        if (estimate != null) {
            prevSpeed = estimate.getSpeed();
            prevRefTime = estimate.getTime();
        }

        if ((refTime > prevRefTime) && (refTime - prevRefTime > 20000L)) {
            return location;
        }

        if ((refTime < prevRefTime) && (prevRefTime - refTime > 20000L)) {
            return null;
        }

        int historyTimeout = 0;

        // Timeouts in ms: POSITION uses 10000 at or below the speed 2.222 and 8000 above it, SPEED
        // uses 10000, and BEARING uses 6000.
        switch (mode) {
            case POSITION:
                if (prevSpeed <= 2.2222222222222223D) {
                    historyTimeout = 10000;
                } else {
                    historyTimeout = 8000;
                }
                break;
            case SPEED:
                historyTimeout = 10000;
                break;
            case BEARING:
                historyTimeout = 6000;
                break;
            default:
                break;
        }

        if ((refTime > prevRefTime) && (refTime - prevRefTime > historyTimeout)) {
            return location;
        }

        ArrayList<WPSLocation> fixes = new ArrayList<WPSLocation>(rawLocations.size());

        fixes.add(location);

        // Collects non-null raw locations newest first, stopping at the first one older than the
        // timeout. BEARING mode skips entries whose bearing is exactly 0.
        for (int i = 0; (i < rawLocations.size()) && (fixes.size() < 42); ++i) {
            if (rawLocations.get(i) != null)
            {
                if (timestamp - rawLocations.get(i).getTime() > historyTimeout) {
                    break;
                }

                if (mode == EstimateMode.BEARING)
                {
                    if (rawLocations.get(i).getBearing() != 0.0D)
                    {
                        fixes.add(rawLocations.get(i));
                    }
                }
                else {
                    fixes.add(rawLocations.get(i));
                }
            }
        }

        if (fixes.size() < 2)
        {
            return location;
        }

        if (mode == EstimateMode.BEARING)
        {
            int numTopLeft = 0;

            for (int i = 0; i < fixes.size(); ++i) {
                // Counts bearings in the northern half, below 90 or above 270 degrees.
                if ((fixes.get(i).getBearing() < 90.0D) || (fixes.get(i).getBearing() > 270.0D)) {
                    ++numTopLeft;
                }
            }

            // Mostly pointing north: shift bearings above 180 to negative values to avoid wrap-around
            if (numTopLeft >= (fixes.size() + 1) / 2)
            {
                for (int i = 0; i < fixes.size(); ++i) {
                    WPSLocation original = fixes.get(i);

                    if (original.getBearing() > 180.0D) {
                        // A shifted copy replaces the list entry, so the WPSLocation in
                        // rawLocations keeps its original bearing.
                        fixes.set(i, new WPSLocation(original.getLatitude(), original.getLongitude(), original.getTime(), original.getHPE(), original.getNAP(), original.getSpeed(), original.getBearing() - 360.0D, null, null));
                    }
                }
            }
        }

        double weight = 0.0D;

        switch (mode)
        {
        case POSITION:
            if (prevSpeed <= 2.2222222222222223D) {
                // Slow movement uses a plain mean over all samples within the timeout.
                for (int i = 0; i < fixes.size(); ++i) {
                    WPSLocation fix = fixes.get(i);

                    if (timestamp - fix.getTime() > historyTimeout) {
                        break;
                    }

                    smoothLat += fix.getLatitude();
                    smoothLon += fix.getLongitude();
                    weight += 1.0D;
                }
            } else {
                for (int i = 0; i < fixes.size(); ++i) {
                    WPSLocation fix = fixes.get(i);
                    long age = timestamp - fix.getTime();

                    // Triangular weight by age, integer half of the timeout. With 8000 ms, the
                    // weight rises from 0.08 at age 0 to 0.24 at 4 s, then falls back to 0.08 at 8
                    // s.
                    if (age <= historyTimeout / 2) {
                        smoothLat += (0.04D * age / 1000.0D + 0.08D) * fix.getLatitude();
                        smoothLon += (0.04D * age / 1000.0D + 0.08D) * fix.getLongitude();
                        weight += 0.04D * age / 1000.0D + 0.08D;
                    } else if (age < historyTimeout) {
                        smoothLat += (-0.04D * age / 1000.0D + 0.4D) * fix.getLatitude();
                        smoothLon += (-0.04D * age / 1000.0D + 0.4D) * fix.getLongitude();
                        weight += -0.04D * age / 1000.0D + 0.4D;
                    } else {
                        break;
                    }
                }
            }

            // A zero weight total leaves the position at (0, 0) rather than dividing by zero.
            if (weight != 0.0D)
            {
                smoothLat /= weight;
                smoothLon /= weight;
            }
            else
            {
                smoothLat = 0.0D;
                smoothLon = 0.0D;
            }

            break;
        case BEARING:
            for (int i = 0; i < fixes.size(); ++i) {
                WPSLocation fix = fixes.get(i);
                long age = timestamp - fix.getTime();

                // The weight is 0 at age 0, so a sample stamped at the current time does not
                // count. It peaks at 0.33 at 3 s and returns to 0 at 6 s.
                if (age <= historyTimeout / 2) {
                    smoothBearing += 0.11D * age / 1000.0D * fix.getBearing();
                    weight += 0.11D * age / 1000.0D;
                } else if (age < historyTimeout) {
                    smoothBearing += (-0.11D * age / 1000.0D + 0.66D) * fix.getBearing();
                    weight += -0.11D * age / 1000.0D + 0.66D;
                } else {
                    break;
                }
            }

            if (weight != 0.0D) {
                smoothBearing /= weight;
            } else {
                smoothBearing = 0.0D;
            }

            // Bearings shifted below zero above are returned to the positive range.
            if (smoothBearing < 0.0D) {
                smoothBearing += 360.01D;
            }

            break;
        default:
            break;
        }

        return new WPSLocation(smoothLat, smoothLon, timestamp, location.getHPE(), location.getNAP(), smoothSpeed, smoothBearing, null, null);
    }

    /**
     * Runs the whole pipeline for one scan and appends to both histories on every call, including
     * calls that produce no location. Speed and bearing are computed only when fixes survive
     * filtering.
     */
    @Override
    public LocationResult<WPSReturnCode, WPSLocation> calculateLocation(
        Location coarseLocation, 
        ArrayList<AccessPointInfo> beacons, 
        ArrayList<LocationFix> locationFixes,
        long timestamp) 
    {
        assert locationFixes.size() <= beacons.size();

        LocationResult<WPSReturnCode, WPSLocation> result = new LocationResult<WPSReturnCode, WPSLocation>(WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, null);
        WPSLocation location = null;
        WPSLocation returnLocation = null;

        // Read before any filtering so the no-Wi-Fi code reflects the input, not the filtered
        // list.
        boolean originalScansEmpty = beacons.isEmpty();

        // ArrayList.clone gives new lists, so the sorting and trimming below do not change the
        // caller's lists.
        beacons = (ArrayList<AccessPointInfo>)beacons.clone();
        locationFixes = (ArrayList<LocationFix>)locationFixes.clone();

        Collections.sort(beacons);
        Collections.sort(locationFixes);

        // The scan is recorded before stale beacons are removed, so history also holds entries
        // older than five seconds.
        beaconHistory.addScan(beacons);

        if (log.isEnabled(LogLevel.TRACE))
        {
            log.trace(beaconHistory.toString());
        }

        removeStaleBeacons(beacons, timestamp - 5000L);
        // Aligns the lists, filters fixes, then aligns again because refineLocation may have
        // dropped fixes whose beacons must go too.
        sortAndTruncate(beacons, locationFixes);
        refineLocation(locationFixes, timestamp);
        sortAndTruncate(beacons, locationFixes);

        location = computeWeightedLocation(beacons, locationFixes, timestamp);

        if (location != null)
        {
            returnLocation = smoothLocation(location, EstimateMode.POSITION, timestamp);

            if (!locationFixes.isEmpty())
            {
                double effectiveSpeed = computeSpeed(location);

                returnLocation.setSpeed(effectiveSpeed);

                // With zero speed, the previous raw bearing is reused instead of estimating a new
                // one.
                if ((effectiveSpeed == 0.0D) && (!rawLocations.isEmpty()))
                {
                    double effectiveBearing = rawLocations.get(0) != null ? rawLocations.get(0).getBearing() : 0.0D;

                    location.setBearing(effectiveBearing);
                    returnLocation.setBearing(effectiveBearing);
                }
                else
                {
                    // The raw bearing is stored on location, which goes into rawLocations, so
                    // later BEARING smoothing can average it; the returned bearing is the smoothed
                    // one.
                    location.setBearing(computeBearing(location));
                    returnLocation.setBearing(smoothLocation(location, EstimateMode.BEARING, timestamp).getBearing());
                }
            }
            else
            {
                // When the location repeats a previous result, its speed and bearing are carried
                // over unchanged.
                returnLocation.setSpeed(location.getSpeed());
                returnLocation.setBearing(location.getBearing());
            }

            result.first = WPSReturnCode.WPS_OK;
            result.second = returnLocation;
        }
        else if (originalScansEmpty)
        {
            // No location and no input beacons at all; otherwise the default cannot-be-determined
            // code stays.
            result.first = WPSReturnCode.WPS_ERROR_NO_WIFI_IN_RANGE;
            returnLocation = null;
        }

        // Both lists are appended together, nulls included, so index i of each list refers to the
        // same call.
        rawLocations.add(location);
        resultHistory.add(returnLocation);

        assert rawLocations.size() == resultHistory.size();

        return result;
    }

    /**
     * Message texts for the debug and warn calls, addressed by fixed index.
     */
    private static final String[] strings;


    /**
     * Fills the nine message slots. Every character of a literal is XORed with a key that cycles
     * through five values by position, and the result is interned.
     */
    static
    {
        strings = new String[9];
        char[] stringChars = "".toCharArray();
        
        
        int stringLoopLen = stringChars.length;
        int stringLoopInx = 0;
                
        while(stringLoopLen > stringLoopInx)
        { 
            stringChars[stringLoopInx] = ((char)(stringChars[stringLoopInx] ^ (stringLoopInx%5==0?81:stringLoopInx%5==1?28:stringLoopInx%5==2?24:stringLoopInx%5==3?69:49)));
            stringLoopInx++; 
        }
    
        strings[0] = new String(stringChars).intern();
        stringChars = "".toCharArray();
        stringLoopLen = stringChars.length;
        stringLoopInx = 0;
        while(stringLoopLen > stringLoopInx)
        { 
            stringChars[stringLoopInx] = ((char)(stringChars[stringLoopInx] ^ (stringLoopInx%5==0?81:stringLoopInx%5==1?28:stringLoopInx%5==2?24:stringLoopInx%5==3?69:49)));
            stringLoopInx++; 
        }
    
        strings[1] = new String(stringChars).intern();
        stringChars = "".toCharArray();
        stringLoopLen = stringChars.length;
        stringLoopInx = 0;
        while(stringLoopLen > stringLoopInx)
        { 
            stringChars[stringLoopInx] = ((char)(stringChars[stringLoopInx] ^ (stringLoopInx%5==0?81:stringLoopInx%5==1?28:stringLoopInx%5==2?24:stringLoopInx%5==3?69:49)));
            stringLoopInx++; 
        }
    
        strings[2] = new String(stringChars).intern();
        stringChars = "".toCharArray();
        stringLoopLen = stringChars.length;
        stringLoopInx = 0;
        while(stringLoopLen > stringLoopInx)
        { 
            stringChars[stringLoopInx] = ((char)(stringChars[stringLoopInx] ^ (stringLoopInx%5==0?81:stringLoopInx%5==1?28:stringLoopInx%5==2?24:stringLoopInx%5==3?69:49)));
            stringLoopInx++; 
        }
    
        strings[3] = new String(stringChars).intern();
        stringChars = "".toCharArray();
        stringLoopLen = stringChars.length;
        stringLoopInx = 0;
        while(stringLoopLen > stringLoopInx)
        { 
            stringChars[stringLoopInx] = ((char)(stringChars[stringLoopInx] ^ (stringLoopInx%5==0?81:stringLoopInx%5==1?28:stringLoopInx%5==2?24:stringLoopInx%5==3?69:49)));
            stringLoopInx++; 
        }
    
        strings[4] = new String(stringChars).intern();
        stringChars = "".toCharArray();
        stringLoopLen = stringChars.length;
        stringLoopInx = 0;
        while(stringLoopLen > stringLoopInx)
        { 
            stringChars[stringLoopInx] = ((char)(stringChars[stringLoopInx] ^ (stringLoopInx%5==0?81:stringLoopInx%5==1?28:stringLoopInx%5==2?24:stringLoopInx%5==3?69:49)));
            stringLoopInx++; 
        }
    
        strings[5] = new String(stringChars).intern();
        stringChars = "".toCharArray();
        stringLoopLen = stringChars.length;
        stringLoopInx = 0;
        while(stringLoopLen > stringLoopInx)
        { 
            stringChars[stringLoopInx] = ((char)(stringChars[stringLoopInx] ^ (stringLoopInx%5==0?81:stringLoopInx%5==1?28:stringLoopInx%5==2?24:stringLoopInx%5==3?69:49)));
            stringLoopInx++; 
        }
    
        strings[6] = new String(stringChars).intern();
        stringChars = "".toCharArray();
        stringLoopLen = stringChars.length;
        stringLoopInx = 0;
        while(stringLoopLen > stringLoopInx)
        { 
            stringChars[stringLoopInx] = ((char)(stringChars[stringLoopInx] ^ (stringLoopInx%5==0?81:stringLoopInx%5==1?28:stringLoopInx%5==2?24:stringLoopInx%5==3?69:49)));
            stringLoopInx++; 
        }
    
        strings[7] = new String(stringChars).intern();
        stringChars = "".toCharArray();
        stringLoopLen = stringChars.length;
        stringLoopInx = 0;
        while(stringLoopLen > stringLoopInx)
        { 
            stringChars[stringLoopInx] = ((char)(stringChars[stringLoopInx] ^ (stringLoopInx%5==0?81:stringLoopInx%5==1?28:stringLoopInx%5==2?24:stringLoopInx%5==3?69:49)));
            stringLoopInx++; 
        }
    
        strings[8] = new String(stringChars).intern();
    }
}
