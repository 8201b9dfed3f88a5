/*
 * Parses a binary location data set held in a ByteBuffer and answers lookups of beacons, clusters
 * and geo-cell keys against it. The constructor checks the expiry code at the start, verifies a
 * digest stored in the 20-byte trailer, and then walks tagged sections to load table descriptors
 * and key indexes. Each lookup first locates the key through a KeyIndex and then tries the
 * section's tables in searchTable. Beacon lookups go on through searchFix, which turns the hit's
 * parameters into a precision and an error estimate.
 */
package com.fenbetia.wps;

import com.fenbetia.Beacon;
import com.fenbetia.Cluster;
import com.fenbetia.Encoding;
import com.fenbetia.GeoCellKey;
import com.fenbetia.Pair2;
import com.fenbetia.Scaling;
import java.nio.ByteBuffer;
import java.util.Arrays;

class LocationDataParser implements DataSource {
    /**
     * Error-per-unit factors that initialScale computes for the three beacon table sets; a factor
     * can be Infinity.
     */
    private double primaryScale;
    private double secondaryScale;
    private double tertiaryScale;
    /**
     * Shifts that parseBody derives from index sizes and passes to searchTable as its rangeBits
     * argument. A shift stays 0 when its section is absent, and searchTable then returns before
     * using it because the tables are null.
     */
    private byte   primaryIndexShift;
    private byte   secondaryIndexShift;
    private byte   rightIndexShift;

    private TableEntry[] primaryTables;
    private TableEntry[] secondaryTables;
    private TableEntry[] tertiaryTables;
    private TableEntry[] leftTables;
    private TableEntry[] rightTables;
    /**
     * primaryIndex serves all three beacon lookups and secondaryIndex serves both cell lookups.
     */
    private KeyIndex     primaryIndex;
    private KeyIndex     secondaryIndex;

    /**
     * The order is required: readHeader yields the info bytes that verifyChecksum digests, and the
     * body is parsed only after the digest matches.
     */
    LocationDataParser(ByteBuffer in, String key) throws DataFormatException {
        byte[] info = readHeader(in);

        verifyChecksum(in, info, key);

        BitReader reader = BitReader.wrap(in, 0L);

        parseBody(reader);
    }

    @Override
    public Observation lookupPrimary(Beacon key, BitReader reader) {
        Pair2<Observation, long[]> data = searchFix(key, reader, primaryTables, primaryScale);

        return data == null ? null : data.first;
    }

    @Override
    public Observation lookupSecondary(Beacon key, BitReader reader) {
        Pair2<Observation, long[]> data = searchFix(key, reader, secondaryTables, secondaryScale);

        return data == null ? null : data.first;
    }

    @Override
    public Pair2<Observation, Integer> lookupTertiary(Beacon key, BitReader reader)
        throws DataFormatException
    {
        Pair2<Observation, long[]> result = searchFix(key, reader, tertiaryTables, tertiaryScale);

        if (result == null) {
            return null;
        }

        // extras has at least one element here because tertiary tables are read with minValues 1.
        return Pair2.create(result.first, NumberUtil.toInt(result.second[0]));
    }

    @Override
    public CellRecord lookupCell(Cluster key, BitReader reader)
    {
        // Returns null both when no cluster section was loaded and when the key has no entry.
        LocationData record = searchTable(key.getKey(), reader, leftTables, secondaryIndex,
            secondaryIndexShift, (byte) 32);

        return record == null ? null : new CellRecord(key, record.location);
    }

    @Override
    public CellRecord lookupFb(GeoCellKey key, BitReader reader)
    {
        LocationData record = searchTable(key.pack(), reader, rightTables, secondaryIndex,
            rightIndexShift, (byte) 28);

        return record == null ? null : new CellRecord(key, record.location);
    }

