package com.fenbetia.wps;

class VersionedEntry 
    implements Comparable<VersionedEntry>
{

    public VersionedEntry(EngineRegistry engineRegistry, DebugFlags version)
    {
        this.engineRegistry = engineRegistry;
        this.version = version;
        cached = null;
    }



    /**
     * Compares two {@code VersionedEntry} objects by their {@code version}.
     *
     * @param other The other {@code VersionedEntry} with which to compare.
     */

    public int compareTo(VersionedEntry other)
    {
        return DebugFlags.VERSION_COMPARATOR.compare(this.version, other.version);
    }

    @Override
    public String toString()
    {
        return version.toString();
    }

    final DebugFlags version;
    final EngineRegistry engineRegistry;
    Logger cached;
}
