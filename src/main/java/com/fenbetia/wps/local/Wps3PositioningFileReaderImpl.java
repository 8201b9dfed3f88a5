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
 * This is an implementation of the WPS 3.x positioning file format.
 */

class Wps3PositioningFileReaderImpl implements IPositioningFileReader
{
    static final int CFN_INDEX = 0;
    static final int CFC_INDEX = 1;

    static final int MIN_AP_CFX = 2; // min number of custom fields standard slab types must contain
    static final int MIN_VENUE_CUSTOM = 1; // min number of custom fields venue slabs must contain

    static final int AP_EXPONENT_OFFSET = 15; // offset from default lat/lon exponent for access point slabs

    // offset from default lat/lon exponent for cell slabs (must be less than AP_EXPONENT_OFFSET):
    static final int CELL_EXPONENT_OFFSET = 11;

    private static final int DAY = 24 * 60 * 60 * 1000; // milliseconds in one day

    private static final int HEADER_LENGTH = 6; // header length in bytes

    private static final int CRC_LENGTH = 4; // CRC length in bytes

    private static final int FOOTER_LENGTH = 20; // footer length in bytes

    private static final int SLAB_LENGTH = 24; // length of a single slab offset in bits

    private static final int NUM_SLABS = 24; // number of slabs field length in bits

    private static final int NUM_CFX = 3; // number of CFx field length in bits

    private static final int BITS_PER_CFX = 5; // field length for each CFx value in bits

    private static final byte BITS_PER_OUI = 24; // number of bits per OUI

    private static final byte BITS_PER_NIC = 24; // number of bits per NIC

    private static final byte BITS_PER_PLMN = 20; // number of bits per PLMN

    private static final byte BITS_PER_LAC_CI = 32; // number of bits per LAC/CI pair for GSM cells

    private static final byte BITS_PER_LAC_UCI = 44; // number of bits per LAC/UCI pair for UMTS cells

    private static final byte BITS_PER_EUCID = 28; // number of bits per eUCID for LTE cells

    /**
     * Slab type definitions.
     */

    private static class SlabType
    {
        private static final int AP       = 0;
        private static final int USER_AP  = 1;
        private static final int VENUE_AP = 2;
        private static final int LQ_AP    = 3;
        private static final int VLQ_AP   = 4;
        private static final int GSM      = 5;
        private static final int UMTS     = 6;
        private static final int LTE      = 7;
        private static final int CDMA     = 8;
    }

    private Slab.Info[] _apSlabs;               // slab info for standard APs
    private Slab.Info[] _userApSlabs;           // slab info for user APs
    private Slab.Info[] _venueApSlabs;          // slab info for venue APs
    private Slab.Info[] _gsmSlabs;              // slab info for GSM cells
    private Slab.Info[] _umtsSlabs;             // slab info for UMTS cells
    private Slab.Info[] _lteSlabs;              // slab info for LTE cells
    private PositioningDictionary _ouiDictionary;    // dictionary of OUIs
    private PositioningDictionary _plmnDictionary;   // dictionary of PLMNs

    private double _apCfcExponent;      // exponent to turn APs bitsPerCFx[1] into CFc
    private double _userApCfcExponent;  // exponent to turn user APs bitsPerCFx[1] into CFc
    private double _venueApCfcExponent; // exponent to turn venue APs bitsPerCFx[1] into CFc

    private byte _bitsPerApId;      // bits per AP id
    private byte _bitsPerGsmId;     // bits per GSM id
    private byte _bitsPerUmtsId;    // bits per UMTS id
    private byte _bitsPerLteId;     // bits per LTE id

    /**
     * Constructor.
     *
     * @param buf the tile data
     * @param realm the realm
     * @exception PositioningFileCorruptedException If the positioning file is corrupted.
     */

    Wps3PositioningFileReaderImpl(ByteBuffer buf, String realm) throws PositioningFileCorruptedException
    {
        checkFooter(buf, readHeader(buf), realm);
        readSlabIndex(BitBuffer.wrap(buf, 0));
    }

    /**
     * Gets an entry from the tile.
     *
     * @param mac The MAC address.
     * @param buffer The BitBuffer to use.
     * @return The entry.
     */

