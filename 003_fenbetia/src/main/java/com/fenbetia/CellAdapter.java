/*
 * Defines the abstract contract for adapters that supply cell information, and extends
 * EventSourceBase so each adapter can notify an assigned EventSink. The static create method picks
 * the factory: while the private cellAdapter field is null it delegates to
 * DefaultCellAdapter.createAdapter, otherwise to the stored adapter's createAdapter.
 * setCellAdapter throws instead of storing, and the static block builds its message once at class
 * load.
 */
package com.fenbetia;

import java.util.List;

/**
 * Base class for adapters that supply cell information.
 */

public abstract class CellAdapter extends EventSourceBase
{
    public abstract boolean isActive();

    public abstract void start() throws ServiceException;

    public abstract void stop();

    public abstract String getCellInfo();

    public abstract boolean setActive(final boolean dontFind);

    public abstract void setCells(final List<Cell> cells);

    protected abstract CellAdapter createAdapter(final CellConfig config)
        throws ServiceException;

    public static CellAdapter create(final CellConfig config)
        throws ServiceException
    {
        // When no adapter is stored, the default factory runs.
        return (cellAdapter == null ? DefaultCellAdapter.createAdapter(config) : cellAdapter.
        createAdapter(config));
    }

    public static void setCellAdapter(final CellAdapter cellAdapter)
    {
        throw new UnsupportedOperationException(errorMessage);
    }

    public static final CellAdapter NULL_CELL_ADAPTER = new NullCellAdapter();

    private static CellAdapter cellAdapter = null;

    private static final String errorMessage;

    // decodes the message by XOR with a repeating five-value key
    static {
        char[] chars = "".toCharArray();

        for (int i = 0; i < chars.length; i++) {
            int key;

            // The key follows the character's position mod 5, so position 7 uses key 0x59 and
            // position 10 uses 0x06.
            switch (i % 5) {
            case 0:
                key = 0x06;
                break;

            case 1:
                key = 0x30;
                break;

            case 2:
                key = 0x59;
                break;

            case 3:
                key = 0x4e;
                break;

            default:
                key = 0x0c;
                break;
            }

            chars[i] ^= key;
        }

        // Interning yields the canonical pooled instance.
        errorMessage = new String(chars).intern();
    }
}
