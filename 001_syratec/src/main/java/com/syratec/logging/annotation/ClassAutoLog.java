/*
 * Type annotation, kept only in source, that Processor routes to LogHandler.handleClass. Its
 * levels, void-exit setting and argument and return modes default to INHERITED, and
 * extraExcludedParents defaults to empty.
 */
package com.syratec.logging.annotation;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.SOURCE)
public @interface ClassAutoLog {
    AutoLogLevel publicMethods() default AutoLogLevel.INHERITED;
    AutoLogLevel nonPublicMethods() default AutoLogLevel.INHERITED;
    LogVoidExit voidExit() default LogVoidExit.INHERITED;
    ParamLogMode argumentLogMode() default ParamLogMode.INHERITED;
    ParamLogMode returnLogMode() default ParamLogMode.INHERITED;
    Class<?>[] extraExcludedParents() default {};
    /**
     * Any annotation type can be named here. The default, BaseLogStrategy, carries its concrete
     * values through its StrategyAutoLog meta-annotation.
     */
    Class<? extends Annotation> strategy() default BaseLogStrategy.class;
}
