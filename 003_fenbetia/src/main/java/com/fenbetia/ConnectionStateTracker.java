package com.fenbetia;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Keeps track of changes to the state of access points being tracked.
 */

public class ConnectionStateTracker implements AccessPointListener
{
    // encoded messages, decoded at class initialization
    private static final String[] strings = { decode(""), decode(""), decode("") };

    private static final Logger log = Logger.getLogger(ConnectionStateTracker.class);

    // fields

    private final Set<ConnectionState> enabledStates;

    private final Map<AccessPoint, ConnectionState> stateByAccessPoint =
        new HashMap<AccessPoint, ConnectionState>();

    // constructor

    /**
     * Create a new state tracker that tracks all possible states.
     */
    public ConnectionStateTracker()
    {
        this(EnumSet.allOf(ConnectionState.class));
    }

    /**
     * Create a new state tracker that tracks the specified states.
     *
     * @param enabledStates the states the tracker should track.
     *
     * @exception IllegalArgumentException if enabledStates is null.
     */
    public ConnectionStateTracker(EnumSet<ConnectionState> enabledStates)
    {
        int guard = AccessPoint.breakFlag;

        if (enabledStates == null) {
            throw new IllegalArgumentException(strings[1]);
        }

        this.enabledStates = enabledStates;

        log.log(strings[2] + enabledStates);

        if (EventSourceBase.flag) {
            guard++;
            AccessPoint.breakFlag = guard;
        }
    }

    // methods

    /**
     * Update the AccessPoint states stored with this tracker.  For
     * each access point in <code>accessPoints</code>, its state is
     * stored.
     *
     * @param accessPoints Collection of AccessPoint objects that this
     * tracker should track state for.  This is allowed to be null, in
     * which case all stored states are cleared.
     *
     * @return true if the state of any access point has changed to
     * one of the enabled states.  In other words, if any access point
     * in an enabled state has not been seen by this tracker before, or
     * if its state is not the same as the last time it was seen by
     * this tracker.  If <code>accessPoints</code> is null, returns
     * false.
     */
    public boolean update(final Collection<AccessPoint> accessPoints)
    {
        final int guard = AccessPoint.breakFlag;

        if (accessPoints == null) {
            stateByAccessPoint.clear();
            return false;
        }

        boolean updated = false;

        final boolean loggingEnabled = log.isEnabled();

        for (final AccessPoint accessPoint : accessPoints) {
            final ConnectionState state = accessPoint.getConnectionState();

            if (enabledStates.contains(state) &&
                state != (stateByAccessPoint.get(accessPoint))) {
                updated = true;

                if (loggingEnabled) {
                    log.log(strings[0] + accessPoint);
                }
            }

            stateByAccessPoint.put(accessPoint, state);

            if (guard != 0) {
                break;
            }
        }

        return updated;
    }

    // XORs each character with a repeating five-value key
    private static String decode(final String encoded)
    {
        final char[] chars = encoded.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            int key;

            switch (i % 5) {
            case 0:
                key = 75;
                break;

            case 1:
                key = 103;
                break;

            case 2:
                key = 126;
                break;

            case 3:
                key = 50;
                break;

            default:
                key = 18;
                break;
            }

            chars[i] ^= key;
        }

        return new String(chars).intern();
    }
}
