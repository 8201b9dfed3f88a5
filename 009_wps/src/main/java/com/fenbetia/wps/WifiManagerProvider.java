/*
 * Fetches the Android WifiManager system service as a Callable: each call asks
 * ContextHolder.getContext for the held context and looks up the service under a name stored in
 * encoded form.
 */
package com.fenbetia.wps;

import android.net.wifi.WifiManager;

import java.util.concurrent.Callable;

/**
 * Returns WifiManager system service
 */
final class WifiManagerProvider implements Callable<WifiManager>
{
	final ContextHolder context;

	@Override
	public WifiManager call() throws Exception {
		// The result is cast to WifiManager, so a service of another type throws
		// ClassCastException from call.
		return (WifiManager) ContextHolder.getContext(context).getSystemService(strings);
	}

	private WifiManagerProvider(ContextHolder context)
	{
		this.context = context;
	}

	WifiManagerProvider(ContextHolder context, AccessTag tag)
	{
		this(context);
	}

    private static final String strings = decode("");

    // strings are stored XOR-encoded
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        // Each char is XORed with a key chosen by its index modulo 5; indexes 3 and 4 share the
        // same key, and the decoded name is interned.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 122;
                    break;
                case 1:
                    key = 65;
                    break;
                case 2:
                    key = 125;
                    break;
                case 3:
                    key = 3;
                    break;
                default:
                    key = 3;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
