/*
 * Field marker. LoggerInjector rejects fields not assignable to ILogger and replaces the
 * initializer of all others.
 */
package com.syratec.logging.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.SOURCE)
public @interface InjectClassLogger {
}
