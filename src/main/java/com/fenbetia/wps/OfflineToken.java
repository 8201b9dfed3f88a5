/*
 * Turns a scan and timestamp into an encrypted, compressed location request that can be stored and
 * later decoded back into request text. save builds the request with createRequest, derives an AES
 * key from the caller's key and the authentication realm, and writes the token as format bytes,
 * then the cipher IV, then ciphertext. The ciphertext holds a 4-byte length followed by the
 * gzipped request. restore reads the same layout in the same order with the same key derivation,
 * so save and restore must agree on it. Every failure is logged and turned into a null result
 * rather than thrown.
 */
package com.fenbetia.wps;

import com.fenbetia.spi.logging.Logger;
import com.fenbetia.utils.Algorithms;
import com.fenbetia.wps.local.MD4;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stores everything necessary to make an offline location request.
 */
class OfflineToken
{
    /**
     * Scans without beacons all map to the shared EMPTY_TOKEN, whose save returns null because
     * createRequest refuses it.
     */
    static OfflineToken newInstance(Scan scan,
                                    long timestamp)
    {
        return scan.hasBeacons() ? new OfflineToken(scan, timestamp) : EMPTY_TOKEN;
    }

    /**
     * Rejects a negative timestamp; EMPTY_TOKEN is built through here with 0, so it passes.
     */
    private OfflineToken(Scan scan,
                         long timestamp)
    {
        if(timestamp < 0)
            throw new IllegalArgumentException("timestamp must not be negative");

        _scan = scan;
        _timestamp = timestamp;
    }