    public LocatedAccessPoint getAp(MAC mac, BitBuffer buffer)
    {
        Pair<LocatedAccessPoint,long[]> pair = getApCommon(mac, buffer, _apSlabs, _apCfcExponent);
        if (pair == null) {
            return null;
        }

        return pair.first;
    }

    /**
     * Gets an entry from the tile.
     *
     * @param mac The MAC address.
     * @param buffer The BitBuffer to use.
     * @return The entry.
     */

    public LocatedAccessPoint getUserAp(MAC mac, BitBuffer buffer)
    {
        Pair<LocatedAccessPoint,long[]> pair = getApCommon(mac, buffer, _userApSlabs, _userApCfcExponent);
        if (pair == null) {
            return null;
        }

        return pair.first;
    }

    /**
     * Gets an entry from the tile.
     *
     * @param mac The MAC address.
     * @param buffer The BitBuffer to use.
     * @return The entry.
     */

    public Pair<LocatedAccessPoint,Integer> getVenueAp(MAC mac, BitBuffer buffer) throws PositioningFileCorruptedException
    {
        Pair<LocatedAccessPoint,long[]> pair = getApCommon(mac, buffer, _venueApSlabs, _venueApCfcExponent);
        if (pair == null) {
            return null;
        }

        return Pair.create(pair.first, Integer.valueOf(Slab.checkInt((pair.second)[0]))); // custom field 0 is venue id
    }

    /**
     * Gets an entry from the tile.
     *
     * @param cell The cell to look for (must be of type GSMTower).
     * @param buffer The BitBuffer to use.
     * @return The entry.
     */

    public LocatedCellTower getCell(GSMTower cell, BitBuffer buffer)
    {
        Result result = get(new Slab.IdRange(cell.getCellGlobalId()), buffer, _gsmSlabs, _plmnDictionary, _bitsPerGsmId, BITS_PER_LAC_CI);
        
        if (result == null) {
            return null;
        } else {
            return new LocatedCellTower(cell, result.location);
        }
    }

    /**
     * Gets an entry from the tile.
     *
     * @param cell The cell to look for (must be of type UMTSTower).
     * @param minGlobalId The lower bound of the global id range.
     * @param maxGlobalId The upper bound of the global id range.
     * @param buffer The BitBuffer to use.
     * @return The entry.
     */

    public LocatedCellTower getCell(UMTSTower cell, long minGlobalId, long maxGlobalId, BitBuffer buffer)
    {
        Result result = get(new Slab.IdRange(cell.getCellGlobalId(), minGlobalId, maxGlobalId), buffer, _umtsSlabs, _plmnDictionary, _bitsPerUmtsId, BITS_PER_LAC_UCI);
        
        if (result == null) {
            return null;
        } else {
            return new LocatedCellTower(cell, result.location, result.deltaId);
        }
    }

    /**
     * Gets an entry from the tile.
     *
     * @param cell The cell to look for (must be of type LTETower).
     * @param buffer The BitBuffer to use.
     * @return The entry.
     */

    public LocatedCellTower getCell(LTETower cell, BitBuffer buffer)
    {
        Result result = get(new Slab.IdRange(cell.getCellGlobalId()), buffer, _lteSlabs, _plmnDictionary, _bitsPerLteId, BITS_PER_EUCID);
        
        if (result == null) {
            return null;
        } else {
            return new LocatedCellTower(cell, result.location);
        }
    }

    // will return null if key is not found
    
    private static Result get(Slab.IdRange idRange, BitBuffer buffer, Slab.Info slabs[], PositioningDictionary dictionary, byte bitsPerId, byte bitsPerLowerId)
    {
        // deal with the (probably unusual) case where there is no relevant data in the Tile, by
        // checking for empty slabs:

        if (dictionary == null || slabs == null) {
            return null;
        }

        // get to the top of the index:

        int index = dictionary.find(Slab.extractIndex(idRange.targetId, bitsPerLowerId), buffer);
        if (index < 0) {
            return null;
        }

        // find the slab corresponding to the id passed in:

        Slab.IdRange slabIdRange = new Slab.IdRange(idRange, index, bitsPerLowerId);

        for (int i = 0; i < slabs.length; i++) {
            Slab.Entry entry = Slab.get(slabIdRange, buffer, slabs[i], bitsPerId);
            if (entry != null) {
                // move slabs[i] to the front of the list, on the assumption that it is more likely
                // to be the next slab we search, than the other slabs are:

                Slab.moveToFront(slabs, i);

                return new Result(entry, slabs[0].customFields);
            }
        }

        // couldn't find the target id:

        return null;
    }

