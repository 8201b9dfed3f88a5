package com.fenbetia.wps.local;

import com.fenbetia.spi.cell.CellTower;
import com.fenbetia.spi.cell.GSMTower;
import com.fenbetia.spi.cell.LTETower;
import com.fenbetia.spi.cell.ScannedCellTower;
import com.fenbetia.spi.cell.UMTSTower;
import com.fenbetia.spi.logging.Logger;
import com.fenbetia.spi.wifi.MAC;
import com.fenbetia.spi.wifi.ScannedAccessPoint;
import com.fenbetia.utils.Algorithms;
import com.fenbetia.utils.ComparablePair;
import com.fenbetia.utils.Pair;
import com.fenbetia.utils.Predicate;
import com.fenbetia.utils.StatisticMath;
import com.fenbetia.wps.Cache;
import com.fenbetia.wps.Tunables;
import com.fenbetia.wps.WPSAuthentication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * List of opened and closed {@link PositioningFile}s, sorted by priority. Files with highest priority will be checked first when
 * {@link #find(List, List, boolean, Set)} or {@link #get(Collection, Collection, Collection)} is called. Once a map is found in a file with
 * a higher priority, it will be moved up the list, so that the most successful files will be checked in constant time.
 *
 * This list has a bounded number of opened files, to avoid running out of file handles. The files with the highest priority are open,
 * until the number of open files reaches the maximum. Older closed files are opened as needed during {@link #find(List, List,
 * boolean, Set)} calls. If a certain file with closed access point data yields more maps than any of the opened files after one find pass,
 * this file will be promoted to the highest priority and opened. Conversely, the least recently used open file will be closed to keep the
 * number of opened files within the limit.
 *
 * Access point and cell data found in files will be cached, so that it doesn't have to be read again if the cached points are still
 * found when new files are added to the collection or existing files change their preference.
 */
public final class PositioningFileCollection {
    private final Logger          _logger;
    private final WPSAuthentication _authentication;
    /**
     * The first _maxOpenedFiles entries of _files are kept open.
     */
    private final int             _maxOpenedFiles;

    /** type of AP lookup */
    public static enum ApType { AP, USER_AP, VENUE_AP }

    private final Map<ApType,Cache<MAC,CacheEntry>> _caches;
    private final Map<ApType,Blacklist<MAC>>        _blacklists;
    private final Map<ApType,Blacklist<MAC>>        _allBlacklists;

    /** type of cell lookup */
    public static enum CellLookupType { EXACT, ADJACENT_UMTS, MASKED_UMTS; }

    private final Map<CellLookupType,Cache<CellTower,CellCacheEntry>> _cellCaches;
    private final Map<CellLookupType,Blacklist<CellTower>>            _cellBlacklists;

    private final Map<ApType,IApFinder> _finders;
    private final Map<ApType,IApSaver>  _savers;

    /*
     Incremented whenever a file is added or opened. Blacklisted points carry the generation at which they were last
     searched for, so that only files with a newer generation are searched for them again.
     */
    private int _generation;

    /*
     Same as _generation, but only incremented when a file is added, not when it is reopened.
     Used with the blacklists for the search in closed files.
     */
    private int _allGeneration;

    // files sorted by priority; insertion indexes beyond the end append to the list
    private final LinkedList<Entry> _files = new LinkedList<Entry>() {
            // move() removes an entry before reinserting it, so a target index equal to the old
            // size would be past the end. Example: with 3 files, moving index 0 to index 3 leaves
            // 2 entries, and add(3, e) would throw without this clamp. With the clamp it appends.
            @Override public void add(final int index, final Entry element) {
                super.add(Math.min(index, size()), element);
            }
        };

    /** interface for saving various types of APs */
    private interface IApSaver {
        void save(final LocatedAPCollection entry, final LocatedAccessPoint ap, final int id);
    }

    /** interface for finding various types of APs */
    private interface IApFinder {
        Pair<LocatedAccessPoint,Integer> find(PositioningFile file, MAC mac) throws PositioningFileCorruptedException;
    }

    /**
     * Constructor
     *
     * @param authentication WPS authentication
     *
     * @param maxOpenedFiles how many opened files this collection should have
     */
    public PositioningFileCollection(final WPSAuthentication authentication, final int maxOpenedFiles) {
        _logger = Logger.getLogger(PositioningFileCollection.class);
        _authentication = authentication;
        _maxOpenedFiles = maxOpenedFiles;

        // -1 matches the generation that ApsLeft and CellsLeft use for points that were never
        // searched.
        _generation = -1;
        _allGeneration = -1;

        final int cacheSize = Tunables.getApCacheMaxSize();
        final int blacklistSize = Tunables.getMacBlacklistMaxSize();
        final int cellCacheSize = Tunables.getCellCacheMaxSize();
        final int cellBlacklistSize = Tunables.getCellBlacklistMaxSize();

        _caches = new EnumMap<ApType,Cache<MAC,CacheEntry>>(ApType.class);
        _blacklists = new EnumMap<ApType,Blacklist<MAC>>(ApType.class);
        _allBlacklists = new EnumMap<ApType,Blacklist<MAC>>(ApType.class);
        _cellCaches = new EnumMap<CellLookupType,Cache<CellTower,CellCacheEntry>>(CellLookupType.class);
        _cellBlacklists = new EnumMap<CellLookupType,Blacklist<CellTower>>(CellLookupType.class);
        _finders = new EnumMap<ApType,IApFinder>(ApType.class);
        _savers = new EnumMap<ApType,IApSaver>(ApType.class);

        for (final ApType type: EnumSet.allOf(ApType.class)) {
            _caches.put(type, new Cache<MAC,CacheEntry>(cacheSize));
            _blacklists.put(type, new Blacklist<MAC>(blacklistSize));
            _allBlacklists.put(type, new Blacklist<MAC>(blacklistSize));
        }

        for (final CellLookupType type: EnumSet.allOf(CellLookupType.class)) {
            _cellCaches.put(type, new Cache<CellTower,CellCacheEntry>(cellCacheSize));
            _cellBlacklists.put(type, new Blacklist<CellTower>(cellBlacklistSize));
        }

        _finders.put(ApType.AP, new IApFinder() {
                @Override public Pair<LocatedAccessPoint,Integer> find(final PositioningFile file, final MAC mac)
                    throws PositioningFileCorruptedException {
                    final LocatedAccessPoint lap = file.getAp(mac);

                    // Only venue lookups carry an id; plain and user APs use -1, which their
                    // savers ignore.
                    return lap == null ? null : Pair.create(lap, -1);
                }
            });
        _finders.put(ApType.USER_AP, new IApFinder() {
                @Override public Pair<LocatedAccessPoint,Integer> find(final PositioningFile file, final MAC mac)
                    throws PositioningFileCorruptedException {
                    final LocatedAccessPoint lap = file.getUserAp(mac);

                    return lap == null ? null : Pair.create(lap, -1);
                }
            });
        _finders.put(ApType.VENUE_AP, new IApFinder() {
                @Override public Pair<LocatedAccessPoint,Integer> find(final PositioningFile file, final MAC mac)
                    throws PositioningFileCorruptedException {
                    return file.getVenueAp(mac);
                }
            });

        _savers.put(ApType.AP, new IApSaver() {
                @Override public void save(final LocatedAPCollection entry, final LocatedAccessPoint ap, final int id) {
                    entry.mergeAP(ap);
                }
            });
        _savers.put(ApType.USER_AP, new IApSaver() {
                @Override public void save(final LocatedAPCollection entry, final LocatedAccessPoint ap, final int id) {
                    entry.mergeUserAP(ap);
                }
            });
        _savers.put(ApType.VENUE_AP, new IApSaver() {
                @Override public void save(final LocatedAPCollection entry, final LocatedAccessPoint ap, final int id) {
                    // Only venue APs keep the id returned by the finder.
                    entry.mergeVenueAP(ap, id);
                }
            });
    }

