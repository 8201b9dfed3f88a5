package com.fenbetia.spi.connectivity;

/**
 * Holds details about system connectivity
 */
public class ConnectionInfo {

    /**
     * Connection state
     */
    public static enum State {
        /** state is unknown */
        UNKNOWN,
        /** state represents disconnection */
        DISCONNECTED,
        /** state represents establishing connection */
        CONNECTING,
        /** state represents connected state */
        CONNECTED,
        /** state represents idle state */
        IDLE;
    }

    /**
     * Connection type
     */
    public static enum Type {
        /** type is unknown */
        UNKNOWN,
        /** wired network (ex. eth0) */
        WIRED,
        /** wireless network (ex. wlan0) */
        WIRELESS,
        /** mobile network */
        MOBILE;
    }

    /**
     * Connection speed
     */
    public static enum Speed {
        /** speed is unknown */
        UNKNOWN,
        /** fast connection */
        FAST,
        /** slow connection */
        SLOW;
    }

    /**
     * The id is the only field that takes part in equality and hashing, and it may be null.
     */
    private final Object _id; // connection id
    private final Type _type; // connection type
    private final State _state; // connection state
    private final Speed _speed; // connection speed

    /**
     * Creates a data representation of connection
     * @param id connection id
     * @param type connection type
     * @param state connection state
     * @param speed connection speed
     */
    public ConnectionInfo(Object id, Type type, State state, Speed speed) {
        _id = id;
        _type = type;
        _state = state;
        _speed = speed;
    }

    /**
     * Gets the connection id
     * @return the connection id
     */
    public Object getId() {
        return _id;
    }

    /**
     * Gets the connection type
     * @return the connection type
     */
    public Type getType() {
        return _type;
    }

    /**
     * Gets the connection state
     * @return the connection state
     */
    public State getState() {
        return _state;
    }

    /**
     * Gets the connection speed
     * @return the connection speed
     */
    public Speed getSpeed() {
        return _speed;
    }

    /**
     * The hash uses only the id, matching equals. Two instances with the same id but different
     * type, state or speed hash and compare alike, which lets a map keyed by ConnectionInfo follow
     * one connection across state changes.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_id == null) ? 0 : _id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // This is an exact class comparison, so a subclass instance never equals a ConnectionInfo
        // with the same id.
        if (getClass() != obj.getClass())
            return false;
        ConnectionInfo other = (ConnectionInfo)obj;
        // Two null ids count as equal.
        if (_id == null) {
            if (other._id != null)
                return false;
        } else if (!_id.equals(other._id))
            return false;
        return true;
    }

    @Override
    public String toString() {
        StringBuffer b = new StringBuffer();
        b.append("[ConnectionInfo: ").append("id=").append(_id).append(", ");
        b.append("type=").append(_type).append(", ");
        b.append("state=").append(_state).append(", ");
        b.append("speed=").append(_speed).append("]");
        return b.toString();
    }
}
