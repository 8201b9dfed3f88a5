/*
 * Tracks whether the device runs on battery or external power by listening for the battery-changed
 * broadcast between open() and close(). The receiver maps the plugged extra to a Source, stores it
 * under the object's monitor and fires an event to listeners. getSource() reads the same field
 * under that monitor. Before the first broadcast and after close() the source is UNKNOWN.
 */
package com.fenbetia.spi.power;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.fenbetia.spi.AndroidEnvironment;
import com.fenbetia.spi.Environment;
import com.fenbetia.spi.logging.Logger;

public final class PowerStatusImpl extends PowerStatus
{
    private final Logger   _logger = Logger.getLogger(PowerStatusImpl.class);

    private Context        _context;

    // should be accessed when synchronized on 'this'
    private Source         _source;

    private BroadcastReceiver _receiver;

    @Override
    public void open()
    {
        // A second open() is ignored, so at most one receiver is registered per instance.
        if (_receiver != null)
        {
            _logger.debug("already open");
            return;
        }

        _receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                try {
                    // -1 marks a missing extra and falls to the default branch, giving UNKNOWN; 0
                    // means unplugged, giving BATTERY.
                    final int plugged =
                        intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

                    synchronized (PowerStatusImpl.this) {
                        switch (plugged) {
                        case 0:
                            _source = Source.BATTERY;
                            break;

                        case BatteryManager.BATTERY_PLUGGED_AC:
                        case BatteryManager.BATTERY_PLUGGED_USB:
                        case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                            _source = Source.EXTERNAL;
                            break;

                        default:
                            _source = Source.UNKNOWN;
                            break;
                        }
                        if (_logger.isDebugEnabled()) {
                            _logger.debug("power source is now " + _source.name());
                        }
                        // Listeners are notified while the monitor is still held, so a listener
                        // that calls getSource() on this thread sees the new value.
                        event();
                    }
                }
                catch (Throwable e)
                {
                    _logger.debug("exception in onReceive()", e);
                }
            }
        };

        // Reset before registering, because the sticky battery broadcast can deliver a value right
        // after registration.
        _source = Source.UNKNOWN;
        IntentFilter batteryLevelFilter =
            new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        _context.registerReceiver(_receiver, batteryLevelFilter);
    }
    
    @Override
    public PowerStatus clone(Environment environment)
    {
        return new PowerStatusImpl(environment);
    }

    @Override
    public synchronized Source getSource()
    {
        return _source;
    }

    @Override
    public void close()
    {
        if (_receiver == null)
        {
            _logger.debug("already closed");
            return;
        }

        try
        {
            _context.unregisterReceiver(_receiver);
        }
        catch (Throwable e)
        {
            _logger.debug("error unregistering receiver", e);
        }
        finally
        {
            // Cleared in finally so the object counts as closed, and can be opened again, even if
            // unregistering threw.
            _receiver = null;
            _source = Source.UNKNOWN;
        }
    }

    public PowerStatusImpl(Environment environment)
    {
        // Requires an AndroidEnvironment; any other Environment throws ClassCastException here.
        _context = ((AndroidEnvironment)environment).getContext();
        _source = Source.UNKNOWN;
    }

}
