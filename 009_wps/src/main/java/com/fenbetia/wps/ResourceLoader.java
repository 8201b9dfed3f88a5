package com.fenbetia.wps;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/** A <code>ResourceLoader</code> is responsible for loading resources. */

public abstract class ResourceLoader
{
    /** when set, content logging stops after growing the read buffer */

    public static boolean verbose;

    protected Logger log = Logger.forClass(ResourceLoader.class);

    /** Creates a new loader with the given prefix. */

    protected ResourceLoader(final String prefix)
    {
        this.prefix = prefix;
    }

    /** Opens the resource with the given name and content type. */

    public final ResourceHandle open(final String id, final String contentType) throws IOException
    {
        final String name = prefix + id;

        if (log.isLoggable(LogLevel.DEBUG))
            log.write(strings[6] + name + "" + contentType + "");

        final ResourceHandle handle = doOpen(name, contentType);

        logContent(handle);

        return handle;
    }

    /** Opens the resource with the given name, performing automatic content type detection. */

    public final ResourceHandle open(final String id) throws IOException
    {
        final String name = prefix + id;

        if (log.isLoggable(LogLevel.DEBUG)) log.write(strings[0] + name + "");

        final ResourceHandle handle = doOpen(name);

        logContent(handle);

        return handle;
    }

    /** Facilitates resource unloading or reloading. Not supported by default. */

    public void release()
    {
        throw new UnsupportedOperationException(strings[5]);
    }

    protected abstract ResourceHandle doOpen(String name, String contentType) throws IOException;

    protected abstract ResourceHandle doOpen(String name) throws IOException;

    protected abstract ResourceLoader withPrefix(String prefix);

    private void logContent(final ResourceHandle handle) throws IOException
    {
        if (!log.isLoggable(LogLevel.DEBUG)) return;

        log.write(strings[1] + handle.getName());

        InputStream stream = handle.getStream();

        if (stream != null)
        {
            final String contentType = handle.getContentType();

            log.write(strings[4] + contentType);

            if (contentType.startsWith(strings[3]))
            {
                final int BUFFER_SIZE = 1024;

                byte[] contentBytes = new byte[BUFFER_SIZE];

                if (!stream.markSupported())
                {
                    // read the whole stream into memory so that it can be re-read after logging

                    int totalBytes = 0;
                    int bytes = 0;

                    while (0 < (bytes = stream.read(contentBytes, totalBytes, contentBytes.length
                                                                              - totalBytes)))
                    {
                        totalBytes += bytes;

                        if (contentBytes.length == totalBytes)
                        {
                            final byte[] newContent = new byte[contentBytes.length * 2];

                            System.arraycopy(contentBytes, 0, newContent, 0, contentBytes.length);

                            contentBytes = newContent;
                        }
                    }

                    stream = handle.stream = new ByteArrayInputStream(contentBytes, 0, totalBytes);
                }

                stream.mark(BUFFER_SIZE);

                try
                {
                    final int bytes = stream.read(contentBytes, 0, BUFFER_SIZE);

                    log.write(strings[2]
                              + new String(contentBytes, 0, Math.max(bytes, 0)));
                }
                finally
                {
                    stream.reset();
                }
            }
        }
    }

    private final String prefix;

    private static final int NUM_STRINGS = 7;

    private static final String strings[] = new String[NUM_STRINGS];

    static
    {
        strings[0] = transformString(transformChars(""));
        strings[1] = transformString(transformChars(""));
        strings[2] = transformString(transformChars(""));
        strings[3] = transformString(transformChars(""));
        strings[4] = transformString(transformChars(""));
        strings[5] = transformString(transformChars(""));
        strings[6] = transformString(transformChars(""));
    }

    private static ResourceLoader instance = null;

    private static String basePath = transformString(transformChars(""));

    public static void setInstance(final ResourceLoader instance)
    {
        ResourceLoader.instance = instance;
    }

    /**
     * Returns a resource loader that loads resources from the current base path.
     *
     * @return a resource loader for the current base path
     */

    public static synchronized ResourceLoader getInstance()
    {
        if (instance == null)
            return new DefaultResourceLoader(basePath);

        return instance.withPrefix(basePath);
    }

    /**
     * Sets the base path. This base path will be used when resource names are turned into
     * resource locators.
     *
     * @param basePath the new base path
     */

    public static synchronized void setBasePath(final String basePath)
    {
        ResourceLoader.basePath = basePath;
    }

    /** Returns <code>true</code> if the base path is non-<code>null</code> and non-empty. */

    public static synchronized boolean hasBasePath()
    {
        return basePath != null && basePath.length() != 0;
    }

    static
    {
        instance = null;
    }

    // decoding of the obfuscated string constants

    private static char[] transformChars(final String chars)
    {
        final char[] charArray = chars.toCharArray();

        if (charArray.length == 1)
        {
            charArray[0] ^= XOR_MASK;
        }

        return charArray;
    }

    private static String transformString(final char[] chars)
    {
        for (int i = 0; i < chars.length; ++i)
        {
            final int maskPosition = i % 5;
            final int key;

            switch (maskPosition)
            {
                case 0:
                    key = 107;
                    break;
                case 1:
                    key = 47;
                    break;
                case 2:
                    key = 113;
                    break;
                case 3:
                    key = 54;
                    break;
                default:
                    key = MASK_INITIAL;
                    break;
            }

            chars[i] = (char) (chars[i] ^ key);
        }

        return (new String(chars)).intern();
    }

    private static final int MASK_INITIAL = 27;
    private static final int XOR_MASK = MASK_INITIAL;
}
