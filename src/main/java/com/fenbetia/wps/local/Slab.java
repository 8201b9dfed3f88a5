package com.fenbetia.wps.local;

import com.fenbetia.wps.Location;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Implementation of slabs in .wli files.
 */
class Slab {
    /**
     * The number of bits in a byte.
     */
    static final int BYTE = 8;
    
    /**
     * The number of bits per delta in an index.
     */
    private static final int BITS_PER_DELTA = 16;

    /**
     * The info parsed from a slab header.
     * 
     * The lat/lon fields record the lowest lat and lon coordinates in the slab. Each lat or lon
     * coordinate in the slab is (min + stored value) * latLonExponent.
     */
    static class Info {
        /**
         * Each coordinate is (min + stored value) * latLonExponent. The stored values are
         * unsigned, so the signed minimum is the lowest value in the slab.
         */
        int idsInIndex;
        int offset;
        int length;
        int minLat;
        int minLon;
        byte bitsPerLat;
        byte bitsPerLon;
        byte[] bitsPerCFx;
        long[] customFields;
        double latLonExponent;
        
        /**
         * The sum is a short. Each width is read from 3 bits, so each is at most 7.
         */
        int totalBitsPerCFx() {
            return sum(bitsPerCFx);
        }

        /**
         * The total number of bits for the (lat, lon, cf0, cf1,...) data.
         */
        int bitsPerData() {
            // This is the size of one entry's data after its id delta. For example, 20 lat bits,
            // 21 lon bits and two 3-bit fields give 47 bits.
            return bitsPerLat + bitsPerLon + totalBitsPerCFx();
        }
    }
    
    /**
     * The entry found by a lookup.
     * 
     * deltaId is the (signed) difference of the id of the entry found and the id sought.
     */
    static class Entry {
        final Location location;
        final int[] cfx;
        final int deltaId;
        
        Entry(final Location location, final int[] cfx, final int deltaId) {
            this.location = location;
            this.cfx = cfx;
            this.deltaId = deltaId;
        }

        /**
         * The copy shares the location and the cfx array with the given entry.
         */
        Entry(final Entry entry) {
            this(entry.location, entry.cfx, entry.deltaId);
        }
    }
    
    /**
     * The range of ids sought.
     * 
     * Ids are broken into two parts: the index and the data. The most significant bits of the id
     * are the index, and the rest of the bits are the data. Three ids are kept: the target id,
     * the minimum id, and the maximum id.
     */
    static class IdRange {
        final long targetId;
        final long minId;
        final long maxId;
        
        IdRange(final long targetId, final long minId, final long maxId) {
            this.targetId = targetId;
            this.minId = minId;
            this.maxId = maxId;
        }
        
        IdRange(final long id) {
            this(id, id, id);
        }
        
        /**
         * All three ids get num as their index and keep their low exp data bits.
         */
        IdRange(final IdRange idRange, final int num, final int exp) {
            this(replaceIndex(idRange.targetId, num, exp), replaceIndex(idRange.minId, num, exp),
                 replaceIndex(idRange.maxId, num, exp));
        }
    }
    
    /**
     * Helper class for handling sections of slabs containing chunks.
     */
    private static class Chunk {
        /**
         * The chunk's offset, in bits.
         */
        final long offset;
        
        /**
         * The chunk's length, in bits.
         */
        final int length;
        
        /**
         * The id of the first entry in this chunk.
         */
        final long startId;
        
        Chunk(final long offset, final int length, final long startId) {
            this.offset = offset;
            this.length = length;
            this.startId = startId;
        }
    }

    /**
     * Helper class for handling index entries within a slab.
     */
    private static class ChunkEntry {
        /**
         * The id of this entry.
         */
        final long id;
        
        /**
         * The offset of the entry, in bits.
         */
        final long offset;
        
        ChunkEntry(final long id, final long offset) {
            this.id = id;
            this.offset = offset;
        }
        
        /**
         * Returns true iff this entry is closer than the given entry to the targetId: d(this->id,
         * targetId) < d(entry->id, targetId).
         */
        boolean closerThan(final ChunkEntry entry, final long targetId) {
            // The comparison is strict, so an entry at the same distance is not closer. Callers
            // rely on this to keep the first of several equally close entries.
            return Math.abs(id - targetId) < Math.abs(entry.id - targetId);
        }
    }
    
