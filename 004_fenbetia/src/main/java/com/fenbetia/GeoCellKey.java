/*
 * Identifies a cell by a GeoCell coordinate pair plus a sequence number and a zone, and packs the
 * coordinates and sequence into one long. The create factory runs isValid before constructing and
 * returns null on rejected input, while the public constructor checks nothing. Ordering compares
 * the base Cell order first, then the GeoCell, then the sequence. The hash uses the sequence
 * alone, so keys that differ only in coordinates or zone share a hash.
 */
package com.fenbetia;

public final class GeoCellKey extends Cell
{
    private final int sequence;
    private final int zone;
    private final GeoCell cell;
    private static final Log log;
    private static final String[] strings;
    
    static {
        strings = new String[] { decode(""), decode("") };
        log = Log.getLogger(GeoCellKey.class);
    }
    
    // XORs each character with a repeating five-value key
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 15;
                    break;
                case 1:
                    key = 61;
                    break;
                case 2:
                    key = 60;
                    break;
                case 3:
                    key = 81;
                    break;
                default:
                    key = 101;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
    /**
     * No validation happens here, so values outside the ranges that create enforces can reach pack
     * and compareTo.
     */
    public GeoCellKey(final int n, final int n2, final int sequence, final int zone) {
        this.cell = new GeoCell(n, n2);
        this.sequence = sequence;
        this.zone = zone;
    }
    
    public static GeoCellKey create(final int n, final int n2, final int n3, final int n4) {
        if (isValid(n, n2, n3, n4)) {
            return new GeoCellKey(n, n2, n3, n4);
        }
        return null;
    }
    
    private static boolean isValid(final int n, final int n2, final int i, final int n3) {
        if (!GeoCell.isValid(n, n2)) {
            return false;
        }
        // Accepts only sequences that fit in the 28 low bits that pack reserves for them. For
        // example, 1<<28 shifted right by 28 is 1 and is rejected. A negative value is also
        // rejected because the unsigned shift keeps its sign bit. The zone is not checked.
        if (i >>> 28 != 0) {
            GeoCellKey.log.warn(GeoCellKey.strings[0] + i);
            return false;
        }
        return true;
    }
    
    @Override
    public long pack() {
        // The major value is shifted left by 38, the minor value by 28, and the sequence fills
        // bits 0 to 27. The zone is left out. For example, major 1, minor 2 and sequence 5 give
        // 2^38 + 2·2^28 + 5.
        return (long)this.cell.getMajor() << 38 | (long)this.cell.getMinor() << 28 | this.sequence;
    }
    
    @Override
    public int compareTo(final Cell cell) {
        final int compareTo = super.compareTo(cell);
        if (compareTo != 0) {
            return compareTo;
        }
        try {
            final GeoCellKey geoCellKey = (GeoCellKey)cell;
            final int compareTo2 = this.cell.compareTo(geoCellKey.getCell());
            if (compareTo2 != 0) {
                return compareTo2;
            }
            // Sequences accepted by create lie between 0 and 2^28−1, so this difference cannot
            // overflow.
            return this.sequence - geoCellKey.sequence;
        }
        catch (ClassCastException ex) {
            assert false : ex.toString();
            return -1;
        }
    }
    
    @Override
    public int hashCode() {
        return this.sequence;
    }
    
    @Override
    public String toString() {
        final boolean flag = Cell.stateFlag;
        final String s = GeoCellKey.strings[1] + this.cell.getMajor() + "" + this.cell.getMinor() + "" + this.sequence + "" + this.zone + "";
        if (BufferBase.flagCount != 0) {
            Cell.stateFlag = !flag;
        }
        return s;
    }
    
    public int getSequence() {
        return this.sequence;
    }
    
    public int getZone() {
        return this.zone;
    }
    
    @Override
    public Cell clone() {
        // Builds a new GeoCell from major and minor instead of sharing this key's cell object.
        return new GeoCellKey(this.cell.getMajor(), this.cell.getMinor(), this.sequence, this.zone);
    }
    
    public GeoCell getCell() {
        return this.cell;
    }
}
