/*
 * Stand-in tool that writes test WPS2/WPS3 positioning files and tiles for the stand-in server and
 * the tests, in the layout the readers in com.fenbetia.wps.local accept: one slab per section
 * (id-sorted entries in chunks of at most 16), LSB-first
 * bits, LEB128 varints, OUI/PLMN dictionaries, the slab tables and the realm's MD4 footer.
 */
package stubs;

import com.fenbetia.wps.local.MD4;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.CRC32;

public final class PositioningFileWriter {
    /** Cell types, as WPS3 section types. */
    public static final int GSM = 5, UMTS = 6, LTE = 7;
    /** WPS3 expiry day that never expires. */
    public static final int NEVER = 0xFFFF;
    /** Stored AP custom fields: cFn = 18 + 0, cFc = 1/6 + 7/(3*7) = 0.5. */
    private static final int[] AP_CFX_WIDTHS = {3, 3}, AP_CFX = {0, 7};
    private static final int[] NO_CFX = {};

    public static final class Ap {
        public final long mac;
        public final double lat, lon;

        public Ap(long mac, double lat, double lon) {
            this.mac = mac;
            this.lat = lat;
            this.lon = lon;
        }
    }

    public static final class Cell {
        public final int type, mcc, mnc, lac, ci;
        public final double lat, lon;

        /** lac is ignored for LTE; ci is the LTE eci. */
        public Cell(int type, int mcc, int mnc, int lac, int ci, double lat, double lon) {
            this.type = type;
            this.mcc = mcc;
            this.mnc = mnc;
            this.lac = lac;
            this.ci = ci;
            this.lat = lat;
            this.lon = lon;
        }
    }

    private PositioningFileWriter() {
    }

    /** A WPS2 file of the given APs, ids bound to the realm (plain MACs if it is null or empty). */
    public static byte[] wps2(List<Ap> aps, String realm) {
        final Bits f = new Bits().ascii("WPS2");
        final List<Integer> lengths = new ArrayList<>();
        if (!aps.isEmpty()) {
            final int shift = 12;
            final long[][] rows = rows(aps.size(), shift, i -> aps.get(i).lat, i -> aps.get(i).lon);
            final long minLat = min(rows, 1), minLon = min(rows, 2);
            for (int i = 0; i < rows.length; i++)
                rows[i][0] = realm == null || realm.isEmpty() ? aps.get(i).mac
                        : hashMac(aps.get(i).mac, Long.toString(minLat) + minLon + realm);
            final Bits s = new Bits().put(shift - 11, 3).put(minLat, 8 + shift).put(minLon, 9 + shift)
                    .put(9 + shift, 5).put(9 + shift, 5).put(AP_CFX_WIDTHS[0], 3).put(AP_CFX_WIDTHS[1], 3)
                    .pad().varint(0).varint(chunkStarts(rows.length).size());
            lengths.add(f.add(body(s, rows, 48, 9 + shift, AP_CFX_WIDTHS, AP_CFX)));
        }
        for (int length : lengths)
            f.put(length, 32);
        f.put(lengths.size(), 16);
        return f.append(md4("WPS2".getBytes(StandardCharsets.US_ASCII), realm)).toArray();
    }

