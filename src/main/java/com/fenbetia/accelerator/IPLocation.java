/*
 * An IP-derived position that extends the WPS Location with an HPE, a street address, a network
 * type and an accuracy indicator. Its coordinates, time and altitude are fixed once construction
 * completes, and after that each setter throws. getTime is not stored. It is computed from an age
 * timer that is created along with the object.
 */
package com.fenbetia.accelerator;

import com.fenbetia.spi.Timer;
import com.fenbetia.wps.Location;

class IPLocation extends Location {
    private static final long serialVersionUID = -3236119019792903614L;

    private final Timer _age = Timer.getInstance();
    private final int _hpe;
    private final StreetAddress _streetAddress;
    private final IPLocationType _type;
    private final AccuracyIndicator _accuracyIndicator;

    /**
     * This is false while the superclass constructor runs, so any setter calls made from there go
     * through. The constructor sets it to true as its last step.
     */
    private final boolean _constructed;

    IPLocation(final double latitude, final double longitude, final int hpe,
            final StreetAddress streetAddress, final IPLocationType type,
            final AccuracyIndicator accuracyIndicator) {
        // The timestamp given to the superclass is not what getTime reports, because the override
        // derives the time from _age.
        super(latitude, longitude, System.currentTimeMillis());
        _hpe = hpe;
        _streetAddress = streetAddress;
        _type = type;
        _accuracyIndicator = accuracyIndicator;

        _constructed = true;
    }

    @Override
    public String toString() {
        // The HPE is printed only when it is positive. A missing street address leaves a trailing
        // space instead of a new line.
        return super.toString() + (hasHPE() ? " +/-" + getHPE() + "m" : "") + " age="
                + getAge().getElapsed() + "ms" + " type=" + getType()
                + (_streetAddress != null ? "\n" + _streetAddress : " ");
    }

    @Override
    public long getTime() {
        // For example, a current time of 50,000 ms and an age of 3,000 ms give 47,000 ms. This
        // stays at the creation moment as the clock advances.
        return System.currentTimeMillis() - _age.getElapsed();
    }

    public Timer getAge() {
        return _age;
    }

    public boolean hasHPE() {
        // An HPE of zero or less counts as no accuracy, and callers skip setting it.
        return _hpe > 0;
    }

    public int getHPE() {
        return _hpe;
    }

    public StreetAddress getStreetAddress() {
        return _streetAddress;
    }

    public IPLocationType getType() {
        return _type;
    }

    public AccuracyIndicator getAccuracyIndicator() {
        return _accuracyIndicator;
    }

    /**
     * This setter and the three below it throw UnsupportedOperationException after construction,
     * and delegate to the superclass only before construction ends.
     */
    @Override
    public void setLatitude(double latitude) {
        if (_constructed) {
            throw new UnsupportedOperationException("latitude can't be changed after construction");
        }

        super.setLatitude(latitude);
    }

    @Override
    public void setLongitude(double longitude) {
        if (_constructed) {
            throw new UnsupportedOperationException("longitude can't be changed after construction");
        }

        super.setLongitude(longitude);
    }

    @Override
    public void setTime(long time) {
        if (_constructed) {
            throw new UnsupportedOperationException("time can't be changed after construction");
        }

        super.setTime(time);
    }

    @Override
    public void setAltitude(double altitude) {
        if (_constructed) {
            throw new UnsupportedOperationException("altitude can't be changed after construction");
        }

        super.setAltitude(altitude);
    }

}
