/*
 * Checks how Log4jLogger formats and routes events by logging through it and comparing the text
 * that LogCapture collected as "LEVEL logger message" lines. The capture buffer is static and
 * shared by every test, so each test first drains it and then reads it back with take() after its
 * own calls. The tests cover the three placeholder kinds, the compact form, cutting at the length
 * limit, exception events, the exit and unitary helpers that return their value, and the level
 * checks.
 */
package com.syratec.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syratec.interfaces.SecureCollection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// autoLog.msgMaxLen is 60 in the test resources
class Log4jLoggerTest {
    private final ILogger log = Log4jLogger.build(Log4jLoggerTest.class);
    private static final String NAME = Log4jLoggerTest.class.getName();

    @BeforeEach
    void clear() {
        // Drops whatever earlier tests left in the shared buffer, so that the assertions see only
        // this test's events.
        LogCapture.take();
    }

    @Test
    void formatsPlaceholdersAndAttachesUnusedThrowable() {
        // Four arguments fill three placeholders: {} prints "x", <> gives the compact "<sz:3|a>",
        // and [] hides the value as "-not null-". The trailing exception is left over, so it is
        // attached as the event's stack trace.
        log.info("v={} c=<> s=[]", "x", List.of("a", "b", "c"), "secret", new IllegalStateException("boom"));
        final String out = LogCapture.take();
        assertTrue(out.startsWith("INFO " + NAME + " v=x c=<sz:3|a> s=-not null-\n"
                + "java.lang.IllegalStateException: boom\n\tat "), out);

        Log4jLogger.build("named").log(Level.WARN, "w {}", 1);
        // The stub logger is expected to log under the name java.lang.Object.
        ILogger.STUB_LOGGER.fatal("f {}", 2);
        log.trace("t");
        log.debug("d");
        log.warn("w");
        log.error("e");
        assertEquals("WARN named w 1\nFATAL java.lang.Object f 2\nTRACE " + NAME + " t\nDEBUG " + NAME + " d\n"
                + "WARN " + NAME + " w\nERROR " + NAME + " e\n", LogCapture.take());
    }

    /**
     * A SecureCollection whose compact form is expected to be its toString(), "hidden", rather
     * than its size and first element.
     */
    static class Secret extends ArrayList<String> implements SecureCollection {
        @Override
        public String toString() {
            return "hidden";
        }
    }

    @Test
    void compactFormShowsSizeAndFirstElement() {
        final Secret secret = new Secret();
        secret.add("password");
        // Expected results: an empty int[] gives <sz:0>, long[]{7, 8} gives <sz:2|7>, and a map
        // shows its first entry k=1. A nested list is compacted recursively, and a list whose
        // first element is null shows only <sz:2>.
        log.info("<> <> <> <> <> <>", new int[0], new long[]{7, 8}, Map.of("k", 1), List.of(List.of(1, 2)),
                Arrays.asList(null, "b"), secret);
        assertEquals("INFO " + NAME + " <sz:0> <sz:2|7> <sz:1|k=1> <sz:1|<sz:2|1>> <sz:2> hidden\n", LogCapture.take());
    }

    @Test
    void placeholderRules() {
        // An escaped \{} prints as a literal {}. A placeholder with no argument prints -none-, and
        // a null argument array gives -null- for the first placeholder. A message with no
        // arguments is kept verbatim.
        log.info("a\\{}b {}", 1);
        log.info("{} {}", 1);
        log.info("x [] {}", (Object[]) null);
        log.info("keep {} <> []");
        assertEquals("INFO " + NAME + " a{}b 1\nINFO " + NAME + " 1 -none-\nINFO " + NAME + " x -null- -none-\n"
                + "INFO " + NAME + " keep {} <> []\n", LogCapture.take());
    }

    @Test
    void cutsMessagesAtMsgMaxLen() {
        // With a limit of 60, the filled message becomes 57 chars plus "..." (60 in all), while
        // the argument-less message keeps 60 chars and then gets "...".
        log.info("{}", "a".repeat(100));
        log.info("b".repeat(100));
        assertEquals("INFO " + NAME + " " + "a".repeat(57) + "...\n"
                + "INFO " + NAME + " " + "b".repeat(60) + "...\n", LogCapture.take());
    }

    @Test
    void logsExceptions() {
        final RuntimeException ex = new RuntimeException("bad");
        log.catching(ex);
        log.catching(Level.WARN, ex);
        assertSame(ex, log.throwing(ex));
        // Splits only at a newline followed by a "LEVEL name" header, so each stack trace stays
        // with its event.
        final String[] events = LogCapture.take().split("\n(?=[A-Z]+ " + NAME + ")");
        assertEquals(3, events.length);
        assertTrue(events[0].startsWith("ERROR " + NAME + " Catching\njava.lang.RuntimeException: bad\n"), events[0]);
        assertTrue(events[1].startsWith("WARN " + NAME + " Catching\njava.lang.RuntimeException: bad\n"), events[1]);
        assertTrue(events[2].startsWith("ERROR " + NAME + " Throwing\njava.lang.RuntimeException: bad\n"), events[2]);
    }

    @Test
    void logsAndReturnsResults() {
        final String[] array = {"a", "b"};
        // The array is logged as one value, so the second placeholder gets -none-.
        assertSame(array, log.exit("r {} {}", array));
        assertEquals(1, log.traceExit("t {}", 1));
        assertEquals(2, log.debugExit("d {}", 2));
        assertEquals(3, log.infoExit("i {}", 3));
        // The first value is the result and the rest are parameters. Parameters fill the
        // placeholders first and the result fills the next one, and the trailing null takes no
        // placeholder, as "d 1 6" also shows.
        assertEquals(42, log.infoUnitary("f(a='{}') returns '{}'", 42, 21, null));
        assertEquals(5, log.traceUnitary("t {}", 5, (Object) null));
        assertEquals(6, log.debugUnitary("d {} {}", 6, 1, null));
        assertEquals("TRACE " + NAME + " r [a, b] -none-\nTRACE " + NAME + " t 1\nDEBUG " + NAME + " d 2\n"
                + "INFO " + NAME + " i 3\nINFO " + NAME + " f(a='21') returns '42'\nTRACE " + NAME + " t 5\n"
                + "DEBUG " + NAME + " d 1 6\n", LogCapture.take());

        assertTrue(log.isTraceEnabled());
        // These assertions expect "quiet" to have TRACE and DEBUG disabled and WARN enabled.
        final ILogger quiet = Log4jLogger.build("quiet");
        assertFalse(quiet.isTraceEnabled());
        assertFalse(quiet.isDebugEnabled());
        assertTrue(quiet.isWarnEnabled());
    }
}
