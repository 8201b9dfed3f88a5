package com.fenbetia.wps;

import com.fenbetia.spi.HasAge;
import com.fenbetia.spi.Timer;
import com.fenbetia.spi.cell.HasCellTower;
import com.fenbetia.spi.cell.ScannedCellTower;
import com.fenbetia.spi.logging.Logger;
import com.fenbetia.spi.sensors.AccelerometerAdapter;
import com.fenbetia.spi.wifi.ScannedAccessPoint;
import com.fenbetia.utils.Algorithms;
import com.fenbetia.utils.CellTowerUtils;
import com.fenbetia.utils.GeoMath;
import com.fenbetia.utils.Pair;
import com.fenbetia.utils.StatisticMath;
import com.fenbetia.wps.local.LocatedAPCollection;
import com.fenbetia.wps.local.LocatedCellTower;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * the location algorithm for cell location
 */

public class CellAlgorithm extends LocationDeterminationAlgorithm
{
	/**
	 * a comparator to compare two known cells by the age of their scanned cells
	 */

	private static final Comparator<KnownCell> AGE_COMPARATOR = new Comparator<KnownCell>()
	{
		// Ordering is delegated entirely to HasAge.COMPARATOR on the scanned cells.
		// Collections.min with this comparator supplies the age reported for the fix.
		@Override
		public int compare(KnownCell kc1, KnownCell kc2)
		{
			return HasAge.COMPARATOR.compare(kc1.first, kc2.first);
		}
	};

	/**
	 * a comparator to compare two cells by their RSSI.
	 */

	private static final Comparator<KnownCell> RSSI_COMPARATOR = new Comparator<KnownCell>()
	{
		@Override
		public int compare(KnownCell o1, KnownCell o2)
		{
			// Orders weakest to strongest, so Collections.max picks the highest dBm; for example,
			// -60 beats -80. Equal RSSI compares as 0, so which of the tied cells wins is left to
			// Collections.max.
			if (o1.first.getRssi() > o2.first.getRssi()) {
				return 1;
			}
			else if (o1.first.getRssi() < o2.first.getRssi()) {
				return -1;
			}
			else {
				return 0;
			}
		}
	};

	/**
	 * calculates the location
	 *
	 * @param scannedAPs
	 *          the scanned APs
	 * @param locatedAPCollection
	 *          the located APs
	 * @param scannedCells
	 *          the scanned cell towers
	 * @param locatedCells
	 *          the located cell towers for the scanned cell towers
	 * @param gpsLocation
	 *          the GPS location, or null if no GPS location is known
	 * @param acceleration
	 *          accelerometer readings
	 * @param trackingMode
	 *          true if we're tracking
	 * @param now
	 *          the time now
	 * @return a pair whose first element is the return code and whose second
	 *         element is the calculated location.  the second element is null
	 *         if the return code is not WPS_OK
	 */

	@Override
	public Pair<WPSReturnCode, HybridLocation> calculateLocation(List<ScannedAccessPoint> scannedAPs,
			LocatedAPCollection locatedAPCollection, Collection<ScannedCellTower> scannedCells, Collection<LocatedCellTower> locatedCells,
			HybridLocation gpsLocation, List<AccelerometerAdapter.Acceleration> acceleration, boolean trackingMode, Timer now)
	{
		assert Algorithms.elementsAreUnique(scannedCells, HasCellTower.CELL_COMPARATOR);
		assert Algorithms.elementsAreUnique(locatedCells, HasCellTower.CELL_COMPARATOR);

		HybridLocation location;

		if (scannedCells.isEmpty()) {
			// nothing to do here with no scanned cells
			return Pair.create(WPSReturnCode.WPS_ERROR_NO_WIFI_IN_RANGE, null);
		}
		if (locatedCells.isEmpty()) {
			// no cell locations are known
			return Pair.create(WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, null);
		}

		// normalize the cell towers
		final Collection<ScannedCellTower> normalizedCells = CellTowerUtils.normalizeCells(scannedCells);

		// find the known cells
		final Collection<KnownCell> knownCells = intersect(normalizedCells, locatedCells);

		// find the strongest cell
		final KnownCell strongestCell = getStrongestCell(knownCells);

		// find the cell cluster. this rejects weak cells that are far from the strongest cell
		final Collection<KnownCell> clusterCells = getCellCluster(strongestCell, knownCells);

		// triangulate the cells to get the location
		location = triangulateCells(clusterCells);

		// calculate the HPE
		location.setHPE(computeCellHpe(strongestCell, knownCells, clusterCells));

		// and finally take the age of the minimum cell by AGE_COMPARATOR
		location.setAge(Collections.min(knownCells, AGE_COMPARATOR).first.getAge());

		return Pair.create(WPSReturnCode.WPS_OK, location);
	}

