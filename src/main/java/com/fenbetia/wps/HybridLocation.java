package com.fenbetia.wps;

import com.fenbetia.spi.HasAge;
import com.fenbetia.spi.Timer;
import com.fenbetia.spi.wifi.ScannedAccessPoint;
import com.fenbetia.utils.Algorithms;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A location as the positioning code handles it: a {@link WPSLocation} with an elapsed-clock age
 * and flags telling which optional values were set. A fresh instance has no position (isNull).
 */
public class HybridLocation extends WPSLocation implements HasAge, Cloneable
{
    private static final long serialVersionUID = 4137395628940386121L;

    /**
     * Orders GPS fixes by age (youngest first), then time, latitude and longitude, so one fix seen
     * in several scans compares as 0. Fixes must have an age.
     */
    public static final Comparator<HybridLocation> GPS_COMPARATOR = new Comparator<HybridLocation>()
    {
        public int compare(HybridLocation lhs, HybridLocation rhs)
        {
            int r = HasAge.COMPARATOR.compare(lhs, rhs);
            if (r == 0) r = TimeComparator.compare(lhs, rhs);
            if (r == 0) r = LatitudeComparator.compare(lhs, rhs);
            if (r == 0) r = LongitudeComparator.compare(lhs, rhs);
            return r;
        }
    };

    @SuppressWarnings("deprecation")
    public HybridLocation()
    {
        super();
    }

    public Timer getAge()
    {
        return _age;
    }

    public void setAge(Timer age)
    {
        _age = age;
    }

    /**
     * The satellite count is the NSat count of the location.
     */
    public int getSatellites()
    {
        return getNSat();
    }

    public void setSatellites(int satellites)
    {
        setNSat(satellites);
    }

    @Override
    public void setLatitude(double latitude)
    {
        super.setLatitude(latitude);
        _hasLatitude = true;
    }

    @Override
    public void setLongitude(double longitude)
    {
        super.setLongitude(longitude);
        _hasLongitude = true;
    }

    /**
     * An unset time reads as 0, so copying one (as StationarySmoothing does) leaves the time unset.
     */
    @Override
    public void setTime(long time)
    {
        super.setTime(time);
        _hasTime = time != 0;
    }

    @Override
    public void setHPE(int hpe)
    {
        super.setHPE(hpe);
    }

    @Override
    public void setSpeed(double speed)
    {
        super.setSpeed(speed);
        _hasSpeed = true;
    }

    @Override
    public void setBearing(double bearing)
    {
        super.setBearing(bearing);
        _hasBearing = true;
    }

    @Override
    public void setNCell(int ncell)
    {
        super.setNCell(ncell);
    }

    public boolean hasLatitude()
    {
        return _hasLatitude;
    }

    public boolean hasLongitude()
    {
        return _hasLongitude;
    }

    public boolean hasTime()
    {
        return _hasTime;
    }

    public boolean hasSpeed()
    {
        return _hasSpeed;
    }

    public boolean hasBearing()
    {
        return _hasBearing;
    }

    /**
     * Stationary means a speed of 0, so the state is known once a speed is.
     */
    public boolean hasStationary()
    {
        return _hasSpeed;
    }

    /**
     * Speed below {@link Tunables#getLowVelocity()}; call only when hasSpeed.
     */
    public boolean isLowSpeed()
    {
        return getSpeed() < Tunables.getLowVelocity();
    }

    /**
     * No position at all: neither latitude nor longitude was set.
     */
    public boolean isNull()
    {
        return !_hasLatitude && !_hasLongitude;
    }

    /**
     * A satellite fix: satellites and no APs, cells or location areas.
     */
    public boolean isGPS()
    {
        return getNSat() > 0 && getNAP() == 0 && getNCell() == 0 && getNLac() == 0;
    }

    /**
     * No access point was used.
     */
    public boolean isCellBased()
    {
        return getNAP() == 0;
    }

    /**
     * Only location areas were used.
     */
    public boolean isLac()
    {
        return getNAP() == 0 && getNCell() == 0 && getNLac() > 0;
    }

    /**
     * Locations are never extrapolated here.
     */
    public boolean isExtrapolated()
    {
        return false;
    }

    /**
     * A Wi-Fi location within {@link Tunables#getMaxHPE()}, as AbstractWPS reports at once.
     */
    public boolean isGood()
    {
        return !isCellBased() && getHPE() <= Tunables.getMaxHPE();
    }

    /**
     * A Wi-Fi or GPS location within {@link Tunables#getMaxHPE()}; cell and LAC ones are not.
     */
    public boolean isAdequate()
    {
        return (!isCellBased() || isGPS()) && getHPE() <= Tunables.getMaxHPE();
    }

    /**
     * Takes the age of the youngest AP or cell of the scan, if it has any.
     */
    public void updateAgeBasedOn(Scan scan)
    {
        final Timer age = youngest(scan);
        if (age != null) _age = age;
    }

    /**
     * Grows the HPE by the distance one could travel ({@link Tunables#getApFilterDistancePerSecond()})
     * from this location's age until the scan's youngest AP.
     */
    public void updateHpeBasedOnApAge(Scan scan)
    {
        final List<ScannedAccessPoint> aps = scan.getAPs();
        if (_age == null || aps.isEmpty()) return;

        final long elapsed = _age.getElapsed(Algorithms.findYoungest(aps).getAge());
        if (elapsed > 0) {
            setHPE(getHPE() + (int) Math.round(elapsed / 1000.0 * Tunables.getApFilterDistancePerSecond()));
        }
    }

    private static Timer youngest(Scan scan)
    {
        final List<HasAge> beacons = new ArrayList<HasAge>(scan.getAPs());
        beacons.addAll(scan.getCells());
        return beacons.isEmpty() ? null : Algorithms.findYoungest(beacons).getAge();
    }

    @Override
    public HybridLocation clone()
    {
        return (HybridLocation) super.clone();
    }

    private Timer _age;
    private boolean _hasLatitude;
    private boolean _hasLongitude;
    private boolean _hasTime;
    private boolean _hasSpeed;
    private boolean _hasBearing;
}