    /**
     * Gets an access point entry. If the entry is not in the slab,  null is returned. Among
     * equally close entries, the one found first is returned.
     * 
     * @param idRange     the ids to search for
     * @param buffer      the buffer to use for reading
     * @param info        the slab info
     * @param bitsPerIndex the number of bits per index
     * @return the entry which contains the found lat/lon, or null if not found
     */
    static Entry get(final IdRange idRange, final BitBuffer buffer, final Info info,
                     final byte bitsPerIndex) {
        ChunkEntry findResult = null;
        // Chunks arrive in file order. A new result replaces the kept one only when it is strictly
        // closer, so the earliest of equally close entries wins.
        for (Chunk chunk : findChunks(idRange, buffer, info, bitsPerIndex)) {
            ChunkEntry nextFindResult = findInChunk(idRange, buffer, info, chunk);
            if (nextFindResult == null ||
                (findResult != null && !nextFindResult.closerThan(findResult, idRange.targetId))) {
                continue;
            }
            findResult = nextFindResult;
        }
        if (findResult == null) {
            return null;
        }
        // findResult.offset points just past the entry's id delta. The reads therefore go lat,
        // then lon, then the custom fields in order.
        buffer.slice(findResult.offset, info.bitsPerData());
        // The (long) cast stops minLat plus the stored value from overflowing int before scaling.
        final double lat = ((long)info.minLat + buffer.getUnsignedInt(info.bitsPerLat)) *
            info.latLonExponent;
        double lon = ((long)info.minLon + buffer.getUnsignedInt(info.bitsPerLon)) *
            info.latLonExponent;
        // lon may be stored up to 360.0 degrees; map it into [-180.0, 180.0):
        if (lon >= 180.0) {
            lon -= 360.0;
        }
        // This is checked only when assertions are enabled.
        assert -90.0 <= lat && lat < 90.0 && -180.0 <= lon && lon < 180.0;
        final int[] cfx = new int[info.bitsPerCFx.length];
        for (int i = 0; i < cfx.length; i++) {
            cfx[i] = buffer.getUnsignedInt(info.bitsPerCFx[i]);
        }
        // The distance is narrowed to int and is truncated if it exceeds the int range.
        return new Entry(new Location(lat, lon), cfx, (int)(findResult.id - idRange.targetId));
    }
    
    /**
     * Returns a set of chunk sections which may contain entries with the given id. If there are no
     * entries with a minimum id of idRange.minId and a maximum id of idRange.maxId, the returned
     * set may or may not be empty. If, however, there is an entry within the slab with the given
     * id, the section will definitely be non-empty.
     * 
     * @param idRange     the id to search for
     * @param buffer      the buffer to search through
     * @param info        the slab header info
     * @param bitsPerIndex the number of bits per id
     *
     * @return the collection of {@link Chunk Chunk}s, each holding the bit offset, the number of
     *   bits, and the start id of the corresponding chunk.
     */
    static Collection<Chunk> findChunks(final IdRange idRange, final BitBuffer buffer,
        final Info info, final byte bitsPerIndex) {
        final Collection<Chunk> chunks = new LinkedList<Chunk>();
        buffer.slice(BitBuffer.toBits(info.offset), BitBuffer.toBits(info.length));
        // calculate where the index data ends: each index entry but the first is an id
        // followed by a 16-bit chunk size
        final int indexLength = info.idsInIndex * (bitsPerIndex + BITS_PER_DELTA) - BITS_PER_DELTA;
        // Chunk data begins at the first whole byte after the index.
        final long dataStart = BitBuffer.toBits(BitBuffer.nextByteBoundary(buffer.position() + indexLength));
        // get the start id of the first chunk and check if it's in our desired range
        long chunkStartId = buffer.getUnsignedLong(bitsPerIndex);
        if (idRange.maxId < chunkStartId) {
        	// desired range is below first chunk start id
            return chunks; // empty
        }
        // If there's only one index, there's only one chunk.
        if (info.idsInIndex == 1) {
            // The only chunk runs from dataStart to the end of the slab.
            chunks.add(new Chunk(dataStart, (int)buffer.remaining(), chunkStartId));
            return chunks;
        }
        // Iterate over all the indexes except for the first. Read in each successive start id,
        // then the size of the preceding chunk, and add all chunks in the id range.
        int currentIdOffset = 0;
        int chunkSize = 0; // n total bits in last index (also chunk)
        // Each pass reads the next start id and then the bit size of the chunk before it. So
        // chunkStartId always names the chunk that ends at nextChunkStartId.
        for (int i = 1; i < info.idsInIndex; i++) {
            final long nextChunkStartId = buffer.getUnsignedLong(bitsPerIndex); // index id
            chunkSize = buffer.getUnsignedInt(BITS_PER_DELTA); // # bits in this index
            // Start ids ascend. Once the range lies below a chunk's start, no later chunk can hold
            // it.
            if (idRange.maxId < chunkStartId) {
            	// the range is entirely below this chunk
                break;
            }
            if (idRange.targetId == chunkStartId) {
                // An exact hit on a chunk start is that chunk's first entry. BYTE + bitsPerData
                // bits is just enough for findInChunk's loop to read that one entry.
                chunks.add(new Chunk(dataStart + currentIdOffset, BYTE + info.bitsPerData(),
                                                chunkStartId));
                break;
            }
            // A chunk ends where the next one starts, so it can hold the range only if minId lies
            // below that next start.
            if (idRange.minId < nextChunkStartId) {
                chunks.add(new Chunk(dataStart + currentIdOffset, chunkSize, chunkStartId));
            }
            chunkStartId = nextChunkStartId;
            // This is the running bit offset of the next chunk from dataStart.
            currentIdOffset += chunkSize; // chunkSize is in bits 

            // When we reach the last chunk, check if our id range is within it.
            if (i == info.idsInIndex - 1 && idRange.maxId >= nextChunkStartId) {
                // The last chunk has no size in the index, so it runs to the end of the slab.
                chunks.add(new Chunk(dataStart + currentIdOffset,
                                     (int)(buffer.limit() - dataStart) - currentIdOffset,
                                     nextChunkStartId));
            }
        }
        return chunks;
    }
    
