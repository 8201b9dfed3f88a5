/*
 * Chooses the concrete CellAdapter for the device: it checks that a telephony service exists, then
 * picks an implementation from the phone type and the platform API level.
 */
package com.fenbetia.spi.cell;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.fenbetia.spi.AndroidEnvironment;
import com.fenbetia.spi.Environment;

final class CellAdapterImpl {
    /**
     * Get the cell adapter suited to the phone type and platform version.
     * 
     * @throws CellNotAvailableException
     *             if there's no telephony service
     */
    public static CellAdapter getInstance(Environment env)
            throws CellNotAvailableException {

        Context context = ((AndroidEnvironment) env).getContext();
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager == null) {
            throw new CellNotAvailableException("no cell adapter found");
        }

        // Only CDMA phones on API level 17 or later get JBMR1CellAdapter; GSM phones, phones with
        // no radio type and older platforms all get EclairMR1CellAdapter.
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return new JBMR1CellAdapter(env);
        } else {
            return new EclairMR1CellAdapter(env);
        }
    }
}
