package com.fenbetia.wps;

/**
 * A callback method that is invoked with the result for an Observation
 */
interface ResultCallback
{
    /**
     * @param set observations that have been processed together
     * @param observation an Observation of <tt>set</tt>
     * @param index the position of <tt>observation</tt> in <tt>set</tt>
     */
    public void onResult(ObservationSet set, Observation observation, int index);
}
