/*
 * Parameter marker kept only in source. Processor does not list it among its supported annotation
 * types.
 */
package com.syratec.logging.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.SOURCE)
public @interface AutoLogSimple {}