	@Override
	public void clear(boolean clearGps)
	{
		// nothing to be done
	}

	@Override
	public void injectLocation(HybridLocation hybridLocation)
	{
		// nothing to be done
	}

	/**
	 * returns the intersection between a collection of ScannedCellTowers and a collection of LocatedCellTowers.
	 * matched scanned cells are removed from normalizedCells
	 *
	 * @param normalizedCells
	 *          the normalized ScannedCellTowers
	 * @param locatedCells
	 *          the cell towers for which locations are known
	 *
	 * @return a collection, possibly empty, of pairs of scanned and located cell towers
	 *
	 */

	private Collection<KnownCell> intersect(Collection<ScannedCellTower> normalizedCells, Collection<LocatedCellTower> locatedCells)
	{
		// Each located cell yields at most one pair, so this capacity is never exceeded.
		final Collection<KnownCell> knownCells = new ArrayList<KnownCell>(locatedCells.size());

		for (LocatedCellTower locatedCell : locatedCells) {
			final Iterator<ScannedCellTower> scannedCellIter = normalizedCells.iterator();

			while (scannedCellIter.hasNext()) {
				final ScannedCellTower scannedCell = scannedCellIter.next();

				if (locatedCell.getCell().equals(scannedCell.getCell())) {
					knownCells.add(new KnownCell(scannedCell, locatedCell));
					// Removing the match means a scanned cell is paired at most once. The break
					// pairs each located cell with at most one scanned cell.
					scannedCellIter.remove();
					break;
				}
			}
		}

		return knownCells;
	}

	/**
	 * returns the strongest cell in a collection of cells by signal strength
	 *
	 * @param knownCells
	 *          the collection of known cells, not empty
	 *
	 * @return the strongest cell in that collection by signal strength
	 */

	private KnownCell getStrongestCell(Collection<KnownCell> knownCells)
	{
		// Collections.max throws NoSuchElementException on an empty collection.
		assert !knownCells.isEmpty();

		return Collections.max(knownCells, RSSI_COMPARATOR);
	}

	/**
	 * returns the cluster of cells around the strongest cell.  this keeps the cells with strong enough signal strength
	 * and the weaker cells that are close enough to the strongest cell
	 *
	 * @param strongestCell
	 *          the strongest cell in the collection
	 * @param knownCells
	 *          the collection of known cells, not empty
	 *
	 * @return the cluster of cells around the strongest cell
	 */

	private Collection<KnownCell> getCellCluster(KnownCell strongestCell, Collection<KnownCell> knownCells)
	{
		assert !knownCells.isEmpty();

		// A single cell is returned as the same collection instance, not a copy.
		if (knownCells.size() == 1) {
			_logger.debug("only one known cell, skipping clustering");
			return knownCells;
		}

		final Collection<KnownCell> clusterCells = new ArrayList<KnownCell>();
		final double maxss = strongestCell.first.getRssi();
		// Cells at or above this level are kept whatever their distance. If the strongest is -60
		// dBm, the level is -65. If the strongest is -80 dBm, the level is -95.
		final double threshold = maxss >= -65.0 ? -65.0 : maxss - 15.0;

		for (KnownCell known : knownCells) {
			if (known.first.getRssi() >= threshold) {
				clusterCells.add(known);
			}
			else {
				// A weaker cell is kept only if its tower lies within the distance threshold of
				// the strongest tower, in metres as the log below shows.
				final double d = GeoMath.distance(strongestCell.second.getLatitude(), strongestCell.second.getLongitude(), known.second.getLatitude(),
						known.second.getLongitude());

				if (d <= Tunables.getCellDistanceThreshold()) {
					clusterCells.add(known);
				}
				else {
					if (_logger.isDebugEnabled()) {
						_logger.debug("filtering cell " + known.second + ": " + known.first.getRssi() + "dBm, " + d + "m");
					}
				}
			}
		}

		return clusterCells;
	}

