package com.fenbetia.utils;

import com.google.common.geometry.S2LatLng;
import com.google.common.geometry.S2LatLngRect;
import com.google.common.geometry.S2Loop;
import com.google.common.geometry.S2Point;
import com.google.common.geometry.S2Polygon;
import com.fenbetia.wps.HybridLocation;
import com.fenbetia.wps.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GeoMath {
	public static final double PI = StrictMath.PI;
	public static final double DEGREE_TO_RADIAN = PI / 180;
	public static final double RADIAN_TO_DEGREE = 180 / PI;
	/**
	 * Sphere radius used by distance; makeGeoBox uses 6367000 m instead.
	 */
	private static final double R_MEAN = 6372800.0d; // [m]

	/**
	 * the standard great-circle distance function. Returns the meters traveling from (lat1, lon1)
	 * to (lat2, lon2), according to the spherical law of cosines.
	 * Note that units are in degrees.
	 */
	public static double distance(final double lat1, final double lon1,
	                              final double lat2, final double lon2)
	{
		// This also makes identical points give exactly 0 rather than a small rounding residue
		// from acos.
		if ((lat1 == lat2) && (lon1 == lon2)) return 0; // save the trig
		final double radianFactor = DEGREE_TO_RADIAN;
		final double lat1Rad = lat1 * radianFactor;
		final double lon1Rad = lon1 * radianFactor;
		final double lat2Rad = lat2 * radianFactor;
		final double lon2Rad = lon2 * radianFactor;

		final double sinTerm = Math.sin(lat1Rad) * Math.sin(lat2Rad);
		final double cosTerm = Math.cos(lat1Rad) * Math.cos(lat2Rad) * Math.cos(lon1Rad - lon2Rad);
		// rounding can push the cosine slightly outside [-1, 1]
		final double meters = R_MEAN *
				Math.acos(StatisticMath.fixToRange(sinTerm + cosTerm, -1.0, 1.0));

		assert !Double.isInfinite(meters);
		assert !Double.isNaN(meters);
		return meters;
	}

	public static double distance(final Location loc1, final Location loc2) {
		return distance(loc1.getLatitude(), loc1.getLongitude(),
		                loc2.getLatitude(), loc2.getLongitude());
	}

	/**
	 * Returns velocity in m/s between location l1 and l2, where dt is in milliseconds. When time
	 * delta is zero, return null.
	 */
	public static Double velocity(Location l1,
	                              Location l2,
	                              long dt)
	{
		// For example, a dt of 1500 gives 1.5 s.
		double time = dt/1000.0;
		assert time >= 0;
		// Zero elapsed time returns null instead of dividing by zero.
		if (time == 0) return null;

		return distance(l1, l2) / time;
	}

	/**
	 * Returns the initial bearing from point 2 towards point 1, in degrees, or null if it is
	 * undefined.
	 */
	public static Double bearing(final double lat1, final double lon1,
	                             final double lat2, final double lon2) {
		final double radianFactor = DEGREE_TO_RADIAN;
		final double lat1Rad = lat1 * radianFactor;
		final double lon1Rad = lon1 * radianFactor;
		final double lat2Rad = lat2 * radianFactor;
		final double lon2Rad = lon2 * radianFactor;

		final double y = Math.sin(lon1Rad-lon2Rad) * Math.cos(lat1Rad);
		final double x = Math.cos(lat2Rad)*Math.sin(lat1Rad) - Math.sin(lat2Rad)*Math.cos(lat1Rad)*Math.cos(lon1Rad-lon2Rad);
		// Both are zero when the points coincide. There atan2 would return 0, so null marks the
		// bearing as undefined.
		if ((x==0) && (y==0)) return null;

		// atan2 gives a result in [-180, 180] degrees.
		return Math.atan2(y, x) * RADIAN_TO_DEGREE;
	}

	public static Double bearing(final Location loc1,
	                             final Location loc2) {
		return bearing(loc1.getLatitude(), loc1.getLongitude(),
		               loc2.getLatitude(), loc2.getLongitude());
	}

	/**
	 * Many functions operate over a distribution of degrees.  However, since a degree is a special mix of linear, circular, positive and negative infinity, there are a lot of edge cases.  This function adjustes all the values in a List of degrees to minimize the number of edge cases in further processing.
	 * @param b a List of degrees that is modified in place
	 * @param positiveRange If true, fix the range to be between 180.0 and -180.0.  If false, fix the range to be between 0.0 and 360.0.
	 */
	public static void normalizeDegreeRange(List<Double> b, boolean positiveRange) {
		// The whole list is shifted only when most angles lie near the edges of the current range.
		// With positiveRange true, {350, 10, 5} are all outside 90..270, so the list becomes {-10,
		// 10, 5}.
		int outOfRange = 0;
		for(Double angle: b) {
			if (outOfMidRange(angle, positiveRange)) outOfRange++;
		}
		// Integer division means more than half: with 4 angles, at least 3 must be near an edge.
		if (outOfRange > b.size() /2) {
			int index = 0;
			for(Double angle: b) {
				angle = changeDegreeRange(angle, positiveRange);
				b.set(index, angle);
				index++;
			}
		}
	}

	public static double changeDegreeRange(double a, boolean positiveRange) {
		return changeRange(a, positiveRange);
	}

	/**
	 * if positiveRange, moves an angle from [0.0:360.0) to (-180.0:+180.0]; otherwise moves it
	 * from (-180.0:+180.0] to [0.0:360.0)
	 */
	private static double changeRange(double b, boolean positiveRange) {
		if (positiveRange)
			return (b > 180) ? b - 360.0 : b;
		else
			return (b < 0) ? b + 360.0 : b;
	}

	/**
	 * Returns true if a given angle (a) in degrees is near the edge of its range and false if it is in the middle
	 * @param a the angle in degrees
	 * @param positiveRange if range is 0 to 360, then positiveRange should be true.  If range is -180 to 180, then positiveRange should be false
	 */
	private static boolean outOfMidRange(double a, boolean positiveRange) {
		if(positiveRange)
			return (a < 90) || (a > 270);
		else
			return (a < -90) || (a > 90);
	}

	/**
	 * @param l a hybrid location (HybridLocation)
	 * @return The corresponding S2Polygon box covering the location's HPE.
	 */
	public static S2Polygon makeGeoBox(HybridLocation l) {
		S2LatLng cent = S2LatLng.fromDegrees(l.getLatitude(), l.getLongitude());
		// HPE in meters divided by the radius gives the half-size as an angle; 6367 m is 0.001
		// rad.
		double sizeInRadians = l.getHPE() / 6367000.0;
		S2LatLngRect box = GeoMath.makeGeoBox(cent, sizeInRadians);
		// build the four corners of the rectangle as a loop
		S2LatLng l1 = box.lo();
		S2LatLng l2 = box.hi();
		// The corners go lo, (lo lat, hi lng), hi, (hi lat, lo lng). This is counterclockwise, so
		// the S2Loop encloses the box and not the rest of the sphere.
		S2LatLng l3 = S2LatLng.fromRadians(l1.latRadians(), l2.lngRadians());
		S2LatLng l4 = S2LatLng.fromRadians(l2.latRadians(), l1.lngRadians());
		List<S2Point> l1234 = Arrays.asList(l1.toPoint(), l3.toPoint(),
		                                    l2.toPoint(), l4.toPoint());
		S2Polygon poly = new S2Polygon(new S2Loop(l1234));
		return poly;
	}

	/**
	 * This is a function that creates the box.  It is used in makeGeoBox(HybridLocation).
	 * @param sizeInRadian 1/2 of the Box Size
	 * @return A Box representation (Rectangle)
	 */
	public static S2LatLngRect makeGeoBox(S2LatLng cent, double sizeInRadian) {
		// The longitude half-width grows by 1/cos(latitude) to cover about the same ground as the
		// latitude half-width. At 60 degrees, 0.001 rad becomes about 0.002 rad.
		double lng = Math.asin(Math.sin(sizeInRadian) / Math.cos(cent.latRadians()));
		// fromCenterSize takes the full size, hence the doubling.
		S2LatLngRect r2 = S2LatLngRect.fromCenterSize(cent, S2LatLng.fromRadians(2 * sizeInRadian, 2 * lng));

		return r2;
	}

	/**
	 * Returns the ID of the tile containing the given location. The upper bits hold the index of
	 * the 1-degree cell (360 * floor(latitude + 90) + floor(longitude + 180)); the lower 4*n bits
	 * hold the interleaved longitude and latitude offsets within that cell, each divided into
	 * 2^(2n) steps.
	 * @param latitude the latitude, from <b>-90 to 90</b>
	 * @param longitude the longitude, from <b>-180 to 180</b>
	 * @param n the "grid resolution"
	 * @return the tile ID
	 */
	public static long tileIdFromLocation(double latitude, double longitude, int n) {
		assert n <= 12;

		// Shifting to 0..180 and 0..360 keeps the floored cell indices non-negative.
		latitude += 90;
		longitude += 180;

		int y = (int)Math.floor(latitude);
		int x = (int)Math.floor(longitude);
		double latFrac = latitude - Math.floor(latitude);
		double lonFrac = longitude - Math.floor(longitude);
		// Multiplication binds before the shift: n=2 gives 1<<4, i.e. 16 steps per degree on each
		// axis.
		final int divs = 1<<n*2;
		final double[] bounds = {0, divs-1};
		// Truncation after clamping keeps each offset in [0, divs-1].
		int longCoord =
				(int)StatisticMath.fixToRange(lonFrac * divs, bounds);
		int latCoord =
				(int)StatisticMath.fixToRange(latFrac * divs, bounds);
		// For example, latitude 0.5 and longitude 0.5 give y=90, x=180 and a cell index of
		// 360*90+180 = 32580.
		long high = 360*y + x;
		// Leaves 4n low bits for the two 2n-bit offsets.
		long returnVal = high<<4*n;
		returnVal |= mergeBits(new int[]{longCoord, latCoord}, 64);
		return returnVal;
	}

	/**
	 * Gives the south-west corner of the tile, not its center, for n up to 4.
	 */
	public static Location locationFromTileID(long id, int n) {
		assert n <= 4;
		final int div = 1<<n*2;
		final int mask = (1<<n*4) - 1;
		// high / 360 is the latitude row and high % 360 the longitude column, matching 360*y + x.
		long high = id >>> n*4;
		long low = id & mask;
		assert (id>>>n*4) < 360*180;
		int[] half = unmergeBits(low, 16);
		double latCoord, longCoord;
		latCoord = high / 360L + ((double)half[1]) / div;
		longCoord = high % 360L + ((double)half[0]) / div;
		double latitude =
				StatisticMath.fixToRange(latCoord - 90,  -90, 90);
		double longitude =
				StatisticMath.fixToRange(longCoord - 180,  -180, 180);
		final Location retval = new Location(latitude, longitude);
		return retval;
	}

	/**
	 * converts a tile ID from one precision level to another by shifting it left (to a higher
	 * level) or right (to a lower level) by 4 bits per level.
	 *
	 * @param tileID the tile ID
	 * @param oldN the current precision level, up to 12
	 * @param newN the precision level to convert to, up to 12
	 * @return the converted tile ID
	 */
	public static long convertTileID(final long tileID,
	                                 final int oldN,
	                                 final int newN) {
		assert oldN <= 12;
		assert newN <= 12;
		if(oldN == newN)
			return tileID;
		// Each level is 4 bits. Raising the level appends zero offsets and lowering it drops the
		// finest bits; going from level 2 to 3 multiplies by 16.
		final int shift = 4 * Math.abs(newN - oldN);
		return
				oldN < newN ?
						tileID << shift :
						tileID >>> shift;
	}

	/**
	 * Returns the tile ID as a string that should be used as a key in HTTP requests:
	 * upper-case hexadecimal, zero-padded to <i>n</i>+4 digits.
	 * @param tileID the tile ID as a long
	 * @param n the grid resolution ("precision")
	 */
	public static String stringFromTileID(long tileID, int n) {
		assert n <= 12;
		// n=2 pads to 6 hex digits, so 255 becomes 0000FF.
		return String.format("%0" + (n+4) + "X", tileID);
	}

	/**
	 * Returns a list of tile IDs that are neighbors to the given tile
	 * ID, spiralling outwards in the order a search should take.
	 * @param id the tile whose neighbors are desired
	 * @param n the grid resolution ("precision"), up to 4
	 * @param numNeighbors the number of neighbors to get
	 * @return the neighbor tile IDs, not including the given tile
	 */
	public static List<Long> findNeighborsOfTile(long id, int n, int numNeighbors) {
		assert n <= 4;
		final int sh = 4*n;
		final int coordShift = 2*n;
		final int coordDivs = 1<<coordShift;
		final int coordMask = coordDivs - 1;
		final int lowerDivs = 1<<sh;
		final int mask = lowerDivs - 1;

		final long upper = id >>> sh;
		final long lower = id & mask;
		final int[] tileDim = {360, 180}; // i.e., grid dimensions
		if (Asserts.isAssertEnabled()) {
			long totalGridTiles = tileDim[0]*tileDim[1];
			assert numNeighbors < totalGridTiles*lowerDivs;
			assert (id >> sh) < totalGridTiles;
		}

		// steps in the negative direction on odd step sizes and the positive direction on even
		// ones, first along x then along y
		final int[][][] deltas = {{{-1,0},{0,-1}},
				{{1,0}, {0,1}}};
		final int[] origCoords = unmergeBits(lower, 16);
		final int[] coords = {origCoords[0], origCoords[1]};
		// start at step size 1
		int stepSize = 1;
		// Step 1 moves +x then +y, step 2 moves -x twice then -y twice, step 3 +x three times, and
		// so on, tracing a square spiral.
		List<Long> tileIDs = new ArrayList<Long>(numNeighbors);
		// Returns before the loop, which would otherwise add at least one tile.
		if (numNeighbors == 0) return tileIDs;
		rowloop:
			while(true) {
				for(int outerCoord = 0; outerCoord < 2; outerCoord++) {
					for(int newTile = 0; newTile < stepSize; newTile++) {
						int coordPair[][] = new int[2][2];
						for(int i = 0; i < 2; i++) {
							coords[i] += deltas[stepSize&1][outerCoord][i];
							// the low bits are within the cell and the higher ones move between cells
							coordPair[0][i] = coords[i]&coordMask;
							coordPair[1][i] = coords[i]>>coordShift;
						}

						// skip neighbors that fall off the grid
						long hVal = calcIndex(upper, coordPair[1], tileDim);
						// Tiles past a pole are skipped without being counted, so the spiral keeps
						// going until numNeighbors are found.
						if (hVal < 0) continue;
						long lVal = mergeBits(coordPair[0], 16);
						hVal <<= 4*n;
						final long neighborID = hVal | lVal;
						tileIDs.add(neighborID);
						if (tileIDs.size() == numNeighbors) break rowloop;
					}
				}
				stepSize++;
			}
		return tileIDs;
	}

	/**
	 * Returns a string list of a specific group size around a central tile ID.
	 * This does not validate against real tiles.
	 * @param id The id of the central tile
	 * @param n The tiling level
	 * @param groupSize The size of the group, including the central tile (cannot be zero)
	 * @return HTTP tile ID string list
	 */
	public static List<String> createGroupFromTile(long id, int n, int groupSize) {
		assert groupSize > 0;

		// The center comes first, then the neighbors in spiral order; groupSize 5 gives the center
		// plus 4.
		List<Long> neighbors = findNeighborsOfTile(id, n, groupSize - 1);
		List<String> retVal = new ArrayList<String>(groupSize);
		retVal.add(stringFromTileID(id, n));
		for (Long tid : neighbors) retVal.add(stringFromTileID(tid, n));

		return retVal;
	}

	private static long mergeBits(int[] num, int bits) {
		assert num.length == 2;
		return mergeBits(num[0], num[1], bits);
	}

	private static long mergeBits(int num1, int num2, int bits) {
		assert bits%2 == 0;
		long output = 0;
		long mask = 3;
		for(int i = 0; i < bits/2; i += 2) {
			output |= (num1 & mask) << i;
			output |= (num2 & mask) << i+2;
			mask <<= 2;
		}
		return output;
	}

	private static int[] unmergeBits(long num, int bits) {
		int[] output = new int[] {0,0};
		long mask = 3;
		for(int i = 0; i < bits/2; i += 2) {
			output[0] |= (num >>> i) & mask;
			output[1] |= (num >>> i+2) & mask;
			mask <<= 2;
		}
		return output;
	}

	/**
	 * moves the cell index by the given offsets; longitude wraps around, latitude does not.
	 * @return the new index, or -1 if it falls outside the grid
	 */
	private static long calcIndex(long index, int[] offsets, int[] dims) {
		assert index < dims[0]*dims[1];
		assert dims[0]*dims[1] < 65535;
		assert dims[0] <= 32767;
		assert dims[1] <= 32767;
		// For example, index 361 with dims {360, 180} is column 1, row 1.
		long[] longDims = new long[] {index%dims[0], index/dims[0]};
		for(int i = 0; i < 2; i++)
			longDims[i] += offsets[i];
		// Rows outside [0, dims[1]) would lie past a pole.
		if(longDims[1] < 0 || longDims[1] >= dims[1])
			return -1;
		// The double modulo brings negative columns back into range: -1 becomes 359.
		longDims[0] %= dims[0];
		longDims[0] += dims[0];
		longDims[0] %= dims[0];
		return longDims[1]*dims[0] + longDims[0];
	}
}
