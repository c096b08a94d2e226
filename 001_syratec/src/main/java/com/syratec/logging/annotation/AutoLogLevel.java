/*
 * Constants used by the level attributes of AutoLog, ClassAutoLog and StrategyAutoLog.
 */
package com.syratec.logging.annotation;

public enum AutoLogLevel {
    NONE, INHERITED, TRACE, DEBUG, INFO
}
