/*
 * Wraps a Log4j logger so that messages with arguments are built by a shared message factory that
 * fills placeholders and caps the text length. build obtains the Log4j logger with that factory,
 * and the level methods pass the pattern and arguments straight to Log4j. Log4j hands them to
 * LogFactory.newMessage, which calls formMessage. formMessage scans the pattern, fills each "{}",
 * "<>" or "[]" through its PlaceholderDescriptor into a LimitedBuilder, and wraps the text in a
 * SimpleLogMessage. The exit and unitary methods log a result and return it unchanged, so they can
 * wrap a return expression.
 */
package com.syratec.logging;

import com.syratec.interfaces.SecureCollection;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.AbstractMessageFactory;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.message.MessageFactory;
import org.apache.logging.log4j.message.ParameterizedMessage;
import org.apache.logging.log4j.util.PropertiesUtil;

public class Log4jLogger implements ILogger {

    /**
     * One factory shared by every logger built here, so the length cap is read only once, when
     * this class is initialised.
     */
    private static final MessageFactory logFactory = new LogFactory();
    /**
     * Appended wherever text is cut; LimitedBuilder reserves its three characters inside the cap.
     */
    private static final String TRIM_TAIL = "...";
    private static final String NULL_MARKER = "-null-";
    /**
     * Looked up both as a Log4j property and as an environment variable.
     */
    private static final String MSG_MAX_LEN_PROPERTY_NAME = "autoLog.msgMaxLen";

    /**
     * Describes one two-character placeholder: lead is its opening character, and append writes an
     * argument in that placeholder's format.
     */
    abstract static private class PlaceholderDescriptor {
        final char lead;
        PlaceholderDescriptor(char l) { lead = l;}
        abstract void append(LimitedBuilder b, Object arg);
    }

    /**
     * "<>" shows a size and only the first element of arrays, maps and collections, so large
     * containers stay short.
     */
    static final private PlaceholderDescriptor COMPACT_ARGUMENT = new PlaceholderDescriptor('<') {
        @Override
        void append(LimitedBuilder b, Object arg) {
            appendCompact(b, arg);
        }
    };

    /**
     * "{}" writes the full deep string form, including array contents.
     */
    static final private PlaceholderDescriptor REGULAR_ARGUMENT = new PlaceholderDescriptor('{') {
        @Override
        void append(LimitedBuilder b, Object arg) {
            b.append(ParameterizedMessage.deepToString(arg));
        }
    };

    /**
     * "[]" reveals only whether the argument is null, never its value.
     */
    static final private PlaceholderDescriptor SIMPLE_ARGUMENT = new PlaceholderDescriptor('[') {
        @Override
        void append(LimitedBuilder b, Object arg) {
            b.append((arg == null) ? NULL_MARKER : "-not null-");
        }
    };

    private final Logger impl;


    // Generate logger individually for each class
    static public ILogger build(Class<?> cl) {
        // Each call creates a new wrapper; the Log4j logger is looked up by class with the capping
        // factory.
        return new Log4jLogger(LogManager.getLogger(cl, logFactory));
    }

    // Generate logger for specified class name
    static public ILogger build(String name) {
        return new Log4jLogger(LogManager.getLogger(name, logFactory));
    }


    private Log4jLogger(Logger logger) {
        this.impl = logger;
    }


    // log at the given level via string pattern and parameters
    public void log(Level level, String msg, Object... params) {
        impl.log(level, msg, params);
    }


    // log most detailed info via string pattern and parameters
    public void trace(String msg, Object... params) {
        impl.trace(msg, params);
    }


    // log detailed info via string pattern and parameters
    public void debug(String msg, Object... params) {
        impl.debug(msg, params);
    }


    // log user-visible info via string pattern and parameters
    public void info(String msg, Object... params) {
        impl.info(msg, params);
    }


    // log problem visible to the admin via string pattern and parameters
    // (does not mean critical error)
    public void warn(String msg, Object... params) {
        impl.warn(msg, params);
    }


    // log error that prohibits method from proper completion
    public void error(String msg, Object... params) {
        impl.error(msg, params);
    }


    // log critical problem which means critical application failure or shutdown
    public void fatal(String msg, Object... params) {
       impl.fatal(msg, params);
    }


    // logs in-flight exception as it is thrown with ERROR level
    public <T extends Throwable> T throwing(T t) {
        return impl.throwing(t);
    }

    // logs caught exception with ERROR level
    public void catching(Throwable t) {
        impl.catching(t);
    }

    // logs caught exception with specified level
    public void catching(Level level, Throwable t) {
        impl.catching(level, t);
    }

    /**
     * Plain exit logs at TRACE.
     */
    public <R> R exit(String msg, R res) {
        return traceExit(msg, res);
    }

    // log exit point from method with result at trace level
    public <R> R traceExit(String msg, R res) {
        // The result becomes the only argument, so it fills the pattern's first placeholder.
        impl.trace(msg, new Object[]{res});
        return res;
    }

    // log exit point from method with result at debug level
    public <R> R debugExit(String msg, R res) {
        impl.debug(msg, new Object[]{res});
        return res;
    }


