package com.fenbetia;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation applied to classes to control their visibility and mode.
 */

@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.TYPE)
public @interface ClassOptions
{
    Visibility visibility() default Visibility.PUBLIC;
    Visibility mode() default Visibility.NONE;
}
