/*
 * Switch for logging the exit of void methods, with an INHERITED choice.
 */
package com.syratec.logging.annotation;

public enum LogVoidExit {
    INHERITED, NO, YES
}
