package com.fenbetia.obfuscation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates that the class is not obfuscated and will not be subject to name mangling in any types
 * that extend/implement it or self-referenced in any annotations.
 * <p>
 * Its should be set to protect these classes from various obfuscators that may attempt to rename
 * public/protected classes and methods.
 * <p>
 * Note that a class may be protected from name mangling, but may still have their member functions
 * obfuscated. This is out of necessity, as there is no other way to effectively obfuscate our
 * API's.
 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.TYPE)
public @interface NotObfuscated
{
    /**
     * Should obfuscators be allowed to apply name mangling to the methods of this class that are
     * in-lined, or have the same name as a parent class?
     */
    public AccessLevel applyToMethods() default AccessLevel.PUBLIC;
    /**
     * Should obfuscators be allowed to apply name mangling to the fields of this class?
     */
    public AccessLevel applyToFields() default AccessLevel.NONE;
}
