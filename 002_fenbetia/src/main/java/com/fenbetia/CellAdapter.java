package com.fenbetia;

import java.util.List;

/** Service for obtaining cell tower information */
public abstract class CellAdapter extends BaseAdapter {
    /** The null cell adapter */
    public static final CellAdapter NULL_CELL_ADAPTER = new NullAdapter();

    /**
     * Returns a cell adapter for the given settings. If an adapter has been installed, the
     * request is delegated to its {@link #createAdapter} method; otherwise to
     * {@link AdapterFactory}.
     *
     * @param settings the settings to use for this adapter
     * @return a cell adapter instance
     * @throws LocationException if the cell adapter cannot be instantiated
     */
    public static CellAdapter create(Settings settings) throws LocationException {
        return adapter == null ? AdapterFactory.createAdapter(settings) :
         adapter.createAdapter(settings);
    }

    /**
     * Installing a custom cell adapter is not supported.
     *
     * @param adapter the cell adapter to install
     * @throws UnsupportedOperationException always
     */
    public static void setAdapter(CellAdapter adapter) {
        throw new UnsupportedOperationException(vm_name_prev);
    }

    /**
     * Creates a new cell adapter. Called by {@link #create} on the installed adapter.
     *
     * @param settings the settings to use for this adapter
     * @return a cell adapter instance
     * @throws LocationException if the cell adapter cannot be instantiated
     */
    protected abstract CellAdapter createAdapter(Settings settings) throws LocationException;

    /** Returns a brief name for the adapter. */
    public abstract String getName();

    /** Installed cell adapter, or null for AdapterFactory to instantiate it */
    private static CellAdapter adapter = null;

    /** The message to supply the unsupported operation exception in setAdapter. */
    private static final String vm_name_prev = decode("");

    /** Decodes an XOR-obfuscated string constant. */
    private static String decode(String str) {
        char[] chars = str.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            int key;

            switch (i % 5) {
                case 0:
                    key = 109;
                    break;
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 120;
                    break;
                case 3:
                    key = 11;
                    break;
                default:
                    key = 71;
                    break;
            }

            chars[i] ^= key;
        }

        return new String(chars).intern();
    }

    /**
     * Request cell information associated with this device.
     *
     * @return true if the request was accepted; false if the request won't be serviced
     */
    public abstract boolean requestUpdate(boolean useGps);

    /**
     * Start the cell adapter.
     *
     * @throws LocationException if there is a fatal error preventing the adapter from operating
     */
    public abstract void start() throws LocationException;

    /** Stop the cell adapter and allow it to free its resources. */
    public abstract void stop();

    public abstract void updateCells(List<CellRecord> cells);
}
