/*
 * Package-level marker whose StrategyAutoLog settings are INFO for public methods, DEBUG for
 * others, no void-exit logging and Object excluded. ClassAutoLog names it as its default strategy.
 */
package com.syratec.logging.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PACKAGE)
@Retention(RetentionPolicy.SOURCE)
@StrategyAutoLog(
        publicMethods = AutoLogLevel.INFO,
        nonPublicMethods = AutoLogLevel.DEBUG,
        voidExit = LogVoidExit.NO,
        excludedParents = Object.class
)
public @interface BaseLogStrategy {}
