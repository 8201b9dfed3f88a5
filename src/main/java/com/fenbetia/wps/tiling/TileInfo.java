/*
 * Describes one tile, held either as a local file path or as a URL, with an id, version, size,
 * type and a user flag. forFilePath(File) reads these from a file name shaped like
 * "[user_][type_]id_version.ext", while the other factories take them as arguments. Tiles relate
 * to one another only through id prefixes, in intersect, contains and superset. Accessors for the
 * path, base URL and op throw when the tile is stored in the other form.
 */
package com.fenbetia.wps.tiling;

import com.fenbetia.spi.logging.Logger;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Represents an immutable tile descriptor that contains metadata for a tile.
 *
 */
public final class TileInfo {
    /**
     * Indicates the tile type
     */
    public static enum Type {
        AP,
        GSM,
        UMTS,
        LTE;

	public static final Set<Type> AP_TYPES = Collections.unmodifiableSet(EnumSet.of(AP));
	/**
	 * Built as the complement of a copy of AP_TYPES, so it holds every constant except AP: GSM,
	 * UMTS and LTE.
	 */
	public static final Set<Type> CELL_TYPES = Collections.unmodifiableSet(EnumSet.complementOf(EnumSet.copyOf(AP_TYPES)));

	private final String _name;
	private static final Type[] _values = Type.values();

	private Type() {
	    // The lowercase form is what toString returns, so getId writes cell types as, for example,
	    // "gsm_".
	    _name = name().toLowerCase();
	}

	@Override
	public String toString() {
	    return _name;
	}

	/**
	 * Matches case-insensitively against constant names, so "GSM" and "gsm" both give GSM; unknown
	 * or null input yields null.
	 */
	public static Type of(String name) {
	    for(Type value : _values) {
		if(value.name().equalsIgnoreCase(name)) {
		    return value;
		}
	    }

	    return null;
	}
    }

    /**
     * Compares version numbers of two tiles. Sorts in descending
     * order.
     */
    public static Comparator<TileInfo> VERSION_COMPARATOR = new Comparator<TileInfo>() {
	    public int compare(TileInfo t0, TileInfo t1) {
		// Subtracting t0 from t1 sorts higher versions first: t0 at 3 and t1 at 5 gives 2, placing
		// t0 after t1.
		return t1.getVersion() - t0.getVersion();
	    }
	};

    private final String _id;
    private final int _version;
    private final long _size;
    private final Type _type;
    private final boolean _isUser;
    private final String _filePathOrUrl;
    private final boolean _isFile;

    public static TileInfo forFilePath(File file) {
	// The size comes from the file's current length on disk.
	return forFilePath(file, file.length());
    }

    public static TileInfo forFilePath(File file, long size) {
	// precondition client checking
	if (size < 0) {
	    _logger.error("size must not be negative: " + size);
	    return null;
	}

	// Only the part before the first dot is kept, so "ap_7.pfr.tmp" becomes "ap_7".
	String name = DOT_PATTERN.split(file.getName(), -1)[0];
	boolean isUser = name.startsWith(USER_PREFIX);
	if(isUser) {
	    name = name.substring(USER_PREFIX.length());
	}

	String[] components = DELIM_PATTERN.split(name, -1);
	// Two components are an AP tile with no type part; three are type, id and version.
	if (components.length != 2 && components.length != 3) {
	    _logger.error("wrong number of underscores in tile name: " + components.length);
	    return null;
	}

	// The id and version are always the last two components, whichever count was found.
	int typeIndex = 0, idIndex = components.length - 2, versionIndex = components.length - 1;
	// Example: "user_gsm_123_4.pfr" loses its user prefix, splits into "gsm", "123" and "4", and
	// gives GSM, id "123" and version 4.
	Type type = components.length == 2 ? Type.AP : Type.of(components[typeIndex]);
	if(type == null) {
	    _logger.error("invalid tile type: " + components[typeIndex]);
	    return null;
	}

	int version;
	try {
	    version = Integer.parseInt(components[versionIndex]);
	}
	catch (NumberFormatException e) {
	    _logger.error("invalid tile version: " + components[versionIndex]);
	    return null;
	}

	if (version < 0) {
	    _logger.error("version number must not be negative: " + version);
	    return null;
	} else if (components[idIndex].length() <= 0) {
	    _logger.error("id must not be empty");
	    return null;
	}

	// The absolute path is stored, and this is what getFilePath later returns.
	return new TileInfo(components[idIndex], version, size, type, isUser, file.getAbsolutePath(), true);
    }

    public static TileInfo forFilePath(String id, int version, long size, Type type, boolean isUser, String op) {
	return new TileInfo(id, version, size, type, isUser, op, true);
    }

    public static TileInfo forPartialUrl(String id, int version, long size, Type type, boolean isUser, String op) {
	return new TileInfo(id, version, size, type, isUser, op, false);
    }

    public static TileInfo forFullUrl(String id, int version, long size, Type type, boolean isUser, String baseUrl, String op) {
	// The base URL and op are joined by a single space, which getBaseUrl and getOp split on again.
	return new TileInfo(id, version, size, type, isUser, baseUrl.trim() + URL_SEPARATOR + op, false);
    }

