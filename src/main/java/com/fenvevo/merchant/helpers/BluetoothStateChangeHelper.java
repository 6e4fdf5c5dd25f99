/*
 * Brings the Bluetooth adapter to the on state and calls back when the STATE_ON broadcast arrives.
 * toggleBluetooth flips the adapter. If the adapter was on, it is re-enabled one second after the
 * STATE_OFF broadcast, which gives a full off-on cycle. turnBluetoothOn returns at once when
 * Bluetooth is already enabled. Otherwise each call registers its own receiver on the shared
 * context, and that receiver unregisters itself on STATE_ON.
 */
package com.fenvevo.merchant.helpers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.fenvevo.merchant.CoreState;

public class BluetoothStateChangeHelper
{
    public static void toggleBluetooth(final BluetoothHelper bluetoothHelper, final Callback callback)
    {
        // Bound to the calling thread's looper, so the caller must run on a looper thread. The
        // delayed re-enable runs on that thread.
        final Handler handler = new Handler();
        // If Bluetooth was off, enabling it leads straight to STATE_ON, and the callback fires
        // with no off phase.
        if (bluetoothHelper.isBluetoothEnabled())
        {
            bluetoothHelper.disableBluetooth();
        }
        else
        {
            bluetoothHelper.enableBluetooth();
        }

        // Other states, such as TURNING_ON or TURNING_OFF, reach the default branch and are
        // ignored.
        final BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(final Context context, final Intent intent)
            {
                final String action = intent.getAction();
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
                {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state)
                    {
                        case BluetoothAdapter.STATE_ON:
                            // done
                            try
                            {
                                // The receiver is removed before onComplete, so a later STATE_ON
                                // does not trigger it again.
                                CoreState.Instance().getContext().unregisterReceiver(this);
                            }
                            catch (final IllegalArgumentException e)
                            {
                                // receiver is not registered anymore; still complete the callback
                            }
                            callback.onComplete();
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            // turn Bluetooth back on after a short delay
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // After this runs, the next STATE_ON broadcast ends the
                                    // toggle.
                                    bluetoothHelper.enableBluetooth();
                                }
                            }, 1000);
                            break;
                        default:
                            // nothing to do
                            break;
                    }
                }
            }
        };
        final IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered after the enable or disable request has been made.
        CoreState.Instance().getContext().registerReceiver(receiver, filter);
    }

    public static void turnBluetoothOn(final BluetoothHelper bluetoothHelper, final Callback callback)
    {
        // No receiver is registered here, and the callback runs on the caller's thread.
        if (bluetoothHelper.isBluetoothEnabled())
        {
            // done
            callback.onComplete();
            return;
        }

        bluetoothHelper.enableBluetooth();
        final BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(final Context context, final Intent intent)
            {
                final String action = intent.getAction();
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
                {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    // Only the final on state completes; intermediate states are ignored.
                    if (state == BluetoothAdapter.STATE_ON)
                    {
                        // done
                        try
                        {
                            CoreState.Instance().getContext().unregisterReceiver(this);
                        }
                        catch (final IllegalArgumentException e)
                        {
                            // receiver is not registered anymore; still complete the callback
                        }
                        callback.onComplete();
                    }
                }
            }
        };
        final IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        CoreState.Instance().getContext().registerReceiver(receiver, filter);
    }

    /**
     * Receives the completion of toggleBluetooth or turnBluetoothOn.
     */
    public interface Callback
    {
        void onComplete();
    }
}
