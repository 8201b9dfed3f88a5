package com.fenbetia.wps;

import com.fenbetia.Logger;

import java.io.File;
import java.util.Comparator;
import java.util.regex.Pattern;

/**
 * Identifies a distribution data file by its identifier, version,
 * length, type and details.
 */
public final class NetworkIdentifier {

    /**
     * Comparator used to compare network identifiers by version.
     */
    public static Comparator<NetworkIdentifier> VERSION_COMPARATOR = new VersionComparator();

    // encoded messages; entry 2 is the file name prefix
    private static final String[] MESSAGES = {/*0*/toInternedString(mapChars("")), /*1*/toInternedString(mapChars("")), /*2*/toInternedString(mapChars("")), /*3*/toInternedString(mapChars("")), /*4*/toInternedString(mapChars("")), /*5*/toInternedString(mapChars("")), /*6*/toInternedString(mapChars("")), /*7*/toInternedString(mapChars("")), /*8*/toInternedString(mapChars("")), /*9*/toInternedString(mapChars("")), /*10*/toInternedString(mapChars(""))};

    private final String identifier;
    private final String details;
    private final long length;
    private final NetworkType type;
    private final boolean prefixed;
    private final boolean simple;
    private final int version;

    private static final Pattern FILE_NAME_PATTERN = Pattern.compile(toInternedString(mapChars("")));
    private static final Pattern CHARACTER_PATTERN = Pattern.compile("");
    private static final Pattern SPACE_PATTERN = Pattern.compile(" ");
    private static final Logger LOGGER = Logger.getLogger(NetworkIdentifier.class);

    public static boolean debugMode;

    /**
     * Constructs a NetworkIdentifier from a data file, using the
     * length of the file.
     *
     * @param file data file
     * @return the identifier, or null if the file name is not a valid
     *         distribution file name
     * @throws NullPointerException     if {@code file} is null
     */
    public static NetworkIdentifier fromFile(File file) {
        return fromFileWithLength(file, file.length());
    }

    /**
     * Constructs a NetworkIdentifier from a data file with an
     * explicit length.
     *
     * @param file   data file
     * @param length length of the data file
     * @return the identifier, or null if {@code length} is negative or
     *         the file name is not a valid distribution file name
     * @throws NullPointerException     if {@code file} is null
     */
    public static NetworkIdentifier fromFileWithLength(File file, long length) {
        if (length < 0) {
            LOGGER.error(MESSAGES[/*7*/7] + length);
            return null;
        }

        String name = file.getName();
        String splits[] = FILE_NAME_PATTERN.split(name, -1); // keep trailing empty strings
        name = splits[0];

        boolean prefixed = false;
        if (name.startsWith(MESSAGES[/*2*/2])) {
            name = name.substring(MESSAGES[/*2*/2].length());
            prefixed = true;
        }

        splits = CHARACTER_PATTERN.split(name, -1);
        if (splits.length != 2 && splits.length != 3) {
            LOGGER.error(MESSAGES[/*9*/9] + splits.length);
            return null;
        }
        name = splits[splits.length - 2];
        int vIdx = splits.length - 1;

        NetworkType type = null;
        if (splits.length == 2) {
            // an ap-based network
            type = NetworkType.AP;
        } else {
            type = NetworkType.of(splits[0]);
        }

        if (type == null) {
            LOGGER.error(MESSAGES[/*4*/4] + splits[0]);
            return null;
        }

        int version = 0;
        try {
            version = Integer.parseInt(splits[vIdx]);
        } catch (NumberFormatException e) {
            LOGGER.error(MESSAGES[/*5*/5] + splits[vIdx]);
            return null;
        }

        if (version < 0) {
            LOGGER.error(MESSAGES[/*8*/8] + version);
            return null;
        }

        if (name.length() <= 0) {
            LOGGER.error(MESSAGES[/*6*/6]);
            return null;
        }

        return new NetworkIdentifier(name, version, length, type, prefixed, file.getAbsolutePath(), true);
    }

