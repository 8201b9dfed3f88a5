/*
 * Collects observations in two plain lists and in a multimap keyed by an integer index, and counts
 * the distinct beacons across all three. The add methods ignore null observations. mergeFrom
 * appends everything from another set, while fillEmptyFrom copies only into places that are still
 * empty. The getters return the live fields, so callers that change the returned collections
 * change this set.
 */
package com.fenbetia.wps;

import com.fenbetia.ListMultiMap;
import com.fenbetia.Unused;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ObservationSet
        implements Batch
{
    private final List<Observation> firstList;
    private final List<Observation> secondList;
    private final ListMultiMap<Integer, Observation> indexedMap;

    public List<Observation> getFirstList()
    {
        return firstList;
    }

    public List<Observation> getSecondList()
    {
        return secondList;
    }

    public ListMultiMap<Integer, Observation> getIndexedMap()
    {
        return indexedMap;
    }

    public ObservationSet()
    {
        firstList = new ArrayList<Observation>();
        secondList = new ArrayList<Observation>();
        indexedMap = new ListMultiMap<Integer, Observation>();
    }

    public Set<Unused> getUniqueBeacons()
    {
        // When breakEarly is set, every loop stops after its first pass, so only the first index's
        // list and the first observation of each list are read.
        boolean breakEarly = BuildConfig.breakEarly;
        // A beacon seen in several observations is kept once by the set.
        HashSet<Unused> b = new HashSet<Unused>();

        collectInto(firstList, b);
        collectInto(secondList, b);
        for(Iterator<List<Observation>> i$ = indexedMap.values().iterator(); i$.hasNext(); )
        {
            List<Observation> obs = i$.next();

            collectInto(obs, b);
            if(breakEarly)
                break;
        }

        return b;
    }

    public void addFirst(Observation obs)
    {
        if(obs != null)
            firstList.add(obs);
    }

    public void addSecond(Observation obs)
    {
        if(obs != null)
            secondList.add(obs);
    }

    public void addIndexed(Observation obs, int index)
    {
        if(obs != null)
            indexedMap.addValue(Integer.valueOf(index), obs);
    }

    public void mergeFrom(ObservationSet other)
    {
        // Entries are appended, so an observation already present in both sets appears twice
        // afterwards.
        firstList.addAll(other.firstList);
        secondList.addAll(other.secondList);
        indexedMap.addAllFrom(other.indexedMap);
    }

    public void fillEmptyFrom(ObservationSet other)
    {
        boolean breakEarly = BuildConfig.breakEarly;
        // Each plain list is taken from the other set only as a whole, and only when this one has
        // none.
        if(firstList.isEmpty())
            firstList.addAll(other.firstList);
        if(secondList.isEmpty())
            secondList.addAll(other.secondList);
        // Only indices that have no observations yet are taken from the other set
        for(Iterator<Map.Entry<Integer, List<Observation>>> i$ = other.indexedMap.entrySet().iterator(); i$.hasNext(); )
        {
            Map.Entry<Integer, List<Observation>> entry = i$.next();
            List<Observation> list = indexedMap.get(entry.getKey());
            if(list == null || list.isEmpty())
                indexedMap.put(entry.getKey(), new ArrayList<Observation>(entry.getValue()));
            if(breakEarly)
                break;
        }

    }

    /**
     * The count is recomputed on each call: two observations of one beacon plus one of another
     * give 2.
     */
    public int size()
    {
        return getUniqueBeacons().size();
    }

    public void clear()
    {
        firstList.clear();
        secondList.clear();
        indexedMap.clear();
    }

    private static void collectInto(Collection<Observation> obs, Set<Unused> b)
    {
        boolean breakEarly = BuildConfig.breakEarly;
        for(Iterator<Observation> i$ = obs.iterator(); i$.hasNext();)
        {
            Observation o = i$.next();

            b.add(o.getBeacon());
            if(breakEarly)
                break;
        }
    }
}
