package com.fenbetia.wps.local;

import java.nio.ByteBuffer;

/**
 * A bit cursor over a <code>ByteBuffer</code>. Positions are absolute bit offsets from byte 0 of
 * the buffer; bit i is bit (i mod 8) of byte i / 8, and values are read least significant bit
 * first. Each cursor has a window [start, limit) and a position.
 */
final class BitBuffer {
    private BitBuffer(ByteBuffer buffer, long start, long limit) {
        _buffer = buffer;
        _start  = start;
        _limit  = limit;
        _pos    = start;
    }

    /**
     * Wraps a buffer; the window runs from originBit to the end of the buffer.
     */
    static BitBuffer wrap(ByteBuffer buffer, long originBit) {
        return new BitBuffer(buffer, originBit, toBits(buffer.limit()));
    }

    static long toBits(long bytes) {
        return bytes * 8;
    }

    static int toBytes(long bits) {
        return (int) (bits / 8);
    }

    /**
     * @return     the number of whole bytes needed to hold the given number of bits
     */
    static long nextByteBoundary(long bits) {
        return (bits + 7) / 8;
    }

    int position() {
        return (int) _pos;
    }

    BitBuffer position(long pos) {
        _pos = pos;
        return this;
    }

    long limit() {
        return _limit;
    }

    long remaining() {
        return _limit - _pos;
    }

    boolean hasRemaining() {
        return _pos < _limit;
    }

    /**
     * Moves the position back to the start of the window.
     */
    BitBuffer reset() {
        _pos = _start;
        return this;
    }

    BitBuffer skip(long bits) {
        _pos += bits;
        return this;
    }

    BitBuffer skipToNextByte() {
        _pos = toBits(nextByteBoundary(_pos));
        return this;
    }

    /**
     * Sets the window to [start, start + length) and the position to start.
     */
    void slice(long start, long length) {
        _start = start;
        _limit = start + length;
        _pos   = start;
    }

    /**
     * @return     a new cursor over the same bytes with window [start, start + length)
     */
    BitBuffer duplicate(long start, long length) {
        return new BitBuffer(_buffer, start, start + length);
    }

    /**
     * For n >= 0 the window becomes the n bits after the current limit; for n < 0 it becomes the
     * n bits before the current position. The position moves to the new window's start.
     */
    BitBuffer advance(long n) {
        if (n >= 0) {
            slice(_limit, n);
        } else {
            slice(_pos + n, -n);
        }
        return this;
    }

    int getUnsignedInt(int bits) {
        return (int) getUnsignedLong(bits);
    }

    byte getUnsignedByte(int bits) {
        return (byte) getUnsignedLong(bits);
    }

    /**
     * @return     the next bits as a sign-extended value
     */
    int getInt(int bits) {
        long value = getUnsignedLong(bits);
        return (bits == 0) ? 0 : (int) ((value << (64 - bits)) >> (64 - bits));
    }

    long getUnsignedLong(int bits) {
        long value = read(_pos, bits);
        _pos += bits;
        return value;
    }

    int getUnsignedIntBackwards(int bits) {
        return (int) getUnsignedLongBackwards(bits);
    }

    /**
     * Moves the position back by the given number of bits and reads them in forward order.
     */
    long getUnsignedLongBackwards(int bits) {
        _pos -= bits;
        return read(_pos, bits);
    }

    /**
     * Reads a number stored in 8-bit groups of 7 value bits each, lowest group first, with bit 7
     * set in every group but the last.
     */
    long getEncodedUnsignedLong() {
        long value = 0;
        long group;
        int shift = 0;
        do {
            group = getUnsignedLong(8);
            value |= (group & 0x7F) << shift;
            shift += 7;
        } while ((group & 0x80) != 0);
        return value;
    }

    // reads the given number of bits (0 to 64) at the given bit offset
    private long read(long pos, int bits) {
        long value = 0;
        for (int done = 0; done < bits; ) {
            long at = pos + done;
            int offset = (int) (at & 7);
            int take = Math.min(8 - offset, bits - done);
            long b = (_buffer.get((int) (at >>> 3)) & 0xFF) >>> offset;
            value |= (b & ((1 << take) - 1)) << done;
            done += take;
        }
        return value;
    }

    // fields
    private final ByteBuffer _buffer;
    private       long       _start;
    private       long       _limit;
    private       long       _pos;
}
