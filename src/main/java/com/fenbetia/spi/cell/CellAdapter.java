package com.fenbetia.spi.cell;

import com.fenbetia.spi.Environment;
import com.fenbetia.utils.AbstractEventSource;

import java.util.List;

/**
 * Cell adapters are event sources. Listeners are notified when a scan completes or the cell data
 * changes.
 */
public abstract class CellAdapter extends AbstractEventSource {

    /**
     * Create a CellAdapter for the specified environment.
     * 
     * @throws CellNotAvailableException
     *             iff environment does not allow for obtaining a cell adapter
     */
    public static CellAdapter getCellAdapter(Environment env)
            throws CellNotAvailableException {
        // With no prototype set, the platform adapter is chosen from the phone type. Otherwise
        // every call clones the prototype.
        if (_prototype == null) {
            return CellAdapterImpl.getInstance(env);
        }

        return _prototype.clone(env);
    }

    /** set the prototype cell adapter, used for cloning */
    public static void setPrototype(CellAdapter adapter) {
        _prototype = adapter;
    }

    /**
     * Return true if the CellAdapter is open
     */
    public abstract boolean isOpen();

    /**
     * Open the CellAdapter.
     */
    public abstract void open() throws CellNotAvailableException;

    /**
     * Close the CellAdapter.
     */
    public abstract void close();

    /**
     * Return a description of the CellAdapter (for debugging)
     */
    public abstract String description();

    /**
     * Start a cell scan.
     * 
     * @param forceUpdate
     *            true if listeners should be notified even if the cell info
     *            has not changed.
     * @return true if the scan was started
     */
    public abstract boolean startScan(boolean forceUpdate);

    /**
     * Gets the list of cell towers that the adapter has scanned.
     * 
     * @param towers
     *            a list to which the scanned towers are added.
     */
    public abstract void getScannedCellTowers(List<ScannedCellTower> towers);

    /**
     * Builds a new adapter of the same kind for env. Implementations may return an existing
     * instance instead.
     */
    protected abstract CellAdapter clone(Environment env)
            throws CellNotAvailableException;

    /** a cell adapter that does nothing */
    public static final CellAdapter NULL_CELL_ADAPTER = new CellAdapter() {
        @Override
        public boolean isOpen() {
            return false;
        }

        @Override
        public void open() throws CellNotAvailableException {
            // NULL_CELL_ADAPTER is never 'open'
        }

        @Override
        public void close() {
            // NULL_CELL_ADAPTER is never 'open'
        }

        @Override
        public boolean startScan(boolean forceUpdate) {
            return false; // not listening for cell changes
        }

        @Override
        public void getScannedCellTowers(List<ScannedCellTower> towers) {
        }

        @Override
        public String description() {
            return "NULL_CELL_ADAPTER";
        }

        @Override
        protected CellAdapter clone(Environment env) {
            // prevent cloning
            return this;
        }
    };

    /**
     * Null means no prototype, so getCellAdapter uses CellAdapterImpl.
     */
    private static CellAdapter _prototype = null;
}
