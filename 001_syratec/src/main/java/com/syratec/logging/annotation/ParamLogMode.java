/*
 * Modes for logging arguments and return values. StrategyAutoLog defaults them to COMPACT, the
 * other annotations to INHERITED.
 */
package com.syratec.logging.annotation;

public enum ParamLogMode {
    INHERITED, REGULAR, SIMPLE, COMPACT,
}
