/*
 * Collects looked-up access points in three groups: plain APs, user APs, and venue APs keyed by
 * floor ID. The single-AP merge methods append one lookup result and skip null, mergeAll appends
 * every group of another collection, and mergeNoMix fills only the groups that are empty here.
 * size counts distinct MACs across all groups, so an AP held in several groups counts once. The
 * getters return the live internal containers, so changes a caller makes through them show up
 * here.
 */
package com.fenbetia.wps.local;

import com.fenbetia.spi.wifi.MAC;
import com.fenbetia.utils.HashMultiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A collection of located APs
 */
public class LocatedAPCollection implements HasSize {
    /**
     * Constructs an empty collection
     */
    public LocatedAPCollection() {
    }

    /**
     * @return     the APs in this collection
     */
    public List<LocatedAccessPoint> getAPs() {
        return _aps;
    }

    /**
     * @return     the user APs in this collection
     */
    public List<LocatedAccessPoint> getUserAPs() {
        return _userAPs;
    }

    /**
     * @return     the venue APs in this collection
     */
    public HashMultiMap<Integer, LocatedAccessPoint> getVenueAPs() {
        return _venueAPs;
    }
    
    
    /**
     * Builds a new set on every call from all three groups, so repeated MACs collapse by the MAC's
     * own equals and hashCode.
     */
    public Set<MAC> getMACs() {
        Set<MAC> macs = new HashSet<MAC>();
        
        getMACs(_aps, macs);
        getMACs(_userAPs, macs);
        
        for (Collection<LocatedAccessPoint> aps : _venueAPs.values()) {
            getMACs(aps, macs);
        }
        
        return macs;
    }
    
    
    private static void getMACs(Collection<LocatedAccessPoint> aps, Set<MAC> macs) {
        for (LocatedAccessPoint ap : aps) {
            macs.add(ap.getMAC());
        }
    }
    
    
    public void mergeAP(final LocatedAccessPoint ap) {
        if (ap != null) {
            _aps.add(ap);
        }
    }
    
    
    public void mergeUserAP(final LocatedAccessPoint ap) {
        if (ap != null) {
            _userAPs.add(ap);
        }
    }
    
    
    /**
     * The floor ID is boxed as the multimap key, so several APs can share one floor.
     */
    public void mergeVenueAP(final LocatedAccessPoint ap, final int floorID) {
        if (ap != null) {
            _venueAPs.add(Integer.valueOf(floorID), ap);
        }
    }
    
    
    /**
     * Appends without checking for duplicates, so the same AP can appear twice after repeated
     * merges.
     */
    public void mergeAll(final LocatedAPCollection aps) {
        _aps.addAll(aps._aps);
        _userAPs.addAll(aps._userAPs);
        _venueAPs.addAll(aps._venueAPs);
    }
    
    
    /**
     * Merges with another LocatedAPCollection without mixing regular, user, or venue APs.
     * Each group is only taken from the other collection where this collection has none.
     */
    public void mergeNoMix(final LocatedAPCollection aps) {
        if (_aps.isEmpty()) {
            _aps.addAll(aps._aps);
        }
        
        if (_userAPs.isEmpty()) {
            _userAPs.addAll(aps._userAPs);
        }
        
        // Venue floors are checked one at a time: if this holds APs for floor 2 and the other
        // holds floors 2 and 3, only floor 3 is copied. Copying into a new list keeps the two
        // collections from sharing a list.
        for (Map.Entry<Integer, List<LocatedAccessPoint>> entry : aps._venueAPs.entrySet()) {
            final List<LocatedAccessPoint> venueAPs = _venueAPs.get(entry.getKey());
            if ((venueAPs == null) || venueAPs.isEmpty()) {
                _venueAPs.put(entry.getKey(), new ArrayList<LocatedAccessPoint>(entry.getValue()));
            }
        }
    }
    
    
    // HasSize interface fn:
    @Override
    public int size() {
        // Recomputed on each call in time linear in the AP count; one MAC held as both a plain and
        // a user AP gives a size of 1.
        return getMACs().size();
    }
    
    public void clear() {
        _aps.clear();
        _userAPs.clear();
        _venueAPs.clear();
    }

    //fields
    private final List<LocatedAccessPoint> _aps = new ArrayList<LocatedAccessPoint>();
    private final List<LocatedAccessPoint> _userAPs = new ArrayList<LocatedAccessPoint>();
    private final HashMultiMap<Integer, LocatedAccessPoint> _venueAPs
            = new HashMultiMap<Integer, LocatedAccessPoint>();
}