    private TileInfo(String id, int version, long size, Type type, boolean isUser, String filePathOrUrl, boolean isFile) {
	_id = id;
	_version = version;
	_size = size;
	_type = type;
	_isUser = isUser;
	_filePathOrUrl = filePathOrUrl;
	_isFile = isFile;
    }

    public String getId() {
	// Rebuilds the name prefix from the parsed parts, so a user GSM tile with id "123" gives
	// "user_gsm_123". AP tiles get no type part.
	return (_isUser ? USER_PREFIX : "") + ((isCell() ? (_type + DELIM) : "") + _id);
    }

    public int getVersion() {
	return _version;
    }

    public long getSize() {
	return _size;
    }

    public Type getType() {
	return _type;
    }

    public boolean isCell() {
	return Type.CELL_TYPES.contains(_type);
    }

    public boolean isUser() {
	return _isUser;
    }

    public boolean hasBaseUrl() {
	if(_isFile) {
	    throw new UnsupportedOperationException("can't get the base URL for a file");
	}

	// A value starting with "/" is treated as an op alone, as stored by forPartialUrl; anything
	// else as a base URL followed by an op.
	return !_filePathOrUrl.startsWith("/");
    }

    public String getBaseUrl() {
	if(_isFile) {
	    throw new UnsupportedOperationException("can't get the base URL for a file");
	}
	else if(!hasBaseUrl()) {
	    throw new UnsupportedOperationException("no base URL available");
	}
	else {
	    return URL_PATTERN.split(_filePathOrUrl, -1)[0];
	}
    }

    public String getOp() {
	if(_isFile) {
	    throw new UnsupportedOperationException("can't get the op for a file");
	}
	else if(!hasBaseUrl()) {
	    return _filePathOrUrl;
	}
	else {
	    return URL_PATTERN.split(_filePathOrUrl, -1)[1];
	}
    }

    public String getFilePath() {
	if(!_isFile) {
	    throw new UnsupportedOperationException("can't get the file path for a URL");
	}
	else {
	    return _filePathOrUrl;
	}
    }

    /**
     * Checks if this tile intersects with the specified tile, i.e., overlaps either entirely or partially. This is done by simply checking if one tile's id is a prefix of the other's.
     *
     * @param rhs the tile to check this tile against
     * @return <code>true</code> if the two tiles intersect
     */
    public boolean intersect(TileInfo rhs) {
	// The shorter id must be a prefix of the longer one: "12" and "123" intersect, "12" and "13"
	// do not, and equal ids intersect.
	return rhs._id.length() >= _id.length() ? rhs._id.startsWith(_id) : _id.startsWith(rhs._id);
    }

    /**
     * Checks if this tile contains the specified tile, i.e., it is a higher-level tile fully containing the other. This is done by checking if this tile's id is a prefix of the specified tile's id.
     *
     * @param rhs the tile to check this tile against
     * @return <code>true</code> if this tile contains the other tile
     */
    public boolean contains(TileInfo rhs) {
        // The length check is strict, so a tile never contains another with an equal id; superset
        // below also accepts equal ids.
        return rhs._id.length() > _id.length() && rhs._id.startsWith(_id);
    }

    public boolean superset(TileInfo rhs) {
        return rhs._id.length() >= _id.length() && rhs._id.startsWith(_id);
    }

    @Override
    public boolean equals(Object o) {
	if (this == o) {
	    return true;
	}

	if (o == null) {
	    return false;
	}

	// A non-TileInfo argument fails the cast and returns false. Size is not compared, so two
	// descriptors that differ only in size are equal.
	try {
	    TileInfo info = (TileInfo) o;
	    return (_isUser == info._isUser &&
		    _isFile == info._isFile &&
		    _type == info._type &&
		    _version == info._version &&
		    _id.equals(info._id) &&
		    _filePathOrUrl.equals(info._filePathOrUrl));
	}
	catch (ClassCastException e) {
	    return false;
	}
    }

    @Override
    public int hashCode() {
	int result = 17;

	// 1231 and 1237 are the values Boolean.hashCode uses; the same fields as equals are mixed in,
	// leaving size out.
	result = 37 * result + (_isUser ? 1231 : 1237);
	result = 37 * result + (_isFile ? 1231 : 1237);
	result = 37 * result + _type.hashCode();
	result = 37 * result + _version;
	result = 37 * result + _id.hashCode();

	result = 37 * result + _filePathOrUrl.hashCode();

	return result;
    }

    @Override
    public String toString() {
	// Yields, for example, "gsm_123_4" for a GSM tile with id "123" and version 4.
	return getId() + DELIM + _version;
    }

    private static final String URL_SEPARATOR = " ";
    private static final String DELIM = "_";
    private static final String USER_PREFIX = "user_";

    private static final Pattern URL_PATTERN = Pattern.compile(URL_SEPARATOR);
    private static final Pattern DELIM_PATTERN = Pattern.compile(DELIM);
    private static final Pattern DOT_PATTERN = Pattern.compile("\\.");
    private static final Logger _logger = Logger.getLogger(TileInfo.class);
}
