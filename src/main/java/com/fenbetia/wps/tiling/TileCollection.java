package com.fenbetia.wps.tiling;

import com.fenbetia.spi.cell.ScannedCellTower;
import com.fenbetia.spi.logging.Logger;
import com.fenbetia.spi.wifi.ScannedAccessPoint;
import com.fenbetia.utils.Algorithms;
import com.fenbetia.utils.Predicate;
import com.fenbetia.utils.StatisticMath;
import com.fenbetia.wps.WPSAuthentication;
import com.fenbetia.wps.local.LocatedAPCollection;
import com.fenbetia.wps.local.LocatedCellTower;
import com.fenbetia.wps.local.PositioningFile;
import com.fenbetia.wps.local.PositioningFileCollection;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Implements a limited LRU cache of tile descriptors and associated map files
 *
 */
final class TileCollection {
    /**
     * Receives the sum of all tile sizes; callListener skips the call when that sum equals the
     * last one reported.
     */
    interface ISizeChangeListener {
	void sizeChanged(long totalSize);
    }

    private final Logger _logger;
    private final boolean _allowIntersecting;
    private long _maxDataSizeTotal;
    private final long _maxTotalFiles;
    private final PositioningFileCollection _files;
    private final List<TileEntry> _tiles;
    private ISizeChangeListener _listener;
    /**
     * Starts at -1 so the first callListener reports even a total of 0.
     */
    private long _lastSize;

    /**
     * @param authentication credentials
     */
    TileCollection(WPSAuthentication authentication, long maxDataSizeTotal, int maxOpenedFiles) {
	this(authentication, false, maxDataSizeTotal, maxOpenedFiles);
    }

    /**
     * @param authentication credentials
     */
    TileCollection(WPSAuthentication authentication, boolean allowIntersecting, long maxDataSizeTotal, int maxOpenedFiles) {
	// Integer.MAX_VALUE turns off the file-count limit; the debug messages treat that value as "no
	// limit".
	this(authentication, allowIntersecting, maxDataSizeTotal, maxOpenedFiles, Integer.MAX_VALUE);
    }

    /**
     * @param authentication credentials
     */
    TileCollection(WPSAuthentication authentication, boolean allowIntersecting, long maxDataSizeTotal, int maxOpenedFiles, int maxTotalFiles) {
	if (maxDataSizeTotal < 0) {
	    throw new IllegalArgumentException("maxDataSizeTotal must not be negative");
	}

	if (maxOpenedFiles < 0) {
	    throw new IllegalArgumentException("maxOpenedFiles must not be negative");
	}

	_logger = Logger.getLogger(TileCollection.class);
	_allowIntersecting = allowIntersecting;
	_maxDataSizeTotal = maxDataSizeTotal;
	_maxTotalFiles = maxTotalFiles;
	_files = new PositioningFileCollection(authentication, maxOpenedFiles);
	_tiles = new LinkedList<TileEntry>();
	_listener = null;
	_lastSize = -1;
    }

