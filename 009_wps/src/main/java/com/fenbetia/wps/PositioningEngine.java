/*
 * Base for a continuous positioning engine that reports through the event sink it inherits. While
 * no instance is set, getInstance loads a class by a stored name and builds it through its
 * Environment constructor. After setInstance, it asks the stored engine to create a new one.
 */
package com.fenbetia.wps;

/**
 * A continuous positioning engine
 */
public abstract class PositioningEngine extends EventSource
{

	private static PositioningEngine instance;
	public static boolean nativeEnabled;

	protected abstract PositioningEngine createEngine(Environment env) throws PositioningException;

	public static PositioningEngine getInstance(Environment env) throws PositioningException
	{
		// The engine built here is returned but not stored, so until setInstance is called, each
		// call builds a new one.
		if (instance == null) {
			try {
				return (PositioningEngine) Class.forName(strings[1]).getConstructor(
					Environment.class).newInstance(env);
			} catch (Throwable e) {
				// Catching Throwable also wraps errors such as a missing class or a constructor
				// that throws.
				throw new PositioningException(strings[0], e);
			}
		}
		return instance.createEngine(env);
	}

	public static void setInstance(PositioningEngine eng)
	{
		instance = eng;
	}

	public abstract void start() throws PositioningException;

	public abstract void setInterval(long intervalMillis);

	public abstract boolean isRunning();

	public abstract void stop();

	public abstract void resume();

	public abstract WPSLocation getLocation();

    private static final String[] strings = { decode(""), decode("") };

    // strings are stored XOR-encoded
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        // Each char is XORed with one of five keys chosen by its index modulo 5, and the result is
        // interned.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 56;
                    break;
                case 1:
                    key = 107;
                    break;
                case 2:
                    key = 28;
                    break;
                case 3:
                    key = 69;
                    break;
                default:
                    key = 42;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
