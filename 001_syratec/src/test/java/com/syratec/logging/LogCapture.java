package com.syratec.logging;

import java.io.StringWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Collects what Log4j writes, a "LEVEL logger message" line per event followed by any stack trace.
 */
public final class LogCapture {
    private static final StringWriter OUT = new StringWriter();

    static {
        final LoggerContext context = (LoggerContext) LogManager.getContext(false);
        final Appender appender = WriterAppender.createAppender(
                PatternLayout.newBuilder().withPattern("%p %c %m%n%ex").build(), null, OUT, "capture", false, true);
        appender.start();
        context.getConfiguration().getRootLogger().addAppender(appender, null, null);
        context.updateLoggers();
    }

    private LogCapture() {}

    // returns what was logged since the last call
    public static synchronized String take() {
        final String result = OUT.toString();
        OUT.getBuffer().setLength(0);
        return result;
    }
}
