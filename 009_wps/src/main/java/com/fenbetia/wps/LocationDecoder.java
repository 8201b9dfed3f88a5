/*
 * Reads a bit-packed header of scale, base coordinates and field widths, then looks up addresses
 * by turning each into a 48-bit counter and searching sorted counters for it. The constructor
 * consumes the header and records where the index section begins. Each findFix call rewinds the
 * one shared BitReader. It walks a sparse index of 48-bit counters paired with 16-bit offset
 * deltas, then scans delta-coded records from the chosen offset until it reaches or passes the
 * target.
 */
package com.fenbetia.wps;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * An object that extracts location records from a packed binary data source.
 *
 */
class LocationDecoder
{
    private final String key;
    private final int slot;
    private final BitReader reader;

    private final long dataStart;
    private final long recordBits;

    private final long recordCount;
    private final double scale;
    private final long baseX;
    private final long baseY;
    private final int xBits;
    private final int yBits;
    private final int zBits;
    private final int sigmaBits;
    private final double errorScale;

    LocationDecoder(ByteSource byteSource, String key, int slot) throws IOException, FormatException
    {
        this.key = key;
        this.slot = slot;

        this.reader = new BitReader(byteSource);

        // The 3-bit exponent field must be nonzero; adding 11 maps 1..7 to 12..18, so scale runs
        // from 2^-12 down to 2^-18.
        int scaleExponent = reader.readInt(3);
        if (scaleExponent == 0) throw new FormatException();
        scaleExponent += 11;
        scale = Math.pow(2, -scaleExponent);

        // Base widths grow with precision: bitsNeeded(180, 12) is ceil(7.49 + 12) = 20 bits, and
        // the 360 range needs one bit more.
        baseX = reader.readLong(bitsNeeded(180, scaleExponent));
        baseY = reader.readLong(bitsNeeded(360, scaleExponent));

        xBits = reader.readInt(5);
        yBits = reader.readInt(5);
        zBits = reader.readInt(3);
        sigmaBits = reader.readInt(3);
        if (scale == 0 || baseX == 0 || baseY == 0 || xBits == 0 ||
            yBits == 0 || zBits == 0 || xBits == 0)
        {
            throw new FormatException();
        }

        // With sigmaBits = 3 the divisor is 3 * 7 = 21, so the largest sigma field adds exactly 1
        // to the base accuracy.
        errorScale = 3 * (Math.pow(2, sigmaBits) - 1);
        
        // Realigns to a byte boundary; the first number read after it is discarded and the second
        // becomes the record count.
        reader.align();
        reader.readNumber();

        recordCount = reader.readNumber();
        recordBits = (recordCount * 8 - 2);

        // Bytes consumed so far, which is the byte index where the index section starts, kept so
        // findFix can seek back to it after each reset.
        dataStart = byteSource.size() - reader.available();
    }
    
    /**
     * Looks up location data for the given address.  Return null if not known.
     */
    LocationFix findFix(MacAddress address) throws IOException
    {
        long target = hashKey(address);

        reader.reset();
        reader.skip(dataStart * 8);

        // Index and records both hold counters in ascending order, so a target below the first
        // index counter cannot be present.
        long counter = reader.readLongBits(48);
        long offset = (dataStart + recordBits) * 8;
        if (counter > target) return null;

        // Index entries after the first carry a counter and an offset delta; the loop keeps the
        // last counter not above the target and the bit offset summed up to it, stopping early on
        // an exact hit.
        int i = 1;
        for (; i < recordCount; ++i)
        {
            long testCounter = reader.readLongBits(48);
            long testOffset = reader.readInt(16);

            int compare = (testCounter < target) ? -1 : (testCounter == target) ? 0 : 1;

            if (compare > 0) break;

            counter = testCounter;
            offset += testOffset;

            if (counter == target) break;
        }

        reader.reset();
        reader.skip(offset);

        for (;;)
        {
            // Each record stores its counter as a delta from the previous one; records that don't
            // match have their fixed-width payload skipped.
            counter += reader.readNumber();
            if (counter > target) return null;
            if (counter == target) break;

            reader.skip(xBits + yBits + zBits + sigmaBits);

            // Fewer than 8 bits left means the data ended without reaching the target.
            if (reader.available() < 8)
            {
                return null;
            }
        }

        double x = reader.readInt(xBits);
        double y = reader.readInt(yBits);
        int z = 18 + (int)reader.readInt(zBits);
        double sigma = reader.readInt(sigmaBits);

        // Coordinates are the raw fields added to the header bases and multiplied by scale; z and
        // accuracy add fixed amounts to their raw fields.
        double latitude = scale * (baseX + x);
        double longitude = scale * (baseY + y);
        double accuracy = 0.16666666666666666 + sigma/errorScale;

        return new LocationFix(address, latitude, longitude, z, accuracy);
    }

    int getSlot()
    {
        return slot;
    }

    private long hashKey(MacAddress address)
    {
        // Without a key the address value itself is the search counter.
        if (key == null || key.length() == 0)
        {
            return address.getValue();
        }
        else
        {
            String tmp = address.toString().substring(0, 8) + baseX + baseY + key;
            byte[] digest = digest(tmp);
            // Bits 16-47 come from the first four digest bytes and bits 0-15 from the address;
            // each mask removes the sign extension of the byte cast, so the result fits the 48
            // bits the index stores.
            long result = 0;
            result |= (long)digest[0] << 40 & 0x0000ff0000000000l;
            result |= (long)digest[1] << 32 & 0x000000ff00000000l;
            result |= (long)digest[2] << 24 & 0x00000000ff000000l;
            result |= (long)digest[3] << 16 & 0x0000000000ff0000l;
            result |= address.getValue() & 0x0000000000000ffffl;
            return result;
        }
    }

    private static final String charsetName = "";

    private static byte[] digest(String string)
    {
        byte[] bytes;
        try
        {
            bytes = string.getBytes(charsetName);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException(e);
        }

        DigestEngine e = new DigestEngine();
        e.update(bytes);

        return e.digest();
    }

    private static final double LOG2 = Math.log(2);

    /**
     * Returns the bits needed for size scaled by 2^scaleExponent, rounded up; a zero size or a
     * non-positive result gives 0.
     */
    private static int bitsNeeded(double size, int scaleExponent)
    {
        if (size == 0) return 0;
        double b = Math.log(size) / LOG2 + scaleExponent;
        return (b > 0 ? (int)Math.ceil(b) : 0);
    }
}