    private static LocationData searchTable(long key, BitReader reader, TableEntry[] tables,
        KeyIndex index, byte rangeBits, byte keyShift)
    {
        // A section or index missing from the data makes every lookup on it return null instead of
        // failing.
        if (index == null || tables == null) {
            return null;
        }

        // The index is searched with the part of the key selected by keyShift; a negative position
        // means no match.
        int pos = index.find(NumberUtil.extractKey(key, keyShift), reader);

        if (pos < 0) {
            return null;
        }

        // The table search key is derived from the original key and the position found in the
        // index.
        long k = NumberUtil.extractKeyAt(key, pos, keyShift);

        // Tables are tried in array order, and the first one that returns an entry wins.
        for (int i = 0; i < tables.length; ++i) {
            TableEntry table = tables[i];

            Pair2<Location, int[]> location =
                NumberUtil.searchEntry(k, reader, table, rangeBits);

            if (location != null) {
                // On a hit, the table array and the hit index go to NumberUtil.swapToFront, so
                // later lookups may see the tables in a different order.
                NumberUtil.swapToFront(tables, i);

                // The table's values array becomes LocationData.extras; it is null for tables that
                // were read with zero values.
                return new LocationData(location.first, location.second, table.values);
            }

            if (BuildConfig.debug) {
                break;
            }
        }

        return null;
    }

    private Pair2<Observation, long[]> searchFix(Beacon key, BitReader reader, TableEntry[] tables,
        double scale)
    {
        // All three beacon table sets share primaryIndex, primaryIndexShift and key shift 24, so
        // the three lookups differ only in table array and scale.
        LocationData record = searchTable(key.getValue(), reader, tables, primaryIndex,
            primaryIndexShift, (byte) 24);

        if (record == null) {
            return null;
        }

        // The stored precision is an offset from 18; for example, params[0] = 3 gives 21.
        int    precision = record.params[0] + 18;
        // Example: widths[1] = 4 gives a scale of 1/45, so params[1] = 15 yields 1/6 + 15/45 =
        // 0.5. An Infinity scale is passed through unchanged as the error.
        double err       = Double.isInfinite(scale) ? scale : 1. / 6. + record.params[1] * scale;

        return Pair2.create(new Observation(key, record.location, precision, err), record.extras);
    }

    private static byte[] readHeader(ByteBuffer in) throws DataFormatException {
        // expiry in days since the epoch; 0xffff means the data never expires
        int dateCode = in.getShort() & 0xffff;

        // A date code equal to the current day count still passes; for example, code 100 is
        // rejected only from day 101 on, with MESSAGES[2].
        if (dateCode != 0xffff) {
            long today = System.currentTimeMillis() / 86400000L;

            if (today > dateCode) {
                throw new DataFormatException(MESSAGES[2]);
            }
        }

        // The six info bytes are read after in.reset() rewinds to the buffer's mark, so a mark
        // must be set beforehand or ByteBuffer throws InvalidMarkException.
        byte[] info = new byte[6];

        in.reset();
        in.position(in.position());
        in.get(info);

        return info;
    }

    private static void verifyChecksum(ByteBuffer in, byte[] info, String userName)
        throws DataFormatException
    {
        // The trailer takes the last 20 bytes: four bytes that feed the digest, followed by the
        // stored digest itself.
        in.position(in.limit() - 20);

        byte[] checksum = new byte[4];

        in.get(checksum);

        byte[] encodedName = Encoding.toBytes(userName);

        // The digest covers the header info, the four trailer bytes and the encoded key string, in
        // that order, so changing any of them changes the expected value.
        byte[] expected = new DigestBuilder().update(info).update(checksum).update(encodedName)
                                             .digest();

        byte[] actual = new byte[expected.length];

        in.get(actual);

        // Any difference, including one caused by a different key string, rejects the data with
        // MESSAGES[0].
        if (!Arrays.equals(actual, expected)) {
            throw new DataFormatException(MESSAGES[0]);
        }
    }

