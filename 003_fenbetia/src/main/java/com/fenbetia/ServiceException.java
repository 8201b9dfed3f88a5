package com.fenbetia;

/**
 * An internal error in the service caused the operation to fail.
 */

public class ServiceException extends RuntimeException
{
    public ServiceException(String s)
    {
        super(s);
    }

    public ServiceException(String s, Throwable t)
    {
        super(s, t);
    }
}
