/*
 * Supplies a ServiceFactory for an Environment. With no stored instance, each call builds a new
 * DefaultServiceFactory. Otherwise the stored instance's resolve picks the result. Subclasses
 * report whether they are enabled and how they resolve for an environment.
 */
package com.fenbetia;

public abstract class ServiceFactory
{
    /**
     * setInstance never assigns this field; only getInstance reads it.
     */
    private static ServiceFactory instance;
    private static final String message;
    
    static {
        message = decode("");
    }
    
    // XORs each character with a repeating five-value key
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 122;
                    break;
                case 1:
                    key = 87;
                    break;
                case 2:
                    key = 125;
                    break;
                case 3:
                    key = 102;
                    break;
                default:
                    key = 26;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
    public abstract boolean isEnabled();
    
    protected abstract ServiceFactory resolve(final Environment p0);
    
    public static ServiceFactory getInstance(final Environment environment) {
        if (ServiceFactory.instance == null) {
            // A new object is created on every call rather than cached, so two calls return
            // distinct factories.
            return new DefaultServiceFactory(environment);
        }
        return ServiceFactory.instance.resolve(environment);
    }
    
    public static void setInstance(final ServiceFactory instance) {
        // Throws on every call, whatever argument is passed, using the message built in the static
        // initializer.
        throw new UnsupportedOperationException(ServiceFactory.message);
    }
}