	/**
	 * calculate the triangulated cell location of the collection of cells
	 *
	 * @param cells
	 *          the cells, not empty
	 *
	 * @return the triangulated cell location
	 */

	private HybridLocation triangulateCells(Collection<KnownCell> cells)
	{
		assert !cells.isEmpty();

		// Plain arithmetic mean of tower coordinates; for example, towers at longitude 10 and 20
		// give 15.
		double lat = 0.0;
		double lon = 0.0;

		for (KnownCell cell : cells) {
			lat += cell.second.getLatitude();
			lon += cell.second.getLongitude();
		}

		final HybridLocation location = new HybridLocation();

		location.setLatitude(lat / cells.size());
		location.setLongitude(lon / cells.size());
		location.setNCell(cells.size());

		return location;
	}

	/**
	 * compute the cell HPE
	 *
	 * @param strongestCell
	 *          the strongest cell in the collection
	 * @param knownCells
	 *          the collection of known cells, not empty
	 * @param clusterCells
	 *          the cells around the strongest cell
	 *
	 * @return an HPE for the cell fix
	 */

	private int computeCellHpe(KnownCell strongestCell, Collection<KnownCell> knownCells, Collection<KnownCell> clusterCells)
	{
		assert !knownCells.isEmpty();
		assert !clusterCells.isEmpty();

		// A fix based on adjacent cells overrides every other HPE rule.
		if (strongestCell.second.getAdjacentCellIdDelta() != 0) {
			final int adjacentCellHPE = Tunables.getAdjacentCellHpe();

			_logger.debug("location is based on adjacent cell(s), using HPE " + adjacentCellHPE);

			return adjacentCellHPE;
		}

		final int defaultHPE = Tunables.getDefaultCellHPE();

		if (knownCells.size() == 1) {
			_logger.debug("one known cell only, using default " + defaultHPE);

			return defaultHPE;
		}

		int maxDist = 0;
		int cellRadiusMin = Integer.MAX_VALUE;
		int cellRadiusMax = 0;
		int farCells = 0;
		boolean colocatedCluster = true;

		// Scans only the cluster, which includes the strongest tower at distance 0. The cluster
		// counts as colocated only if every cell is within the colocation threshold. farCells
		// counts cells beyond the clustering distance threshold.
		for (KnownCell cell : clusterCells) {
			final int d = (int)GeoMath.distance(strongestCell.second.getLatitude(), strongestCell.second.getLongitude(), cell.second.getLatitude(),
					cell.second.getLongitude());

			if (d > maxDist) {
				maxDist = d;
			}

			if (d > Tunables.getCellColocationThreshold()) {
				colocatedCluster = false;

				if (d > Tunables.getCellDistanceThreshold()) {
					farCells++;
				}
			}
		}

		final List<CellInfo> ciList = new ArrayList<CellInfo>(knownCells.size());

		// Scans all known cells, not just the cluster. Only towers beyond the colocation threshold
		// enter ciList, and cellRadiusMin becomes the nearest of them.
		for (KnownCell known : knownCells) {
			final int d = (int)GeoMath.distance(strongestCell.second.getLatitude(), strongestCell.second.getLongitude(), known.second.getLatitude(),
					known.second.getLongitude());

			if (d > Tunables.getCellColocationThreshold()) {
				if (d < cellRadiusMin) {
					cellRadiusMin = d;
				}
				final CellInfo ci = new CellInfo();
				ci.lat = known.second.getLatitude();
				ci.lon = known.second.getLongitude();
				ci.d = d;
				ciList.add(ci);
			}
		}

		// For example, a nearest non-colocated tower at 3000 m gives 1500. If there is none,
		// ciList is empty and the default is returned below.
		cellRadiusMin /= 2;

		if (ciList.isEmpty()) {
			_logger.debug("ciList empty, using default " + defaultHPE);
			return defaultHPE;
		}

		// Ascending distance from the strongest tower.
		Collections.sort(ciList, DIST_COMPARATOR);

		final int N = 3;

		// drop cells colocated with one of the nearest cells, keeping at least N cells
		int i;
		// Each of the first N-1 entries removes later entries colocated with it, but only while
		// more than N remain. Afterwards i = min(N-1, size-1), a valid index.
		for (i = 0; i < N - 1 && i < ciList.size() - 1; i++) {
			final CellInfo ci1 = ciList.get(i);
			int j = i + 1;
			while (j < ciList.size() && ciList.size() > N) {
				final CellInfo ci2 = ciList.get(j);
				if (GeoMath.distance(ci1.lat, ci1.lon, ci2.lat, ci2.lon) < Tunables.getCellColocationThreshold()) {
					ciList.remove(j);
				}
				else {
					j++;
				}
			}
		}

		// For example, with remaining distances [2000, 3500, 6000], i is 2 and the result is 3000.
		// With one entry, i is 0.
		cellRadiusMax = ciList.get(i).d / 2;

		if (_logger.isDebugEnabled()) {
			_logger.debug("maxDist = " + maxDist + ", cellRadiusMin = " + cellRadiusMin + ", cellRadiusMax = " + cellRadiusMax);
		}

		final double F1 = 0.20;
		final double F2 = 0.40;
		final double F3 = 0.75;
		final double F4 = 1.50;

		double hpe;

		// For example, with cellRadiusMin 1500 and cellRadiusMax 3000, a colocated cluster gives
		// 1125 + 4500 = 5625. Without far cells and with maxDist 2000, the result is 400 + 4500 =
		// 4900.
		if (colocatedCluster) {
			hpe = F3 * cellRadiusMin + F4 * cellRadiusMax;
			_logger.debug("all cluster cells colocated");
		}
		else if (farCells > 0) {
			hpe = F2 * maxDist + F4 * cellRadiusMax;
			_logger.debug(farCells + " far cells");
		}
		else {
			hpe = F1 * maxDist + F4 * cellRadiusMax;
		}

		_logger.debug("cell HPE = " + hpe);

		// Truncated to int, then clamped to the tunable min and max.
		return StatisticMath.fixToRange((int)hpe, Tunables.getMinCellHPE(), Tunables.getMaxCellHPE());
	}

	/**
	 * class to hold cell location information.
	 */

	private class CellInfo
	{
		/**
		 * the cell's latitude
		 */

		double lat;

		/**
		 * the cell's longitude
		 */

		double lon;

		/**
		 * the cell's distance from the strongest cell
		 */

		int d;
	}

	/**
	 * a class to pair a scanned cell with its location
	 */

	private class KnownCell extends Pair<ScannedCellTower, LocatedCellTower>
	{
		/**
		 * create a new pair with the specified values
		 *
		 * @param first
		 *          the value of this pair's first element
		 * @param second
		 *          the value of this pair's second element
		 */

		private KnownCell(ScannedCellTower first, LocatedCellTower second)
		{
			super(first, second);
		}
	}

	/**
	 * a comparator to compare two cell locations by their distance from the strongest cell
	 */

	private static final Comparator<CellInfo> DIST_COMPARATOR = new Comparator<CellInfo>()
	{
		@Override
		public int compare(CellInfo ci1, CellInfo ci2)
		{
			return ci1.d - ci2.d;
		}
	};

	/**
	 * logger
	 */

	private static final Logger _logger = Logger.getLogger(CellAlgorithm.class);
}