    /**
     * Inserts a tile entry in the collection.
     *
     * @param index position at which the tile is inserted
     * @param newTile map tile descriptor
     */
    synchronized void add(int index,
			  TileInfo newTile) {
	// might not insert the tile if one with newer version already exists
	boolean shouldAddNewTile = true;
	// After the loop this holds either the equal entry or the newer intersecting entry that made
	// the new tile obsolete; the else branch at the end promotes that entry.
	TileEntry existing = null;

	// remove dated tiles from the collection
	for (Iterator<TileEntry> i = _tiles.iterator(); i.hasNext();) {
	    existing = i.next();
	    TileInfo existingTile = existing.tile;

	    // An identical tile is not inserted again; it is only promoted to the requested index.
	    if (existingTile.equals(newTile)) {
		if (_logger.isDebugEnabled()) {
		    _logger.debug("tile " + newTile + " already in collection");
		}

		shouldAddNewTile = false;
		break;
	    }
            else if(newTile.intersect(existingTile) && newTile.getType() == existingTile.getType()) {
		// found an intersecting tile
                if(newTile.getVersion() > existingTile.getVersion()
                   || newTile.getVersion() == existingTile.getVersion() && newTile.contains(existingTile)) {
		    // we need to make space for the new one, therefore remove the existing one(s)
		    if (_logger.isDebugEnabled()) {
			_logger.debug("tile " + existingTile.getId() + "_" + existingTile.getVersion() + " is replaced by " + newTile.getId() + "_" + newTile.getVersion());
		    }
		    // Reached when the new tile has a higher version, or the same version and a strictly
		    // shorter id prefix (new "12" v5 replaces "123" v5). Removal goes through the loop's
		    // iterator, so iteration continues and several older tiles can be replaced.
		    deleteTile(existing, i);
		    continue;
		}
                else {
		    if (_logger.isDebugEnabled()) {
			_logger.debug("tile " + newTile.getId() + "_" + newTile.getVersion() + " is older than existing " + existingTile.getId() + "_" + existingTile.getVersion());
		    }

		    // the new tile is obsolete, so its file is deleted
		    deleteFile(newTile.getFilePath());
		    // existing still points at the newer tile, which is promoted below instead.
		    shouldAddNewTile = false;
		    break;
		}
	    }
	}

	if (shouldAddNewTile) {
            // With intersection disallowed, no remaining tile of any type may overlap the new one.
            assert(_allowIntersecting || findIntersectingTile(_tiles, newTile) == null);

	    if (_logger.isDebugEnabled()) {
		_logger.debug("adding tile " + newTile.getId() + "_" + newTile.getVersion() + " to collection" +
                              " (" + (_tiles.size() + 1) + ")");
	    }

	    // Keeps the index within 0..size, e.g. 10 with 3 tiles becomes 3 (append) and -1 becomes
	    // 0.
	    int insertAt = StatisticMath.fixToRange(index, 0, _tiles.size());

            _tiles.add(insertAt, new TileEntry(newTile));

            // From here on existing is the new entry, not a matched one.
            existing = _tiles.get(insertAt);

	    String path = newTile.getFilePath();

	    // open this tile - this might bump an older one off the list
	    existing.file = _files.add(index, path);
	    // A null file means it could not be opened; the entry is dropped and its file deleted from
	    // disk.
	    if (existing.file == null) {
		// if the PFR coundn't be opened, delete the tile
		_logger.warn("failed to open " + path + ", deleting the file...");
		deleteTile(existing);
		return;
	    }

	    // Eviction may remove the new tile itself; a remaining total of 0 is taken to mean that
	    // happened.
	    long totalSize = boundTotalSize();

            // Called after eviction so the listener sees the final size; the per-deletion calls
            // are deduplicated by _lastSize.
            callListener();
	    if (totalSize == 0) {
		if (_logger.isDebugEnabled()) {
		    _logger.debug("max total size of " + (_maxDataSizeTotal / 1024) + "KB" + (_maxTotalFiles == Integer.MAX_VALUE ? "" : (" and max total files of " + _maxTotalFiles)) + " was too small to add the tile " + newTile);
		}
		return;
	    }

	    // Every surviving entry holds an open file here.
	    assert _files.size() == _tiles.size();

	    if (_logger.isDebugEnabled()) {
		_logger.debug("added tile " + newTile + ". " + _tiles.size() + " tiles " + (_maxTotalFiles == Integer.MAX_VALUE ? "" : ("/ " + _maxTotalFiles + " tiles ")) + (totalSize / 1024) + "KB / " + (_maxDataSizeTotal / 1024) + "KB");
	    }
	} else if (!_files.promote(index, existing.file)) {
	    // the existing tile couldn't be promoted, so it is deleted
	    if (_logger.isWarnEnabled()) {
		_logger.warn("couldn't promote " + existing.tile + ", deleting the file");
	    }
	    // Cleared first so deleteTile does not ask the file collection to remove a file it failed
	    // to promote.
	    existing.file = null;
	    deleteTile(existing);
	}
    }

    /**
     * Find and return the first PFR that
     * contains one or more of the requested APs with the specified types.
     *
     * @param scannedAPs scanned APs
     * @param locatedAPs located APs
     * @param checkRecentOnly if <code>true</code> only the most recent tile will be checked
     * @param apTypes AP types that this tile collection is looking for
     * @return return PFR if one was found, null otherwise
     */
    synchronized TileInfo get(List<ScannedAccessPoint> scannedAPs,
			      LocatedAPCollection locatedAPs,
			      boolean checkRecentOnly,
			      Set<PositioningFileCollection.ApType> apTypes) {
	List<PositioningFile> brokenFiles = new ArrayList<PositioningFile>();
	// Files found corrupt during the search are removed from _tiles and disk before the hit is
	// mapped back to a tile.
	PositioningFile mainFile = _files.get(scannedAPs, locatedAPs, brokenFiles, checkRecentOnly, apTypes);

	deleteBrokenTiles(brokenFiles);

	// A hit is moved to the front of _tiles.
	return findFile(mainFile);
    }

