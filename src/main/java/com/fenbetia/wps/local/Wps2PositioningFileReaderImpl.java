package com.fenbetia.wps.local;

import com.fenbetia.spi.cell.GSMTower;
import com.fenbetia.spi.cell.LTETower;
import com.fenbetia.spi.cell.UMTSTower;
import com.fenbetia.spi.wifi.MAC;
import com.fenbetia.utils.Algorithms;
import com.fenbetia.utils.Pair;
import com.fenbetia.utils.StatisticMath;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A class to read oldstyle .wli files.
 */
class Wps2PositioningFileReaderImpl implements IPositioningFileReader {
    /**
     * The index of the coarse fine number within a list of bits per coarse fine attribute.
     */
    final static int CFN_INDEX = 0;
    
    /**
     * The index of the coarse fine confidence within a list of bits per coarse fine attribute.
     */
    final static int CFC_INDEX = 1;
    
    /**
     * The (short for convenience) minimum length of the list of bits per coarse fine attribute.
     */
    final static int MIN_CFX = CFC_INDEX + 1;

    /**
     * The length of an oldstyle file header.
     */
    private static final int HEADER_LENGTH = 4;
    
    /**
     * The length of an oldstyle file footer.
     */
    private static final int FOOTER_LENGTH = 16;
    
    /**
     * The length in bits of an access point slab offset entry.
     */
    private static final int SLAB_LENGTH = 32;

    /**
     * The realm of the slabs.
     */
    private final String _realm;
    
    /**
     * The slabs known to contain access point data.
     */
    private final Slab.Info[] _apSlabs;

    /**
     * Constructs a positioning file parsed from the given stream.
     * 
     * @param buffer        the bytebuffer for the .wli file.
     * @param realm         current realm
     * @throws PositioningFileCorruptedException
     *                      if the file is malformed or has a bad footer
     */
    Wps2PositioningFileReaderImpl(final ByteBuffer buffer, final String realm) throws PositioningFileCorruptedException {
        _realm = realm;
        // The header must be read first. readHeader starts from the buffer's mark, while
        // checkFooter moves the position to the end.
        checkFooter(buffer, readHeader(buffer), realm);
        // The slab table is read through its own wrapper starting at bit 0, whatever the
        // ByteBuffer position the checks left.
        _apSlabs = readApSlabs(BitBuffer.wrap(buffer, 0L)); 
    }

    /**
     * Looks up the given access point and returns a <code>LocatedAccessPoint</code> for it.
     * 
     * @param mac           the access point's MAC
     * @param accessPointBuffer 
     *                      the buffer to use for reading
     * @return              the <code>LocatedAccessPoint</code> for the access point, or null if
     *                      the file does not contain the access point
     */
    public LocatedAccessPoint getAp(final MAC mac, final BitBuffer accessPointBuffer) {
        for (int i = 0; i < _apSlabs.length; i++) {
            final Slab.Info slab = _apSlabs[i];
            long id;
            // With a realm, the id depends on each slab's minLat and minLon, so it is recomputed
            // for every slab. Without a realm, the MAC value is used as is.
            if (_realm != null && _realm.length() > 0) {
                final byte[] suffix = Algorithms.toByteArray(Long.toString(slab.minLat) +
                                                             Long.toString(slab.minLon) + _realm);
                id = hashMac(mac, suffix);
            } else {
                id = mac.toLong();
            }
            // The 48 index bits match hashMac, whose result is always below 2^48.
            final Slab.Entry entry = Slab.get(new Slab.IdRange(id),
                                              accessPointBuffer, slab, (byte)48);
            if (entry == null) {
                continue;
            }
            // The stored value is offset by 18, so a stored 0 gives 18.
            final int cfn = entry.cfx[CFN_INDEX] + 18;
            // scale of one confidence step; infinite when the confidence field has no bits
            final double cfcStep = 1.0 / (3.0 * ((1L << slab.bitsPerCFx[CFC_INDEX]) - 1L));
            final double cfc = Double.isInfinite(cfcStep) ? cfcStep
                                                          : 1.0 / 6.0 + entry.cfx[CFC_INDEX] * cfcStep;
            // The matching slab is tried first on the next lookup. This reorders _apSlabs and
            // makes i stale, so the method returns right away.
            Slab.moveToFront(_apSlabs, i);
            return new LocatedAccessPoint(mac, entry.location, cfn, cfc);
        }
        return null;
    }
    