    /**
     * Creates a data file identifier with simple details.
     *
     * @param identifier identifier for the file
     * @param version    data file version
     * @param length     data file length
     * @param type       data file type
     * @param prefixed   data file prefix flag
     * @param details    simple details
     */
    public static NetworkIdentifier create(String identifier, int version, long length,
                                           NetworkType type, boolean prefixed, String details) {
        return new NetworkIdentifier(identifier, version, length, type, prefixed, details, true);
    }

    /**
     * Creates a data file identifier with structured details.
     *
     * @param identifier identifier for the file
     * @param version    data file version
     * @param length     data file length
     * @param type       data file type
     * @param prefixed   data file prefix flag
     * @param details    structured details
     * @see #create(String, int, long, NetworkType, boolean, String)
     */
    public static NetworkIdentifier createStructured(String identifier, int version, long length,
                                                     NetworkType type, boolean prefixed,
                                                     String details) {
        return new NetworkIdentifier(identifier, version, length, type, prefixed, details, false);
    }

    /**
     * Creates a data file identifier with structured details built from
     * two parts: the trimmed details, a single space and the system names.
     *
     * @param identifier  identifier for the file
     * @param version     data file version
     * @param length      data file length
     * @param type        data file type
     * @param prefixed    data file prefix flag
     * @param details     geographic area details
     * @param systemNames system names details
     * @throws NullPointerException     if {@code details} is null
     * @see #create(String, int, long, NetworkType, boolean, String)
     */
    public static NetworkIdentifier createFromParts(String identifier, int version, long length,
                                                    NetworkType type, boolean prefixed,
                                                    String details, String systemNames) {
        details = details.trim() + " " + systemNames;
        return new NetworkIdentifier(identifier, version, length, type, prefixed, details, false);
    }

    /**
     * The constructor.
     *
     * @param identifier identifier for the file
     * @param version    data file version
     * @param length     data file length
     * @param type       data file type
     * @param prefixed   data file prefix flag
     * @param details    data file details
     * @param simple     if true, the details are simple rather than structured
     */
    private NetworkIdentifier(String identifier, int version, long length, NetworkType type,
                              boolean prefixed, String details, boolean simple) {
        this.identifier = identifier;
        this.version = version;
        this.length = length;
        this.type = type;
        this.prefixed = prefixed;
        this.details = details;
        this.simple = simple;
    }

    /**
     * Returns full name of file: the prefix if present, the type
     * for cell types, and the identifier.
     *
     * @return full name
     */
    public String getFullName() {
        return (prefixed ? MESSAGES[/*2*/2] : "") + (isCellType() ? (type + "") : "") + identifier;
    }

    /**
     * Returns the version.
     *
     * @return version
     */
    public int getVersion() {
        return this.version;
    }

    /**
     * Returns the length of the file.
     *
     * @return length in bytes
     */
    public long getLength() {
        return length;
    }

    /**
     * Returns the type of the file.
     *
     * @return the type of the file
     */
    public NetworkType getType() {
        return this.type;
    }

    /**
     * Determine if this network uses cell identifiers.
     *
     * @return true if the type of the network is a cell type
     * @see NetworkIdentifier#getType()
     */
    public boolean isCellType() {
        return NetworkType.CELL_TYPES.contains(this.type);
    }

    /**
     * Determine whether the prefix was found at the start of the file name.
     *
     * @return true if the prefix was found.
     */
    public boolean isPrefixed() {
        return prefixed;
    }

    /**
     * Determines whether the details are present.
     *
     * @return <code>true</code> if detail is not empty
     * @throws UnsupportedOperationException
     *          if the details are simple
     */
    public boolean hasDetails() {
        if (this.simple) {
            throw new UnsupportedOperationException(MESSAGES[/*0*/0]);
        }
        return !details.startsWith("");
    }

    /**
     * @return the primary part of the details
     * @throws UnsupportedOperationException
     *          if the details are simple, or if there are no details
     */
    public String getPrimaryDetail() {
        if (this.simple) {
            throw new UnsupportedOperationException(MESSAGES[/*0*/0]);
        }
        if (!hasDetails()) {
            throw new UnsupportedOperationException(MESSAGES[/*1*/1]);
        }
        return SPACE_PATTERN.split(details, -1)[0];
    }