    /**
     * Find and return the first PFR that
     * contains one or more of the requested cells.
     *
     * @param scannedCells scanned cells
     * @param locatedCells located cells
     * @return return PFR if one was found, null otherwise
     */
    synchronized TileInfo get(List<ScannedCellTower> scannedCells,
			      List<LocatedCellTower> locatedCells) {
	List<PositioningFile> brokenFiles = new ArrayList<PositioningFile>();
	PositioningFile mainFile = _files.get(scannedCells, locatedCells, brokenFiles);

	deleteBrokenTiles(brokenFiles);

	return findFile(mainFile);
    }

    /**
     * Find a tile that intersects this tile of the same type
     *
     * @return the tile if found, null if not
     */
    synchronized TileInfo findIntersectingTileOfSameType(TileInfo newTile) {
	// Returns the first match in _tiles order, so the most recently used tile is found first.
	Iterator<TileEntry> it = Algorithms.iterateIf(_tiles, Algorithms.And.apply(new TileIntersectPredicate(newTile), new TileSameTypePredicate(newTile))).iterator();
	return it.hasNext() ? it.next().tile : null;
    }

    /**
     * Returns the maximum size of all tiles
     *
     * @return the max tile size limit
     */
    synchronized long getMaxTileSize() {
	// This is the limit for all tiles together, not for a single tile.
	return _maxDataSizeTotal;
    }

    /**
     * Sets the maximum size of all tiles
     *
     * @param maxDataSizeTotal the new max tile size limit
     */
    synchronized void setMaxDataSizeTotal(long maxDataSizeTotal) {
	if (maxDataSizeTotal < 0) {
	    throw new IllegalArgumentException("maxDataSizeTotal must not be negative");
	}

	// Only a smaller limit can leave the total over quota, so raising it evicts nothing.
	boolean sizeDecreased = maxDataSizeTotal < _maxDataSizeTotal;
	_maxDataSizeTotal = maxDataSizeTotal;

	if (sizeDecreased) {
	    boundTotalSize();
	}
    }

    /**
     * Specifies a listener that's called each time a tile is added to or removed from the cache
     *
     * @param listener a listener, or <code>null</code> to erase previously installed listener
     */
    synchronized void setListener(ISizeChangeListener listener) {
	_listener = listener;
    }

    // Delete tiles that cannot be positioned against this set of APs
    synchronized void purge(List<ScannedAccessPoint> aps,
			    Set<PositioningFileCollection.ApType> allowedTypes) {
	_files.purge(aps, allowedTypes);
    }

    private TileInfo findIntersectingTile(List<TileEntry> tiles, TileInfo newTile) {
	Iterator<TileEntry> it = Algorithms.iterateIf(tiles, new TileIntersectPredicate(newTile)).iterator();
	return it.hasNext() ? it.next().tile : null;
    }

    private List<TileEntry> findIntersectingTiles(List<TileEntry> tiles, TileInfo newTile) {
	return Algorithms.createList(Algorithms.iterateIf(tiles, new TileIntersectPredicate(newTile)));
    }

    /**
     * Returns how many front tiles count as main and are protected from size-based eviction: 0
     * when empty, 1 (the front tile) without intersection. With intersection, later tiles
     * overlapping the front tile in any type are also promoted to file positions 1, 2, ...; e.g.
     * front "12" with "123", "45", "124" gives 3.
     */
    private int promoteMainTiles() {
	if (_tiles.isEmpty()) {
	    return 0;
	}
	else if(!_allowIntersecting) {
	    return 1;
	}
	else {
	    // The sublist skips the front tile so it is not counted twice.
	    List<TileEntry> mainTiles = findIntersectingTiles(_tiles.subList(1, _tiles.size()), _tiles.get(0).tile);
	    int index = 1;
	    for(TileEntry tile : mainTiles) {
		_files.promote(index, tile.file);
		index++;
	    }
	    return mainTiles.size() + 1;
	}
    }