    /**
     * Adds a new file and returns it as a {@link PositioningFile} instance. The file is opened if its position is among the
     * maximum number of opened files.
     *
     * @param index desired position of the new file in the collection
     *
     * @param path path to the file
     *
     * @return corresponding {@link PositioningFile} instance or {@code null} if couldn't open the specified file
     */
    public PositioningFile add(final int index, final String path) {
        if (_logger.isDebugEnabled()) {
            _logger.debug("adding file " + path + " at index " + index);
        }

        final PositioningFile file = PositioningFile.newInstance(_authentication.getRealm(), path);
        // a new file gets newer generations than all blacklist entries, so it will be searched for blacklisted points
        final Entry newEntry = new Entry(file, ++_generation, ++_allGeneration);

        _files.add(findNewPosition(index), newEntry);

        // A file that cannot be opened is removed again, so null never leaves a broken entry
        // behind.
        if (!openExistingFile(file)) {
            return null;
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug("added file " + file + " at generation " + _generation + "/" + _allGeneration);
        }

        return file;
    }

    /**
     * Adds several files to the collection
     *
     * @param paths list of local paths to tiles
     *
     * @param brokenPaths list that will receive the paths of the broken tiles
     */
    public void add(final List<String> paths, final List<String> brokenPaths) {
        int fileIndex = 0;

        // Indexes 0, 1, 2... place the files in list order ahead of all existing files.
        for (final String path: paths) {
            if (add(fileIndex, path) == null) {
                brokenPaths.add(path);
            } else {
                ++fileIndex;
            }
        }
    }

    /**
     * Finds APs. If there are several files with APs in the given list, merges them together and returns the one with the highest number of APs
     * in the given list.
     *
     * @param scannedAPs list of scanned APs to search for
     *
     * @param locatedAPs merged {@link LocatedAccessPoint}s will be added to this collection
     *
     * @param brokenFiles files that threw {@link PositioningFileCorruptedException} will be added to this list
     *
     * @param checkRecentOnly {@code true} if only opened files and access point cache should be searched for APs, {@code false} to also
     * search the closed files
     *
     * @param types types of APs to look up
     *
     * @return a file that had the highest total number of APs from the given list across all file, or {@code null} if couldn't find any of the
     * requested APs in the collection
     */
    public PositioningFile get(final List<ScannedAccessPoint> scannedAPs, final LocatedAPCollection locatedAPs,
                               final List<PositioningFile> brokenFiles, final boolean checkRecentOnly, final Set<ApType> types) {
        PositioningFile mainFile = null;
        int maxNAP = 0;

        for (final Map.Entry<PositioningFile,LocatedAPCollection> e:
                 find(scannedAPs, brokenFiles, checkRecentOnly, types).entrySet()) {
            // merge the data of all files together, but return the file which has the most APs
            locatedAPs.mergeAll(e.getValue());

            final int size = e.getValue().size();
            // Strictly greater keeps the first file reached among equal counts. It stays null when
            // no AP was found.
            if (size > maxNAP) {
                maxNAP = size;
                mainFile = e.getKey();
            }
        }

        return mainFile;
    }

    /**
     * Finds cells.
     *
     * @param scannedCells list of scanned cells to look for
     *
     * @param locatedCells {@link LocatedCellTower}s found in all files will be added to this collection
     *
     * @param brokenFiles files that threw {@link PositioningFileCorruptedException} will be added to this list
     *
     * @return a file that had the highest total number of cells from the given list across all files, or {@code null} if couldn't find any
     * of the requested cells in the collection
     */
    public PositioningFile get(final Collection<ScannedCellTower> scannedCells, final Collection<LocatedCellTower> locatedCells,
                               final Collection<PositioningFile> brokenFiles) {
        assert locatedCells.isEmpty();

        final CellsPerFile cellsPerFile = new CellsPerFile();

        find(CellLookupType.EXACT, scannedCells, cellsPerFile, brokenFiles);

        // Lookups widen only while nothing has been found: exact match first, then adjacent UMTS
        // CIs, then the UMTS CI masked to a GSM cell. The two widened lookups use only the UMTS
        // cells.
        if (cellsPerFile.isEmpty()) {
            final Collection<ScannedCellTower> umtsCells = getUmtsCells(scannedCells);

            if (!umtsCells.isEmpty()) {
                find(CellLookupType.ADJACENT_UMTS, umtsCells, cellsPerFile, brokenFiles);

                if (cellsPerFile.isEmpty()) {
                    find(CellLookupType.MASKED_UMTS, umtsCells, cellsPerFile, brokenFiles);
                }
            }
        }

        // The files that held cells move to the front of the queue, the file with the most cells
        // first.
        prioritize(cellsPerFile);

        logStatistics(cellsPerFile, scannedCells);

        if (cellsPerFile.isEmpty()) {
            return null;
        }

        PositioningFile mainFile = null;
        int maxNCell = 0;

        for (final Map.Entry<PositioningFile,LocatedCells> entry: cellsPerFile.entrySet()) {
            // collect the cells of all files, but return the file which has the most cells
            locatedCells.addAll(entry.getValue());

            final int size = entry.getValue().size();
            // Strictly greater keeps the first file reached among equal counts.
            if (size > maxNCell) {
                maxNCell = size;
                mainFile = entry.getKey();
            }
        }

        return mainFile;
    }