    /**
     * A WPS3 file with sections AP, USER_AP, VENUE_AP (custom field 0 = venueId), GSM, UMTS and
     * LTE; empty lists leave their section out. expiryDay counts days since 1970 (UTC), or NEVER.
     */
    public static byte[] wps3(List<Ap> aps, List<Ap> userAps, List<Ap> venueAps, int venueId,
                              List<Cell> cells, int expiryDay, String realm) {
        final Bits f = new Bits().ascii("WPS3").put(expiryDay, 16), index = new Bits(), dicts = new Bits();
        final List<List<Ap>> apSections = Arrays.asList(aps, userAps, venueAps);
        final TreeSet<Long> ouis = new TreeSet<>(), plmns = new TreeSet<>();
        for (List<Ap> list : apSections)
            for (Ap ap : list)
                ouis.add(ap.mac >>> 24);
        for (Cell c : cells)
            plmns.add((long) c.mcc << 10 | c.mnc);
        final List<Long> ouiList = new ArrayList<>(ouis), plmnList = new ArrayList<>(plmns);
        for (int type = 0; type < 3; type++) {
            final List<Ap> list = apSections.get(type);
            if (list.isEmpty())
                continue;
            final int exp = 16;
            final long[][] rows = rows(list.size(), exp, i -> list.get(i).lat, i -> list.get(i).lon);
            for (int i = 0; i < rows.length; i++) {
                final long mac = list.get(i).mac;
                rows[i][0] = (long) ouiList.indexOf(mac >>> 24) << 24 | (mac & 0xFFFFFF);
            }
            final long[] custom = type == 2 ? new long[] {venueId} : new long[0];
            final int length = f.add(wps3Slab(rows, exp, 24 + bits(ouiList.size()), custom, AP_CFX_WIDTHS, AP_CFX));
            index.put(type, 5).put(custom.length, 2).put(2, 3).put(AP_CFX_WIDTHS[0], 5).put(AP_CFX_WIDTHS[1], 5)
                    .pad().put(1, 24).put(length, 24);
        }
        for (int type = GSM; type <= LTE; type++) {
            final List<Cell> list = new ArrayList<>();
            for (Cell c : cells)
                if (c.type == type)
                    list.add(c);
            if (list.isEmpty())
                continue;
            final int exp = 12, lowBits = type == GSM ? 32 : type == UMTS ? 44 : 28;
            final long[][] rows = rows(list.size(), exp, i -> list.get(i).lat, i -> list.get(i).lon);
            for (int i = 0; i < rows.length; i++) {
                final Cell c = list.get(i);
                final long low = type == GSM ? (long) c.lac << 16 | c.ci
                        : type == UMTS ? (long) c.lac << 28 | (c.ci & 0xFFFFFFF) : c.ci;
                rows[i][0] = (long) plmnList.indexOf((long) c.mcc << 10 | c.mnc) << lowBits | low;
            }
            final int length = f.add(wps3Slab(rows, exp, lowBits + bits(plmnList.size()), new long[0], NO_CFX, NO_CFX));
            index.put(type, 5).put(0, 2).put(0, 3).pad().put(1, 24).put(length, 24);
        }
        if (!ouiList.isEmpty())
            dictionary(dicts, ouiList, 24);
        if (!plmnList.isEmpty())
            dictionary(dicts, plmnList, 20);
        f.put(f.add(dicts.toArray()), 32);
        f.put(f.add(index.toArray()), 32);
        final CRC32 crc = new CRC32();
        crc.update(f.toArray());
        final byte[] file = f.put(crc.getValue(), 32).toArray();
        return new Bits().append(file).append(new MD4().MD4Update(Arrays.copyOf(file, 6))
                .MD4Update(Arrays.copyOfRange(file, file.length - 4, file.length)).MD4Update(utf8(realm))
                .MD4Final()).toArray();
    }

    // a WPS3 slab: header (e = exp - offset, with offset 15 for APs and 11 for cells) and body
    private static byte[] wps3Slab(long[][] rows, int exp, int idBits, long[] custom, int[] widths, int[] cfx) {
        final Bits s = new Bits().put(1, 3).put(min(rows, 1), 8 + exp).put(min(rows, 2), 9 + exp)
                .put(9 + exp, 5).put(9 + exp, 5).pad().varint(chunkStarts(rows.length).size());
        for (long c : custom)
            s.varint(c);
        return body(s, rows, idBits, 9 + exp, widths, cfx);
    }

    private static void dictionary(Bits b, List<Long> ids, int width) {
        b.put(ids.size(), 24);
        for (long id : ids)
            b.put(id, width);
        b.pad();
    }