    /**
     * Looks up the given user access point and returns a <code>LocatedAccessPoint</code> for it.
     * 
     * @param mac           the access point's MAC
     * @param accessPointBuffer 
     *                      the buffer to use for reading
     * @return              always null; this format has no user access points
     */
    public LocatedAccessPoint getUserAp(final MAC mac, final BitBuffer accessPointBuffer) {
        return null;
    }
    
    public Pair<LocatedAccessPoint, Integer> getVenueAp(final MAC mac, final BitBuffer accessPointBuffer) {
        return null;
    }
    
    /**
     * Looks up the given GSM cell and returns a <code>LocatedCellTower</code> for it.
     * 
     * @param cell          the cell to look up
     * @param gsmSubBuffer        
     *                      the buffer to use for reading
     * @return              always null; this format has no cells
     */
    public LocatedCellTower getCell(final GSMTower cell, final BitBuffer gsmSubBuffer) {
        return null;
    }

    /**
     * Looks up the given UMTS cell and returns a <code>LocatedCellTower</code> for it.
     * 
     * @param cell          the cell to look up
     * @param minGlobalId   the minimum global id
     * @param maxGlobalId   the maximum global id
     * @param umtsSubBuffer        
     *                      the buffer to use for reading
     * @return              always null; this format has no cells
     */
    public LocatedCellTower getCell(final UMTSTower cell, final long minGlobalId, final long maxGlobalId, final BitBuffer umtsSubBuffer) {
        return null;
    }

    /**
     * Looks up the given LTE cell and returns a <code>LocatedCellTower</code> for it.
     * 
     * @param cell          the cell to look up
     * @param lteSubBuffer        
     *                      the buffer to use for reading
     * @return              always null; this format has no cells
     */
    public LocatedCellTower getCell(final LTETower cell, final BitBuffer lteSubBuffer) {
        return null;
    }

    /**
     * Reads the header bytes, starting at the buffer's mark.
     */
    private static byte[] readHeader(final ByteBuffer buffer) {
        final byte[] header = new byte[HEADER_LENGTH];
        // ByteBuffer.reset throws InvalidMarkException if no mark is set.
        buffer.reset();
        buffer.position(buffer.position());
        buffer.get(header);
        return header;
    }
    
    private static void checkFooter(final ByteBuffer buffer, final byte[] header,
                                    final String realm)
        throws PositioningFileCorruptedException {
        // The expected footer is the MD4 of the header bytes followed by the realm bytes, in that
        // order.
        byte[] expectedFooter = new MD4().MD4Update(header).MD4Update(Algorithms.toByteArray(realm)).MD4Final();
        byte[] actualFooter = new byte[FOOTER_LENGTH];
        // The footer is the last 16 bytes before the buffer's limit.
        buffer.position(buffer.limit() - FOOTER_LENGTH);
        buffer.get(actualFooter);
        if (!Arrays.equals(actualFooter, expectedFooter)) {
            throw new PositioningFileCorruptedException("bad footer");
        }
    }