    /**
     * Looks for given cell in PositioningFile with given lookup type.
     *
     * @param lookupType lookup type
     *
     * @param file PositioningFile to search
     *
     * @param cell cell to search for
     *
     * @return the given cell with its estimated location and positioning error, or {@code null} if couldn't find it in the file
     *
     * @throws PositioningFileCorruptedException if the file cannot be read
     */
    private static LocatedCellTower locateCell(final CellLookupType lookupType, final PositioningFile file, final CellTower cell)
        throws PositioningFileCorruptedException {
        // Cells without a global id cannot be looked up and are never found.
        if (!cell.hasCellGlobalId()) {
            return null;
        }

        if (cell instanceof GSMTower) {
            // GSM and LTE cells reach here only with EXACT, because the widened lookups are given
            // UMTS cells only.
            assert lookupType == CellLookupType.EXACT;

            return file.getCell((GSMTower) cell);
        }

        if (cell instanceof LTETower) {
            assert lookupType == CellLookupType.EXACT;

            return file.getCell((LTETower) cell);
        }

        if (cell instanceof UMTSTower) {
            final UMTSTower umts = (UMTSTower) cell;
            switch (lookupType) {
            case EXACT:
                return file.getCell(umts, 0);
            case ADJACENT_UMTS:
                return file.getCell(umts, Tunables.getAdjacentUmtsCiTolerance());
            case MASKED_UMTS:
                return toUmtsTower(file.getCell(toGSMTower(umts)), umts);
            }
        }

        assert false;
        return null;
    }

    /**
     * @param cell UMTS cell to translate to GSM
     *
     * @return a GSM cell tower with same PLMN and LAC as the given UMTS tower, with CI masked to its 16 least significant bits
     */
    private static GSMTower toGSMTower(final UMTSTower cell) {
        // Example: a CI of 0x12345 (74565) is masked to 0x2345 (9029). PLMN and LAC stay the same.
        return GSMTower.getInstance(cell.getPlmn().getMcc(),
                                    cell.getPlmn().getMnc(),
                                    cell.getCi() & 0xffff,
                                    cell.getLac());
    }

    /**
     * Converts a GSM tower to the UMTS tower it was translated from.
     *
     * @param locatedGsmCell GSM tower to convert to UMTS
     *
     * @param umtsCell UMTS tower that was translated to the given GSM tower
     *
     * @return {@link LocatedCellTower} with {@code umtsCell} and the located data of {@code locatedGsmCell}, or {@code null} if
     * {@code locatedGsmCell} is {@code null}
     */
    private static LocatedCellTower toUmtsTower(final LocatedCellTower locatedGsmCell, final UMTSTower umtsCell) {
        if (locatedGsmCell == null) {
            return null;
        }

        return new LocatedCellTower(umtsCell, locatedGsmCell);
    }

    /**
     * Orders by count, highest first, so the first element holds the file with the most points.
     */
    private static final class NumPerFile extends TreeSet<ComparablePair<Integer,Entry>> {
        NumPerFile() {
            super(new Comparator<ComparablePair<Integer,Entry>>() {
                    // reverse ordering, so that the file with highest number of APs is first
                    @Override public int compare(final ComparablePair<Integer,Entry> o1, final ComparablePair<Integer,Entry> o2) {
                        return o2.compareTo(o1);
                    }
                });
        }
    }

    /** collection of APs currently being searched */
    private static class ApsLeft extends HashMap<MAC,Map<ApType,Integer>> {
        /**
         * Each MAC starts with every requested type at generation -1, meaning never searched.
         * Every MAC gets its own copy of the map because types are removed per MAC. Duplicate MACs
         * collapse into one key. With no types the result is empty.
         */
        static ApsLeft create(final List<ScannedAccessPoint> scannedAPs, final Set<ApType> types) {
            final ApsLeft result = new ApsLeft();

            if (types.isEmpty()) {
                return result;
            }

            final Map<ApType,Integer> defaultMap = new EnumMap<ApType,Integer>(ApType.class);

            for (final ApType type: types) {
                defaultMap.put(type, -1);
            }

            for (final ScannedAccessPoint ap: scannedAPs) {
                result.put(ap.getMAC(), new EnumMap<ApType,Integer>(defaultMap));
            }

            return result;
        }

        /**
         * Counts MACs for which none of the types has been found yet. Found types are removed from
         * a MAC's map. Example: with types {AP, USER_AP}, a MAC whose map holds only USER_AP was
         * found as AP and is not counted.
         */
        int numUnknown(final Set<ApType> types) {
            int result = 0;

            for (final Map<ApType,Integer> e: values()) {
                assert e.size() <= types.size();

                if (e.size() >= types.size()) {
                    ++result;
                }
            }

            return result;
        }
    }

    /** collection of cells currently being searched */
    private static class CellsLeft extends HashMap<CellTower,Integer> {
        static CellsLeft create(final Collection<ScannedCellTower> scannedCells) {
            final CellsLeft result = new CellsLeft();

            for (final ScannedCellTower cell: scannedCells) {
                result.put(cell.getCell(), -1);
            }

            return result;
        }
    }

    /** APs found per file */
    private class ApsPerFile extends HashMap<PositioningFile,LocatedAPCollection> {
        void add(final ApType type, final PositioningFile file, final LocatedAccessPoint ap, final int id) {
            LocatedAPCollection entry = get(file);

            if (entry == null) {
                entry = new LocatedAPCollection();
                put(file, entry);
            }

            _savers.get(type).save(entry, ap, id);
        }
    }

    /** cells found per file */
    private static class LocatedCells extends ArrayList<LocatedCellTower> implements HasSize { }

    private static class CellsPerFile extends HashMap<PositioningFile,LocatedCells> {
        public void add(final PositioningFile positionFile,
                        final LocatedCellTower located) {
            LocatedCells cells = get(positionFile);

            if (cells == null) {
                cells = new LocatedCells();
                put(positionFile, cells);
            }

            cells.add(located);
        }
    }

    private static class CacheEntry {
        final PositioningFile    file;
        final LocatedAccessPoint ap;
        final int                id;

        CacheEntry(final PositioningFile file, final LocatedAccessPoint ap, final int id) {
            this.file = file;
            this.ap = ap;
            this.id = id;
        }
    }

    private static class CellCacheEntry {
        final PositioningFile   file;
        final LocatedCellTower  cellTower;

        CellCacheEntry(final PositioningFile file, final LocatedCellTower cellTower) {
            this.file = file;
            this.cellTower = cellTower;
        }
    }

