package com.fenbetia.wps;

import com.fenbetia.spi.ApplicationPermissions;
import com.fenbetia.spi.Environment;
import com.fenbetia.spi.logging.Logger;
import com.fenbetia.spi.preferences.Preferences;
import com.fenbetia.spi.telephony.TelephonyManager;
import com.fenbetia.spi.telephony.TelephonyNotAvailableException;
import com.fenbetia.spi.telephony.TelephonyNotSupportedException;
import com.fenbetia.spi.wifi.WifiAdapter;
import com.fenbetia.spi.wifi.WifiNotAvailableException;
import com.fenbetia.utils.Algorithms;
import com.fenbetia.utils.Pair;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.InflaterInputStream;

import org.apache.commons.codec.binary.Base64;

// helper class encapsulating the username generating logic
public class RegistrationUtils
{
    // constructs a new RegistrationUtils instance.
    // a null serverUrl is stored as an empty string.
    public RegistrationUtils(Environment env, String serverUrl)
    {
        // A null URL is kept as "", which getServerUrl treats as the default server.
        _environment = env;
        _serverUrl = (serverUrl != null) ? serverUrl : "";
    }

    // generates a list of possible usernames.
    //
    // parameters:
    //  - usernames: [output] a list that's filled with generated usernames
    //
    // returns:
    //  - true if a telephony device is supported but no IMEI-based username was generated
    //  - false otherwise
    public boolean generateUsernames(List<String> usernames)
    {
        // The list is cleared first, so it holds only this call's results, in a fixed order:
        // device ID, then IMEI hash, then MAC hash.
        usernames.clear();

        String usernameFromDevice = getUsernameFromDeviceId();
        if (usernameFromDevice != null) {
            usernames.add(usernameFromDevice);
        }

        Pair<String, Boolean> telephonyUser = getUsernameFromImei();
        if (telephonyUser.first != null) {
            usernames.add(telephonyUser.first);
        }

        String macUsername = getUsernameFromMac();
        if (macUsername != null) {
            usernames.add(macUsername);
        }

        if (_logger.isDebugEnabled())
            _logger.debug("generated usernames: " + usernames);

        // True needs both a missing IMEI username and a telephony flag that is still set. A short
        // IMEI clears the flag, so it yields false.
        return (telephonyUser.first == null) && telephonyUser.second;
    }

    List<String> readUsernames(WPSAuthentication authentication)
    {
        final Preferences prefs = Preferences.getPreferences(_environment);
        if (!prefs.open(authentication.getRealm())) {
            if (_logger.isErrorEnabled())
                _logger.error("failed to open preferences(" + authentication.getRealm() +
                              " for reading");
            return null;
        }
        // Reads and writes both build the key through prefKeyFor, so stored lists are kept apart
        // per server URL and username.
        final String prefsKey = prefKeyFor(authentication.getUsername());
        final String serialUsernames = prefs.read(prefsKey);
        prefs.close();

        if (_logger.isDebugEnabled())
            _logger.debug(prefsKey + " = " + serialUsernames);

        if (serialUsernames == null) {
            return new ArrayList<String>(); // none was preserved
        } else {
            // A stored empty string reads back as one empty username. The list from Arrays.asList
            // is fixed-size, so add and remove throw.
            return Arrays.asList(serialUsernames.split(USERNAME_DELIMITER));
        }
    }

    boolean writeUsernames(WPSAuthentication authentication,
                           List<String> usernames)
    {
        final Preferences prefs = Preferences.getPreferences(_environment);
        if (!prefs.open(authentication.getRealm())) {
            if (_logger.isErrorEnabled())
                _logger.error("failed to open preferences(" + authentication.getRealm() +
                              " for writing");
            return false;
        }
        try {
            // The finally block closes the preferences whether write returns or throws.
            return prefs.write(prefKeyFor(authentication.getUsername()),
                               Algorithms.joinStrings(usernames,
                                                      USERNAME_DELIMITER));
        } finally {
            prefs.close();
        }
    }