    private TileInfo findFile(PositioningFile file) {
	if (file != null) {
	    TileEntry tile = getOpenTileFor(file);
	    if (tile != null && tile.tile != null) {
		// found a tile, bring it to the front of the list
		_tiles.remove(tile);
		_tiles.add(0, tile);
		return tile.tile;
	    }
	}

	return null;
    }

    /**
     * Conditionally deletes tile files that don't fit the total size
     * constraint from (1) the tile collection and (2) the disk, until
     * the total size of what's left is less than or equal to the
     * max total size.
     *
     * @return total size of remaining tiles
     */
    private long boundTotalSize() {
	// Main tiles are promoted before eviction so pop, which takes the least recently used file,
	// reaches them last.
	int numMainTiles = promoteMainTiles();
	long totalSize = calculateTotalSize();

	// E.g. limit 1000, two 600-byte tiles, one main tile: 1200 > 1000, so one is popped, and 600
	// stops the loop.
	while (canRemoveNextTile(totalSize, numMainTiles)) {
	    if (_logger.isDebugEnabled()) {
		_logger.debug("the size of the tiles exceeds quota (" + (totalSize / 1024) + "/" + (_maxDataSizeTotal / 1024) + "KB)");
	    }

	    // remove (and close if not already) the LRU file
	    TileEntry toDelete = pop();
	    assert(toDelete != null);

	    if (_logger.isDebugEnabled()) {
		_logger.debug("deleting the LRU tile " + toDelete.tile);
	    }

	    assert totalSize >= toDelete.tile.getSize();
	    totalSize -= toDelete.tile.getSize();
	    // pop already cleared toDelete.file, so this only deletes the disk file and the list
	    // entry.
	    deleteTile(toDelete);
	}

	return totalSize;
    }

    private long calculateTotalSize() {
	long totalSize = 0;
	for (TileEntry entry : _tiles) {
	    totalSize += entry.tile.getSize();
	}

	return totalSize;
    }

    // tiles can be corrupted - look for these in the list of tiles, and remove them
    private void deleteBrokenTiles(List<PositioningFile> brokenFiles) {
	for (PositioningFile brokenFile : brokenFiles) {
	    // look it up in the tile collection, then delete it
	    for (TileEntry tile : _tiles) {
		if (brokenFile.equals(tile.file)) {
		    // The file collection reported it broken; clearing it keeps deleteTile from removing
		    // it there again.
		    tile.file = null;
		    deleteTile(tile);
		    // deleteTile changed _tiles, so the for-each must stop here or it would throw
		    // ConcurrentModificationException.
		    break;
		}
	    }
	}
    }

    /**
     * Returns <code>true</code> if the next tile with the specified
     * <code>remaining</code> size can be removed from the tile
     * collection. When deciding which tile to remove, we take the
     * following into account:
     *
     * 1. The total size; if it's below the _maxDataSizeTotal, then
     * it's a no.
     *
     * 2. minTotalTiles indicates the number of current tiles in the
     * collection that should be kept, so if the collection has no
     * more than that many tiles, none is removed.
     *
     * @param remaining size of remaining tiles if this tile were to be removed
     * @param minTotalTiles the minimum number of the current tiles in the collection that should be kept
     */
    private boolean canRemoveNextTile(long remaining, int minTotalTiles) {
	// Order matters. Exceeding the file count always allows removal, even of main tiles. A size
	// limit of 0 also lets main tiles go. Otherwise a single 1500-byte main tile is kept under a
	// 1000-byte limit.
	boolean canRemove = false;

	if(_tiles.isEmpty()) {
	    // if there is no tiles to remove, then don't even try...
	    canRemove = false;
	}
	else if(_tiles.size() > _maxTotalFiles) {
	    // if we run out of files, then definitely have to remove one
	    canRemove = true;
	}
	else if(remaining <= _maxDataSizeTotal) {
	    // if the size taken by the files is within threshold, then we don't need to remove any
	    canRemove = false;
	}
	else if(_tiles.size() <= minTotalTiles && _maxDataSizeTotal > 0) {
	    // size 0 is a special case that lets the whole cache be cleared
	    if (_logger.isDebugEnabled()) {
		_logger.debug("keeping main tile even though it exceeds quota (" + (remaining / 1024) + "/" + (_maxDataSizeTotal / 1024) + "KB)");
	    }
	    canRemove = false;
	}
	else {
	    // none of the stop conditions were hit, so remove the last tile
	    canRemove = true;
	}

	return canRemove;
    }

