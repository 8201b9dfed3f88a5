/*
 * Tests BitBuffer, the bit cursor that reads fields least-significant bit first at any bit offset,
 * and MD4, the digest the readers apply to footers and ids. A BitBuffer holds a position and a
 * limit in bits, and slice, advance, skip and duplicate move or copy that window over the same
 * bytes. Reads move the position forward, and the backward reads move it back by the width they
 * read. The MD4 test feeds input in pieces and expects the same digest as for one whole update.
 */
package com.fenbetia.wps.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

/** The bit cursor the positioning file readers use, and the MD4 of their footers and ids. */
public class BitsTest {
    /**
     * Builds a BitBuffer over the given bytes, starting at bit offset 0 even though the
     * ByteBuffer's position is 1.
     */
    private static BitBuffer bits(int... bytes) {
        final ByteBuffer bb = ByteBuffer.allocate(bytes.length);
        for (int b : bytes) bb.put((byte) b);
        bb.position(1); // wrap ignores the buffer's position
        return BitBuffer.wrap(bb, 0);
    }

    @Test
    public void readsLsbFirstAcrossBytesSignedAndWide() {
        // 0xB4 is 10110100, so the lowest 3 bits give 100 = 4, and the next 5 bits give 10110 =
        // 22.
        final BitBuffer b = bits(0xB4, 0x01, 0x34, 0x12);
        assertEquals(4, b.getUnsignedInt(3));          // 0b100
        assertEquals(22, b.getUnsignedInt(5));         // 0b10110
        assertEquals(0, b.getUnsignedInt(0));
        assertEquals(0x1234, b.position(16).getUnsignedInt(16)); // byte-aligned fields are little-endian
        assertEquals(0x1B, b.position(4).getUnsignedInt(8));     // 0xB from byte 0, 0x1 from byte 1
        // reset goes back to the window's start; read signed, the 3 bits 100 have the sign bit set
        // and give -4.
        assertEquals(-4, b.reset().getInt(3));
        assertEquals(6, b.getInt(4));                  // 0b0110, sign bit clear
        assertEquals((byte) 0xB4, b.reset().getUnsignedByte(8));
        assertFalse(b.position(32).hasRemaining());

        // Stored little-endian, so byte 0 is 0xEF; a 64-bit read gives back the raw bits,
        // including the set top bit.
        final ByteBuffer le = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(0, 0x8123456789ABCDEFL);
        assertEquals(0x8123456789ABCDEFL, BitBuffer.wrap(le, 0).getUnsignedLong(64));
        // The long's low 50 bits are 0x3456789ABCDEF, and reading bits 3 to 49 drops the lowest
        // three of them.
        assertEquals(0x3456789ABCDEFL >> 3, BitBuffer.wrap(le, 3).getUnsignedLong(47)); // a 47-bit id at an odd offset
    }

    @Test
    public void varintsAndBackwardReads() {
        // 300 = LEB128 0xAC 0x02, stored from bit 3: 0x02AC << 3 = 0x1560
        final BitBuffer b = bits(0x60, 0x15, 0x00);
        b.position(3);
        // Two 8-bit groups are read starting at bit 3, so the position ends at 3 + 16 = 19.
        assertEquals(300, b.getEncodedUnsignedLong());
        assertEquals(19, b.position());
        b.position(16);
        // The byte at bit 16 is 0x00, whose continuation bit is clear, so one group moves the
        // position from 16 to 24.
        assertEquals(0, b.getEncodedUnsignedLong()); // 0 is one group
        assertEquals(24, b.position());

        // a backward read moves back and returns the bits of a forward read of that range
        b.position(11);
        // Bits 3 to 10 hold the first group, 0xAC.
        assertEquals(0xAC, b.getUnsignedIntBackwards(8));
        assertEquals(3, b.position());
        assertEquals(0xAC, b.getUnsignedInt(8));
        b.position(19);
        // Bits 3 to 18 hold both groups as one 16-bit field, 0x02AC.
        assertEquals(0x2AC, b.getUnsignedLongBackwards(16));
        assertEquals(3, b.position());
    }

    @Test
    public void windowsSliceAdvanceDuplicate() {
        final BitBuffer b = bits(0x11, 0x22, 0x33, 0x44, 0x55);
        // The arguments are start and length, so the window covers bits 8 up to 24.
        b.slice(8, 16);
        assertEquals(8, b.position());
        assertEquals(24, b.limit());
        // After reset and an 8-bit read at bit 8, the position is 16, leaving 24 - 16 = 8 bits.
        assertEquals(0x22, b.skip(4).reset().getUnsignedInt(8));
        assertEquals(8, b.remaining());

        b.advance(8); // the 8 bits after the old limit
        assertEquals(24, b.position());
        assertEquals(32, b.limit());
        assertEquals(0x44, b.getUnsignedInt(8));
        assertFalse(b.hasRemaining());

        b.advance(-16); // the 16 bits before the position
        assertEquals(16, b.position());
        assertEquals(32, b.limit());
        assertEquals(0x33, b.getUnsignedInt(8));

        // Bits 33 to 39 are the top 7 bits of 0x55; the copy reads on its own, and b stays at 24
        // after its read at 16.
        final BitBuffer d = b.duplicate(33, 7);
        assertEquals(0x55 >> 1, d.getUnsignedInt(7));
        assertEquals(24, b.position());
        // 24 - 21 = 3, and the next byte boundary after bit 3 is bit 8.
        assertEquals(8, b.skip(-21).skipToNextByte().position());
        // These helpers convert between bits and bytes: 9 bits need 2 bytes when rounded up, 15
        // bits hold 1 whole byte when rounded down, and 9 bytes are 72 bits.
        assertEquals(2, BitBuffer.nextByteBoundary(9));
        assertEquals(1, BitBuffer.toBytes(15));
        assertEquals(72, BitBuffer.toBits(9));
    }

    /**
     * Hashes the parts as US-ASCII in separate updates, passes a null part through as null, and
     * hex-encodes the digest in lower case.
     */
    private static String md4(String... parts) {
        final MD4 md = new MD4();
        for (String p : parts) md.MD4Update(p == null ? null : p.getBytes(StandardCharsets.US_ASCII));
        final StringBuilder sb = new StringBuilder();
        for (byte x : md.MD4Final()) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /**
     * A null update leaves the digest as if nothing had been fed. Splitting "abc" into pieces
     * gives the same digest as feeding it whole. The two 40-character parts make an 80-byte input
     * that crosses a 64-byte block.
     */
    @Test
    public void md4KnownDigestsOfRfc1320() {
        assertEquals("31d6cfe0d16ae931b73c59d7e0c089c0", md4());
        assertEquals("31d6cfe0d16ae931b73c59d7e0c089c0", md4((String) null));
        assertEquals("bde52cb31de33e46245e05fbdbd6fb24", md4("a"));
        assertEquals("a448017aaf21d8525fc10ae87aa6729d", md4("abc"));
        assertEquals("a448017aaf21d8525fc10ae87aa6729d", md4("a", null, "bc"));
        assertEquals("d9130a8164549fe818874806e1c7014b", md4("message digest"));
        assertEquals("e33b4ddc9c38f2199c3e7b164fcc0536",
                     md4("1234567890123456789012345678901234567890", "1234567890123456789012345678901234567890"));
    }
}