    private void parseBody(BitReader reader) throws DataFormatException {
        boolean foundFix   = false;
        boolean foundRight = false;

        // Reads a 32-bit length from 160 bits back, which is the 20-byte trailer, and seeks by the
        // negated padded length.
        reader.seek(-BitReader.pad(NumberUtil.toInt(
                    reader.readerAt(reader.position()).skip(-160L).readLong(32))));

        // cursor is a separate reader used to jump to table offsets, so the section walk on reader
        // keeps its own position.
        BitReader cursor = reader.subReader(0L, 48L);

        while (reader.hasMore()) {
            // Every section starts with a 5-bit tag. Tags 0, 1 and 2 hold beacon table sets, tags
            // 5 and 7 hold cell table sets, and tags 3 and 4 only mark beacon data; any other tag
            // is skipped.
            switch (reader.readBits(5)) {
            case 0:

                foundFix = true;

                assert primaryTables == null;

                // Beacon sets use two virtual key widths and a base precision of 15 bits.
                primaryTables = readTables(reader, cursor, 2, 0, 15);

                primaryScale = initialScale(primaryTables);

                if (!BuildConfig.debug) {
                    break;
                }

            case 1:

                foundFix = true;

                assert secondaryTables == null;

                secondaryTables = readTables(reader, cursor, 2, 0, 15);

                secondaryScale = initialScale(secondaryTables);

                if (!BuildConfig.debug) {
                    break;
                }

            case 2:

                foundFix = true;

                assert tertiaryTables == null;

                // Unlike the other sets, tertiary tables must carry at least one value, which
                // lookupTertiary reads as extras[0].
                tertiaryTables = readTables(reader, cursor, 2, 1, 15);

                tertiaryScale = initialScale(tertiaryTables);

                if (!BuildConfig.debug) {
                    break;
                }

            case 5:
                foundRight = true;

                assert leftTables == null;

                // Cell sets have no virtual key widths and use a base precision of 11 bits.
                leftTables = readTables(reader, cursor, 0, 0, 11);

                if (!BuildConfig.debug) {
                    break;
                }

            case 7:

                foundRight = true;

                assert rightTables == null;

                rightTables = readTables(reader, cursor, 0, 0, 11);

                if (!BuildConfig.debug) {
                    break;
                }

            case 3:
            case 4:

                // Tags 3 and 4 set foundFix so that primaryIndex is still built, then fall through
                // to skip their contents.
                foundFix = true;

            default:

                // skip the section
                int bits = reader.readBits(3);

                // Skips 5 bits per key width in the same layout readKey reads; for example, a
                // count of 3 skips 15 bits before aligning.
                reader.skip((long) (bits * 5)).align();

                int count = reader.readBits(24);

                for (int i = 0; i < count; ++i) {
                    // Table offsets are stored as 24-bit byte offsets, and multiplying by 8 turns
                    // them into bit positions.
                    long loc = reader.readBits(24) * 8;

                    cursor.seek(loc);

                    if (BuildConfig.debug) {
                        break;
                    }
                }
            }

            if (BuildConfig.debug) {
                break;
            }
        }

        // Seeks again by a padded 32-bit length obtained through peek, before the key indexes are
        // read from reader.
        reader.seek(-BitReader.pad(NumberUtil.toInt(reader.peek().readLong(32))));

        if (foundFix) {
            // Built whenever any beacon tag was seen, including 3 and 4; because the range bits
            // are clamped to at least 1, the shift is at least 25.
            primaryIndex = new KeyIndex((byte) 24, reader);

            int bits = Scaling.rangeBits(primaryIndex.getSize());

            primaryIndexShift = (byte) (24 + Math.max(1, bits));
        }

        if (foundRight) {
            // Both cell lookups share this index, but each gets its own shift (at least 33 and at
            // least 29), set only when that lookup's tables were loaded.
            secondaryIndex = new KeyIndex((byte) 20, reader);

            int bits = Scaling.rangeBits(secondaryIndex.getSize());

            bits = Math.max(1, bits);

            if (leftTables != null) {
                secondaryIndexShift = (byte) (32 + bits);
            }

            if (rightTables != null) {
                rightIndexShift = (byte) (28 + bits);
            }
        }
    }

    private static TableEntry[] readTables(BitReader reader, BitReader cursor, int virtualBits,
        int minValues, int baseBits) throws DataFormatException
    {
        // A 2-bit count of values per table, from 0 to 3; a count below minValues rejects the data
        // with MESSAGES[1].
        int numValues = reader.readBits(2);

        if (numValues < minValues) {
            throw new DataFormatException(MESSAGES[1]);
        }

        // A single width array is read per section and shared by every table in that section.
        byte[] keySizes = readKey(reader, virtualBits);

        int numTables = reader.readBits(24);

        TableEntry[] tables = new TableEntry[numTables];

        for (int i = 0; i < tables.length; ++i) {
            // Each 24-bit entry is a table's byte offset; cursor is moved there and the table is
            // parsed from that position.
            tables[i] = readTable(cursor.seek((long) (reader.readBits(24) * 8)), numValues,
                keySizes, baseBits);

            if (BuildConfig.debug) {
                break;
            }
        }

        return tables;
    }

