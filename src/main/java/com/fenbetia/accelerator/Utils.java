/*
 * Static helpers: converting between Date and whole epoch seconds, intersecting and subtracting
 * sets, argument checks that throw, and tests on a HybridLocation's age and quality.
 */
package com.fenbetia.accelerator;

import android.os.Looper;

import com.fenbetia.spi.Timer;
import com.fenbetia.wps.HybridLocation;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

final class Utils
{
    static Looper getDefaultLooper()
    {
        // if the calling thread doesn't have a looper use the application's looper instead
        return Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
    }

    static long secondsFromEpoch(Timer timer)
    {
        // Subtracting the timer's elapsed time gives the moment the timer started; e.g. now at
        // 1,000,000 ms with 40,000 ms elapsed gives 960 seconds.
        return (new Date().getTime() - timer.getElapsed()) / 1000L;
    }

    static Date dateFromSeconds(long seconds)
    {
        return new Date(seconds * 1000L);
    }

    static Date dateFromSecondsOrNull(Long seconds)
    {
        if (seconds == null) {
            return null;
        }

        return dateFromSeconds(seconds);
    }

    static long dateToSeconds(Date date)
    {
        return date.getTime() / 1000L;
    }

    static long secondsDiff(Date d1, Date d2)
    {
        // Integer division truncates toward zero, so a 1.5 second difference gives 1 and -1.5
        // gives -1.
        return (d1.getTime() - d2.getTime()) / 1000L;
    }

    static long timeNowSeconds()
    {
        return System.currentTimeMillis() / 1000L;
    }

    static <T> Set<T> intersect(Set<T> a, Set<T> b)
    {
        // Works on a copy, so neither input set is modified.
        Set<T> overlap = new HashSet<T>(a);
        overlap.retainAll(b);
        return overlap;
    }

    static <T> Set<T> subtract(Set<T> a, Set<T> b)
    {
        Set<T> result = new HashSet<T>(a);
        result.removeAll(b);
        return result;
    }

    static void checkNull(Object value, String name)
    {
        if (value == null) {
            throw new NullPointerException(name + " must not be null");
        }
    }

    static void checkEmptyString(String value, String name)
    {
        if (value == null || value.length() <= 0) {
            throw new IllegalArgumentException(name + " must not be null or empty");
        }
    }

    static boolean isGood(HybridLocation location)
    {
        // The null and age test runs first, so isGood is only asked of non-null locations at most
        // 60 seconds old.
        return locationWithin(location, MAX_GOOD_NEARBY_LOCATION_AGE) && location.isGood();
    }

    static boolean locationWithin(HybridLocation location, int age)
    {
        // The limit is inclusive: an elapsed age of exactly 60000 with age 60000 counts as within.
        return !location.isNull() && location.getAge().getElapsed() <= age;
    }

    // the maximum age in milliseconds of a location in order to be considered good
    private static final int MAX_GOOD_NEARBY_LOCATION_AGE = 60 * 1000;
}