    private Pair<LocatedAccessPoint,long[]> getApCommon(MAC mac, BitBuffer buffer, Slab.Info[] slabs, double cfcExponent)
    {
        Result result = get(new Slab.IdRange(mac.toLong()), buffer, slabs, _ouiDictionary, _bitsPerApId, BITS_PER_NIC);

        if (result == null) {
            return null;
        }

        int cfn = result.cfx[CFN_INDEX] + 18;

        // an infinite exponent is passed through unchanged as the cfc value:
        double cfc = cfcExponent;
        if (!Double.isInfinite(cfcExponent)) {
            cfc = 1.0 / 6 + result.cfx[CFC_INDEX] * cfcExponent;
        }

        LocatedAccessPoint ap = new LocatedAccessPoint(mac, result.location, cfn, cfc);

        return Pair.create(ap, result.customFields);
    }

    private static class Result extends Slab.Entry
    {
        final long[] customFields;

        Result(Slab.Entry entry, long[] customFields)
        {
            super(entry);

            this.customFields = customFields;
        }
    }

    // reads and returns the header:

    private static byte[] readHeader(ByteBuffer buf) throws PositioningFileCorruptedException
    {
        // get the expiration date (if it's not 0xFFFF):

        int expires = ((int)buf.getShort()) & 0xFFFF;
        if (expires != 0xFFFF) {
            int now = (int)(System.currentTimeMillis() / DAY);
            if (now > expires) {
                throw new PositioningFileCorruptedException("tile is expired");
            }
        }

        // also, get the header, so we can verify the digital signature below:

        byte[] header = new byte[HEADER_LENGTH];
        buf.reset(); // header starts at mark
        buf.position(buf.position());
        buf.get(header);

        return header;
    }
    
    // checks the footer (digital signature)

    private static void checkFooter(ByteBuffer buf, byte[] header, String realm) throws PositioningFileCorruptedException
    {
        buf.position(buf.limit() - FOOTER_LENGTH); // position buffer at start of footer

        byte crc[] = new byte[CRC_LENGTH];
        buf.get(crc);

        byte[] hash =
            new MD4().MD4Update(header).
                      MD4Update(crc).
                      MD4Update(Algorithms.toByteArray(realm)).
                      MD4Final();

        byte[] sig = new byte[hash.length];
        buf.get(sig);

        if (Arrays.equals(sig, hash)) {
            // valid signature
        } else {
            throw new PositioningFileCorruptedException("bad footer");
        }
    }

