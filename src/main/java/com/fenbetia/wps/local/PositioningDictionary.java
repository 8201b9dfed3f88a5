package com.fenbetia.wps.local;

import com.fenbetia.utils.StatisticMath;

/**
 * Allows lookup of sorted IDs in a buffer contain bit-width data
 */
class PositioningDictionary {
    /**
     * Constructs a <code>PositioningDictionary</code>. On return, the buffer will be located
     * immediately after the data following the dictionary.
     *
     * @param bitsPerID      the size of the data in the buffer in bits
     * @param buffer         the buffer to read from; its state will change as result of this call
     * @throws IllegalArgumentException               if bitsPerID is not in range (0, 32)
     * @throws PositioningFileCorruptedException      if the file is corrupted
     */
    PositioningDictionary(byte bitsPerID, BitBuffer buffer)
            throws PositioningFileCorruptedException {
        // bitsPerID is limited to 31 so that each ID read fits in a non-negative int and compares
        // correctly with id.
        if ((bitsPerID <= 0) || (bitsPerID >= 32)) {
            throw new IllegalArgumentException("bitsPerID must be in range (0, 32)");
        }

        _bitsPerID = bitsPerID;

        // The length field takes whole bytes. For example, 12 bits per ID gives 2 bytes, so the
        // length field is 16 bits.
        final int bytesPerID = StatisticMath.divideCeiling(bitsPerID, 8);

        // read in length
        _length = buffer.getUnsignedInt(8 * bytesPerID);

        // save offset
        _offset = BitBuffer.toBytes(buffer.position());

        // Multiplies as a long so that a large length times bitsPerID does not overflow an int.
        buffer.skip(((long) _length) * bitsPerID);

        // skip dictionary
        buffer.skipToNextByte();
    }

    /*
     * Gets the length of the dictionary
     *
     * @return       the length of the dictionary
     */
    int length() {
        return _length;
    }

    /**
     * Looks up an ID offset by binary search over the dictionary data.
     *
     * @param id         the ID to look up
     * @param buffer     the buffer to search; its state will change as result of this call
     * @return           the ID's numerical offset in the dictionary or -1 if not found
     */
    int find(int id, BitBuffer buffer) {
        // Limits the buffer to the dictionary region. IDs must be stored in ascending order for
        // the binary search to work.
        buffer.slice(BitBuffer.toBits(_offset), ((long) _length) * _bitsPerID);

        int begin = 0;
        // For an empty dictionary end is -1, so the loop never runs and -1 is returned.
        int end   = _length - 1;

        while (begin <= end) {
            int mid = (begin + end) / 2;

            int vID = buffer.reset().skip(((long) mid) * _bitsPerID).getUnsignedInt(_bitsPerID);

            if (id < vID) {
                end = mid - 1;
            } else if (id > vID) {
                begin = mid + 1;
            } else {
                // Returns the index within the dictionary, not the ID itself.
                return mid;
            }
        }

        return -1;
    }

    // fields
    private final byte _bitsPerID;
    private final int  _length;
    private final int  _offset;
}