    /**
     * Finishes the slab whose header is in s: sorts the rows {id, lat, lon} by id and writes the
     * index and the chunks.
     */
    private static byte[] body(Bits s, long[][] rows, int idBits, int coordBits, int[] widths, int[] cfx) {
        final long minLat = min(rows, 1), minLon = min(rows, 2);
        Arrays.sort(rows, (a, b) -> Long.compare(a[0], b[0]));
        final List<Integer> starts = chunkStarts(rows.length);
        final int dataBits = 2 * coordBits + Arrays.stream(widths).sum();
        s.put(rows[0][0], idBits);
        for (int k = 1; k < starts.size(); k++) {
            int size = 0;
            for (int i = starts.get(k - 1); i < starts.get(k); i++)
                size += 8 * varintBytes(i == starts.get(k - 1) ? 0 : rows[i][0] - rows[i - 1][0]) + dataBits;
            s.put(rows[starts.get(k)][0], idBits).put(size, 16);
        }
        s.pad();
        for (int i = 0; i < rows.length; i++) {
            s.varint(starts.contains(i) ? 0 : rows[i][0] - rows[i - 1][0])
                    .put(rows[i][1] - minLat, coordBits).put(rows[i][2] - minLon, coordBits);
            for (int j = 0; j < widths.length; j++)
                s.put(cfx[j], widths[j]);
        }
        return s.toArray();
    }

    // chunk k starts at entry starts[k]: chunks of up to 16
    private static List<Integer> chunkStarts(int n) {
        final List<Integer> starts = new ArrayList<>();
        for (int i = 0; i < n; i += 16)
            starts.add(i);
        return starts;
    }

    // rows {0, round(lat * 2^exp), round(lon * 2^exp)}
    private static long[][] rows(int n, int exp, java.util.function.IntToDoubleFunction lat,
                                 java.util.function.IntToDoubleFunction lon) {
        final long[][] rows = new long[n][];
        for (int i = 0; i < n; i++)
            rows[i] = new long[] {0, Math.round(Math.scalb(lat.applyAsDouble(i), exp)),
                                  Math.round(Math.scalb(lon.applyAsDouble(i), exp))};
        return rows;
    }

    // the slab minimum of column c, one below the smallest value
    private static long min(long[][] rows, int c) {
        return Arrays.stream(rows).mapToLong(r -> r[c]).min().getAsLong() - 1;
    }

    // id bits for a dictionary of n entries: max(1, ceil(log2 n))
    private static int bits(int n) {
        return Math.max(1, 32 - Integer.numberOfLeadingZeros(n - 1));
    }

    private static int varintBytes(long v) {
        int n = 1;
        while ((v >>>= 7) != 0)
            n++;
        return n;
    }

    // WPS2 realm-bound AP id: 4 digest bytes above the MAC's low 16 bits
    private static long hashMac(long mac, String suffix) {
        final byte[] d = new MD4().MD4Update(String.format("%012X", mac).substring(0, 8)
                .getBytes(StandardCharsets.US_ASCII)).MD4Update(utf8(suffix)).MD4Final();
        return (d[0] & 0xFFL) << 40 | (d[1] & 0xFFL) << 32 | (d[2] & 0xFFL) << 24 | (d[3] & 0xFFL) << 16
                | (mac & 0xFFFF);
    }

    private static byte[] md4(byte[] header, String realm) {
        return new MD4().MD4Update(header).MD4Update(utf8(realm)).MD4Final();
    }

    private static byte[] utf8(String s) {
        return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
    }

    /** An LSB-first bit writer: bit i is bit (i mod 8) of byte i / 8. */
    private static final class Bits {
        private byte[] buf = new byte[64];
        private long pos;

        Bits put(long v, int n) {
            for (int i = 0; i < n; i++, pos++) {
                if ((pos >>> 3) >= buf.length)
                    buf = Arrays.copyOf(buf, buf.length * 2);
                if ((v >>> i & 1) != 0)
                    buf[(int) (pos >>> 3)] |= 1 << (pos & 7);
            }
            return this;
        }

        Bits varint(long v) {
            do {
                put((v & 0x7F) | (v >>> 7 != 0 ? 0x80 : 0), 8);
            } while ((v >>>= 7) != 0);
            return this;
        }

        Bits pad() {
            return put(0, (int) (-pos & 7));
        }

        Bits ascii(String s) {
            return append(s.getBytes(StandardCharsets.US_ASCII));
        }

        /** Appends whole bytes after padding. */
        Bits append(byte[] bytes) {
            pad();
            for (byte b : bytes)
                put(b & 0xFF, 8);
            return this;
        }

        /** Appends whole bytes after padding and returns their number. */
        int add(byte[] bytes) {
            append(bytes);
            return bytes.length;
        }

        byte[] toArray() {
            pad();
            return Arrays.copyOf(buf, (int) (pos >>> 3));
        }
    }
}