    /**
     * Returns the token bytes, or null if the key, realm or request is missing or the cipher
     * cannot be set up.
     */
    byte[] save(final WPSAuthentication auth,
                final byte[] key)
    {
        SecretKey secretKey = generateKey(auth, key);
        if(secretKey == null)
            return null;

        // Null here means the request was null, which happens for EMPTY_TOKEN.
        byte[] data = Algorithms.toByteArray(createRequest(auth));
        if(data == null)
            return null;

        if(_logger.isDebugEnabled())
            _logger.debug("saving token data with original length of " + data.length);

        final int dataLength = data.length;
        // Gzip is expected to shrink the data about fivefold; for example, a 1000-byte request
        // starts the buffers at 200 bytes.
        final int outputLengthEstimate = dataLength / 5;

        ByteArrayOutputStream baos = new ByteArrayOutputStream(outputLengthEstimate);
        try {
            OutputStream os = null;
            OutputStream output = null;
            try {
                // write out version of the encryption algorithm
                baos.write(DEFAULT_FORMAT);

                // the only known version right now is CBC with PKCS#5
                Cipher cipher = Cipher.getInstance(getCryptoAlgorithm(DEFAULT_FORMAT));
                // Initialising without an IV lets the provider pick a random one, which must then
                // be stored so restore can rebuild the cipher.
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);

                // need to write out random IV so we can later deserialize contents
                byte[] iv = cipher.getIV();
                if(iv != null)
                    baos.write(iv);

                // write out the length of the original data
                os = new CipherOutputStream(baos, cipher);
                // The length goes through the cipher but not through gzip, so restore must read it
                // from the cipher stream before opening the GZIPInputStream.
                os.write(Algorithms.toByteArray(dataLength));

                // compress content
                output = new GZIPOutputStream(os, outputLengthEstimate);
                output.write(data);
            }
            finally {
                // Only the outermost stream is closed, because closing it closes what it wraps.
                // Closing the gzip stream writes its trailer, and closing the cipher stream writes
                // the final padded block; skipping either would leave a token that cannot be
                // decoded.
                if(output != null)
                    output.close();
                else if(os != null)
                    os.close();
                else
                    baos.close();
            }

            // Still valid after close, because closing a ByteArrayOutputStream does not discard
            // its contents.
            byte[] token = baos.toByteArray();
            if(_logger.isDebugEnabled())
                _logger.debug("created token of length " + token.length);

            return token;
        }
        catch(NoSuchAlgorithmException e) {
            _logger.error("failed to create cipher", e);
            return null;
        }
        catch(NoSuchPaddingException e) {
            _logger.error("failed to create cipher", e);
            return null;
        }
        catch(InvalidKeyException e) {
            _logger.error("failed to initialize cipher", e);
            return null;
        }
        catch(IOException e) {
            _logger.error("failed to save token", e);
            return null;
        }
    }

    /**
     * Reverses save and returns the decompressed request text, or null on a bad key, realm,
     * format, truncated token or cipher failure.
     */
    static String restore(WPSAuthentication auth,
                          byte[] key,
                          byte[] token)
    {
        SecretKey secretKey = generateKey(auth, key);
        if(secretKey == null)
            return null;

        if(token == null) {
            _logger.error("restoring empty token");
            return null;
        }

        if(_logger.isDebugEnabled())
            _logger.debug("restoring token data of length " + token.length);

        InputStream is = new ByteArrayInputStream(token);
        try {
            InputStream cis = null;
            InputStream input = null;
            ByteArrayOutputStream baos = null;
            try {
                // give up if no algorithm is known for the given format bytes
                byte[] formatBytes = read(is, DEFAULT_FORMAT.length);
                String format = getCryptoAlgorithm(formatBytes);
                if(format == null)
                    return null;

                Cipher cipher = Cipher.getInstance(format);

                // need to read IV so we can initialize the cipher
                byte[] ivBytes = read(is, cipher.getBlockSize());
                if(ivBytes.length > 0) {
                    IvParameterSpec iv = new IvParameterSpec(ivBytes);
                    cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
                }
                else
                    cipher.init(Cipher.DECRYPT_MODE, secretKey);

                // need to read out the original length of the data
                cis = new CipherInputStream(is, cipher);
                // These decrypted bytes are the length written by save; they are only logged here,
                // and the output size comes from the gzip stream itself.
                byte[] lengthBytes = read(cis, 4);

                if(_logger.isDebugEnabled()) {
                    // Reads the 4 bytes as a big-endian int.
                    int length = ByteBuffer.wrap(lengthBytes).getInt();
                    _logger.debug("original token data length is " + length);
                }

                // decompress content
                input = new GZIPInputStream(cis);

                // output starts with a guess of 5x the compressed input size
                baos = new ByteArrayOutputStream(token.length * 5);

                byte[] buf = new byte[4096];

                int numRead = -1;

                // Copies until the gzip stream reports end of data, which happens only after the
                // cipher stream has passed through all remaining token bytes.
                while((numRead = input.read(buf)) > -1)
                    baos.write(buf, 0, numRead);
            }
            finally {
                if(baos != null)
                    baos.close();

                if(input != null)
                    input.close();
                else if(cis != null)
                    cis.close();
                else
                    is.close();
            }

            // After the finally block, baos is not null, because every early exit before it is
            // assigned returns or throws.
            return Algorithms.toString(baos.toByteArray());
        }
        catch(NoSuchAlgorithmException e) {
            _logger.error("failed to create cipher", e);
            return null;
        }
        catch(NoSuchPaddingException e) {
            _logger.error("failed to create cipher", e);
            return null;
        }
        catch(InvalidKeyException e) {
            _logger.error("failed to initialize cipher", e);
            return null;
        }
        catch(InvalidAlgorithmParameterException e) {
            _logger.error("failed to initialize cipher", e);
            return null;
        }
        catch(IOException e) {
            _logger.error("failed to restore token", e);
            return null;
        }
    }

    /**
     * Builds the request with street-address lookup disabled, using the stored scan and timestamp.
     */
    private String createRequest(WPSAuthentication auth)
    {
        if(this == EMPTY_TOKEN) {
            _logger.debug("token is empty");
            return null;
        }

        return Protocol.getLocationRQ(auth, WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP, _scan, _timestamp);
    }

    /**
     * Both inputs must be non-empty; otherwise it logs the problem and returns null, which the
     * callers pass on as their own null result.
     */
    private static SecretKey generateKey(WPSAuthentication auth,
                                         byte[] key)
    {
        if(key == null || key.length <= 0) {
            _logger.error("key must not be empty");
            return null;
        }

        byte[] realm = Algorithms.toByteArray(auth.getRealm());
        if(realm == null || realm.length <= 0) {
            _logger.error("realm must not be empty");
            return null;
        }

        // The key is the digest of the caller's key followed by the realm bytes, so the same pair
        // always gives the same key in save and restore.
        MD4 md4 = new MD4();
        md4.MD4Update(key);
        md4.MD4Update(realm);

        return new SecretKeySpec(md4.MD4Final(), KEY_ALGORITHM);
    }

    /**
     * Only an exact byte match with DEFAULT_FORMAT is accepted. Any other prefix is logged as text
     * and returns null.
     */
    private static String getCryptoAlgorithm(byte[] format)
    {
        if(Arrays.equals(format, DEFAULT_FORMAT))
            return CRYPTO_ALGORITHM;

        _logger.error("token format is invalid: \"" + new String(format) + "\"");

        return null;
    }

    /**
     * Loops because one read may return fewer bytes than asked for; for example, with a count of
     * 4, reads of 3 and then 1 fill the buffer. Hitting end of stream first throws.
     */
    private static byte[] read(InputStream in,
                               int count)
        throws IOException
    {
        byte[] buf = new byte[count];
        int bytesRead = 0;
        while(bytesRead < count) {
            // Each read fills only the part of the buffer that is still empty.
            int lastBytesRead = in.read(buf, bytesRead, count - bytesRead);
            if(lastBytesRead < 0) {
                throw new IOException("underflow when reading " + count + " bytes (" + bytesRead
                                      + " read so far)");
            }

            bytesRead += lastBytesRead;
        }

        return buf;
    }

    /**
     * Identity matters here: createRequest checks this instance with ==, not its contents.
     */
    public static final OfflineToken EMPTY_TOKEN = new OfflineToken(new Scan(), 0);

    /**
     * Written first in every token and compared byte for byte on restore.
     */
    private static final byte[] DEFAULT_FORMAT = { 'C', 'L', 'T', '0' };

    /**
     * The mode used by save and accepted by restore for the prefix above; CBC needs the IV that is
     * stored in the token.
     */
    private static final String CRYPTO_ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final String KEY_ALGORITHM = "AES";

    private static final Logger _logger = Logger.getLogger(OfflineToken.class);

    private final long _timestamp;
    private final Scan _scan;
}
