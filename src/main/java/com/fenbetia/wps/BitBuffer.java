package com.fenbetia.wps;

/** A <code>BitBuffer</code> represents a small list of bits packed into a long integer. */

final class BitBuffer
{
    /** the width of a long in bits */

    static final int WIDTH = 64;

    private long bits;
    private int  bitCount;

    /** Constructs an empty bit buffer. */

    BitBuffer()
    {
        clear();
    }

    /** Returns the number of bits stored. */

    int getBitCount()
    {
        return bitCount;
    }

    /** Returns the number of bits that can fit into this buffer. */

    int getWidth()
    {
        return WIDTH;
    }

    /** Clears the buffer. */

    void clear()
    {
        bits = 0;

        bitCount = 0;
    }

    private static long mask(final int width)
    {
        assert 1 <= width && width <= WIDTH : width;

        return -1L >>> (WIDTH - width);
    }

    /** Puts a byte into the buffer. */

    void putByte(int b)
    {
        b &= 0xff;

        bits = bits | (long) b << bitCount;

        bitCount += 8;
    }

    /** Discards bits from the buffer. */

    void discardBits(final int width)
    {
        assert bitCount >= width;

        bits = bits >>> width;

        bitCount -= width;
    }

    /** Reads a byte from the buffer, zero extending it to an <code>int</code>. */

    int readByte()
    {
        final int b = ((int) bits) & 0xff;

        bits = bits >>> 8;

        bitCount -= 8;

        return b;
    }

    /**
     * Reads a signed number of <code>width</code> bits into a <code>long</code>. This number will
     * be properly sign extended.
     */

    long readSigned(final int width)
    {
        return readSignedMasked(width, mask(width));
    }

    /**
     * Reads a signed number from the bit buffer, masking it with a bitmask. The number of
     * <code>width</code> bits in the bit buffer is least significant bit aligned, and masked with
     * <code>mask</code>, then any arithmetic overflow is properly sign extended into the result.
     */

    long readSignedMasked(final int width, final long mask)
    {
        long bits = readMasked(width, mask);

        // sign extend, if needed

        if ((bits & (1L << (width - 1))) != 0) bits = bits | ~mask;

        return bits;
    }

    /**
     * Reads an unsigned number of <code>width</code> bits into a <code>long</code>. This number will
     * be zero extended.
     */

    long readBits(final int width)
    {
        return readMasked(width, mask(width));
    }

    /**
     * Reads an unsigned number from the bit buffer, masking it with a bitmask. The number of
     * <code>width</code> bits in the bit buffer is least significant bit aligned, and masked with
     * <code>mask</code>.
     */

    long readMasked(final int width, final long mask)
    {
        assert bitCount >= width;

        final long bits = this.bits & mask;

        this.bits = this.bits >>> width;

        bitCount -= width;

        return bits;
    }
}