    // log exit point from method with result at info level
    public <R> R infoExit(String msg, R res) {
        impl.info(msg, new Object[]{res});
        return res;
    }


    // log exit point from method with result at trace level (the last element of params is replaced by the result)
    public <R> R traceUnitary(String msg, R res, Object... params) {
        // params must have at least one element, or the index is out of range; the caller's array
        // is overwritten in place. Example: pattern "{} -> {}", params (id, null) logs "id ->
        // result".
        params[params.length - 1] = res;
        impl.trace(msg, params);
        return res;
    }


    // log exit point from method with result at debug level (the last element of params is replaced by the result)
    public <R> R debugUnitary(String msg, R res, Object... params) {
        params[params.length - 1] = res;
        impl.debug(msg, params);
        return res;
    }


    // log exit point from method with result at info level (the last element of params is replaced by the result)
    public <R> R infoUnitary(String msg, R res, Object... params) {
        params[params.length - 1] = res;
        impl.info(msg, params);
        return res;
    }

    public boolean isTraceEnabled() {
        return impl.isTraceEnabled();
    }

    public boolean isDebugEnabled() {
        return impl.isDebugEnabled();
    }

    public boolean isWarnEnabled() {
        return impl.isWarnEnabled();
    }


    /**
     * Carries text already built by formMessage, so it reports no format and no parameters;
     * throwable is set only when a spare Throwable argument is found.
     */
    static private class SimpleLogMessage implements Message {

        static final private long serialVersionUID = 1L;

        final String message;
        Throwable throwable = null;

        SimpleLogMessage(String msg) {
            message = msg;
        }

        public String getFormattedMessage() {
            return message;
        }

        public String getFormat() {
            return null;
        }

        public Object[] getParameters() {
            return new Object[0];
        }

        public Throwable getThrowable() {
            return throwable;
        }
        
        public void setThrowable(Throwable throwable) {
            this.throwable = throwable;
        }
        
    }


    /**
     * remain counts characters still allowed before the tail and drops to -1 once the text has
     * been cut. With maxLen 10, remain starts at 7, leaving room for 7 characters plus "...".
     */
    static private class LimitedBuilder {
        int remain;
        final StringBuilder builder;

        LimitedBuilder(int maxLen) {
            remain = maxLen - TRIM_TAIL.length();
            builder = new StringBuilder(maxLen);
        }

        LimitedBuilder append(CharSequence str) {
            if (str != null) {
                append(str, 0, str.length());
            }
            return this;
        }

        /**
         * A slice that fits is copied whole. Otherwise only the first remain characters are kept,
         * followed by "...", and every later append is ignored. Example: remain 7 and a
         * 10-character slice give 7 characters plus "...", which is 10 in all. If maxLen is below
         * 3, remain starts negative and nothing is ever appended.
         */
        LimitedBuilder append(CharSequence str, int start, int end) {
            final int l = end - start;

            if (l > 0) {
                if (l <= remain) {
                    builder.append(str, start, end);
                    remain -= l;
                } else if (remain >= 0) {
                    builder.append(str, start, start + remain);
                    builder.append(TRIM_TAIL);
                    remain = -1;
                }
            }

            return this;
        }

        @Override
        public String toString() {
            return builder.toString();
        }

        /**
         * True both when the cap is exactly reached (remain 0, no tail yet) and after cutting
         * (remain -1).
         */
        boolean isFull() {
            return remain < 1;
        }
    }

    /**
     * Used only when there are no arguments or the pattern is empty. Unlike LimitedBuilder, the
     * result can reach maxLen plus three characters; null stays null.
     */
    private static String trimToSize(String src, int maxLen) {
        final int l = (src == null) ? 0 : src.length();

        return (l > maxLen) ? (new StringBuilder(src.substring(0, maxLen))).append(TRIM_TAIL).toString() : src;
    }