    private void readSlabIndex(BitBuffer buf) throws PositioningFileCorruptedException
    {
        // the slab index length is stored in the 32 bits before the footer.
        
        long slabIndexLength = BitBuffer.toBits(Slab.checkInt(buf.position(buf.limit()).skip(-(FOOTER_LENGTH * Byte.SIZE)).getUnsignedLongBackwards(32)));
        
        buf.advance(-slabIndexLength); // point to top of index

        BitBuffer slabBuf = buf.duplicate(0, HEADER_LENGTH * Byte.SIZE); // duplicate bit buffer here before we start reading slab index

        boolean foundAps = false; // did any section with APs appear?
        boolean foundPlmns = false; // did any section with mobile phone ID's appear?

        while (buf.hasRemaining()) {
            int type = buf.getUnsignedInt(5); // slab type
            switch (type) {
            case SlabType.AP:
                foundAps = true;
                assert _apSlabs == null;
                _apSlabs = readSlabs(buf, slabBuf, MIN_AP_CFX, 0, AP_EXPONENT_OFFSET);
                _apCfcExponent = calcCfCExponent(_apSlabs);
                break;

            case SlabType.USER_AP:
                foundAps = true;
                assert _userApSlabs == null;
                _userApSlabs = readSlabs(buf, slabBuf, MIN_AP_CFX, 0, AP_EXPONENT_OFFSET);
                _userApCfcExponent = calcCfCExponent(_userApSlabs);
                break;

            case SlabType.VENUE_AP:
                foundAps = true;
                assert _venueApSlabs == null;
                _venueApSlabs = readSlabs(buf, slabBuf, MIN_AP_CFX, MIN_VENUE_CUSTOM, AP_EXPONENT_OFFSET);
                _venueApCfcExponent = calcCfCExponent(_venueApSlabs);
                break;

            case SlabType.GSM:
                foundPlmns = true;
                assert _gsmSlabs == null;
                _gsmSlabs = readSlabs(buf, slabBuf, 0, 0, CELL_EXPONENT_OFFSET);
                break;

            case SlabType.UMTS:
                foundPlmns = true;
                assert _umtsSlabs == null;
                _umtsSlabs = readSlabs(buf, slabBuf, 0, 0, CELL_EXPONENT_OFFSET);
                break;

            case SlabType.LTE:
                foundPlmns = true;
                assert _lteSlabs == null;
                _lteSlabs = readSlabs(buf, slabBuf, 0, 0, CELL_EXPONENT_OFFSET);
                break;

            case SlabType.LQ_AP:
            case SlabType.VLQ_AP:
                foundAps = true; // ignore for now, skipped below
                // fall through

            default:
                // skip unknown sections by reading its length and skipping it:
                
                // description	structure	size
                // -----------------------------
                // reserved		rrrr rrrr 	2 bits
                buf.getUnsignedInt(2); // reserved

                // Custom Fields	ggg ggfg gfgg gfgg gfgg gfgg gfgg gfgg	0-3 * 5 bits
                // distribution		...

                readCFx(buf, 0); // read CFx values, ignoring return value
                
                // Num Slabs		S SSSS SSSS SSSS SSSS SSSS SSSS SSSS	24 bits

                int numSlabs = buf.getUnsignedInt(NUM_SLABS);

                // Slab Length 		L LLLL LLLL LLLL LLLL LLLL LLLL LLLL	24 bits
                // list 			...

                for (int i = 0; i < numSlabs; i++) {
                    long lenInBytes = buf.getUnsignedInt(SLAB_LENGTH); // read the length of the next slab [in bytes]
                    slabBuf.advance(lenInBytes * Byte.SIZE); // advance slabBuf 
                }
                break;
            }
        }

        long dictionariesLength = BitBuffer.toBits(Slab.checkInt(buf.reset().getUnsignedLongBackwards(32)));
        buf.advance(-dictionariesLength); // now buf is before the dictionaries
        
        // ready MAC dictionary:
        
        if (foundAps) {
            _ouiDictionary = new PositioningDictionary(BITS_PER_OUI, buf);
            _bitsPerApId = (byte)(BITS_PER_OUI + Math.max(1, StatisticMath.log2(_ouiDictionary.length()))); // number of bits per AP id
        }
        
        // ready PLMN dictionary:
        
        if (foundPlmns) {
            _plmnDictionary = new PositioningDictionary(BITS_PER_PLMN, buf);
            int bitsPerPlmnId = Math.max(1, StatisticMath.log2(_plmnDictionary.length())); // number of bits PLMN dictionary values take

            // number of bits per mobile phone id:
            
            if (_gsmSlabs != null) {
                _bitsPerGsmId = (byte)(BITS_PER_LAC_CI + bitsPerPlmnId);   // GSM        
            }

            if (_umtsSlabs != null) {
                _bitsPerUmtsId = (byte)(BITS_PER_LAC_UCI + bitsPerPlmnId); // UMTS        
            }

            if (_lteSlabs != null) {
                _bitsPerLteId = (byte)(BITS_PER_EUCID + bitsPerPlmnId);    // LTE
            }
        }
    }

    // read slab index, i.e. everything leading up to a list of slabs, from buf. Updates slabBuf to
    // point to the top of the slabs:

