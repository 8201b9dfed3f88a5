package com.fenbetia.wps.local;

import org.bouncycastle.crypto.digests.MD4Digest;

/**
 * MD4 message digest (RFC 1320), used for positioning file footers, access point ids and offline
 * token keys
 */
public final class MD4 {
    /**
     * Adds bytes to the digest.
     *
     * @param data     the bytes to add; <code>null</code> adds nothing
     * @return         this digest, for chaining
     */
    public MD4 MD4Update(byte[] data) {
        if (data != null) {
            _digest.update(data, 0, data.length);
        }

        return this;
    }

    /**
     * Completes the digest.
     *
     * @return         the 16-byte digest of all bytes added
     */
    public byte[] MD4Final() {
        byte[] result = new byte[_digest.getDigestSize()];

        _digest.doFinal(result, 0);

        return result;
    }

    // fields
    private final MD4Digest _digest = new MD4Digest();
}