    String getMacPrefix()
    {
        final String mac = getMacHardwareAddress();
        // No address, or one shorter than 8 characters, gives null rather than a short prefix.
        if (mac == null || mac.length() < 8) {
            _logger.error("could not extract MAC prefix");
            return null;
        }
        return mac.substring(0, 8);
    }

    // returns the server URL to use for authentication. The returned URL is never null;
    // if it's the default one, an empty string is returned
    String getServerUrl()
    {
        return _serverUrl;
    }

    public static boolean isAuthValid(WPSAuthentication auth)
    {
        // A null or empty username or realm makes the credentials invalid.
        return ((auth != null)
                && (auth.getUsername() != null)
                && (auth.getUsername().length() > 0)
                && (auth.getRealm() != null)
                && (auth.getRealm().length() > 0));
    }

    static String decodeRealmFromKey(String key)
    {
        try {
            // The key arrives as base64url, possibly without padding. toBase64Url turns it into
            // standard base64 before decoding, and the bytes are then zlib-inflated.
            byte[] gzippedKey = Base64.decodeBase64(RegistrationUtils.toBase64Url(key).getBytes());
            byte[] plaintextKey = new byte[MAX_DECODED_KEY_LENGTH];
            InputStream in = new InflaterInputStream(new ByteArrayInputStream(gzippedKey));
            int read = -1;
            try {
                // A single read fills at most MAX_DECODED_KEY_LENGTH bytes.
                read = in.read(plaintextKey);
            } finally {
                in.close();
            }
            // -1 means the inflated stream produced no bytes.
            if (read == -1)
                return null;
            String decodedStr = new String(plaintextKey, 0, read);
            // Fields are tab-separated. split drops trailing empty fields, so "1\tX\t" gives two
            // fields and returns null. The same happens whenever the realm is empty.
            String[] attrs = decodedStr.split("\t");

            // There should be 3 attributes; the first is the key version and the third the realm.
            if (attrs.length != 3)
                return null;

            // We currently only support key_version 1
            if (!attrs[0].equals(KEY_VERSION))
                return null;

            String realm = attrs[2];

            return realm;
        }
        catch (Exception e) {
            Logger.getLogger(RegistrationUtils.class).debug("failed to decode key", e);
            return null;
        }
    }

    private String getUsernameFromDeviceId()
    {
        // A null environment has no device ID to offer.
        if (_environment == null) {
            _logger.debug("no device ID in JDK environment");
            return null;
        }

        final String deviceId = _environment.getDeviceId();
        if (deviceId == null || deviceId.length() == 0) {
            if (_logger.isWarnEnabled())
                _logger.warn("bad device ID: " + deviceId);
            return null;
        } else {
            return deviceId;
        }
    }

    /**
     * Get the username and telephony device flag
     *
     * @return Pair object with the username and a flag for if this device has telephony
     */
    private Pair<String, Boolean> getUsernameFromImei()
    {
        final Pair<String, Boolean> p = getIMEI();
        final String imei = p.first;
        final boolean hasTelephonyDevice = p.second;

        if (imei == null) {
            if (_logger.isWarnEnabled())
                _logger.warn("IMEI is null (telephony device supported: "
                             + hasTelephonyDevice + ")");
            return Pair.create(null, hasTelephonyDevice);
        } else if (imei.length() < 12) {
            if (_logger.isWarnEnabled())
                _logger.warn("IMEI is invalid: " + imei);
            return Pair.create(null, false);
        } else {
            return Pair.create(generateUsername(imei), hasTelephonyDevice);
        }
    }
    private String getUsernameFromMac()
    {
        final String mac = getMacHardwareAddress();
        // A MAC shorter than 12 characters is rejected rather than hashed.
        if (mac == null || mac.length() < 12) {
            if (_logger.isWarnEnabled())
                _logger.warn("bad hardware MAC: " + mac);
            return null;
        } else {
            return generateUsername(mac);
        }
    }

    private String prefKeyFor(String username)
    {
        // With the default server the URL part is empty, so username "bob" gives "auth::bob".
        return "auth:" + _serverUrl + ":" + username;
    }

