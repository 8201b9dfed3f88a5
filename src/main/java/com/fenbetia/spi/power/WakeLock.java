package com.fenbetia.spi.power;

import com.fenbetia.spi.Environment;
import com.fenbetia.utils.AbstractEventSource;

/**
 * Represents a lock that can be acquired by an Android application to prevent
 * the system from going to sleep. An application must hold the lock while
 * it is performing work in order to prevent a sleep from interrupting said
 * work.
 * 
 * You must call release in order for the phone to sleep, failure to do so 
 * will cause battery drain.
 * 
 * acquireAfter() sets an alarm that acquires the lock once the given
 * timeout has passed; listeners are notified when the alarm fires.
 */

public abstract class WakeLock extends AbstractEventSource
{
    /**
     * Acquires the wake lock and prevents the phone from sleeping.
     * Failure to call release afterwards will consume your battery.
     */
    public abstract void acquire();

    /**
     * Releases the wake lock.
     * You must call this method or the phone will not be able to sleep.
     */
    public abstract void release();
    
    /**
     * Sets an alarm that acquires the wake lock once the given timeout
     * has passed.
     * 
     * @param timeout
     *        number of milliseconds in the future to set the alarm
     * @return true if the alarm was set and false if the lock is unavailable
     */
    public abstract boolean acquireAfter(long timeout);

    /**
     * Shuts down this wake lock.
     * Releases the wake lock if it is currently held and causes
     * any future acquire calls to do nothing.
     */
    public abstract void destroy();

    /**
     * virtual constructor.
     * returns a new instance of the WakeLock class with the given parameters.
     * 
     * @param environment
     *        an Environment object
     * @return a new instance of the WakeLock class with the given parameters
     */
    public abstract WakeLock clone(Environment environment);

    /**
     * Returns a WakeLock object with the context
     * set for the given Environment object
     * 
     * @param environment
     *        Environment object giving XPS context
     * @return a WakeLock object
     */
    public static WakeLock getWakeLock(Environment environment)
    {
        if (_prototype == null) {
            return new WakeLockImpl(environment);
        }
        else {
            return _prototype.clone(environment);
        }
    }

    /**
     * Set the prototype object to copy from when calling getWakeLock
     * 
     * @param prototype
     *        the prototype to use as a copy
     */
    public static void setPrototype(WakeLock prototype)
    {
        _prototype = prototype;
    }
    
    private static WakeLock _prototype = null;
    
}