    /**
     * @return the secondary part of the details, or the whole
     *         details if there are none
     * @throws UnsupportedOperationException
     *          if the details are simple
     */
    public String getSecondaryDetail() {
        if (this.simple) {
            throw new UnsupportedOperationException(MESSAGES[/*10*/10]);
        }
        if (!hasDetails()) {
            return details;
        }
        return SPACE_PATTERN.split(details, -1)[1];
    }

    /**
     * Returns the raw detail string.
     *
     * @return detail, as provided to our constructor.
     * @throws UnsupportedOperationException
     *          if the details are not simple
     */
    public String getRawDetails() {
        if (!this.simple) {
            throw new UnsupportedOperationException(MESSAGES[/*3*/3]);
        }
        return details;
    }

    /**
     * @param other another distribution network.
     * @return true if either the identifier of the
     *         other network starts with the identifier of this
     *         one, or the identifier of this one starts with the
     *         identifier of the other
     */
    public boolean isPrefixRelatedTo(NetworkIdentifier other) {
        if (other.identifier.length() >= this.identifier.length()) {
            return other.identifier.startsWith(this.identifier);
        } else {
            return this.identifier.startsWith(other.identifier);
        }
    }

    /**
     * @param other another distribution network.
     * @return true if {@code other}'s identifier
     *         starts with this identifier and is longer
     */
    public boolean isProperPrefixOf(NetworkIdentifier other) {
        return (other.identifier.length() > this.identifier.length() &&
                (other.identifier.startsWith(this.identifier)));
    }

    /**
     * @param other another distribution network.
     * @return true if {@code other}'s identifier
     *         starts with this identifier, possibly identical
     */
    public boolean isPrefixOf(NetworkIdentifier other) {
        return (other.identifier.length() >= this.identifier.length() &&
                other.identifier.startsWith(this.identifier));
    }

    /**
     * Determines whether an object is equal to this object.
     *
     * @param obj an object to compare
     * @return <code>true</code> if {@code obj} is not null,
     *         is a NetworkIdentifier instance,
     *         and its prefix flag, simple flag, type, version,
     *         identifier and details equal this NetworkIdentifier's
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        try {
            final NetworkIdentifier that = (NetworkIdentifier) obj;
            return this.prefixed == that.prefixed &&
                    this.simple == that.simple &&
                    this.type == that.type &&
                    this.version == that.version &&
                    this.identifier.equals(that.identifier) &&
                    this.details.equals(that.details);
        } catch (ClassCastException ex) {
        }
        return false;
    }

    /**
     * Returns a hash code for this object.
     */
    @Override
    public int hashCode() {
        final int PRIME = 37;
        int result = 17;
        result = result * PRIME + (prefixed ? 1231 : 1237);
        result = result * PRIME + (simple ? 1231 : 1237);
        result = result * PRIME + type.hashCode();
        result = result * PRIME + version;
        result = result * PRIME + identifier.hashCode();
        result = result * PRIME + details.hashCode();
        return result;
    }

    /**
     * Returns a string representation of the network identifier.
     */
    @Override
    public String toString() {
        return getFullName() + "" + version;
    }

    // decode the characters into an interned string; the first character is always decoded
    private static String toInternedString(char[] array) {
        int pos = 0;
        do {
            int mod = pos % 5;
            array[pos] ^= mod == 0 ? 78 : mod == 1 ? 124 : mod == 2 ? 123 : mod == 3 ? 88 : 109;
            pos++;
        } while (pos < array.length);
        return new String(array).intern();
    }

    // masks the only character of a single-character message; an empty message never returns
    private static char[] mapChars(String message) {
        char[] array = message.toCharArray();
        if (array.length >= 2) {
            return array;
        }
        while (array.length == 0) {
        }
        array[0] ^= 0x6d;
        return array;
    }
}
