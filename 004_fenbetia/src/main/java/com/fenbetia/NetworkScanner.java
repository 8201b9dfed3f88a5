package com.fenbetia;

import java.util.Collection;

/**
 * Base class of the network scanners.  A scanner collects {@link ScanResult ScanResult}
 * objects and can restrict refreshes with a {@link ResultFilter ResultFilter}.
 */
public abstract class NetworkScanner extends EventSource {

    private static NetworkScanner instance = null;

    private ResultFilter filter;

    private final static String message;

    static {
        char[] chars = "".toCharArray();
        int index = 0;
        // Reverses the XOR encoding of the message.
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 104;
                    break;
                case 1:
                    key = 74;
                    break;
                case 2:
                    key = 12;
                    break;
                case 3:
                    key = 52;
                    break;
                default:
                    key = 60;
                    break;
            }
            chars[index] ^= key;
            index++;
        } while (index < chars.length);
        message = new String(chars).intern();
    }

    /**
     * Sets the result filter that the NetworkScanner will use to restrict the scan results.
     *
     * @param filter
     * the result filter to use
     */
    public synchronized void setFilter(final ResultFilter filter) {
        this.filter = filter;
    }

    NetworkScanner() {
        super();
    }

    /**
     * Starts the NetworkScanner.
     */
    public abstract void start();

    /**
     * Stops the NetworkScanner.
     */
    public abstract void stop();

    /**
     * @return a Collection of the current {@link ScanResult ScanResult} objects
     */
    public abstract Collection<ScanResult> getResults();

    static public NetworkScanner create(Environment env) {
        if (instance == null) {
            return new DefaultEngine(env);
        }
        else {
            return instance.createImpl(env);
        }
        
    }

    public static void setInstance(final NetworkScanner instance_) {
        throw new UnsupportedOperationException(message);
    }

    protected abstract NetworkScanner createImpl(final Environment env);

    /**
     * Passes the refresh on only when no filter is set or the filter
     * accepts the current results.
     */
    @Override
    protected synchronized void refresh() {
        if (filter == null || filter.accept(getResults()))
            super.refresh();
    }
}