    private void deleteTile(TileEntry tileEntry) {
	// TileEntry does not override equals, so this finds the same instance.
	int index = _tiles.indexOf(tileEntry);
	assert index >= 0;

	if (index < 0) {
	    _logger.error("attempt to delete not existing tile");
	    return;
	}

	Iterator<TileEntry> i = _tiles.listIterator(index);
	i.next();
	deleteTile(tileEntry, i);
    }

    /**
     * The iterator's last returned element must be tileEntry, because i.remove() removes whatever
     * it last returned.
     */
    private void deleteTile(TileEntry tileEntry, Iterator<TileEntry> i) {
	if (_logger.isDebugEnabled()) {
	    _logger.debug("removing tile " + tileEntry + " from collection...");
	}

	if (tileEntry.file != null) {
	    if (_logger.isDebugEnabled()) {
		_logger.debug("closing tile " + tileEntry);
	    }

	    // The file is closed before it is deleted from disk.
	    _files.remove(tileEntry.file);
	}

	// delete the file itself
	deleteFile(tileEntry.tile.getFilePath());
	i.remove();

	callListener();
    }

    private void deleteFile(String path) {
	if (_logger.isDebugEnabled()) {
	    _logger.debug("delete file " + path);
	}

	File file = new File(path);

	// A missing path or a directory is ignored; a failed delete is only logged.
	if (file.exists() && !file.isDirectory() && !file.delete()) {
	    _logger.warn("unable to delete file: " + file);
	}
    }

    /**
     * Removes the tile least recently used and closes the associated
     * PFR if it was open.
     *
     * @return removed TileEntry. Note that only the tile entry is returned, not the associated file; it must be deleted
     */
    private TileEntry pop() {
	PositioningFile file = _files.pop();
	assert file != null;

	if (file == null) {
	    _logger.error("no tile to pop");
	    return null;
	}

	TileEntry entry = getOpenTileFor(file);
	if (entry != null) {
	    if (_logger.isDebugEnabled()) {
		_logger.debug("closed tile " + entry);
	    }
	    // invalidate the PFR
	    entry.file = null;
	    // The entry is still in _tiles; the caller must delete it and its disk file.
	    return entry;
	}

	_logger.error("tile entry for pfr " + file + " is not found in tile collection");

	return null;
    }

    private TileEntry getOpenTileFor(PositioningFile file) {
	assert(file != null);

	if (file == null) {
	    return null;
	}

	// Entries whose file is null never match.
	for (TileEntry entry : _tiles) {
	    if (file.equals(entry.file)) {
		return entry;
	    }
	}

	return null;
    }

    private void callListener() {
	if (_listener == null) {
	    return;
	}

	long size = calculateTotalSize();
	if (_lastSize != size) {
	    _lastSize = size;
	    _listener.sizeChanged(size);
	}
    }

    /**
     * An entry in the tile collection, consisting of a current tile
     * descriptor and a current PFR object in the file collection
     */
    private class TileEntry implements Comparable<TileEntry> {
        /**
         * file is null once the file collection no longer holds it (popped, broken or not
         * promoted).
         */
        final TileInfo tile;

	PositioningFile file;
	public TileEntry(TileInfo tile) {
	    this.tile = tile;
	}

        /**
         * Orders by descending version.
         */
        public int compareTo(TileEntry o) {
            return TileInfo.VERSION_COMPARATOR.compare(tile, o.tile);
        }

	@Override
	public String toString() {
	    return tile.toString();
	}
    }

    private abstract class TilePredicate implements Predicate<TileEntry> {
	protected final TileInfo __tile;
	TilePredicate(TileInfo tile) {
	    __tile = tile;
	}
    }

    private class TileIntersectPredicate extends TilePredicate {
	TileIntersectPredicate(TileInfo tile) {
	    super(tile);
	}

	/**
	 * Overlap only; tile type is not compared.
	 */
	public boolean eval(TileEntry tile) {
	    return __tile.intersect(tile.tile);
	}
    }

    private class TileSameTypePredicate extends TilePredicate {
	TileSameTypePredicate(TileInfo tile) {
	    super(tile);
	}

	public boolean eval(TileEntry tile) {
	    return __tile.getType() == tile.tile.getType();
	}
    }

}