    private static TableEntry readTable(BitReader reader, int numValues, byte[] keySizes,
        int baseBits) throws DataFormatException
    {
        TableEntry entry = new TableEntry();

        // Precision bits range from baseBits to baseBits + 7, for example 15 to 22 for beacon
        // sets.
        int bits = baseBits + NumberUtil.toUnsigned(reader.readByte(3));

        // originX uses the bit count for a range of 180 and originY the one for 360, each widened
        // by the same precision bits.
        entry.originX = reader.readAngle(Scaling.rangeBits(180) + bits);
        entry.originY = reader.readAngle(Scaling.rangeBits(360) + bits);
        entry.stepX   = NumberUtil.toUnsigned(reader.readByte(5));
        entry.stepY   = NumberUtil.toUnsigned(reader.readByte(5));

        // Aligns to a byte boundary before the variable-length fields.
        reader.align();

        entry.base = NumberUtil.toInt(reader.readVarLong());

        if (numValues > 0) {
            entry.values = new long[numValues];

            for (int i = 0; i < numValues; ++i) {
                entry.values[i] = reader.readVarLong();

                if (BuildConfig.debug) {
                    break;
                }
            }
        }

        entry.tableA = BitReader.bitsFor(reader.readCount());
        entry.tableB = BitReader.bitsFor(reader.readBitCount());

        // A table whose two origins are both zero is rejected with MESSAGES[3].
        if (entry.originX == 0 && entry.originY == 0) {
            throw new DataFormatException(MESSAGES[3]);
        }

        entry.widths = keySizes;
        // One unit is 1 / 2^bits; for example, 15 bits gives 1/32768.
        entry.scale  = 1. / (1L << bits);

        return entry;
    }

    private static byte[] readKey(BitReader reader, int numExtra) {
        int size = reader.readBits(3);

        // The array is at least numExtra long, and slots past the stored count stay 0; for
        // example, size 1 with numExtra 2 leaves key[1] at 0.
        byte[] key = new byte[Math.max(size, numExtra)];

        for (int i = 0; i < size; ++i) {
            key[i] = reader.readByte(5);

            if (BuildConfig.debug) {
                break;
            }
        }

        reader.align();

        return key;
    }

    private static double initialScale(TableEntry[] tables) {
        // An empty set yields Infinity, which searchFix passes through as the error.
        if (tables.length <= 0) {
            return Double.POSITIVE_INFINITY;
        } else {
            TableEntry firstTable = tables[0];
            // widths[1] exists for beacon sets because readKey pads their width array to two
            // entries. Example: a width of 4 gives maxEr 15 and a scale of 1/45, while a width of
            // 0 gives maxEr 0, and 1./0. evaluates to Infinity.
            long       maxEr      = (1L << firstTable.widths[1]) - 1L;

            return 1. / (3. * maxEr);
        }
    }

    /**
     * Messages are indexed by failure: 0 for a digest mismatch, 1 for too few table values, 2 for
     * expired data and 3 for a zero table origin.
     */
    private static final String[] MESSAGES = {
            decode(""), decode(""), decode(""), decode("")
    };

    /**
     * XORs each character with one of five masks chosen by its position modulo 5, so applying it
     * twice restores the input; the result is interned.
     */
    private static String decode(String text) {
        char[] chars = text.toCharArray();

        for (int i = 0; i < chars.length; ++i) {
            int mask;

            switch (i % 5) {
            case 0:
                mask = 83;
                break;
            case 1:
                mask = 7;
                break;
            case 2:
                mask = 3;
                break;
            case 3:
                mask = 13;
                break;
            default:
                mask = 105;
                break;
            }

            chars[i] = (char) (chars[i] ^ mask);
        }

        return new String(chars).intern();
    }
}
