package com.fenbetia;

import java.io.File;
import java.io.FileReader;

final class FileLevelGate {
    private static final String[] paths = { decode(""), decode(""), decode("") };
    private static final char[] buffer = new char[32];
    private static int callCount = 0;
    private static File file = null;
    private static long fileModified = 0;
    private static com.fenbetia.GateLevel level = null;

    // Reverses the XOR masking of a stored path string.
    private static String decode(String encoded) {
        final int[] key = { 126, 2, 23, 90, 99 };
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ key[i % 5]);
        }
        return new String(chars).intern();
    }

    /**
     * Checks the gate level, reloading it from file if necessary.
     * Every 1024 calls the file is located (if not yet known) among the candidate paths
     * and the level is reloaded when the file has been modified.
     * @return true if a level has been loaded and it is not above the given level;
     *         false if no level could be loaded
     */
    private static final synchronized boolean checkLevel(com.fenbetia.GateLevel gateLevel) {

        if (0 == (callCount++ & 1023)) {
            if (file == null) {
                String path = null;
                for (String s : paths) {
                    final File f = new File(s);
                    if (f.exists()) {
                        file = f;
                        break;
                    }
                }
            }
            if (file != null) {
                if (!file.exists()) {
                    file = null;
                    fileModified = 0;
                    level = null;
                }
                else if (file.lastModified() > fileModified) {
                    fileModified = file.lastModified();
                    FileReader reader = null;
                    try {
                        reader = new FileReader(file);
                        final int count = reader.read(buffer);
                        if (count > 0) {
                            level = com.fenbetia.GateLevel.valueOf(new String(buffer, 0, count).trim());
                        }
                    } catch (Throwable t) {
                    } finally {
                        if (reader != null)
                            try {
                                reader.close();
                            } catch (Throwable t) {
                            }
                    }
                }
            }
        }

        return (level != null) ? (level.compareTo(gateLevel) <= 0) : false;
    }
    /**
     * Returns if the gate level is low enough to allow operations at the level specified
     * This updates itself based on a file on the local file system.
     */
    static boolean isAllowed(com.fenbetia.GateLevel aLevel) {
        return checkLevel(aLevel);
    }
}
