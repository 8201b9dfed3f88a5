/*
 * Wraps a partial Android wake lock that can be taken now, or later by an alarm. acquireAfter()
 * registers a receiver once for a per-load alarm action and schedules an elapsed-realtime wakeup
 * alarm; when the alarm fires, the receiver acquires the lock and notifies listeners. A
 * SecurityException while creating, acquiring or releasing the lock sets it to null, after which
 * acquire and release do nothing and acquireAfter returns false. destroy() unregisters the
 * receiver, releases the lock and drops it.
 */
package com.fenbetia.spi.power;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import com.fenbetia.spi.AndroidEnvironment;
import com.fenbetia.spi.Environment;
import com.fenbetia.spi.logging.Logger;

import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WakeLockImpl extends WakeLock
{
    private final AndroidEnvironment _environment;
    private PowerManager.WakeLock    _lock;
    private BroadcastReceiver        _receiver;

    private static final Logger _logger = Logger.getLogger(WakeLockImpl.class);

    /**
     * The class name serves both as the wake lock tag and as the prefix of the alarm action.
     */
    private static final String  ACTION = WakeLockImpl.class.getName();

    /**
     * A random 64-bit hex suffix gives the alarm action a value that changes each time the class
     * loads, so only intents built from this field match the receiver's filter.
     */
    private static final String  ALARM_ACTION =
        ACTION + "." + Long.toHexString(new SecureRandom().nextLong());
    
    @Override
    public synchronized void acquire()
    {
        if (_lock == null) {
            return;
        }
        try {
            // The environment's work source is set before each acquire, so the held lock is
            // attributed to it.
            _lock.setWorkSource(_environment.getWorkSource());
            _lock.acquire();
        }
        catch (SecurityException e) {
            _logger.error("no permission to acquire wake lock", e);
            _lock = null;
        }
    }

    @Override
    public synchronized void release()
    {
        if (_lock == null) {
            return;
        }

        try {
            _lock.release();
        }
        catch (SecurityException e) {
            _logger.error("no permission to release wake lock", e);
            _lock = null;
        }
    }

    @Override
    public synchronized boolean acquireAfter(long timeout)
    {
        if (_lock == null) {
            return false;
        }

        // Registered on first use and kept until destroy(), so repeated calls reuse one receiver.
        if (_receiver == null) {
            _receiver = new AlarmHandler();
            _environment.getContext().registerReceiver(_receiver,
                new IntentFilter(ALARM_ACTION));
        }

        AlarmManager alarmManager =
             (AlarmManager) _environment.getContext().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ALARM_ACTION);
        // Limiting the intent to this app's package keeps the broadcast within the app.
        intent.setPackage(_environment.getContext().getPackageName());
        // Request code 0 and no flags give an equal PendingIntent on every call, so scheduling
        // again replaces any alarm still pending.
        PendingIntent alarmIntent =
            PendingIntent.getBroadcast(_environment.getContext(), 0, intent, 0);
        long now = SystemClock.elapsedRealtime();
        // The timeout is in milliseconds on the elapsed-realtime clock, which keeps counting
        // during sleep; with now 5000 and timeout 60000 the alarm is due at 65000.
        long when = now + timeout;
        // from KitKat on, use an exact alarm
        boolean requiresExact = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        if (requiresExact) {
            alarmManager.setExact(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                when,
                alarmIntent);
        } else {
            alarmManager.set(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                when,
                alarmIntent);
        }
        if (_logger.isDebugEnabled()) {
            // The wall-clock time for the log is the current time plus the same offset (when -
            // now), since the alarm itself is set on elapsed realtime.
            logAlarmDate("set " + (requiresExact ? "exact " : "") + "alarm to happen at",
                System.currentTimeMillis() + (when - now));
        }

        return true;
    }

    @Override
    public synchronized void destroy()
    {
        if (_receiver != null) {
            _environment.getContext().unregisterReceiver(_receiver);
            _receiver = null;
        }

        // Released before the field is cleared, because release() does nothing once _lock is null.
        release();

        _lock = null;
    }

    @Override
    public WakeLock clone(Environment environment)
    {
        return new WakeLockImpl(environment);
    }

    private final class AlarmHandler extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try {
                if (_logger.isDebugEnabled()) {
                    logAlarmDate("received alarm at", System.currentTimeMillis());
                }

                // acquire() synchronizes on the outer instance, so it waits for any acquireAfter()
                // or destroy() in progress; after destroy() it does nothing.
                acquire();
            }
            catch (Throwable e) {
                _logger.error("exception in onReceive", e);
            }
            finally {
                // Listeners are notified in finally, even when acquiring failed.
                event();
            }
        }
    }

    private void logAlarmDate(String what, long date)
    {
        DateFormat dateFormat = new SimpleDateFormat("MM-dd hh:mm:ss.SSS");
        _logger.debug(what + " " + dateFormat.format(new Date(date)));
    }

    public WakeLockImpl(Environment environment)
    {
        // Requires an AndroidEnvironment; any other Environment throws ClassCastException here.
        _environment = (AndroidEnvironment) environment;

        PowerManager pm =
            (PowerManager) _environment.getContext().getSystemService(Context.POWER_SERVICE);

        try
        {
            _lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ACTION);
            if (_lock != null)
            {
                // With reference counting off, one release() undoes any number of acquire() calls.
                _lock.setReferenceCounted(false);
            }
        }
        catch (SecurityException e)
        {
            _logger.error("no permission to create wake lock", e);
            _lock = null;
        }
    }
}
