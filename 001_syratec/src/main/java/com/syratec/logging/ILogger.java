package com.syratec.logging;

import org.apache.logging.log4j.Level;

/**
 * Logging facade whose messages are size-limited and formatted by Log4jLogger's own placeholder
 * rules.
 */
public interface ILogger {
    /**
     * Shared logger named after Object, for code that has no logger of its own.
     */
    ILogger STUB_LOGGER = Log4jLogger.build(Object.class);

    void log(Level level, String msg, Object... params);  // log at the given level via string pattern and parameters

    void trace(String msg, Object... params);  // log most detailed info via string pattern and parameters

    void debug(String msg, Object... params);  // log detailed info via string pattern and parameters

    void info(String msg, Object... params);  // log user-visible info via string pattern and parameters

    void warn(String msg, Object... params);  // log problem visible to the admin via string pattern and parameters (does not mean critical error)

    void error(String msg, Object... params);  // log error that prohibits method from proper completion

    void fatal(String msg, Object... params);  // log critical problem which means critical application failure or shutdown

    void catching(Throwable t);  // logs caught exception with ERROR level

    void catching(Level level, Throwable t);  // logs caught exception with specified level

    <T extends Throwable> T throwing(T t);  // logs in-flight exception as it is thrown with ERROR level

    <R> R exit(String msg, R res);  // log exit point from method with result

    <R> R traceExit(String msg, R res);  // log exit point from method with result at TRACE level

    <R> R debugExit(String msg, R res);  // log exit point from method with result at DEBUG level

    <R> R infoExit(String msg, R res);  // log exit point from method with result at INFO level

    <R> R traceUnitary(String msg, R res, Object... params);  // log exit point from method with result at trace level (the last element of params is replaced by the result)

    <R> R debugUnitary(String msg, R res, Object... params);  // log exit point from method with result at debug level (the last element of params is replaced by the result)

    <R> R infoUnitary(String msg, R res, Object... params);  // log exit point from method with result at info level (the last element of params is replaced by the result)

    /**
     * Callers can check these before building costly arguments, since the per-level methods format
     * even when the level is off.
     */
    boolean isDebugEnabled();
    boolean isWarnEnabled();
    boolean isTraceEnabled();
}
