/*
 * Method annotation, kept only in source, that Processor hands to LogHandler.handleMethod. Its
 * argument mode, return mode, level and void-exit settings all default to INHERITED.
 */
package com.syratec.logging.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.SOURCE)
public @interface AutoLog {
    ParamLogMode argumentLogMode() default ParamLogMode.INHERITED;
    ParamLogMode returnLogMode() default ParamLogMode.INHERITED;
    AutoLogLevel level() default AutoLogLevel.INHERITED;
    LogVoidExit voidExit() default LogVoidExit.INHERITED;
    boolean unitaryInOut() default false;
}
