/*
 * Holds a key, username and realm as an immutable serializable credential, compared and hashed by
 * value over all three fields.
 */
package com.fenbetia.wps;

import java.io.Serializable;

public final class WPSAuthentication implements Serializable {

    private static final long serialVersionUID = -6753952426227660682L;

    private final String _username;
    private final String _realm;
    private final String _key;

    public WPSAuthentication(String key, String username, String realm) {
        _username = username;
        _realm = realm;
        _key = key;
    }

    /**
     * Leaves the key empty, so hasKey returns false.
     */
    public WPSAuthentication(String username, String realm) {
        this("", username, realm);
    }

    public String getUsername() {
        return _username;
    }

    public String getRealm() {
        return _realm;
    }

    public String getKey() {
        return _key;
    }

    public boolean hasKey() {
        return (_key.length() > 0);
    }

    /**
     * Fields are equal when both are null or equal by String.equals. Any object of another type
     * fails the cast and compares unequal.
     */
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        try {
            WPSAuthentication oAuth = (WPSAuthentication) o;
            return (_username == oAuth._username ||
                (_username != null && _username.equals(oAuth._username))) &&
                (_realm == oAuth._realm || (_realm != null && _realm.equals(oAuth._realm))) &&
                (_key == oAuth._key || (_key != null && _key.equals(oAuth._key)));
        } catch (ClassCastException e) {
            // Other object not the same type so not equal.
            return false;
        }
    }

    /**
     * Uses the same three fields as equals, with null contributing 0, so equal objects hash alike.
     */
    public int hashCode() {
        int result = 17; // some non-zero value

        // combine the hash of each member
        result = 37 * result + (_username == null ? 0 : _username.hashCode());
        result = 37 * result + (_realm == null ? 0 : _realm.hashCode());
        result = 37 * result + (_key == null ? 0 : _key.hashCode());
        return result;
    }

    public String toString() {
        return _realm + ":" + _username + ":" + _key;
    }
}
