/*
 * Types that expose a MAC, with a shared comparator ordering them by MAC.
 */
package com.fenbetia.spi.wifi;

import java.util.Comparator;

public interface HasMAC
{
    MAC getMAC();

    public static Comparator<HasMAC> COMPARATOR = new Comparator<HasMAC>() {
        @Override
        public int compare(HasMAC object1, HasMAC object2)
        {
            // Throws if either getMAC returns null.
            return object1.getMAC().compareTo(object2.getMAC());
        }
    };
}
