/*
 * Meta-annotation for annotation types, kept in class files, that defines a full strategy. Both
 * levels and voidExit must be given, while modes default to COMPACT and excluded parents to
 * Object.
 */
package com.syratec.logging.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.ANNOTATION_TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface StrategyAutoLog {
    AutoLogLevel publicMethods();
    AutoLogLevel nonPublicMethods();
    ParamLogMode argumentLogMode() default ParamLogMode.COMPACT;
    ParamLogMode returnLogMode() default ParamLogMode.COMPACT;
    LogVoidExit voidExit();
    Class<?>[] excludedParents() default {Object.class};
}