    private String getMacHardwareAddress()
    {
        WifiAdapter wifiAdapter = null;

        try {
            wifiAdapter = WifiAdapter.getWifiAdapter(_environment);
            return wifiAdapter.getHardwareAddress(); // may be null

        } catch (WifiNotAvailableException e) {
            _logger.warn("WifiManager", e);

            return null;
        }
    }

    private Pair<String, Boolean> getIMEI()
    {
        final ApplicationPermissions perms = ApplicationPermissions.getInstance(_environment);
        if (!perms.canAccessPhoneState()) {
            _logger.warn("caller does not have permission to access phone state");
            // Without phone-state permission the device is reported as having no telephony.
            return Pair.create(null, false);
        }

        try {
            final TelephonyManager tm = TelephonyManager.getTelephonyManager(_environment);
            return Pair.create(tm.getIMEI(), true);

        } catch (TelephonyNotSupportedException e) {
            _logger.warn("TelephonyManager", e);

            return Pair.create(null, false);
        } catch (TelephonyNotAvailableException e) {
            _logger.warn("TelephonyManager", e);

            // Only this case reports telephony as present while the IMEI is unknown.
            return Pair.create(null, true);
        } catch (SecurityException e) {
            _logger.warn("TelephonyManager", e);

            return Pair.create(null, false);
        }
    }


    /**
     * produce a simple hash of a device identifier suitable for use in a username:
     * MD-5 appended with the CRC16/CCITT checksum
     *
     * @param deviceId the identifier to hash
     * @return the hashed identifier, as a printable string
     */
    private String generateUsername(String deviceId)
    {
        // The result is 32 hex digits of MD5, a dash, then 4 hex digits of CRC, 37 characters in
        // all. %04x prints a negative short as its unsigned 16-bit value.
        return md5(deviceId) + '-' + String.format("%04x", crc_ccitt(deviceId));
    }

    private String md5(String str)
    {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
            md5.update(str.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            _logger.error("MD5", e);
            return null;
        } catch (UnsupportedEncodingException e) {
            _logger.error("UTF-8", e);
            return null;
        }

        final StringBuilder hex = new StringBuilder(32);
        for(byte b: md5.digest()) {
            // %02x prints a negative byte as its unsigned value, so each of the 16 digest bytes
            // gives exactly two digits.
            hex.append(String.format("%02x", b));
        }

        return hex.toString();
    }

    /**
     * 16bit CRC with polynomial x^16 + x^12 + x^5 + 1
     * also known as X.25
     *
     * @param message the string to compute the CRC of
     * @return the crc
     */
    private static short crc_ccitt(String message)
    {
        // The register starts at all ones.
        int crc = 0xFFFF;

        for(byte b: message.getBytes())
        {
            crc ^= b;

            for (int j=7; j>=0; j--) {

                // get the mask for the least significant bit
                int mask = -(crc & 0x0001);

                // shift the bits right once
                crc = crc >>> 1;

                // finally, if lsb was 1, xor with magic no
                crc = crc ^ (0x8408 & mask);
            }
        }
        // The final complement is taken, and the cast keeps only the low 16 bits.
        return (short) ~crc;
    }

    /**
     * Converts an base64url encoded string that may be missing padding at the end to standard base64.
     * Specifically replaces dashes (-) with plus signs (+), underscores (_) with slashes (/) and appends
     * (4 - N % 4) % 4 padding characters (=), where N is the length of the original string
     */
    private static String toBase64Url(String base64str)
    {
        // For example, length 10 gives (4 - 2) % 4 = 2, so "==" is appended, while length 12 gives
        // 0.
        return base64str.replace('-', '+').replace('_', '/') + "====".substring(0, (4-base64str.length()%4)%4);
    }

    // maximum length in bytes we support for decoded keys
    private final static int MAX_DECODED_KEY_LENGTH = 512;

    // We only support key version 1
    private static String KEY_VERSION = "1";

    private final static String USERNAME_DELIMITER = ",";

    private final Logger _logger = Logger.getLogger(this.getClass());
    private final Environment _environment;
    private final String _serverUrl;
}