    /**
     * Initializes the array of ap slabs. The number of slabs is stored just before the footer,
     * preceded by one offset entry per slab.
     */
    private static Slab.Info[] readApSlabs(final BitBuffer buffer) throws PositioningFileCorruptedException {
        // # of slabs in the two bytes before the footer:
        final int numSlabs = buffer.position(buffer.limit()).skip(-FOOTER_LENGTH * Slab.BYTE).getUnsignedIntBackwards(Slab.BYTE * 2);
        
        // now head back to the start of the slab offset entries:
        buffer.advance(-SLAB_LENGTH * numSlabs);
        
        // The slab count comes from a 16-bit field, so there are at most 65535 slabs.
        final Slab.Info[] apSlabs = new Slab.Info[numSlabs];
        // used to create current slab/index header "window" of data we're looking at:
        final BitBuffer slabBuf = buffer.duplicate(0L, SLAB_LENGTH); 

        // read all slabs/index headers, add to array:
        for (int i = 0; buffer.hasRemaining(); i++) {
            // get byte offset to the slab header; move slabBuf there:
            final int indexOffset = Slab.checkInt(BitBuffer.toBits(Slab.checkInt(buffer.getUnsignedLong(SLAB_LENGTH))));
            apSlabs[i] = readApSlab(slabBuf.advance(indexOffset));
        }
        return apSlabs;
    }

    /**
     * Reads a slab header from the given input. When finished, the passed buffer will be
     * positioned at the beginning of the index of the slab.
     */
    private static Slab.Info readApSlab(final BitBuffer buffer) throws PositioningFileCorruptedException {
        final Slab.Info info = new Slab.Info();
        // The 3-bit shift field is checked to be positive, giving 1..7, so latLonShift is 12..18.
        final int latLonShift = 11 + Slab.checkPos(buffer.getUnsignedByte(3));
        info.minLat = buffer.getInt(StatisticMath.log2(180) + latLonShift);
        info.minLon = buffer.getInt(StatisticMath.log2(360) + latLonShift);
        // Widths come from 5 bits, giving 1..31, and zero is rejected.
        info.bitsPerLat = Slab.checkPos(buffer.getUnsignedByte(5));
        info.bitsPerLon = Slab.checkPos(buffer.getUnsignedByte(5));

        // we have two custom fields (Coarse Fine Numbers and Confidences):
        info.bitsPerCFx = new byte[MIN_CFX];
        // Custom field widths are not checked and may be zero. getAp handles a zero confidence
        // width.
        info.bitsPerCFx[CFN_INDEX] = buffer.getUnsignedByte(3);
        info.bitsPerCFx[CFC_INDEX] = buffer.getUnsignedByte(3);

        buffer.skipToNextByte().getEncodedUnsignedLong();  // value not used
        // idsInIndex must fit in an int.
        info.idsInIndex = Slab.checkInt(buffer.getEncodedUnsignedLong());
        // Offset and length are kept in bytes, and findChunks converts them back to bits.
        info.offset = BitBuffer.toBytes(buffer.position());
        info.length = BitBuffer.toBytes(buffer.remaining());
        // A slab whose minima are both zero is treated as corrupt.
        if (info.minLat == 0 && info.minLon == 0) {
            throw new PositioningFileCorruptedException("bad min lat/lon");
        }
        // For example, a shift of 12 gives 1/4096 degree per stored unit.
        info.latLonExponent = 1.0 / (1L << latLonShift);
        return info;
    }

    /**
     * Builds an id from the MD4 hash of the MAC's first eight characters and the suffix, keeping
     * the low 16 bits of the MAC.
     */
    private static long hashMac(final MAC mac, byte[] suffix) {
        // substring(0, 8) throws if the MAC text is shorter than eight characters.
        byte[] digest = new MD4().MD4Update(Algorithms.toByteArray(mac.toString().substring(0, 8))).
                                                           MD4Update(suffix).MD4Final();
        // The masks remove sign extension from negative digest bytes. For example, (byte)0x80
        // widens to 0xFF...80, and the mask leaves only 0x80 in bits 40..47. Four digest bytes
        // fill bits 16..47 and the MAC's low 16 bits fill bits 0..15, so the id is below 2^48.
        return (((long)digest[0] << 40) & 0x0000FF0000000000L) | (((long)digest[1] << 32) & 0x000000FF00000000L) |
               (((long)digest[2] << 24) & 0x00000000FF000000L) | (((long)digest[3] << 16) & 0x0000000000FF0000L) |
               (mac.toLong() & 0x000000000000FFFFL);
    }

}
