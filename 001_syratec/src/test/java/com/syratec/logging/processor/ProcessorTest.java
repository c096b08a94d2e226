/*
 * Tests the annotation processor end to end. Each test compiles a source string with the system
 * javac, using this JVM's classpath, into a fresh temporary directory. It then loads the resulting
 * class in a child class loader, calls its static go() and compares the lines LogCapture
 * collected. compile() alone is used for misuse cases and returns javac's messages so that the
 * tests can look for the processor's error text.
 */
package com.syratec.logging.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syratec.logging.LogCapture;

import java.io.StringWriter;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.List;

import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Compiles sources with the library on javac's classpath, where javac finds the processor itself.
class ProcessorTest {
    /**
     * Prepended to every body so sources can use the library annotations and java.util
     * unqualified. The trailing newline puts the body on its own second line.
     */
    private static final String IMPORTS = "import com.syratec.logging.*; import com.syratec.logging.annotation.*; "
            + "import java.util.*; import java.lang.annotation.*;\n";
    /**
     * The null initializer must be replaced by the processor, or go() would hit a null logger.
     */
    private static final String LOGGER = "@InjectClassLogger private static final ILogger log = null;\n";

    @TempDir
    Path out;

    // returns javac's messages when the compile fails, else null
    private String compile(String className, String body) {
        // The URI name has to match the class name, since javac requires a public class to sit in
        // a file of the same name.
        final JavaFileObject source = new SimpleJavaFileObject(
                URI.create("string:///" + className + ".java"), JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                return IMPORTS + body;
            }
        };
        final StringWriter messages = new StringWriter();
        // The JVM's own classpath lets javac resolve the library and discover the processor there.
        // With no diagnostic listener, javac writes its messages to the writer.
        final boolean ok = ToolProvider.getSystemJavaCompiler().getTask(messages, null, null,
                List.of("-classpath", System.getProperty("java.class.path"), "-d", out.toString()),
                null, List.of(source)).call();
        return ok ? null : messages.toString();
    }

    // compiles the source, runs its static go() method and returns the lines it logged
    private String run(String className, String body) throws Exception {
        // Draining the buffer right after a successful compile makes the returned text only what
        // go() logged.
        assertNull(compile(className, body));
        LogCapture.take();
        // The test's loader is the parent, so the compiled class shares ILogger, Log4j and the
        // capture appender with this test. Closing the loader releases the temporary directory.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{out.toUri().toURL()}, getClass().getClassLoader())) {
            loader.loadClass(className).getMethod("go").invoke(null);
        }
        return LogCapture.take();
    }

    @Test
    void injectsTopClassLogger() throws Exception {
        // The logger injected into Nested is expected to be named after the top-level class,
        // "Top".
        assertEquals("INFO Top hello\n", run("Top", "public class Top {\n"
                + "  static class Nested { @InjectClassLogger private static final ILogger log = null; }\n"
                + "  public static void go() { Nested.log.info(\"hello\"); }\n}"));

        // Annotating a field that is not an ILogger is rejected at compile time.
        assertTrue(compile("Wrong", "class Wrong { @InjectClassLogger private static final String log = null; }")
                .contains("InjectClassLogger annotation used only on members of type com.syratec.logging.ILogger"));
    }

    /**
     * Public methods log at INFO with argument names and values. The int result adds a "returns"
     * line, while the void add() logs no exit line.
     */
    @Test
    void classAutoLogLogsEntryAndResult() throws Exception {
        // go() itself carries AutoLogNone, and toString() comes from Object
        assertEquals("INFO Shop add(item='apple', count='3')\nINFO Shop count(item='apple')\n"
                + "INFO Shop count returns '3'\n", run("Shop", "@ClassAutoLog public class Shop {\n" + LOGGER
                + "  private final Map<String, Integer> items = new HashMap<>();\n"
                + "  public void add(String item, int count) { items.put(item, count); }\n"
                + "  public int count(String item) { return items.get(item); }\n"
                + "  @Override public String toString() { return \"shop\"; }\n"
                + "  @AutoLogNone public static void go() { Shop s = new Shop(); s.add(\"apple\", 3); s.count(\"apple\");"
                + " s.toString(); }\n}"));
    }

    @Test
    void strategyClassValuesAndParameterModes() throws Exception {
        // The nonPublicMethods value puts package-private methods at DEBUG. Runnable in
        // extraExcludedParents keeps run() from being logged, and SIMPLE return mode shows results
        // only as -not null-.
        final String log = run("Strat", "@ClassAutoLog(strategy = LogStrategy.class, nonPublicMethods = AutoLogLevel.DEBUG,"
                + " returnLogMode = ParamLogMode.SIMPLE, extraExcludedParents = Runnable.class)\n"
                + "public class Strat implements Runnable {\n" + LOGGER
                + "  public void run() {}\n"
                + "  void name(boolean early) { if (early) return; new Object(); }\n"
                + "  void last() { return; }\n"
                + "  void fails() { throw new IllegalStateException(); }\n"
                + "  public String params(@AutoLogSimple String a, @AutoLogRegular List<String> b,"
                + " @AutoLogCompact @AutoLogSimple List<String> c, @AutoLogNone String d) { return a; }\n"
                + "  String join(String[] v) { return String.join(\",\", v); }\n"
                + "  @ClassAutoLog static class Inner { void deep() {} }\n"
                + "  @AutoLogNone public static void go() { Strat s = new Strat(); s.run(); s.name(true); s.name(false);"
                + " s.last(); try { s.fails(); } catch (IllegalStateException e) {}\n"
                + "    List<String> l = List.of(\"x\", \"y\"); s.params(\"p\", l, l, \"q\");"
                + " s.join(new String[]{\"a\", \"b\"}); new Inner().deep(); }\n}");
        // name(true) returns early yet still logs its exit, and fails() logs only its entry
        // because it throws. In params, SIMPLE hides a and REGULAR prints b's toString. Compact
        // wins over Simple for c, and d is left out. The array v is compacted, and Inner.deep()
        // logs under Strat at DEBUG.
        assertEquals("DEBUG Strat name(early='true')\nDEBUG Strat name returns\n"
                + "DEBUG Strat name(early='false')\nDEBUG Strat name returns\n"
                + "DEBUG Strat last()\nDEBUG Strat last returns\nDEBUG Strat fails()\n"
                + "INFO Strat params(a='-not null-', b='[x, y]', c='<sz:2|x>')\nINFO Strat params returns '-not null-'\n"
                + "DEBUG Strat join(v='<sz:2|a>')\nDEBUG Strat join returns '-not null-'\n"
                + "DEBUG Strat deep()\n", log);
    }

    @Test
    void reportsWrongUse() {
        // Three misuses: no logger field, a strategy annotation lacking StrategyAutoLog, and
        // INHERITED inside a strategy.
        assertTrue(compile("NoLog", "@ClassAutoLog class NoLog { void f() {} }").contains("required by auto logging"
                + " private static final variable of type 'com.syratec.logging.ILogger' not found in class 'NoLog'"));
        assertTrue(compile("NoStrategy", "@ClassAutoLog(strategy = NoStrategy.Plain.class) class NoStrategy {\n"
                + LOGGER + "  @interface Plain {}\n  void f() {}\n}")
                .contains("com.syratec.logging.annotation.StrategyAutoLog must be specified on strategy annotation"));
        assertTrue(compile("Inherit", "@ClassAutoLog(strategy = Inherit.Bad.class) class Inherit {\n" + LOGGER
                + "  @StrategyAutoLog(publicMethods = AutoLogLevel.INFO, nonPublicMethods = AutoLogLevel.INHERITED,"
                + " voidExit = LogVoidExit.NO) @interface Bad {}\n  void f() {}\n}")
                .contains("Value INHERITED is prohibited in strategy"));
        // a second method of the same class is reported again, not handled with no logger
        assertEquals(2, compile("TwoNoLog", "class TwoNoLog { @AutoLog void f() {} @AutoLog void g() {} }")
                .split("required by auto logging", -1).length - 1);
    }

    @Test
    void autoLogOnOneMethod() throws Exception {
        // Without ClassAutoLog, only AutoLog methods are logged. twice logs a single line at DEBUG
        // that holds its result. copy follows its TRACE level and its own argument and return
        // modes. voidExit YES adds an exit line, logged once even for a return inside try-finally,
        // and plain() logs nothing.
        assertEquals("DEBUG Calc twice(a='21') returns '42'\nTRACE Calc copy(items='[x, y]')\n"
                + "TRACE Calc copy returns '-not null-'\nDEBUG Calc note()\nDEBUG Calc note returns\n"
                + "DEBUG Calc tidy()\nDEBUG Calc tidy returns\n",
                run("Calc", "public class Calc {\n" + LOGGER
                + "  @AutoLog(unitaryInOut = true) int twice(int a) { return a * 2; }\n"
                + "  @AutoLog(level = AutoLogLevel.TRACE, argumentLogMode = ParamLogMode.REGULAR,"
                + " returnLogMode = ParamLogMode.SIMPLE) public List<String> copy(List<String> items) { return items; }\n"
                + "  @AutoLog(voidExit = LogVoidExit.YES) void note() {}\n"
                + "  @AutoLog(voidExit = LogVoidExit.YES) void tidy() { try { return; } finally { new Object(); } }\n"
                + "  public int plain() { return 1; }\n"
                + "  public static void go() { Calc c = new Calc(); if (c.twice(21) != 42) throw new AssertionError();"
                + " c.copy(List.of(\"x\", \"y\")); c.note(); c.tidy(); c.plain(); }\n}"));
    }
}