    // a file in the list with its search generations
    private static class Entry implements Comparable<Entry> {
        private final PositioningFile __file;
        /**
         * Changes whenever the file is reopened. __allGeneration stays as it was when the file was
         * added.
         */
        private int                   __generation;
        private final int             __allGeneration;

        Entry(final PositioningFile file, final int generation, final int allGeneration) {
            __file = file;
            __generation = generation;
            __allGeneration = allGeneration;
        }

        void setGeneration(final int generation) {
            __generation = generation;
        }

        /**
         * Gives entries an order by identity hash only, so they can sit in the NumPerFile tree.
         * The order carries no priority.
         */
        @Override public int compareTo(final Entry other) {
            return hashCode() < other.hashCode() ? -1 : (hashCode() > other.hashCode() ? 1 : 0);
        }

        PositioningFile getFile() {
            return __file;
        }

        int getGeneration() {
            return __generation;
        }

        int getAllGeneration() {
            return __allGeneration;
        }
    }

    /**
     * Looks for given APs of the given types in the cache and the files.
     *
     * @param scannedAPs list of scanned APs to search for
     *
     * @param brokenFiles files that threw {@link PositioningFileCorruptedException} will be added to this list
     *
     * @param checkRecentOnly {@code true} if only opened files and access point cache should be searched for APs,
     * {@code false} to also search the closed files
     *
     * @param apTypes types of APs to look up
     *
     * @return {@link PositioningFile}s with non-empty lists of found access points for every file
     */
    private ApsPerFile find(final List<ScannedAccessPoint> scannedAPs,
                              final List<PositioningFile> brokenFiles, final boolean checkRecentOnly, final Set<ApType> apTypes) {
        final ApsPerFile apsPerFile = new ApsPerFile();

        if (isEmpty()) {
            _logger.debug("no files to search in");

            return apsPerFile;
        }

        if (apTypes.isEmpty()) {
            _logger.warn("no AP types specified to search for");

            return apsPerFile;
        }

        final ApsLeft apsLeft = ApsLeft.create(scannedAPs, apTypes);

        findInCache(apsLeft, apsPerFile, apTypes, scannedAPs);
        findInOpenedFiles(apsLeft, apsPerFile, brokenFiles, apTypes, scannedAPs);

        if (!checkRecentOnly) {
            findInClosedFiles(apsLeft, apsPerFile, brokenFiles, apTypes, scannedAPs);
        }

        return apsPerFile;
    }

    /**
     * Looks for given cells in the cache and the opened files.
     *
     * @param lookupType cell lookup algorithm to use
     *
     * @param scannedCells list of scanned cells to look for
     *
     * @param cellsPerFile {@link LocatedCellTower}s found in each file will be added to this collection
     *
     * @param brokenFiles files that threw {@link PositioningFileCorruptedException} will be added to this list
     */
    private void find(final CellLookupType lookupType, final Collection<ScannedCellTower> scannedCells,
                      final CellsPerFile cellsPerFile, final Collection<PositioningFile> brokenFiles) {
        final CellsLeft cellsLeft = CellsLeft.create(scannedCells);

        findInCache(cellsLeft, cellsPerFile, lookupType, scannedCells);
        findInBlacklist(cellsLeft, lookupType);

        final Iterator<Entry> it = _files.iterator();
        while (it.hasNext()) {
            final Entry entry = it.next();
            // Normalizing keeps open files ahead of closed ones, so the first closed file ends the
            // open part of the list.
            if (!entry.getFile().isOpen()) {
                break;
            }

            final Iterator<Map.Entry<CellTower,Integer>> cellIt = cellsLeft.entrySet().iterator();

            while (cellIt.hasNext()) {
                final Map.Entry<CellTower,Integer> cell = cellIt.next();
                // Skips cells that were already searched in this file at their blacklisted
                // generation.
                if (cell.getValue() >= entry.getGeneration()) {
                    continue;
                }

                try {
                    final LocatedCellTower locatedCell = locateCell(lookupType, entry.getFile(), cell.getKey());

                    if (locatedCell != null) {
                        cellsPerFile.add(entry.getFile(), locatedCell);
                        addToCache(entry.getFile(), locatedCell, lookupType);
                        cellIt.remove();
                    }
                } catch (final PositioningFileCorruptedException e) {
                    _logger.debug("couldn't read from file " + entry.getFile(), e);

                    brokenFiles.add(entry.getFile());
                    remove(entry, it);
                    break;
                }
            }
        }

        // Cells still unfound are stamped with the current generation, so only files added or
        // reopened later are searched for them.
        addToBlacklist(cellsLeft, lookupType);
    }

    /**
     * Removes and returns the file with the lowest priority from the collection. The popped file is closed and removed from the caches.
     *
     * @return popped tile or {@code null} if there's no more tiles left
     */
    public PositioningFile pop() {
        if (isEmpty()) {
            return null;
        }

        final PositioningFile file = _files.getLast().getFile();

        if (_logger.isDebugEnabled()) {
            _logger.debug("popping " + file);
        }

        // The last entry has the lowest priority. Removing it also clears its cache entries and
        // normalizes the rest.
        remove(file);

        return file;
    }

    /**
     * Removes a positioning file from the collection
     *
     * @param file file to remove; nothing will happen if this file is not found in this collection
     */
    public void remove(final PositioningFile file) {
        final Pair<Entry,Iterator<Entry>> entry = findExistingFile(file);

        if (entry == null) {
            if (_logger.isWarnEnabled()) {
                _logger.warn("couldn't remove " + file + " (not found)");
            }

            return;
        }

        remove(entry.first, entry.second);
        normalize();
    }

    public void clear() {
        for (final Entry entry: _files) {
            entry.getFile().close();
        }

        _files.clear();

        // The generations are reset together with the blacklists. Stale blacklist generations
        // higher than a new file's generation would make that file look already searched.
        _generation = -1;
        _allGeneration = -1;

        for (final Cache<MAC,CacheEntry> e: _caches.values()) {
            e.clear();
        }

        for (final Blacklist<MAC> e: _blacklists.values()) {
            e.clear();
        }

        for (final Blacklist<MAC> e: _allBlacklists.values()) {
            e.clear();
        }

        for (final Cache<CellTower,CellCacheEntry> e: _cellCaches.values()) {
            e.clear();
        }

        for (final Blacklist<CellTower> e: _cellBlacklists.values()) {
            e.clear();
        }
    }