    /**
     * Finds within a chunk the entry which has the given id. If there is no entry with this id,
     * return the entry with nearest id. If there are two entries with the same nearest id, returns
     * the one with the smallest offset.
     * 
     * @param idRange          the id to find
     * @param buffer           the buffer to look through
     * @param info             the slab info
     * @param chunk            the chunk to find the id in
     * @return the entry or null if not found
     */
    static ChunkEntry findInChunk(final IdRange idRange, final BitBuffer buffer,
        final Info info, final Chunk chunk) {
        // This stays equal to targetId minus currentId as deltas are applied, so its absolute
        // value is the distance to the target.
        long deltaId = idRange.targetId - chunk.startId; // distance from the current id to the target
        buffer.slice(chunk.offset, chunk.length);
        // This maps positions read from the buffer onto the same scale as chunk.offset, which
        // get() slices at later.
        final long initialBufferPosition = chunk.offset - buffer.position();
        
        long currentId = chunk.startId;   // current index id
        long minIdDistance = Long.MAX_VALUE;
        ChunkEntry findResult = null;
        // The loop needs room for BYTE bits of delta plus one entry's data. A shorter tail is not
        // read.
        while (buffer.remaining() >= BYTE + info.bitsPerData()) {
            final long delta = buffer.getEncodedUnsignedLong();
            currentId += delta;
            deltaId -= delta;
            // Ids ascend within a chunk. Ids below minId are skipped, and the first id above maxId
            // ends the search.
            if (currentId >= idRange.minId) {
                if (currentId > idRange.maxId) {
                    return findResult;
                }
                final long idDistance = Math.abs(deltaId);
                // The strict < keeps the earlier entry, the one with the smaller offset, on ties.
                if (idDistance < minIdDistance) {
                    minIdDistance = idDistance;
                    // The position is taken after the delta, so the stored offset points at the
                    // entry's lat field.
                    findResult = new ChunkEntry(currentId,
                                                initialBufferPosition + buffer.position());
                }
            }
            // Every entry's data is skipped, matched or not, to reach the next delta.
            buffer.skip(info.bitsPerData());
        }
        return findResult;
    }
    
    /**
     * Moves the given element in the given array from its given position to the beginning,
     * while shifting every element before it down by one.
     * 
     * @param a      the array
     * @param offset the number of the element in the array to move to the beginning
     */
    static <T> void moveToFront(final T[] a, final int offset) {
        // For example, [a, b, c, d] with offset 2 becomes [c, a, b, d]. Offset 0 leaves the array
        // unchanged. System.arraycopy handles the overlapping ranges.
        final T element = a[offset];
        System.arraycopy(a, 0, a, 1, offset);
        a[0] = element;
    }

    /**
     * Returns the sum of all the elements of the argument array.
     * 
     * @param a the array
     * @return  the sum of all elements in a
     */
    static short sum(final byte[] a) {
        short result = 0;
        for (byte i : a) {
            result += i;
        }
        return result;
    }
    
    /**
     * Returns the index of the given id.
     *    
     * @param id
     *    the id
     * @param bitsPerIndex 
     *    the number of data bits below the index
     *    
     * @return
     *    the index 
     */
    static int extractIndex(final long id, final int bitsPerIndex) {
        // The shift is unsigned, so a negative id brings in no sign bits. The int cast drops
        // everything above bit 31 of the shifted value.
        return (int)(id >>> bitsPerIndex);
    }
    
    /**
     * Returns a new id which contains a different index but the same data.
     * 
     * @param id the old id
     * @param index   the new index
     * @param bitsPerIndex the current number of bits per index
     * @return the new id with same data but new index
     */
    static long replaceIndex(final long id, final int index, final int bitsPerIndex) {
        // ~(-1L << n) keeps the low n data bits of the old id; the new index goes above them
        return ((long)index << bitsPerIndex) | (id & ~(-1L << bitsPerIndex));
    }
    
    /**
     * Return b, asserting that it is greater than zero, otherwise throw an Exception.
     * 
     * @param b   the value
     * @return b, if b > 0
     * @throws PositioningFileCorruptedException if b <= 0
     */
    static byte checkPos(final byte b) throws PositioningFileCorruptedException {
        // The fields checked here are read as unsigned, so this in effect rejects zero.
        if (b > 0) {
            return b;
        }
        throw new PositioningFileCorruptedException("read incorrect zero data");
    }
    
    /**
     * Like checkPos, but for checking that a long fits into an Java integer.
     * @see #checkPos(byte)
     * @throws PositioningFileCorruptedException if l is outside the int range
     */
    static int checkInt(final long l) throws PositioningFileCorruptedException {
        // For example, a value of 2^31 is rejected.
        if (Integer.MIN_VALUE <= l && l <= Integer.MAX_VALUE) {
            return (int)l;
        }
        throw new PositioningFileCorruptedException("number too large for integer");
    }
}
