package com.fenbetia.spi.power;

import com.fenbetia.spi.Environment;
import com.fenbetia.utils.AbstractEventSource;

/**
 * Tracks the phone's power source (in particular, if it's
 * currently powered via the external power supply or via battery).
 * <p>
 * SPI implementers may supply their own PowerStatus implementation
 * through {@link #setPrototype(PowerStatus)}.
 */
public abstract class PowerStatus extends AbstractEventSource
{
    /**
     * The power source currently feeding the phone
     */
    public enum Source
    {
        /**
         * the phone is powered from an external power source (mains,
         * USB cable, etc.)
         */
        EXTERNAL,
        /**
         * the phone is running on battery power
         */
        BATTERY,
        /**
         * the power source is unknown
         */
        UNKNOWN;
    };

    /**
     * virtual constructor.
     * returns a new instance of the PowerStatus class with the given environment
     * 
     * @param environment
     *        an Environment object
     * @return a new instance of this class with the given environment
     */
    public abstract PowerStatus clone(Environment environment);

    /**
     * Open the power status reporting mechanism.
     * <p>
     * It is illegal for clients of this object to call methods other
     * than getSource() before calling open() or after calling
     * close().
     */

    public abstract void open();

    /**
     * Close the power status reporting mechanism.
     */

    public abstract void close();

    /**
     * Get the phone's current power source.  It is illegal to call
     * this method before calling open().
     * 
     * @return the power source
     */
    public abstract Source getSource();

    /**
     * Returns a PowerStatus object with the context
     * set for the given Environment object
     * 
     * @param environment
     *        Environment object giving application context
     * @return a PowerStatus object
     */
    public static PowerStatus getPowerStatus(Environment environment)
    {
        if (_prototype == null) {
            return new PowerStatusImpl(environment);
        }
        else {
            return _prototype.clone(environment);
        }
    }

    /**
     * Set the prototype object to copy from when calling getPowerStatus.
     * 
     * @param prototype
     *        the object to use as a prototype to copy from
     */
    public static void setPrototype(PowerStatus prototype)
    {
        _prototype = prototype;
    }
    
    private static PowerStatus _prototype = null;
    
}