    /**
     * Sets the file's priority
     *
     * @param index priority index (zero has the highest priority, anything above the maximum number of files will have the lowest priority)
     *
     * @param file file to promote
     *
     * @return {@code true} if successful, {@code false} if the file wasn't found or couldn't be opened
     */
    public boolean promote(final int index, final PositioningFile file) {
        final Pair<Entry,Iterator<Entry>> existing = findExistingFile(file);

        if (existing == null) {
            if (_logger.isErrorEnabled()) {
                _logger.error("couldn't promote " + file + " (not found)");
            }

            return false;
        }

        // normalize() is run only when the order changed; a file already in place keeps its state.
        if (move(existing.first, index)) {
            if (!openExistingFile(file)) {
                return false;
            }
        }

        return true;
    }

    public int size() {
        return _files.size();
    }

    public boolean isEmpty() {
        return _files.isEmpty();
    }

    /**
     * Blacklists the given APs at the current generations and removes them from the caches
     *
     * @param scannedAPs list of scanned APs to purge
     *
     * @param types AP types to recognize
     */
    public void purge(final List<ScannedAccessPoint> scannedAPs, final Set<ApType> types) {
        // The APs are stamped at the current generations in both blacklists and evicted from the
        // caches. Existing files are not searched for them again until a newer file is added or
        // opened. With no types, nothing is purged.
        final ApsLeft aps = ApsLeft.create(scannedAPs, types);

        addToBlacklist(aps, false);
        addToBlacklist(aps, true);

        removeFromCaches(aps);
    }

    // Returns the entry of the positioning file with an iterator positioned after it, or null if not found

    private Pair<Entry,Iterator<Entry>> findExistingFile(final PositioningFile file) {
        for (final Iterator<Entry> it = _files.iterator(); it.hasNext();) {
            final Entry entry = it.next();

            if (file.equals(entry.getFile())) {
                return Pair.create(entry, it);
            }
        }

        return null;
    }

    // clamps the specified index to the 0..size() range
    private int findNewPosition(final int index) {
        return StatisticMath.fixToRange(index, 0, size());
    }

    // insert positioning file into queue at given index, returns true if changed
    private boolean move(final Entry itemToMove, final int newIndex) {
        final PositioningFile file = itemToMove.getFile();
        final int insertAt = findNewPosition(newIndex);
        final int currentIndex = _files.indexOf(itemToMove);

        // Returns false when the entry is already at the target, so callers skip normalizing.
        if (currentIndex == insertAt) {
            return false;
        }

        _files.add(insertAt, _files.remove(currentIndex));

        if (_logger.isDebugEnabled()) {
            _logger.debug("moved " + file + " to index " + insertAt);
        }

        return true;
    }

    /*
     How normalize() works:
     -----------------------

     Queue of positioning files is sorted by priority. The highest priority files are at the left and will be checked first for each point.
     The lowest priority files are at the right and will be checked last for each point. The first _maxOpenedFiles files are kept opened, and
     the rest are closed. Normalizing ensures that the open and closed files are arranged in this way, while files that can't be opened
     are moved to the end of the queue.
     */