    /**
     * A SecureCollection is appended through its own toString, even when the builder is full.
     * Other containers become "<sz:N|first>", with the first element rendered by recursion, so a
     * list of [[1,2],[3]] gives "<sz:2|<sz:2|1>>". An empty container gives "<sz:0>". A map's
     * first element is an entry. Anything else uses the deep string form.
     */
    private static void appendCompact(LimitedBuilder b, Object o) {
        if (o instanceof SecureCollection) {
            b.append(o.toString());
        } else if (!b.isFull()) {
            if (o == null) {
                b.append(NULL_MARKER);
            } else {
                int count = 0;
                Object objValue = null;
                CharSequence strValue = null;
                Iterator<?> it = null;
                final Class<?> oClass = o.getClass();

                if (oClass.isArray()) {
                    count = Array.getLength(o);
                    if (count > 0) {
                        // Primitive arrays cannot be cast to Object[], so each element type is
                        // read separately.
                        if (oClass == byte[].class) {
                            strValue = Byte.toString(((byte[]) o)[0]);
                        } else if (oClass == short[].class) {
                            strValue = Short.toString(((short[]) o)[0]);
                        } else if (oClass == int[].class) {
                            strValue = Integer.toString(((int[]) o)[0]);
                        } else if (oClass == long[].class) {
                            strValue = Long.toString(((long[]) o)[0]);
                        } else if (oClass == float[].class) {
                            strValue = Float.toString(((float[]) o)[0]);
                        } else if (oClass == double[].class) {
                            strValue = Double.toString(((double[]) o)[0]);
                        } else if (oClass == boolean[].class) {
                            strValue = Boolean.toString(((boolean[]) o)[0]);
                        } else if (oClass == char[].class) {
                            strValue = Character.toString(((char[]) o)[0]);
                        } else {
                            objValue = ((Object[]) o)[0];
                        }
                    }
                } else if (o instanceof Map) {
                    final Map<?, ?> m = (Map<?, ?>) o;

                    count = m.size();
                    it = m.entrySet().iterator();
                } else if ((o instanceof Collection) && !(o instanceof CharSequence)) {
                    final Collection<?> c = (Collection<?>) o;

                    count = c.size();
                    it = c.iterator();
                } else {
                    b.append(ParameterizedMessage.deepToString(o));
                    return;
                }

                b.append("<sz:").append(Integer.toString(count));

                if (it != null && it.hasNext()) {
                    objValue = it.next();
                }

                // A null or absent first element leaves out the separator, giving e.g. "<sz:3>".
                if (strValue != null || objValue != null) {
                    b.append("|");
                    if (strValue != null) {
                        b.append(strValue);
                    } else {
                        appendCompact(b, objValue);
                    }
                }

                b.append(">");
            }
        }
    }

    /**
     * A null params array is treated as one null argument, so the first placeholder shows the null
     * marker. An empty array takes the trimToSize path, which leaves placeholders unfilled.
     * Example: "a={} b=<>" with (5, list [7,8]) gives "a=5 b=<sz:2|7>".
     */
    private static SimpleLogMessage formMessage(int maxLen, String pattern, Object[] params) {
        if (params == null) {
            params = new Object[]{null};
        }

        final int paramLen = params.length;
        final int patternLen = (pattern != null) ? pattern.length() : 0;

        if (paramLen > 0 && patternLen > 0) {
            final LimitedBuilder builder = new LimitedBuilder(maxLen);
            int prefixStart = 0;
            int argIdx = 0;

            for (int i = 0; i < patternLen; i++) {
                char c = pattern.charAt(i);
                PlaceholderDescriptor descriptor = null;
                
                // a placeholder is recognized by its closing char preceded by the descriptor's lead char
                switch (c) {
                    case '>':
                        descriptor = COMPACT_ARGUMENT;
                        break;
                    case ']':
                        descriptor = SIMPLE_ARGUMENT;
                        break;
                    case '}':
                        descriptor = REGULAR_ARGUMENT;
                        break;
                }
                
                if (descriptor != null && (i > 0) && (pattern.charAt(i - 1) == descriptor.lead)) {
                    // A backslash before the lead character escapes the placeholder. The text
                    // before the backslash is flushed and copying resumes at the lead, so "\{}"
                    // prints "{}" and no argument is used.
                    if ((i > 1) && (pattern.charAt(i - 2) == '\\')) {
                        builder.append(pattern, prefixStart, i - 2);
                        prefixStart = i - 1;
                    } else {
                        builder.append(pattern, prefixStart, i - 1);

                        // Placeholders beyond the argument count print "-none-"; argIdx still
                        // advances, so the throwable check below then finds nothing.
                        if (argIdx < params.length) {
                            descriptor.append(builder, params[argIdx]);
                            
                        } else {
                            builder.append("-none-");
                        }
                        argIdx++;
                        prefixStart = i + 1;

                        // Stops scanning once the cap is reached. The tail append below then adds
                        // only "..." (when remain is 0) or nothing.
                        if (builder.isFull()) {
                            break;
                        }
                    }
                }
            }

            builder.append(pattern, prefixStart, patternLen);
            SimpleLogMessage msg = new SimpleLogMessage(builder.toString());

            // The first argument not used by a placeholder becomes the message's throwable if it
            // is a Throwable; any arguments after it are ignored. After an early stop, this can be
            // an argument whose placeholder was never reached.
            if ((argIdx < params.length) && (params[argIdx] instanceof Throwable)) {
                msg.setThrowable((Throwable) params[argIdx]);
            }
            
            return msg;

        } else {
            return new SimpleLogMessage(trimToSize(pattern, maxLen));
        }
    }


    // Limits log message size
    static class LogFactory extends AbstractMessageFactory {

        static private final long serialVersionUID = 1L;

        final private int msgMaxLen;

        LogFactory() {
            // The default cap is 1000 characters when the Log4j property is not set.
            int maxLen = PropertiesUtil.getProperties().getIntegerProperty(MSG_MAX_LEN_PROPERTY_NAME, 1000);

            // an environment variable of the same name, when set and numeric, overrides the property
            try {
                maxLen = Integer.parseInt(System.getenv(MSG_MAX_LEN_PROPERTY_NAME));
            } catch (Exception ex) {
            }

            msgMaxLen = maxLen;
        }

        @Override
        public Message newMessage(String message, Object... params) {
            return formMessage(msgMaxLen, message, params);
        }
    }
}
