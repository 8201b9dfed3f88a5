package com.fenbetia.obfuscation;

/**
 * Enumeration of the various Java access levels.
 */

public enum AccessLevel
{
    PUBLIC, PACKAGE, PROTECTED, PRIVATE, NONE;
}