    /**
     * Opens tiles down the queue for up to {@code _maxOpenedFiles}, closes older ones and moves broken ones to the end of the queue.
     *
     * @return {@code false} if couldn't open all tiles, {@code true} if tiles are OK
     */
    private boolean normalize() {
        final List<Entry> brokenTiles = new ArrayList<Entry>();
        int numOpened = 0;
        int numLeft = _files.size();

        // first pass: close files with too low priority, open the ones with high priority and take out broken ones

        for (ListIterator<Entry> it = _files.listIterator(_files.size()); (numLeft > 0) && it.hasPrevious(); --numLeft) {
            assert numOpened <= _maxOpenedFiles;
            assert numOpened <= _files.size();

            final Entry entry = it.previous();
            final PositioningFile file = entry.getFile();

            if (numLeft <= _maxOpenedFiles) {
                ++numOpened;

                if (!file.isOpen()) {
                    if (_logger.isDebugEnabled()) {
                        _logger.debug("opening " + file);
                    }

                    try {
                        file.open();
                        // A reopened file gets a new generation, so points blacklisted while it
                        // was closed are searched in it again.
                        entry.setGeneration(++_generation);

                        if (_logger.isDebugEnabled()) {
                            _logger.debug("opened " + file + " at generation " + _generation + "/" + _allGeneration);
                        }
                    } catch (final IOException e) {
                        if (_logger.isWarnEnabled()) {
                            _logger.warn("couldn't open file " + file, e);
                        }

                        it.remove();
                        brokenTiles.add(entry);

                        --numOpened;
                    }
                }
            } else if (file.isOpen()) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug("closing " + file);
                }

                file.close();
            }
        }

        // second pass: open further files in place of the broken ones

        for (ListIterator<Entry> it = _files.listIterator(numOpened); it.hasNext() && numOpened < _maxOpenedFiles;) {
            final Entry entry = it.next();
            final PositioningFile file = entry.getFile();

            assert !file.isOpen();

            try {
                file.open();
                ++numOpened;
            } catch (final IOException e) {
                if (_logger.isWarnEnabled()) {
                    _logger.warn("couldn't open file " + file, e);
                }

                it.remove();
                brokenTiles.add(entry);
            }
        }

        // Broken files go to the end, behind all closed files, so that they are tried last.
        _files.addAll(brokenTiles);

        final int numBroken = brokenTiles.size();

        if (_logger.isWarnEnabled() && (numBroken > 0)) {
            _logger.warn(numBroken + " broken files found");
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug("now " + numOpened + " of " + size() + " opened (" + _maxOpenedFiles +" max)");
        }

        return numBroken == 0;
    }

    // attempts to normalize, removes the file if broken files were found
    // should be called for each add() or promote()

    private boolean openExistingFile(final PositioningFile file) {
        // If normalizing finds any broken file, the given file is removed and false is returned.
        if (!normalize()) {
            if (_logger.isErrorEnabled()) {
                _logger.error(file + " appears to be broken, removing...");
            }

            final Pair<Entry,Iterator<Entry>> existing = findExistingFile(file);
            assert existing != null;

            remove(existing.first, existing.second);

            return false;
        }

        if (_logger.isDebugEnabled() && !file.isOpen()) {
            _logger.debug(file + " kept closed");
        }

        return true;
    }

    // removes file from queue and cache
    private void remove(final Entry entry, final Iterator<Entry> toRemove) {
        if (_logger.isDebugEnabled()) {
            _logger.debug("removing " + entry.getFile());
        }

        final PositioningFile file = entry.getFile();

        // make sure we would stop holding any references to the file
        removeFromCaches(file);
        file.close();

        // The iterator must have just returned entry, as the one from findExistingFile and the
        // search loops does.
        toRemove.remove();
    }

    private void logStatistics(final Map<PositioningFile,? extends HasSize> pointsPerFile, final Collection<?> scannedPoints) {
        // The count tree is built only when debug logging is on, so lookups do not pay for the
        // statistics otherwise.
        if (_logger.isDebugEnabled()) {
            logStatistics(scannedPoints.size(), buildNumPerFile(pointsPerFile));
        }
    }

    private void logStatistics(final int size, final NumPerFile numPerFile) {
        if (numPerFile.isEmpty()) {
            _logger.debug("no points of " + size + " found");
        } else {
            _logger.debug("found " + getNumPoints(numPerFile) + " points of total " + size +
                          ", most points (" + getMaxPoints(numPerFile) + ") found in " + getMainFile(numPerFile));
        }
    }

    private static int getNumPoints(final NumPerFile numPerFile) {
        int num = 0;
        for (final Pair<Integer,Entry> v: numPerFile) {
            num += v.first;
        }

        return num;
    }

    private static int getMaxPoints(final NumPerFile numPerFile) {
        return numPerFile.isEmpty() ? 0 : numPerFile.iterator().next().first;
    }

    private static PositioningFile getMainFile(final NumPerFile numPerFile) {
        return numPerFile.isEmpty() ? null : numPerFile.iterator().next().second.getFile();
    }

    private static Collection<ScannedCellTower> getUmtsCells(final Collection<ScannedCellTower> cells) {
        return Algorithms.createList(Algorithms.iterateIf(cells,
                                                          new Predicate<ScannedCellTower>() {
                                                              @Override public boolean eval(final ScannedCellTower cell) {
                                                                  return cell.getCell() instanceof UMTSTower;
                                                              }
                                                          }));
    }

    // puts files with highest number of found points of interest first in the queue

    private void prioritize(final Map<PositioningFile,? extends HasSize> pointsPerFile) {
        prioritize(buildNumPerFile(pointsPerFile));
    }

    private void prioritize(final NumPerFile numPerFile) {
        final boolean isDebugEnabled = _logger.isDebugEnabled();
        int i = 0;

        for (final Pair<Integer,Entry> v: numPerFile) {
            final Entry entry = v.second;

            if (isDebugEnabled) {
                _logger.debug("promoting " + entry.getFile() + " (" + v.first + " points found)");
            }

            // Files are placed in descending order of found points. Example: counts A=5 and B=2
            // put A at index 0 and B at index 1.
            _files.remove(entry);
            _files.add(i++, entry);
        }
    }

    // returns set of pointsPerFile counts

    private NumPerFile buildNumPerFile(final Map<PositioningFile,? extends HasSize> pointsPerFile) {
        final NumPerFile numPerFile = new NumPerFile();

        for (final Map.Entry<PositioningFile,? extends HasSize> v: pointsPerFile.entrySet()) {
            // The entry is looked up by file; files no longer in the collection are skipped.
            final Pair<Entry,Iterator<Entry>> existing = findExistingFile(v.getKey());

            if (existing != null) {
                numPerFile.add(ComparablePair.create(v.getValue().size(), existing.first));
            }
        }

        return numPerFile;
    }

    private void findInOpenedFiles(final ApsLeft apsLeft, final ApsPerFile apsPerFile,
                                   final List<PositioningFile> brokenFiles, final Set<ApType> apTypes, final List<ScannedAccessPoint> scannedAPs) {
        if (apsLeft.isEmpty()) {
            _logger.debug("no aps left to search for in open files");
            return;
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug("searching for " + apsLeft.numUnknown(apTypes) + "/" + apsLeft.size() + "/" + scannedAPs.size() +
                          " aps in open files");
        }

        // Loads each AP type's last searched generation into apsLeft; findInFile compares it with
        // each file's generation.
        findInBlacklist(apsLeft, false);

        final int oldSize = apsLeft.numUnknown(apTypes);
        final Iterator<Entry> it = _files.iterator();

        while (it.hasNext()) {
            final Entry entry = it.next();
            if (!entry.getFile().isOpen()) {
                break;
            }

            findInFile(entry, it, apsLeft, apsPerFile, false, brokenFiles);
        }

        if (apsLeft.numUnknown(apTypes) < oldSize) {
            prioritize(apsPerFile);
        }

        // APs still unknown are stamped with the current generation. An open file is searched for
        // them again only after it gets a newer generation.
        addToBlacklist(apsLeft, false);

        logStatistics(apsPerFile, scannedAPs);
    }

    private void findInClosedFiles(final ApsLeft apsLeft, final ApsPerFile apsPerFile,
                                   final List<PositioningFile> brokenFiles, final Set<ApType> apTypes, final List<ScannedAccessPoint> scannedAPs) {
        if (apsLeft.isEmpty()) {
            _logger.debug("no aps left to search for in closed files");
            return;
        }

        // With no more files than the open limit, normalizing leaves every file open, so there is
        // nothing closed to search.
        if (size() <= _maxOpenedFiles) {
            _logger.debug("no closed files to search");
            return;
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug("searching for " + apsLeft.numUnknown(apTypes) + "/" + apsLeft.size() + "/" + scannedAPs.size() +
                          " aps in closed files");
        }

        // The closed-file search uses the separate all-files blacklist and _allGeneration, because
        // closed files keep the generation they got when added.
        findInBlacklist(apsLeft, true);

        int index = 0;
        final ListIterator<Entry> it = _files.listIterator();

        while (it.hasNext()) {
            if (!it.next().getFile().isOpen()) {
                break;
            }

            ++index;
        }

        final boolean isDebugEnabled = _logger.isDebugEnabled();

        // Only one file is closed here because the deep search opens one closed file at a time.
        // Closing the last open file keeps the count of open files at or below _maxOpenedFiles.
        // Stepping the iterator back makes the next loop start at the first closed file.
        if ((index > 0) && (index < _files.size())) {
            final PositioningFile file = _files.get(index - 1).getFile();

            if (isDebugEnabled) {
                _logger.debug("closing the LRU open file " + file + " before the deep search");
            }

            file.close();
            it.previous();
        }

        boolean stoppedEarly = false;

        while (it.hasNext()) {
            final Entry entry = it.next();
            assert !entry.getFile().isOpen();

            final NumPerFile numPerFile = buildNumPerFile(apsPerFile);
            final int maxAPs = getMaxPoints(numPerFile);

            // If the APs still unknown are no more than the best file already holds, no closed
            // file can beat that file, so the deep search stops. Example: the best file has 6 APs
            // and 4 are unknown, so searching further cannot change the main file.
            if (apsLeft.numUnknown(apTypes) > maxAPs) {
                findInClosedFile(entry, it, apsLeft, apsPerFile, brokenFiles);
            } else {
                if (isDebugEnabled) {
                    _logger.debug("majority of aps (" + maxAPs + ", " + apsLeft.numUnknown(apTypes) +
                                  " left) was already found in " + getMainFile(numPerFile) + ", stopping");
                }

                stoppedEarly = true;
                break;
            }
        }

        // Remaining APs are blacklisted only when every closed file was searched. Otherwise files
        // after the stopping point would later be skipped for APs they were never searched for.
        if (!stoppedEarly) {
            addToBlacklist(apsLeft, true);
        }

        // Files that yielded APs move to the front and normalizing opens them. This is how a
        // successful closed file gets promoted.
        prioritize(apsPerFile);
        normalize();

        logStatistics(apsPerFile, scannedAPs);
    }

    /**
     * Opens the given closed file, searches it for the APs left and closes it again.
     * If the file can't be opened, it is reported as broken and removed from the list.
     *
     * @param entry {@link Entry} containing a closed {@link PositioningFile}
     *
     * @param i {@link Iterator} pointing at {@code entry} in {@code _files} list
     *
     * @param apsLeft collection of APs currently being searched
     *
     * @param apsPerFile {@link LocatedAPCollection}s for the found APs are added per file
     *
     * @param brokenFiles files that couldn't be opened or read will be added to this list
     */
    void findInClosedFile(final Entry entry, final Iterator<Entry> i, final ApsLeft apsLeft,
                             final ApsPerFile apsPerFile, final List<PositioningFile> brokenFiles) {
        // The file is opened only for this search and closed again. A change of its priority
        // happens afterwards in findInClosedFiles.
        final PositioningFile file = entry.getFile();

        try {
            file.open();
        } catch (final IOException e) {
            if (_logger.isWarnEnabled()) {
                _logger.warn("couldn't open " + file, e);
            }

            brokenFiles.add(file);
            // An unopenable file is dropped through the iterator, which must have just returned
            // entry.
            remove(entry, i);
            return;
        }

        findInFile(entry, i, apsLeft, apsPerFile, true, brokenFiles);

        file.close();
    }

    private void findInCache(final ApsLeft apsLeft, final ApsPerFile apsPerFile,
                             final Set<ApType> types, final List<ScannedAccessPoint> scannedAPs)
    {
        if (apsLeft.isEmpty()) {
            _logger.debug("no APs to search for");
            return;
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug("searching for " + apsLeft.size() + " aps in cache");
        }

        final int oldSize = apsLeft.numUnknown(types);

        for (final Iterator<Map.Entry<MAC,Map<ApType,Integer>>> apIterator = apsLeft.entrySet().iterator();
             apIterator.hasNext();)
        {
            final Map.Entry<MAC,Map<ApType,Integer>> ap = apIterator.next();
            final MAC mac = ap.getKey();

            for (final Iterator<ApType> typeIterator = ap.getValue().keySet().iterator();
                 typeIterator.hasNext();)
            {
                final ApType type = typeIterator.next();
                final CacheEntry found = _caches.get(type).get(mac);

                if (found == null) {
                    continue;
                }

                if (_logger.isDebugEnabled()) { }

                apsPerFile.add(type, found.file, found.ap, found.id);

                typeIterator.remove();
            }

            if (ap.getValue().isEmpty()) {
                apIterator.remove();
            }
        }

        // Cache hits can point into closed or low-priority files. Prioritizing and normalizing
        // moves those files up and opens them.
        if (apsLeft.numUnknown(types) < oldSize) {
            prioritize(apsPerFile);
            normalize();
        }

        logStatistics(apsPerFile, scannedAPs);
    }

    private void findInCache(final CellsLeft cellsLeft, final CellsPerFile cellsPerFile,
                             final CellLookupType lookupType, final Collection<ScannedCellTower> scannedCells) {
        if (cellsLeft.isEmpty()) {
            _logger.debug("no cells to search for");
            return;
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug("searching for " + cellsLeft.size() + " cells in cache");
        }

        final int oldSize = cellsLeft.size();
        final Cache<CellTower,CellCacheEntry> cache = _cellCaches.get(lookupType);

        for (final Iterator<Map.Entry<CellTower,Integer>> cellIterator = cellsLeft.entrySet().iterator();
             cellIterator.hasNext();)
        {
            final Map.Entry<CellTower,Integer> e = cellIterator.next();
            final CellTower cellTower = e.getKey();

            final CellCacheEntry found = cache.get(cellTower);

            if (found == null) {
                continue;
            }

            if (_logger.isDebugEnabled()) { }

            cellsPerFile.add(found.file, found.cellTower);
            cellIterator.remove();
        }

        // Cache hits can point into closed or low-priority files. Prioritizing and normalizing
        // moves those files up and opens them.
        if (cellsLeft.size() < oldSize) {
            prioritize(cellsPerFile);
            normalize();
        }

        logStatistics(cellsPerFile, scannedCells);
    }

    /**
     * Begins or continues searching for given APs in the given positioning file
     *
     * @param entry {@link Entry} pointing to the {@link PositioningFile} to search
     *
     * @param i {@link Iterator} pointing at {@code entry} in {@code _files} list
     *
     * @param apsLeft collection of APs currently being searched
     *
     * @param apsPerFile {@link LocatedAPCollection}s for each found type are added per file
     *
     * @param useAllBlacklist {@code true} if allGeneration values should be used to check blacklists
     *
     * @param brokenFiles files that threw {@link PositioningFileCorruptedException} will be added to this list
     */
    private void findInFile(final Entry entry, final Iterator<Entry> i, final ApsLeft apsLeft,
                              final ApsPerFile apsPerFile, final boolean useAllBlacklist, final List<PositioningFile> brokenFiles) {
        final PositioningFile file = entry.getFile();
        // Closed files are checked against the all-files blacklist, which is why their fixed
        // add-time generation is used.
        final int fileGeneration = useAllBlacklist ? entry.getAllGeneration() : entry.getGeneration();
        Map<ApType,Integer> aps = null;

        if (_logger.isDebugEnabled()) {
            aps = new EnumMap<ApType,Integer>(ApType.class);
        }

        for (final Iterator<Map.Entry<MAC,Map<ApType,Integer>>> apIterator = apsLeft.entrySet().iterator();
             apIterator.hasNext();)
        {
            final Map.Entry<MAC,Map<ApType,Integer>> ap = apIterator.next();
            final MAC mac = ap.getKey();

            try {
                for (final Iterator<Map.Entry<ApType,Integer>> typeIterator = ap.getValue().entrySet().iterator();
                     typeIterator.hasNext();)
                {
                    final Map.Entry<ApType,Integer> typeGeneration = typeIterator.next();
                    final ApType type = typeGeneration.getKey();
                    final int blacklistGeneration = typeGeneration.getValue();

                    // already searched in this file
                    if (blacklistGeneration >= fileGeneration) {
                        continue;
                    }

                    final Pair<LocatedAccessPoint,Integer> found = _finders.get(type).find(file, mac);

                    if (found == null) {
                        continue;
                    }

                    if (_logger.isDebugEnabled()) { }

                    addToCache(type, file, found.first, found.second);
                    apsPerFile.add(type, file, found.first, found.second);

                    // A found type is no longer searched. A MAC with no types left is dropped
                    // below.
                    typeIterator.remove();

                    if (_logger.isDebugEnabled()) {
                        final Integer num = aps.get(type);

                        aps.put(type, 1 + (num == null ? 0 : num));
                    }
                }
            } catch (final PositioningFileCorruptedException e) {
                _logger.error("couldn't read from file " + file, e);

                brokenFiles.add(file);
                remove(entry, i);
                break;
            }

            if (ap.getValue().isEmpty()) {
                apIterator.remove();
            }
        }

        if (_logger.isDebugEnabled()) {
            for (final Map.Entry<ApType,Integer> e: aps.entrySet()) {
                _logger.debug("found " + e.getValue() + " " + e.getKey() + " in " + file);
            }
        }
    }

    private void findInBlacklist(final ApsLeft aps, final boolean useAllBlacklist) {
        final int currentGeneration = chooseGeneration(useAllBlacklist);
        final boolean internalLogging = false;
        String name = null;

        if (internalLogging) {
            name = useAllBlacklist ? "all" : "opened";
        }

        for (final Map.Entry<MAC,Map<ApType,Integer>> ap: aps.entrySet()) {
            final MAC ourMac = ap.getKey();

            for (final Map.Entry<ApType,Integer> entry: ap.getValue().entrySet()) {
                final ApType type = entry.getKey();
                // The asserts require each stored generation to lie between -1 and the current
                // generation of the chosen blacklist.
                final int blacklistGeneration = chooseBlacklist(useAllBlacklist, type).get(ourMac);

                assert blacklistGeneration >= -1;
                assert blacklistGeneration <= currentGeneration;

                entry.setValue(blacklistGeneration);

                if (internalLogging) {
                    if (blacklistGeneration == -1) {
                        _logger.debug(ourMac + " not found in " + name + " " + type + " blacklist");
                    } else {
                        _logger.debug("found " + ourMac + " in " + name + " " + type + " blacklist with generation " + blacklistGeneration);
                    }
                }
            }
        }
    }

    private void findInBlacklist(final CellsLeft cells, final CellLookupType lookupType) {
        final Blacklist<CellTower> blacklist = _cellBlacklists.get(lookupType);

        for (final Map.Entry<CellTower,Integer> cell: cells.entrySet()) {
            final CellTower cellTower = cell.getKey();
            final int blacklistGeneration = blacklist.get(cellTower);

            assert blacklistGeneration >= -1;
            assert blacklistGeneration <= _generation;

            cell.setValue(blacklistGeneration);

            if (_logger.isDebugEnabled()) { }
        }
    }

    private void addToBlacklist(final ApsLeft aps, final boolean useAllBlacklist) {
        final boolean internalLogging = false;
        final int currentGeneration = chooseGeneration(useAllBlacklist);
        String name = null;

        if (internalLogging) {
            name = useAllBlacklist ? "all" : "opened";
        }

        for (final Map.Entry<MAC,Map<ApType,Integer>> ap: aps.entrySet()) {
            final MAC ourMac = ap.getKey();

            for (final Map.Entry<ApType,Integer> entry: ap.getValue().entrySet()) {
                final ApType type = entry.getKey();
                // Every type still left for the MAC is stamped with the current generation of the
                // chosen blacklist.
                final Integer oldGeneration = chooseBlacklist(useAllBlacklist, type).add(ourMac, currentGeneration);

                if (internalLogging && ((oldGeneration == null) || (oldGeneration != currentGeneration))) {
                    _logger.debug("blacklisting " + ourMac + " at " + name + " " + type + " generation " + currentGeneration);
                }
            }
        }
    }

    private void addToBlacklist(final CellsLeft cells, final CellLookupType lookupType) {
        final Blacklist<CellTower> cellBlacklist = _cellBlacklists.get(lookupType);
        for (final Map.Entry<CellTower,Integer> cell: cells.entrySet()) {
            // Cells found in the cache or a file were removed from cells before this, so only
            // unfound cells are blacklisted.
            cellBlacklist.add(cell.getKey(), _generation);
            if (_logger.isDebugEnabled()) { }
        }
    }

    private void addToCache(final ApType type, final PositioningFile file, final LocatedAccessPoint ap, final int id) {
        assert file != null;

        _caches.get(type).add(ap.getMAC(), new CacheEntry(file, ap, id));

        if (_logger.isDebugEnabled()) { }
    }

    private void addToCache(final PositioningFile file, final LocatedCellTower cell, final CellLookupType lookupType) {
        _cellCaches.get(lookupType).add(cell.getCell(), new CellCacheEntry(file, cell));

        if (_logger.isDebugEnabled()) { }
    }

    private void removeFromCaches(final PositioningFile file) {
        for (final Cache<MAC,CacheEntry> e: _caches.values()) {
            for (Iterator<Map.Entry<MAC,CacheEntry>> it = e.iterator(); it.hasNext();) {
                if (file.equals(it.next().getValue().file)) {
                    it.remove();
                }
            }
        }

        for (final Cache<CellTower,CellCacheEntry> e: _cellCaches.values()) {
            for (Iterator<Map.Entry<CellTower,CellCacheEntry>> it = e.iterator(); it.hasNext();) {
                if (file.equals(it.next().getValue().file)) {
                    it.remove();
                }
            }
        }
    }

    // forget about given APs
    private void removeFromCaches(ApsLeft aps) {
        for (final Map.Entry<MAC,Map<ApType,Integer>> ap: aps.entrySet()) {
            for (final ApType type: ap.getValue().keySet()) {
                _caches.get(type).remove(ap.getKey());
            }
        }
    }

    private Blacklist<MAC> chooseBlacklist(final boolean useAllBlacklist, final ApType type) {
        return useAllBlacklist ? _allBlacklists.get(type) : _blacklists.get(type);
    }

    private int chooseGeneration(final boolean useAllBlacklist) {
        return useAllBlacklist ? _allGeneration : _generation;
    }
}
