/*
 * Computes a Wi-Fi position fix from the scanned access points and their stored locations, plus
 * speed and bearing from the location history. calculateLocation runs the pipeline in this order:
 * it merges near-duplicate "virtual" APs, picks a cluster center and filters outliers around it,
 * intersects the scanned list with the survivors, takes a weighted mean position and an error
 * estimate, and then derives velocity and bearing from smoothed history. Both input lists must be
 * sorted by MAC and are modified in place. The ScanObservation and LocationHistory given to the
 * constructor are only queried here, never written.
 */
package com.fenbetia.wps;

import com.fenbetia.spi.Timer;
import com.fenbetia.spi.logging.Logger;
import com.fenbetia.spi.wifi.HasMAC;
import com.fenbetia.spi.wifi.ScannedAccessPoint;
import com.fenbetia.utils.Algorithms;
import com.fenbetia.utils.GeoMath;
import com.fenbetia.utils.Pair;
import com.fenbetia.utils.StatisticMath;
import com.fenbetia.wps.local.LocatedAccessPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class WPSAlgorithm {

    /**
     * Timer.getElapsed results are compared against this limit; filterByAdaptiveDistance divides
     * elapsed values by 1000 to get seconds, so they are milliseconds. It bounds how old a history
     * center may be (doubled for the one- and two-AP cases) and which raw location calcPosition
     * may use.
     */
    static final long MAX_ELAPSED_TIME = Tunables.getMaxElapsedTime();
    /**
     * Together with MIN_CFN, marks an AP location as well established in calcAPWeight: CFc at or
     * below this value.
     */
    private static final double MAX_CFC = 0.5;
    /**
     * CFn threshold: APs above it are preferred for the cluster median and get the highest
     * tracking weight.
     */
    private static final double MIN_CFN = 18.0;
    /**
     * Extra slack added to the history window that velocity and bearing search for smoothed
     * samples.
     */
    private static final long MAX_GAP_TIME = Tunables.getMaxGapTime();

    private final Logger _logger = Logger.getLogger(WPSAlgorithm.class);

    private final ScanObservation _scanObservation;
    private final LocationHistory _locationHistory;

    WPSAlgorithm(ScanObservation scanObservation, LocationHistory locationHistory) {
        _scanObservation = scanObservation;
        _locationHistory = locationHistory;
    }

    /**
     * Sums the absolute latitude and longitude differences in degrees; it is not a metric
     * distance. Example: (10, 20) and (10.03, 20.01) gives 0.04, which passes the 0.05 limit used
     * in clusterAPs.
     */
    private static double roughDistance(Location x, Location y) {
        return Math.abs(x.getLatitude() - y.getLatitude()) + Math.abs(x.getLongitude() - y
            .getLongitude());
    }

    /**
     * Drops, in place, every location with no other entry within maxDist by roughDistance. Because
     * the distance is symmetric, each survivor keeps a surviving neighbour, so the result never
     * holds exactly one entry. clusterAPs asserts on this.
     */
    private static void filterByMaxDistance(List<? extends Location> aps, double maxDist) {
        for (int i = 0; i < aps.size(); ++i) {
            Location thisLoc = aps.get(i);
            boolean found = false;
            for (int j = 0; j < aps.size(); ++j) {
                if (i == j) {
                    continue;
                }
                Location otherLoc = aps.get(j);
                if (roughDistance(thisLoc, otherLoc) < maxDist) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                // Step back so the element that shifted into slot i is checked too.
                aps.remove(i);
                --i;
            }
        }
    }

    /**
     * A fresh local location wins over a fresh remote one. The age limit is inclusive, and null
     * means neither is recent enough.
     */
    private HybridLocation chooseCenterByAge(HybridLocation lastLocalLocation, HybridLocation lastRemoteLocation,
                                             long maxTime, Timer timerNow) {
        if (lastLocalLocation != null) {
            if (lastLocalLocation.getAge().getElapsed(timerNow) <= maxTime) {
                _logger.debug("using local history as center");
                return lastLocalLocation;
            }
        }
        if (lastRemoteLocation != null) {
            if (lastRemoteLocation.getAge().getElapsed(timerNow) <= maxTime) {
                _logger.debug("using remote as center");
                return lastRemoteLocation;
            }
        }
        return null;
    }

    /**
     * XORs the two values and counts the differing 4-bit nibbles across all sixteen, stopping at
     * the second. Example: 0xA1 vs 0xA2 differ in one nibble (false); 0x11 vs 0x22 differ in two
     * (true). The mask becomes 0 after shifting past bit 63, which ends the loop.
     */
    private static boolean multipleHexDigitsDiffer(long l1, long l2) {
        int i = 0;
        for (long mask = 0xf; mask != 0; mask <<= 4) {
            if (((l1 ^ l2) & mask) != 0) {
                ++i;
            }

            if (i > 1) {
                return true;
            }
        }

        return false;
    }

    /**
     * Groups APs whose MACs differ in at most one hex digit and lie closer than the virtual-AP
     * distance, then collapses each group into one entry. Every group is labelled by its lowest
     * member index. New members copy an earlier label, and merges keep the smaller one, which
     * mergeVirtualAPs relies on.
     */
    private void filterVirtualAPs(List<LocatedAccessPoint> aps) {
        // this contains the index in 'aps' where each given virtual AP group begins.
        int[] apGroups = new int[aps.size()];
        // -1 marks an AP not yet assigned to any group.
        Arrays.fill(apGroups, -1);
        for (int i = 0; i < aps.size(); ++i) {
            LocatedAccessPoint one = aps.get(i);
            // An AP not pulled into an earlier group starts its own, labelled by its own index.
            if (apGroups[i] < 0) {
                apGroups[i] = i;
            }
            for (int j = i + 1; j < aps.size(); ++j) {
                LocatedAccessPoint two = aps.get(j);
                // The last test skips pairs already in the same group, so relabelling only happens
                // when two groups truly meet.
                if (!multipleHexDigitsDiffer(one.getMAC().toLong(), two.getMAC().toLong())
                    && !(GeoMath.distance(one, two) >= Tunables.getMaxVirtualApDistance())
                    && apGroups[ i ] != apGroups[ j ]) {
                    if (apGroups[j] < 0) {
                        apGroups[j] = apGroups[ i ];
                    } else {
                        // Both are already grouped, so the whole higher-labelled group is moved to
                        // the lower label, keeping the lowest-index rule.
                        combineApGroupMapping(Math.max(apGroups[ i ], apGroups[ j ]), Math.min(apGroups[i],
                            apGroups[j]), apGroups);
                    }
                }
            }
        }
        mergeVirtualAPs(apGroups, aps);
    }

    /**
     * Rewrites every occurrence of one group label, so whole groups move together.
     */
    private void combineApGroupMapping(int replace, int with, int[] groups) {
        for (int k = 0; k < groups.length; ++k) {
            if (groups[k] == replace) {
                groups[k] = with;
            }
        }
    }

    /**
     * Walks from the end so each group is handled once, when its highest non-leader member is
     * reached. All members from there down to the leader are folded into the leader and marked -1,
     * so lower members are skipped later. The leader keeps its own label and survives. Example:
     * leader CFn 10 at latitude 1.0 plus a member CFn 30 at 2.0 gives CFn 40 and latitude (10 +
     * 60) / 40 = 1.75.
     */
    private void mergeVirtualAPs(int[] apGroups, List<LocatedAccessPoint> aps) {
        assert apGroups.length == aps.size();
        for (int i = apGroups.length - 1; i >= 0; --i) {
            if ((apGroups[i] != -1) && (apGroups[i] != i)) {
                int topIndex = apGroups[i];
                LocatedAccessPoint ap = aps.get(topIndex);
                int cfn = ap.getCFn();
                double cfc = ap.getCFc();
                double latitude = ap.getLatitude() * cfn;
                double longitude = ap.getLongitude() * cfn;

                for (int j = i; j > topIndex; --j) {
                    if (apGroups[j] == topIndex) {
                        apGroups[j] = -1;

                        LocatedAccessPoint ap2 = aps.get(j);
                        int cfn2 = ap2.getCFn();
                        cfn += cfn2;
                        // The merged confidence takes the smallest CFc of the group.
                        cfc = Math.min(cfc, ap2.getCFc());
                        latitude += ap2.getLatitude() * cfn2;
                        longitude += ap2.getLongitude() * cfn2;
                        if (_logger.isDebugEnabled()) {
                            _logger.debug("collapsing virtual AP " + ap2.getMAC() + " into group " + ap.getMAC());
                        }
                    }
                }

                // With a combined CFn of zero the sums are left undivided instead of producing
                // NaN.
                if (cfn != 0) {
                    latitude /= cfn;
                    longitude /= cfn;
                }

                // The merged entry reuses the leader's MAC and sits in the leader's slot.
                aps.set(topIndex, new LocatedAccessPoint(ap.getMAC(), latitude, longitude, cfn, cfc));
            }
        }

        // drop every AP that was merged into its group
        Iterator<LocatedAccessPoint> iterator = aps.iterator();
        // apGroups still uses the original indices, so this counter follows the iterator rather
        // than the shrinking list.
        int index = 0;
        while (iterator.hasNext()) {
            iterator.next();
            if (apGroups[index] == -1) {
                iterator.remove();
            }
            ++index;
        }
    }

    /**
     * Chooses a center point and filters aps around it in place. A recent adequate history
     * location is tried first. With three or more APs the median of a rough cluster is used
     * instead. With two APs the center is null when they are close, history is tried when they are
     * far apart, and the list is emptied when no history exists. A single AP is kept unfiltered
     * unless history supplies a center. It returns the center, or null.
     */
    private HybridLocation clusterAPs(HybridLocation lastRemoteLocation, List<LocatedAccessPoint> aps, Timer timerNow,
                                      boolean oneShot) {
        HybridLocation centerPoint = null;

        if (aps.isEmpty()) {
            _logger.debug("no APs to cluster");
        } else {
            HybridLocation lastLocal = _locationHistory.getLastSmoothedLocation();
            // Only adequate locations may act as a center.
            HybridLocation lastAdequateLocal = (lastLocal != null && lastLocal.isAdequate()) ? lastLocal : null;
            HybridLocation lastAdequateRemote =
                (lastRemoteLocation != null && lastRemoteLocation.isAdequate()) ? lastRemoteLocation : null;

            // First, choose a center point.
            centerPoint = chooseCenterByAge(lastAdequateLocal, lastAdequateRemote, MAX_ELAPSED_TIME, timerNow);
            if (centerPoint == null) {
                int nap = aps.size();
                if (nap >= 3) {
                    filterByMaxDistance(aps, .05);
                    int roughClusteredSize = aps.size();
                    assert roughClusteredSize != 1;
                    if (_logger.isDebugEnabled() && roughClusteredSize < nap) {
                        _logger.debug(
                            "filtered " + (nap - roughClusteredSize) + " of " + nap + " aps by rough distance");
                    }
                    // Since the rough filter never leaves exactly one AP, this means none
                    // survived.
                    if (roughClusteredSize <= 1) {
                        assert roughClusteredSize == 0;
                        _logger.debug("no cluster found (3 aps or more all far apart)");
                    } else {
                        List<LocatedAccessPoint> apsForMedian = new ArrayList<>();
                        for (LocatedAccessPoint ap : aps) {
                            if (ap.getCFn() > MIN_CFN) {
                                apsForMedian.add(ap);
                            }
                        }
                        // With fewer than three high-CFn APs the median falls back to all rough
                        // survivors.
                        if (apsForMedian.size() < 3) {
                            apsForMedian = aps;
                        }
                        _logger.debug("considering " + apsForMedian.size() + " aps for median");

                        List<Double> lat = new ArrayList<>();
                        List<Double> lon = new ArrayList<>();
                        for (LocatedAccessPoint ap : apsForMedian) {
                            lat.add(ap.getLatitude());
                            lon.add(ap.getLongitude());
                        }

                        centerPoint = new HybridLocation();
                        centerPoint.setLatitude(StatisticMath.getMedian(lat));
                        centerPoint.setLongitude(StatisticMath.getMedian(lon));
                        // Stamping the center with the current timer makes the elapsed-time
                        // allowance in the adaptive filter start from now.
                        centerPoint.setAge(timerNow);
                        _logger.debug("using median in a cluster");
                    }
                } else if (nap == 2) {
                    double apFilterRadius = oneShot ?
                        Tunables.getOneShotApFilterRadius() :
                        Tunables.getTrackingApFilterRadius();
                    Location first = aps.get(0);
                    Location second = aps.get(1);
                    // Close pairs count as a cluster, but the center stays null, so both APs are
                    // kept without adaptive filtering.
                    if (GeoMath.distance(first, second) < (4.0 * apFilterRadius)) {
                        _logger.debug("found a 2-ap cluster");
                    } else {
                        centerPoint = chooseCenterByAge(lastAdequateLocal, lastAdequateRemote, 2 * MAX_ELAPSED_TIME,
                            timerNow);
                        if (centerPoint == null) {
                            _logger.debug("no cluster found (2 aps far apart, no history)");
                            // Emptying the list makes calculateLocation report that the location
                            // cannot be determined.
                            aps.clear();
                        } else {
                            _logger.debug("using history in a 2-ap cluster");
                        }
                    }
                } else { // nap == 1
                    assert nap == 1;
                    centerPoint = chooseCenterByAge(lastAdequateLocal, lastAdequateRemote, 2 * MAX_ELAPSED_TIME,
                        timerNow);
                    if (centerPoint == null) {
                        _logger.debug("found a single ap cluster");
                    } else {
                        _logger.debug("using history in a 1-ap cluster");
                    }
                }
            }

            // Without a center point the APs are left as they are.
            if (centerPoint != null) {
                filterByAdaptiveDistance(centerPoint, timerNow, aps, oneShot);
            }
        }
        return centerPoint;
    }

    /**
     * Keeps APs in growing rings around the center. Each round's bound is the base radius plus
     * distance-per-second times the center's age, and the radius doubles each round. Example:
     * radius 100, allowance 50 gives rings [-1, 150), [150, 250), [250, 450). Each round adds only
     * the new ring. It stops once the minimum AP count is reached or every AP has been taken. APs
     * beyond the third ring are dropped even if too few were found.
     */
    private void filterByAdaptiveDistance(HybridLocation centerPoint, Timer now, List<LocatedAccessPoint> allAPs,
                                          boolean oneShot) {
        List<LocatedAccessPoint> filteredAPs = new ArrayList<>();

        // Cache each AP's distance from the cluster's center.
        double[] distances = new double[allAPs.size()];
        {
            int index = 0;
            for (LocatedAccessPoint lap : allAPs) {
                distances[index++] = GeoMath.distance(centerPoint, lap);
            }
        }

        // Loop, trying up to three possible radii for filtering APs.
        // if we find APs at a particular radius we stop and use them.
        double distanceInElapsedTime = (centerPoint.getAge().getElapsed(now) / 1000.0) * Tunables
            .getApFilterDistancePerSecond();
        double maxDistance = oneShot ? Tunables.getOneShotApFilterRadius() : Tunables.getTrackingApFilterRadius();
        // Starting below zero lets an AP at distance 0 fall into the first ring.
        double lastAdaptiveMaxDistance = -1;
        for (int i = 0; i < 3; ++i, (maxDistance) *= 2) {
            // After the first loop, we're at twice the given maximum distance, 
            // and the minimum distance for the loop is the maximum distance for the 
            // previous (may be negative). 
            double adaptiveMaxDistance = maxDistance + distanceInElapsedTime;

            for (int j = 0; j < distances.length; ++j) {
                if (distances[j] >= lastAdaptiveMaxDistance && distances[j] < adaptiveMaxDistance) {
                    filteredAPs.add(allAPs.get(j));
                }
            }

            // If we have >= the minimum number of APs or we can't find any more, stop.  Otherwise keep trying 
            // with a bigger radius.
            if (filteredAPs.size() >= Tunables.getMinNap() || filteredAPs.size() == distances.length) {
                break;
            }

            lastAdaptiveMaxDistance = adaptiveMaxDistance;
        }
        // APs added in later rounds may be out of order; restore the sorted order.
        Collections.sort(filteredAPs);
        if (_logger.isDebugEnabled()) {
            if (filteredAPs.isEmpty()) {
                _logger.debug("no cluster found");
            } else if (filteredAPs.size() < allAPs.size()) {
                _logger.debug(
                    "filtered " + (allAPs.size() - filteredAPs.size()) + " of " + allAPs.size() + " aps by " +
                        "adaptive distance using " + centerPoint + " as center");
            }
        }

        // assign the new set of APs into the caller's parameter.
        allAPs.clear();
        allAPs.addAll(filteredAPs);
    }

    /**
     * Estimates horizontal probable error from four inputs: the lowest CFc, the AP count, the
     * spread (sum of latitude and longitude variances) and the strongest RSSI. The result is
     * rounded and clamped to the tunable HPE range. The scanned and located lists must hold the
     * same MACs.
     */
    private int calcError(List<ScannedAccessPoint> sAPs, List<LocatedAccessPoint> lAPs) {
        assert !lAPs.isEmpty();
        assert Algorithms.distance(sAPs, lAPs, HasMAC.COMPARATOR) == 0;

        int maxRssi = -255;
        for (ScannedAccessPoint sAP : sAPs) {
            if (sAP.getSignalStrength() > maxRssi) {
                maxRssi = sAP.getSignalStrength();
            }
        }

        // Starting at 0.5 caps the CFc term at that value even when every AP has a higher CFc.
        double minCFc = 0.5;
        List<Double> latitudes = new ArrayList<>();
        List<Double> longitudes = new ArrayList<>();
        for (LocatedAccessPoint lAP : lAPs) {
            if (lAP.getCFc() < minCFc) {
                minCFc = lAP.getCFc();
            }
            latitudes.add(lAP.getLatitude());
            longitudes.add(lAP.getLongitude());
        }

        // Held as a double so 1.0 / nap is a real division.
        double nap = lAPs.size();
        double apSpread = StatisticMath.calcVariance(latitudes) + StatisticMath.calcVariance(longitudes);
        double hpe =
            47.0 * (0.5 * (Math.pow(11.0, (minCFc - 0.16667) / 0.3334) - 4.7) / 3.15 + 0.3 *
                (Math.sqrt(1.0 / nap) - 0.45) / 0.18 + 0.25 * (apSpread * 1.0E7 - 2.7) / 5.0 + 0.2 *
                (-maxRssi - 75) / 7.0) / 1.25 + 118.0;

        return (int) Math.round(StatisticMath.fixToRange(hpe, Tunables.getMinHPE().doubleValue(), Tunables
            .getMaxHPE().doubleValue()));
    }

    private double calcAPWeight(ScannedAccessPoint sap, LocatedAccessPoint lap, boolean oneShot) {
        double cfc = lap.getCFc();
        if (oneShot) {
            // In the one shot algorithm the weight comes from the RSSI, scaled down by the AP's location
            // confidence value.
            int rssi = sap.getSignalStrength();
            // Example: RSSI -80 gives 10^-2 = 0.01; with CFc 0.25 the weight is 0.04. Stronger
            // signals and lower CFc raise the weight.
            return Math.pow(10.0, rssi / 40.0) / cfc;
        } else {
            // otherwise use the confidence in the AP's location.
            final double weight;
            double cfn = lap.getCFn();
            if (cfn > MIN_CFN && cfc <= MAX_CFC) {
                weight = 6;
            } else if (cfn == MIN_CFN && cfc == MAX_CFC) {
                weight = 0.4;
            } else {
                weight = 1.0;
            }
            return weight;
        }
    }


    /**
     * Pairs the two lists by index, so they must be the intersected, MAC-aligned lists. Position
     * is the weighted mean of each coordinate separately, using calcAPWeight. The age comes from
     * the youngest scan, but when that timer compares greater than the last raw location within
     * MAX_ELAPSED_TIME, the raw location's timer is used instead.
     */
    private HybridLocation calcPosition(List<ScannedAccessPoint> sAPs, List<LocatedAccessPoint> lAPs, Timer timerNow,
                                        boolean oneShot) {
        assert sAPs.size() == lAPs.size();
        assert !lAPs.isEmpty();

        List<Double> latitudes = new ArrayList<>();
        List<Double> longitudes = new ArrayList<>();
        List<Double> weights = new ArrayList<>();
        for (int i = 0; i < lAPs.size(); i++) {
            final LocatedAccessPoint lAP = lAPs.get(i);
            final ScannedAccessPoint sAP = sAPs.get(i);

            assert lAP.getMAC().equals(sAP.getMAC());

            latitudes.add(lAP.getLatitude());
            longitudes.add(lAP.getLongitude());
            weights.add(calcAPWeight(sAP, lAP, oneShot));
        }

        HybridLocation location = new HybridLocation();
        location.setLatitude(StatisticMath.calcWeightedMean(latitudes, weights));
        location.setLongitude(StatisticMath.calcWeightedMean(longitudes, weights));
        location.setNAP(lAPs.size());

        HybridLocation lastRawLocation = _locationHistory.getLastLocationWithin(timerNow, MAX_ELAPSED_TIME);
        Timer youngestAge = Algorithms.findYoungest(sAPs).getAge();
        if ((lastRawLocation != null) && (youngestAge.compareTo(lastRawLocation.getAge()) > 0)) {
            youngestAge = lastRawLocation.getAge();
        }
        location.setAge(youngestAge);
        return location;
    }

    /**
     * Appends smoothed history within maxAge of now to trace until it holds maxSamples. It
     * succeeds only when at least minSamples are present and the last appended entry's elapsed
     * time is at least minAge. The caller's trace must have room for at least one more entry.
     */
    private boolean collectSmoothedLocations(int minSamples, int maxSamples, long minAge, long maxAge, Timer now,
                                             List<HybridLocation> trace) {
        assert trace.size() < maxSamples;

        for (HybridLocation location : _locationHistory.getSmoothedLocations(now, maxAge)) {
            if (trace.size() == maxSamples) {
                break;
            }
            trace.add(location);
        }

        if (trace.size() < minSamples) {
            if (_logger.isDebugEnabled()) {
                _logger.debug("not enough samples (" + trace.size() + " vs " + minSamples + ")");
            }
            return false;
        }

        long elapsed = trace.get(trace.size() - 1).getAge().getElapsed(now);
        if (elapsed < minAge) {
            if (_logger.isDebugEnabled()) {
                _logger.debug("the age of samples is too small (" + elapsed + " vs " + minAge + ")");
            }
            return false;
        }

        return true;
    }

    private static Double calcRawVelocity(HybridLocation from, HybridLocation to) {
        return GeoMath.velocity(from, to, from.getAge().getDelta(to.getAge()));
    }

    /**
     * The trace starts with the new location followed by history. Example: minSamples 3 requires
     * the last sample to be at least 2000 ms old. Velocities between neighbouring entries are each
     * capped at the maximum speed. Their median is averaged with the velocity between the first
     * and last entries, divided by the normalization factor and capped again. It returns null when
     * history is too short or no pairwise velocity exists.
     */
    private Double calcVelocity(HybridLocation location) {
        assert location != null;
        assert location.getNAP() > 0;

        final int minSamples = Tunables.getMinVelocitySamples();
        final int maxSamples = Tunables.getMaxVelocitySamples();
        final long minAge = (minSamples - 1) * 1000;
        final long maxAge = MAX_GAP_TIME + maxSamples * 1000;

        final List<HybridLocation> trace = new ArrayList<>(maxSamples);
        trace.add(location);

        if (!collectSmoothedLocations(minSamples, maxSamples, minAge, maxAge, location.getAge(), trace)) {
            return null;
        }

        final List<Double> velocities = new ArrayList<>(trace.size());
        final double maxSpeed = Tunables.getMaxVelocity();
        for (int i = 0; i < trace.size() - 1; i++) {
            Double v = calcRawVelocity(trace.get(i), trace.get(i + 1));
            if (v != null) {
                velocities.add(Algorithms.min(v, maxSpeed));
            }
        }

        if (velocities.isEmpty()) {
            return null;
        }

        double median = StatisticMath.getMedian(velocities);
        double average = calcRawVelocity(trace.get(0), trace.get(trace.size() - 1));

        double rawVelocity = StatisticMath.calcAverage(median, average) / Tunables.getVelocityNormalizationFactor();

        return Math.min(rawVelocity, maxSpeed);
    }

    /**
     * Unlike calcVelocity, the trace excludes the new location itself. If the device may be
     * stationary now, or any of the first minSamples history entries may be (a missing flag counts
     * as possible), the last known bearing is reused, or null is returned. Otherwise bearings from
     * the new location to each history point are taken and converted to radians. Their variance
     * picks the window: above 2.8 gives 2, above 2.5 gives 3, above 2.3 gives 5, else 21. The
     * median of that window's first entries becomes the result.
     */
    private Double calcBearing(HybridLocation location) {
        assert location != null;
        assert location.getNAP() > 0;

        int minSamples = Tunables.getMinBearingSamples();
        int maxSamples = Tunables.getMaxBearingSamples();
        final long minAge = (minSamples - 1) * 1000;
        final long maxAge = MAX_GAP_TIME + maxSamples * 1000;

        List<HybridLocation> trace = new ArrayList<>(maxSamples);

        if (!collectSmoothedLocations(minSamples, maxSamples, minAge, maxAge, location.getAge(), trace)) {
            return null;
        }
        boolean canBeStationaryNow = !_scanObservation.hasStationary() || _scanObservation.isStationary();
        boolean couldBeStationaryRecently = false;

        // Indexing up to minSamples is in range because collectSmoothedLocations succeeded.
        for (int i = 0; i < minSamples; ++i) {
            HybridLocation traceLocation = trace.get(i);
            if (!traceLocation.hasStationary() || traceLocation.isStationary()) {
                couldBeStationaryRecently = true;
                break;
            }
        }

        if (canBeStationaryNow || couldBeStationaryRecently) {
            HybridLocation lastLocation = _locationHistory.getLastLocation();
            if ((lastLocation != null) && lastLocation.hasBearing()) {
                return lastLocation.getBearing();
            } else {
                return null;
            }
        }

        List<Double> bearings = new ArrayList<>(trace.size());
        for (int i = 0; i < trace.size(); ++i) {
            Double rawBearing = GeoMath.bearing(location, trace.get(i));
            if (rawBearing != null) {
                bearings.add(rawBearing);
            }
        }

        if (bearings.isEmpty()) {
            return null;
        }

        // Bring the bearings into a common degree range so they can be compared.
        GeoMath.normalizeDegreeRange(bearings, false);

        // Convert the degree readings to radians.
        for (int i = 0; i < bearings.size(); ++i) {
            bearings.set(i, bearings.get(i) * 0.017453292519943295);
        }

        // The variance is a measure of uncertainty in this method of computing the bearing.
        double variance = StatisticMath.calcVariance(bearings);
        int windowSize;
        if (variance > 2.8) {
            windowSize = 2;
        } else if (variance > 2.5) {
            windowSize = 3;
        } else if (variance > 2.3) {
            windowSize = 5;
        } else {
            windowSize = 21;
        }

        // Median of the bearings within the window, back in degrees.
        double bearing = StatisticMath.getMedian(bearings.subList(0,
            Math.min(windowSize, bearings.size()))) * 57.29577951308232;

        // Bring the result back into the standard degree range.
        return GeoMath.changeDegreeRange(bearing, false);
    }

    /**
     * Runs the full pipeline and pairs the result with a return code. No scans gives
     * NO_WIFI_IN_RANGE. No located APs, before or after clustering, gives
     * LOCATION_CANNOT_BE_DETERMINED. Otherwise it returns WPS_OK with the location. locatedAPs is
     * merged and filtered in place and scannedAPs is trimmed by the intersection, so callers see
     * both lists changed.
     */
    public Pair<WPSReturnCode, HybridLocation> calculateLocation(HybridLocation lastRemoteLocation,
                                                                 List<ScannedAccessPoint> scannedAPs,
                                                                 List<LocatedAccessPoint> locatedAPs, Timer timerNow,
                                                                 boolean oneShot) {
        assert lastRemoteLocation == null || lastRemoteLocation.getNAP() >= 1;
        assert Algorithms.isSorted(scannedAPs, HasMAC.COMPARATOR);
        assert Algorithms.isSorted(locatedAPs, HasMAC.COMPARATOR);
        // Perform the core location calculation algorithm.

        HybridLocation centerPoint;
        HybridLocation location;

        if (scannedAPs.isEmpty()) {
            _logger.debug("no scanned aps to calculate location");
            return Pair.create(WPSReturnCode.WPS_ERROR_NO_WIFI_IN_RANGE, null);
        }

        // Merging before clustering makes each virtual AP group count once in the AP counts and
        // medians.
        filterVirtualAPs(locatedAPs);

        if (locatedAPs.isEmpty()) {
            _logger.debug("no located aps to calculate location");
            return Pair.create(WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, null);
        }

        centerPoint = clusterAPs(lastRemoteLocation, locatedAPs, timerNow, oneShot);

        if (locatedAPs.isEmpty()) {
            _logger.debug("all aps removed during clustering");
            return Pair.create(WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, null);
        }

        // only use the scanned APs which intersect with the located APs that we have locations for
        Algorithms.intersect(scannedAPs, locatedAPs, HasMAC.COMPARATOR);
        assert !locatedAPs.isEmpty();

        // calcPosition pairs entries by index and asserts matching MACs, so it depends on the
        // intersection above.
        location = calcPosition(scannedAPs, locatedAPs, timerNow, oneShot);
        assert location != null;
        assert location.getNAP() > 0;

        // calculate horizontal probable error from location
        location.setHPE(calcError(scannedAPs, locatedAPs));

        // Velocity and bearing need the new position's coordinates and age, so they follow
        // calcPosition.
        Double velocity = calcVelocity(location);
        if (velocity != null) {
            location.setSpeed(velocity);
        }

        Double bearing = calcBearing(location);
        if (bearing != null) {
            location.setBearing(bearing);
        }

        if (centerPoint != null) {
            // Only the cell count is taken from the center; the position itself comes from the
            // APs.
            location.setNCell(centerPoint.getNCell());
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug("raw WPS location: " + location);
        }

        // return the result
        return Pair.create(WPSReturnCode.WPS_OK, location);
    }
}