    private static Slab.Info[] readSlabs(BitBuffer buf, BitBuffer slabBuf, int minCFx, int minCustom, int latLonExponentOffset) throws PositioningFileCorruptedException
    {
        // description	structure	size
        // -----------------------------
        // reserved		rrrr rrrr 	2 bits
        // Custom Fields	ggg ggfg gfgg gfgg gfgg gfgg gfgg gfgg	0-3 * 5 bits
        // distribution		...

        // Num Slabs		S SSSS SSSS SSSS SSSS SSSS SSSS SSSS	24 bits

        // Slab Length 		L LLLL LLLL LLLL LLLL LLLL LLLL LLLL	24 bits
        // list 			...

        // Read the number of custom fields:

        int numCustomFields = buf.getUnsignedInt(2);
        if (numCustomFields < minCustom) {
            throw new PositioningFileCorruptedException("too few custom fields");
        }

        // read how many bits are needed to encode custom field values:

        byte[] bitsPerCFx = readCFx(buf, minCFx);

        // read how many slabs there are:

        Slab.Info[] slabs = new Slab.Info[buf.getUnsignedInt(NUM_SLABS)];

        for (int i = 0; i < slabs.length; i++) {
            int lenInBytes = buf.getUnsignedInt(SLAB_LENGTH); // number of bytes in the slab
            slabs[i] = readSlab(slabBuf.advance(lenInBytes * Byte.SIZE), numCustomFields, bitsPerCFx, latLonExponentOffset);
        }

        return slabs;
    }

    // read a single slab, given lat/lon exponent offset:

    private static Slab.Info readSlab(BitBuffer slabBuf, int numCustomFields, byte[] bitsPerCFx, int latLonExponentOffset) throws PositioningFileCorruptedException
    {
        Slab.Info slabInfo = new Slab.Info();
        
        // description	structure	size
        // -----------------------------
        //                  xxxx xxxx   3 bits (exponent, relative to latLonExponentOffset)
        //                  ...		min lat
        //                  ...			min lon
        //                  llll llll   5 bits (bits per lat)
        //                  ssss ssss   5 bits (bits per lon)
        //                              align to 8
        //                  N NNNN ...	Encoded Num (number of ids in index)
        //                  g ggg ...	Encoded Num (custom field values)

        int exponent = latLonExponentOffset + Slab.checkPos(slabBuf.getUnsignedByte(3)); // exponent for this slab

        slabInfo.minLat = slabBuf.getInt(StatisticMath.log2(180) + exponent); // min lat for the whole slab
        slabInfo.minLon = slabBuf.getInt(StatisticMath.log2(360) + exponent); // min lon for the whole slab

        slabInfo.bitsPerLat = Slab.checkPos(slabBuf.getUnsignedByte(5));

        slabInfo.bitsPerLon = Slab.checkPos(slabBuf.getUnsignedByte(5));

        slabBuf.skipToNextByte();

        slabInfo.idsInIndex = Slab.checkInt(slabBuf.getEncodedUnsignedLong()); // number of ids present in top of slab

        // read custom fields, if any:

        if (numCustomFields > 0) {
            slabInfo.customFields = new long[numCustomFields];
            for (int i = 0; i < numCustomFields; i++) {
                slabInfo.customFields[i] = slabBuf.getEncodedUnsignedLong();
            }
        }

        slabInfo.offset = BitBuffer.toBytes(slabBuf.position());
        slabInfo.length = BitBuffer.toBytes(slabBuf.remaining());

        // sanity check!:

        if (slabInfo.minLat == 0 && slabInfo.minLon == 0) {
            throw new PositioningFileCorruptedException("bad min lat/lon");
        }

        slabInfo.bitsPerCFx = bitsPerCFx;
        slabInfo.latLonExponent = 1d / (1L << exponent);

        return slabInfo;
    }

    // read CFx bits (CF1 at bitsPerCFx[CFN_INDEX])
    // minCFx - minimum number of Custom Fields expected
    // returned array length is max(numberOfCustomFieldsRepresentedInSlab, minCFx)

    private static byte[] readCFx(BitBuffer buf, int minCFx)
    {
        int numCFx = buf.getUnsignedInt(NUM_CFX); // how many Custom Field values are there?

        byte bitsPerCFx[] = new byte[Math.max(numCFx, minCFx)];
        for (int i = 0; i < numCFx; i++) {
            bitsPerCFx[i] = buf.getUnsignedByte(BITS_PER_CFX);
        }

        buf.skipToNextByte(); // make sure we're aligned to a byte for any following read
 
        return bitsPerCFx;
    }

    private static double calcCfCExponent(Slab.Info slabs[])
    {
        return slabs.length <= 0 ? Double.POSITIVE_INFINITY :
               1 / (3d * ((1L << slabs[0].bitsPerCFx[CFC_INDEX]) - 1)) ;
    }
}
