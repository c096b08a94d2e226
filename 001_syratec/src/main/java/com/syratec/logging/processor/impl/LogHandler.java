/*
 * Rewrites javac method trees during annotation processing so that methods call a logger field
 * declared in their top-level class as a private static final ILogger. The public handleClass
 * reads a class annotation, merges its settings over those of a strategy annotation (cached by
 * qualified name), and instruments each eligible method. The public handleMethod instruments
 * single methods whose class was not already handled, using the base strategy's settings, so
 * calling handleClass first keeps those methods from being rewritten twice. Per method, settings
 * resolve to a MethodLogData whose level picks trace, debug or info logger calls; MethodHandler
 * then prepends an enter call and rewrites return statements. The current top class, its logger
 * field and its cached call expressions are shared across calls and rebuilt when the class
 * changes.
 */
package com.syratec.logging.processor.impl;

import com.syratec.logging.ILogger;
import com.syratec.logging.annotation.AutoLog;
import com.syratec.logging.annotation.AutoLogCompact;
import com.syratec.logging.annotation.AutoLogLevel;
import com.syratec.logging.annotation.AutoLogNone;
import com.syratec.logging.annotation.AutoLogRegular;
import com.syratec.logging.annotation.AutoLogSimple;
import com.syratec.logging.annotation.BaseLogStrategy;
import com.syratec.logging.annotation.ClassAutoLog;
import com.syratec.logging.annotation.LogVoidExit;
import com.syratec.logging.annotation.ParamLogMode;
import com.syratec.logging.annotation.StrategyAutoLog;
import com.sun.tools.javac.code.Attribute;
import com.sun.tools.javac.code.Symbol;
import com.sun.tools.javac.code.Type;
import com.sun.tools.javac.code.TypeTag;
import com.sun.tools.javac.model.JavacElements;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.TreeMaker;
import com.sun.tools.javac.tree.TreeTranslator;
import com.sun.tools.javac.util.List;
import com.sun.tools.javac.util.Name;
import com.sun.tools.javac.util.Pair;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;

public class LogHandler extends BaseHandlerImpl {
    /**
     * Names of annotation elements read through getValue; buildLogData reads EXCLUDED_PARENTS from
     * strategy annotations and EXTRA_EXCLUDED_PARENTS from the class annotation.
     */
    private static final String PUBLIC_METHODS = "publicMethods";
    private static final String NON_PUBLIC_METHODS = "nonPublicMethods";
    private static final String VOID_EXIT = "voidExit";
    private static final String ARGUMENT_LOG_MODE = "argumentLogMode";
    private static final String RETURN_LOG_MODE = "returnLogMode";
    private static final String EXCLUDED_PARENTS = "excludedParents";
    private static final String EXTRA_EXCLUDED_PARENTS = "extraExcludedParents";
    private static final String STRATEGY = "strategy";

    /**
     * Follows the method name in exit and unitary messages, giving for example "sum returns".
     */
    private static final String RETURNS_SUFFIX = " returns";
    
    /**
     * Filled by the static initializer; paramPlaceholder stops at the first annotation found on a
     * parameter, so list order sets which annotation wins.
     */
    private static final ArrayList<Pair<Class<? extends Annotation>, ParamLogMode>> LOG_MODE_DESCRIPTORS = new ArrayList<>();

    /**
     * A single MethodHandler is reused for every method; handleMethodImpl sets its logMethods
     * before each handle call.
     */
    private MethodHandler handler;

    private Type loggerType;
    private Type classLogAnnotationType;
    private Type strategyLogAnnotationType;
    private Type baseLogStrategyType;
    /**
     * Symbols of the ILogger members for each level, resolved lazily once and kept for all
     * classes.
     */
    private LoggerInfo<Symbol>[] loggerMethods;
    /**
     * Top-level class whose logger field and expressions are cached; handleMethod resets it to
     * null so prepareLogger looks the field up again.
     */
    private TypeElement currentClass;
    /**
     * Select trees on the current class's logger field, cleared by prepareLogger whenever the top
     * class changes and rebuilt on the next loggerExpression call.
     */
    private LoggerInfo<JCTree.JCExpression>[] loggerExpressions;
    private VariableElement classLogger;
    /**
     * Classes handled through handleClass; handleMethod skips methods of these classes.
     */
    private Set<TypeElement> processedClasses = new HashSet<>();
    /**
     * Strategy settings keyed by the strategy's qualified name, so each strategy annotation is
     * read and checked once.
     */
    private Map<String, LogData> strategyData = new HashMap<>();
    private MethodRegistrator registrator;
    
    /**
     * Settings read from a strategy or class annotation; after merge, class values that were
     * INHERITED hold the strategy values instead.
     */
    private static class LogData {
        AutoLogLevel publicLevel;
        AutoLogLevel nonPublicLevel;
        LogVoidExit voidExit;
        ParamLogMode argumentLogMode;
        ParamLogMode returnLogMode;
        Type.ClassType[] excludedParents;
    }
    
    private static class MethodLogData {
        public MethodLogData(AutoLogLevel level, LogData data) {
            this.level = level;
            this.data = data;
        }
        
        AutoLogLevel level;
        boolean unitaryInOut;
        LogData data;
        ParamLogMode argumentLogModeValue;
        ParamLogMode returnLogModeValue;
        LogVoidExit voidExitValue;

        /**
         * Uses the method's own mode unless it is absent or INHERITED; for example INHERITED on
         * the method with COMPACT in data yields COMPACT.
         */
        ParamLogMode argumentLogMode() {
            return argumentLogModeValue != null
                    && argumentLogModeValue != ParamLogMode.INHERITED ? argumentLogModeValue : data.argumentLogMode;
        }

        ParamLogMode returnLogMode() {
            return returnLogModeValue != null
                    && returnLogModeValue != ParamLogMode.INHERITED ? returnLogModeValue : data.returnLogMode;
        }
        
        /**
         * Resolved like the modes above; only a final value of YES gives true, so NO or a missing
         * value both mean no exit log for void methods.
         */
        boolean voidExit() {
            final LogVoidExit actual = voidExitValue != null
                    && voidExitValue != LogVoidExit.INHERITED ? voidExitValue : data.voidExit;
            return actual == LogVoidExit.YES;
        }
        
    }
    
    
    /**
     * Resolves the annotation and logger types once through the processing context's elements.
     */
    public LogHandler(Context ctx) {
        super("Log", ctx);
        this.loggerType = Utils.typeOfClass(elements, ILogger.class);
        this.classLogAnnotationType = Utils.typeOfClass(elements, ClassAutoLog.class);
        this.strategyLogAnnotationType = Utils.typeOfClass(elements, StrategyAutoLog.class);
        this.baseLogStrategyType = Utils.typeOfClass(elements, BaseLogStrategy.class);
        this.handler = new MethodHandler(ctx);
        this.registrator = new MethodRegistrator(types);
    }

    /**
     * For each annotated class, reads the strategy named by the class annotation, merges the class
     * settings over it and instruments the class. A HandlerException is reported through
     * notifyError and the loop moves on to the next element.
     */
    public void handleClass(Set<? extends Element> elems) {
        for (Element e : elems) {
            try {
                final AnnotationMirror autoLog = getAnnotation(e, classLogAnnotationType);
                final LogData classData = buildLogData(autoLog, EXTRA_EXCLUDED_PARENTS);
                final TypeElement strategyType = (TypeElement) getValue(autoLog, STRATEGY, classExtractor).asElement();
                final LogData strategyLogData = getDataForStrategy(Utils.typeOfClass(elements, strategyType));
                handleClass((TypeElement) e, merge(classData, strategyLogData));
            } catch (HandlerException exc) {
                handleException(exc);
            }
        }
    }
    
    /**
     * Instruments individually annotated methods with the base strategy's settings; errors are
     * reported per method and do not stop the loop.
     */
    public void handleMethod(Set<? extends Element> elems) {
        // Forces prepareLogger to resolve the logger again rather than reuse state left by a
        // previous round.
        currentClass = null;
        for (Element e : elems) {
            if (!loggableMethod(e)) {
                continue;
            }
            
            try {
                final TypeElement classEl = (TypeElement) e.getEnclosingElement();
                // Methods of classes already instrumented by handleClass were handled there.
                if (processedClasses.contains(classEl)) {
                    continue;
                }
                
                prepareLogger(classEl);
                handleMethodImpl(e, getDataForStrategy(baseLogStrategyType));
            } catch (HandlerException exc) {
                handleException(exc);
            }
        }
    }
    
    /**
     * Instruments every loggable method of one class with the merged settings. The class is added
     * to processedClasses before any step can fail, so a failing class is still skipped later by
     * handleMethod.
     */
    private void handleClass(TypeElement classEl, LogData data) {
        trace(new StringBuilder("handleClass ").append(classEl));
        processedClasses.add(classEl);
        try {
            prepareLogger(classEl);
            
            // Methods that this group reports as contained for the class type are skipped below
            // unless they carry @AutoLog themselves.
            final MethodRegistrator.Group ignoredGroup = registrator.register(data.excludedParents);
            final Type classType = Utils.typeOfClass(elements, classEl);
            
            for (Element e : classEl.getEnclosedElements()) {
                trace("Enclosed element " + e.getSimpleName());
                if (!loggableMethod(e)) {
                    continue;
                }
                // @AutoLogNone opts a method out even when the class annotation covers it.
                if (e.getAnnotation(AutoLogNone.class) != null) {
                    continue;
                }
                if (e.getAnnotation(AutoLog.class) == null && ignoredGroup.contains(classType, (ExecutableElement) e)) {
                    continue;
                }
                handleMethodImpl(e, data);
            }
        } catch (HandlerException exc) {
           handleException(exc);
        }
    }

    /**
     * Never returns null: a missing element, or one the extractor rejects with null, becomes a
     * HandlerException naming the field and the annotation type.
     */
    private <T> T getValue(AnnotationMirror mirror, String name, ValueExtractor<T> extractor) throws HandlerException {
        final Attribute attribute = Utils.annotationValue(elements, mirror, name);
        StringBuilder errorBuilder = null;
        if (attribute != null) {
            final T value = extractor.extract(attribute);
            if (value != null) {
                return value;
            } else {
                errorBuilder = new StringBuilder("Wrong type/value of field '").append(name).append("'");
            }
        } else {
            errorBuilder = new StringBuilder("required field '").append(name).append("' not found");
        }
        final Element annotationEl = mirror.getAnnotationType().asElement();
        throw new HandlerException(errorBuilder.append(" in ").append(annotationEl).toString(), annotationEl);
    }

    
    /**
     * Nested classes resolve to their top-level class, so they share its logger field; the field
     * is looked up again only when the top class changes or none is cached. Throws when the top
     * class has no matching field.
     */
    private void prepareLogger(TypeElement classEl) throws HandlerException {
        final TypeElement topClass = Utils.getTopClass(classEl);
        if (!topClass.equals(currentClass) || classLogger == null) {
            currentClass = topClass;
            loggerExpressions = null;
            classLogger = getLoggerElement(topClass);
            if (classLogger == null) {
                throw new HandlerException(new StringBuilder("required by auto logging private static final variable ").
                        append("of type '").append(ILogger.class.getCanonicalName()).
                        append("' not found in class '").append(topClass.getQualifiedName()).append("'").toString(), topClass);
            }
        }
    }
    
    /**
     * A null MethodLogData means the resolved level is NONE and the method is left unchanged.
     * loggerExpression knows only TRACE, DEBUG and INFO, so any other resolved level is reported
     * as a bad level.
     */
    private void handleMethodImpl(Element e, LogData data) throws HandlerException {
        final MethodLogData methodData = buildMethodData(e, data);
        if (methodData != null) {
            handler.logMethods = loggerExpression(methodData.level);
            if (handler.logMethods == null) {
                final StringBuilder builder = new StringBuilder("Bad log level '");
                builder.append(methodData.level).append("' in ");
                appendMethodMarker(builder, e);
                throw buildException(builder, e);
            }

            handler.handle((ExecutableElement) e, methodData);
        }
        
    }
    
    private void handleException(HandlerException exc) {
        notifyError(exc.getMessage(), exc.target);
    }

    /**
     * Returns the first enclosed field, in declaration order, that is private, static and final
     * and matches the logger type, or null if there is none.
     */
    private VariableElement getLoggerElement(TypeElement e) {
        for (Element el : e.getEnclosedElements()) {
            final Set<Modifier> modifiers = el.getModifiers();
            if (el.getKind() == ElementKind.FIELD && modifiers.contains(Modifier.STATIC) && 
                    modifiers.contains(Modifier.FINAL) && modifiers.contains(Modifier.PRIVATE) &&
                    Utils.typeOf(types, (VariableElement) el, loggerType)) {
               return (VariableElement) el;
            }
        }
        return null;
    }
    
    /**
     * Reads and caches a strategy's settings. Since a strategy is the last source that class
     * values fall back to, INHERITED in any of its values is rejected with an error on the
     * strategy element.
     */
    private LogData getDataForStrategy(Type strategyType) throws HandlerException {
        final Symbol.TypeSymbol strategyEl = strategyType.asElement();
        final String key = strategyEl.getQualifiedName().toString();
        LogData data = strategyData.get(key);
        if (data == null) {
            final AnnotationMirror strategy = getAnnotation(strategyEl, strategyLogAnnotationType);
            if (strategy == null) {
                throw new HandlerException(StrategyAutoLog.class.getCanonicalName() + 
                        " must be specified on strategy annotation", strategyEl);
            }
            data = buildLogData(strategy, EXCLUDED_PARENTS);
            checkProhibitedValue(data.voidExit, LogVoidExit.INHERITED, strategyEl);
            checkProhibitedValue(data.publicLevel, AutoLogLevel.INHERITED, strategyEl);
            checkProhibitedValue(data.nonPublicLevel, AutoLogLevel.INHERITED, strategyEl);
            checkProhibitedValue(data.argumentLogMode, ParamLogMode.INHERITED, strategyEl);
            checkProhibitedValue(data.returnLogMode, ParamLogMode.INHERITED, strategyEl);
            strategyData.put(key, data);
        }
        return data;
    }
    
    MethodLogData buildMethodData(Element el, LogData baseData)  {
        AutoLogLevel level = AutoLogLevel.INHERITED;
        final AutoLog logAnnotation = el.getAnnotation(AutoLog.class);
        if (logAnnotation != null) {
            level = logAnnotation.level();
        }
        if (level == AutoLogLevel.INHERITED) {
            level = el.getModifiers().contains(Modifier.PUBLIC) ? baseData.publicLevel : baseData.nonPublicLevel;
        }
        if (level != AutoLogLevel.NONE) {
            final MethodLogData data = new MethodLogData(level, baseData);
            if (logAnnotation != null) {
                data.returnLogModeValue = logAnnotation.returnLogMode();
                data.argumentLogModeValue = logAnnotation.argumentLogMode();
                data.voidExitValue = logAnnotation.voidExit();
                data.unitaryInOut = logAnnotation.unitaryInOut();
            }
            return data;
        }
        return null;
    }

    /**
     * Each getValue call throws if its element is missing or of the wrong kind, so a returned
     * LogData has all six fields set.
     */
    private LogData buildLogData(AnnotationMirror src, String excludedParentsKey) throws HandlerException {
        final LogData data = new LogData();
        data.publicLevel = getValue(src, PUBLIC_METHODS, levelExtractor);
        data.nonPublicLevel = getValue(src, NON_PUBLIC_METHODS, levelExtractor);
        data.returnLogMode = getValue(src, RETURN_LOG_MODE, paramLogModeExtractor);
        data.argumentLogMode = getValue(src, ARGUMENT_LOG_MODE, paramLogModeExtractor);
        data.voidExit = getValue(src, VOID_EXIT, voidExitExtractor);
        data.excludedParents = getValue(src, excludedParentsKey, arrayClassExtractor);
        return data;
    }
    
    /**
     * Shared stateless extractors turning raw javac attribute values into typed values, with null
     * meaning wrong kind or value.
     */
    private static final ValueExtractor<AutoLogLevel> levelExtractor = new EnumExtractor<>(AutoLogLevel.class);
    private static final ValueExtractor<LogVoidExit> voidExitExtractor = new EnumExtractor<>(LogVoidExit.class);
    private static final ValueExtractor<ParamLogMode> paramLogModeExtractor = new EnumExtractor<>(ParamLogMode.class);
    /**
     * Accepts only class literal attributes; anything else gives null.
     */
    private static final ValueExtractor<Type.ClassType> classExtractor = (Attribute attr) -> {
        if (attr instanceof Attribute.Class) {
            return Utils.asClassType(((Attribute.Class) attr).getValue());
        }
        return null;
    };
    /**
     * Turns an array of class literals into ClassTypes; one non-class entry makes the whole result
     * null, and an empty array gives a zero-length result.
     */
    private static final ValueExtractor<Type.ClassType[]> arrayClassExtractor = (Attribute attr) -> {
        if (attr instanceof Attribute.Array) {
            final Attribute.Array array = (Attribute.Array) attr;
            final Type.ClassType[] result = new Type.ClassType[array.values.length];
            int index = 0;
            for (Attribute att : array.values) {
                final Type.ClassType clTp = classExtractor.extract(att);
                if (clTp == null) {
                    return null;
                }
                result[index++] = clTp;
            }
            return result;
        }
        return null;
    };
    
    /**
     * Holds the enter, exit and unitary entries for one level; used with method names, logger
     * member symbols and call expressions.
     */
    private static class LoggerInfo<T> {
        T enter;
        T exit;
        T unitaryInOut;
        AutoLogLevel level;
        
        LoggerInfo(AutoLogLevel level) {
            this.level = level;
        }
    }
    
    /**
     * Derives the three member names from one prefix, for example "debug", "debugExit" and
     * "debugUnitary".
     */
    private static void init(LoggerInfo<String>[] dest, int idx, AutoLogLevel level, String marker) {
        final LoggerInfo<String> value = new LoggerInfo<>(level);
        value.enter = marker;
        value.exit = new StringBuilder(marker).append("Exit").toString();
        value.unitaryInOut = new StringBuilder(marker).append("Unitary").toString();
        dest[idx] = value;
    }

    /**
     * Builds two caches in order: logger member symbols by name, once for all classes, then Select
     * expressions on the current class's logger field. It returns the entry whose level equals the
     * argument, or null if none does.
     */
    private LoggerInfo<JCTree.JCExpression> loggerExpression(AutoLogLevel level) {

        if (loggerMethods == null) {
            final Symbol.ClassSymbol symbol = Utils.typeElement(elements, ILogger.class);
            final LoggerInfo<String>[] levels = new LoggerInfo[3];
            init(levels, 0, AutoLogLevel.TRACE, "trace");
            init(levels, 1, AutoLogLevel.DEBUG, "debug");
            init(levels, 2, AutoLogLevel.INFO, "info");
            int idx = 0;
            loggerMethods = new LoggerInfo[levels.length];
            for (LoggerInfo<String> info : levels) {
                loggerMethods[idx++] = new LoggerInfo<>(info.level);
            }

            // Each member is compared with all three names of each level; idx tracks which level
            // matched, and the break stops at the first match for that member.
            for (Symbol member : elements.getAllMembers(symbol)) {
                idx = 0;
                for (LoggerInfo<String> info : levels) {
                    if (member.name.contentEquals(info.enter)) {
                        loggerMethods[idx].enter = member;
                        break;
                    } else if (member.name.contentEquals(info.exit)) {
                        loggerMethods[idx].exit = member;
                        break;
                    } else if (member.name.contentEquals(info.unitaryInOut)) {
                        loggerMethods[idx].unitaryInOut = member;
                        break;
                    }
                    idx++;
                }
            }
        }

        if (loggerExpressions == null) {
            int idx = 0;
            loggerExpressions = new LoggerInfo[loggerMethods.length];
            // The logger is referenced by the field's simple name, taken from its declaration
            // tree.
            final Name loggerName = ((JCTree.JCVariableDecl) elements.getTree(classLogger)).name;
            for (LoggerInfo<Symbol> m : loggerMethods) {
                final LoggerInfo<JCTree.JCExpression> expression = new LoggerInfo<>(m.level);
                expression.enter = maker.Select(maker.Ident(loggerName), m.enter);
                expression.exit = maker.Select(maker.Ident(loggerName), m.exit);
                expression.unitaryInOut = maker.Select(maker.Ident(loggerName), m.unitaryInOut);
                loggerExpressions[idx++] = expression;
            }
        }

        for (LoggerInfo<JCTree.JCExpression> info : loggerExpressions) {
            if (info.level.equals(level)) {
                return info;
            }
        }
        return null;
    }

    private AnnotationMirror getAnnotation(Element e, TypeMirror annotationType) {
        return Utils.annotationMirror(types, e, annotationType);
    }

    /**
     * Concatenates one then two; when either is empty the other array itself is returned, not a
     * copy. Lengths 2 and 3 give a new array of 5.
     */
    private static Type.ClassType[] merge(Type.ClassType[] one, Type.ClassType[] two) {
        final int oLen = one.length;
        if (oLen == 0) {
            return two;
        }
        final int tLen = two.length;
        if (tLen == 0) {
            return one;
        }
        final Type.ClassType[] merged = new Type.ClassType[tLen + oLen];
        System.arraycopy(one, 0, merged, 0, oLen);
        System.arraycopy(two, 0, merged, oLen, tLen);
        return merged;
    }
    
    /**
     * Produces text such as "method 'run' of class 'a.b.Task'" for error messages.
     */
    private static StringBuilder appendMethodMarker(StringBuilder b, Element methodEl) {
        return b.append("method ").append("'").append(methodEl.getSimpleName()).append("' of class ").
            append("'").append(((TypeElement) methodEl.getEnclosingElement()).getQualifiedName()).append("'");
    }
    
    /**
     * Only ElementKind.METHOD counts, so constructors and initializers are never instrumented, nor
     * are abstract or native methods, which have no body.
     */
    private static boolean loggableMethod(Element el) {
        if (el.getKind() == ElementKind.METHOD) {
            final Set<Modifier> modifiers = el.getModifiers();
            return !modifiers.contains(Modifier.ABSTRACT) && !modifiers.contains(Modifier.NATIVE);
        }
        return false;
    }
    
    private interface ValueExtractor<T> {
        T extract(Attribute attr);
    }
    
    /**
     * Maps an enum attribute to a constant of enumClass by its name; a name missing from enumClass
     * yields null instead of an exception.
     */
    private static class EnumExtractor<T extends Enum<T>> implements ValueExtractor<T> {
        private Class<T> enumClass;
        
        public EnumExtractor(Class<T> cl) {
            this.enumClass = cl;
        }
        
        @Override
        public T extract(Attribute attr) {
            if (attr instanceof Attribute.Enum) {
                final Attribute.Enum en = (Attribute.Enum) attr;
                try {
                    return Enum.valueOf(enumClass, en.getValue().toString());
                } catch (Exception e) {
                    return null;
                }
            }
            return null;
        }
    }
    
    /**
     * For example base DEBUG with current INHERITED gives DEBUG, while current INFO gives INFO.
     */
    private static <T extends Enum<T>> T getMerged(T base, T current, T inheritanceSign) {
        return current != null && current != inheritanceSign ? current : base;
    }

    private static <T extends Enum<T>> void checkProhibitedValue(T val, T prohibited, Element el) throws HandlerException {
        if (val == prohibited) {
            throw new HandlerException(new StringBuilder("Value ").append(val).append(" is prohibited in strategy").toString(), el);
        }
    }
    
    /**
     * Overwrites dest's fields in place and returns it; excluded parents end up with the
     * strategy's entries first, followed by the class's extra ones.
     */
    private static LogData merge(LogData dest, LogData src) {
        dest.publicLevel = getMerged(src.publicLevel, dest.publicLevel, AutoLogLevel.INHERITED);
        dest.nonPublicLevel = getMerged(src.nonPublicLevel, dest.nonPublicLevel, AutoLogLevel.INHERITED);
        dest.argumentLogMode = getMerged(src.argumentLogMode, dest.argumentLogMode, ParamLogMode.INHERITED);
        dest.returnLogMode = getMerged(src.returnLogMode, dest.returnLogMode, ParamLogMode.INHERITED);
        dest.voidExit = getMerged(src.voidExit, dest.voidExit, LogVoidExit.INHERITED);
        dest.excludedParents = merge(src.excludedParents, dest.excludedParents);
        return dest;
    }
    
    /**
     * Rewrites one method tree at a time, using the logMethods that the enclosing handler sets
     * before each call.
     */
    private static class MethodHandler {
        Type objType; 
        TreeMaker maker;
        JavacElements elements;
        LoggerInfo<JCTree.JCExpression> logMethods;
        
        MethodHandler(Context ctx) {
            this.elements = ctx.elements;
            this.maker = ctx.maker;
            this.objType = Utils.typeOfClass(elements, Object.class);
        }
        
        /**
         * Unitary logging applies only to methods returning a value; a void method marked
         * unitaryInOut falls back to separate enter and exit calls.
         */
        void handle(final ExecutableElement methodEl, final MethodLogData data) {
            final JCTree.JCMethodDecl methodDef = (JCTree.JCMethodDecl) elements.getTree(methodEl);
            final boolean voidMethod = methodDef.restype.type.getKind().equals(TypeKind.VOID);
            final Collection<? extends VariableElement> params = methodEl.getParameters();
            if (data.unitaryInOut && !voidMethod) {
                handleUnitary(methodDef, params, data);
            } else {
                handleSeparate(methodDef, params, voidMethod, data);
            }
        }
        
        /**
         * Prepends an enter call, then logs exits either by wrapping returns or by adding a final
         * void exit call.
         */
        void handleSeparate(final JCTree.JCMethodDecl method, final Collection<? extends VariableElement> params, 
                final boolean voidMethod, final MethodLogData data) { 
            final JCTree.JCStatement logEnterStatement = invokeStatement(logMethods.enter,
                    buildLogStatementArgs(method, params, data.argumentLogMode(), new LogStatementTuner() {
                        @Override
                        void stageTwo(StringBuilder builder, boolean lastIsArray, ArrayList<JCTree.JCExpression> expressions) {
                            // With exactly one logged parameter that is an array, the argument is
                            // cast to Object so that, if the enter method takes varargs, the array
                            // is passed as one value rather than spread.
                            if (lastIsArray && expressions.size() == 2) {
                                expressions.set(1, castToObject(expressions.get(1)));
                            }
                        }
                    }));
            List<JCTree.JCStatement> stats = method.body.stats.prepend(logEnterStatement);
            final boolean voidExit = data.voidExit();
            // The trailing exit call is added only when control can fall off the end, so none is
            // placed after a final return or throw.
            if (voidExit && voidMethod && endReachable(stats.last())) {
                stats = stats.append(voidExitStatement(method));
            }
            // Equivalent to voidExit or non-void: returns need rewriting for any value-returning
            // method, and for void methods only when exit logging is on.
            if (!(!voidExit && voidMethod)) {
                applyTranslator(method, stats, new BaseTreeTranslator() {
                    @Override
                    public void visitReturn(JCTree.JCReturn jcReturn) {
                        if (voidMethod) {
                            // A bare return becomes a block that logs the exit and then returns.
                            result = maker.Block(0, List.from(new JCTree.JCStatement[] {voidExitStatement(method), jcReturn}));
                        } else {
                            // The message has one placeholder for the returned value, for example
                            // "sum returns '{}'".
                            final JCTree.JCExpression[] exps = new JCTree.JCExpression[] {
                                    maker.Literal(exitPrefix(method).append(" '").
                                        append(paramPlaceholder(data.returnLogMode())).append("'").toString()),
                                    jcReturn.getExpression()
                            };
                            // The return now yields whatever the exit call returns, so the
                            // logger's exit method decides the method's result.
                            jcReturn.expr = translate(invokeExpression(logMethods.exit, exps));
                            result = jcReturn;
                        }
                    }
                });
            } else {
                // Void method without exit logging: only the prepended enter call is added.
                method.body.stats = stats;
            }
        }

        /**
         * Adds no enter call; each return becomes one unitary call whose arguments are the
         * message, the returned value, the logged parameters and a trailing null cast to Object. A
         * method without a return statement is left unchanged.
         */
        void handleUnitary(final JCTree.JCMethodDecl method, final Collection<? extends VariableElement> params, final MethodLogData data) { 
            applyTranslator(method, method.body.stats, new BaseTreeTranslator() {
                @Override
                public void visitReturn(JCTree.JCReturn jcReturn) {
                    final List<JCTree.JCExpression> exps = buildLogStatementArgs(method, params, data.argumentLogMode(), 
                            new LogStatementTuner() {
                                @Override
                                void stageOne(ArrayList<JCTree.JCExpression> expressions) {
                                    expressions.add(jcReturn.getExpression());
                                }
                                @Override
                                void stageTwo(StringBuilder builder, boolean lastIsArray, ArrayList<JCTree.JCExpression> expressions) {
                                    builder.append(RETURNS_SUFFIX).append(" '").append(paramPlaceholder(data.returnLogMode())).append("'");
                                    expressions.add(castToObject(nullExpression()));
                                }
                            });
                    jcReturn.expr = translate(invokeExpression(logMethods.unitaryInOut, exps));
                    this.result = jcReturn;
                }
            });
        }
        
        List<JCTree.JCExpression> buildLogStatementArgs(JCTree.JCMethodDecl method, Collection<? extends VariableElement> params, 
                ParamLogMode logMode, LogStatementTuner tuner) {
            final ArrayList<JCTree.JCExpression> expressions = new ArrayList<>();
            expressions.add(null);
            tuner.stageOne(expressions);
            final StringBuilder builder = new StringBuilder(method.name);
            builder.append('(');
            boolean first = true, lastIsArray = false;
            for (VariableElement param : params) {
                if (param.getAnnotation(AutoLogNone.class) != null) {
                    continue;
                }
                if (first) {
                    first = false;
                } else {
                    builder.append(", ");
                }
                final JCTree.JCVariableDecl varDecl = (JCTree.JCVariableDecl) elements.getTree(param);
                builder.append(param.getSimpleName()).append("='").
                        append(paramPlaceholder(param, logMode)).append("'");
                // Overwritten for each logged parameter, so it describes only the last one logged.
                lastIsArray = varDecl.sym.type.getKind().equals(TypeKind.ARRAY);
                expressions.add(maker.Ident(varDecl.name));
            }
            builder.append(')');
            tuner.stageTwo(builder, lastIsArray, expressions);
            expressions.set(0, maker.Literal(builder.toString()));
            return List.from(expressions);
        }

        JCTree.JCExpression invokeExpression(JCTree.JCExpression method, JCTree.JCExpression[] params) {
            return invokeExpression(method, List.from(params));
        }
        
        JCTree.JCExpression invokeExpression(JCTree.JCExpression method, List<JCTree.JCExpression> params) {
            return Utils.buildInvoke(maker, method, params);
        }
        
        JCTree.JCStatement invokeStatement(JCTree.JCExpression method, JCTree.JCExpression[] params) {
            return invokeStatement(method, List.from(params));
        }
        
        JCTree.JCStatement invokeStatement(JCTree.JCExpression method, List<JCTree.JCExpression> params) {
            return maker.Exec(invokeExpression(method, params));
        }
        
        /**
         * Logs exit with just the prefix, such as "run returns", and null in place of a value.
         */
        JCTree.JCStatement voidExitStatement(JCTree.JCMethodDecl method) {
            return invokeStatement(logMethods.exit, 
                new JCTree.JCExpression[] { maker.Literal(exitPrefix(method).toString()), nullExpression()});
        }
                
        JCTree.JCExpression castToObject(JCTree.JCExpression exp) {
            return maker.TypeCast(objType, exp); 
        }
        
        JCTree.JCExpression nullExpression() {
            // A null literal tree, built with the BOT tag.
            return maker.Literal(TypeTag.BOT, null);
        }
        
        /**
         * Wraps the statements in a fresh block that keeps the body's flags, then lets the
         * translator rewrite every return it reaches.
         */
        void applyTranslator(JCTree.JCMethodDecl method, List<JCTree.JCStatement> stats, TreeTranslator translator) {
            method.body = translator.translate(maker.Block(method.body.flags, stats));
            
        }
        
        static StringBuilder exitPrefix(JCTree.JCMethodDecl method) {
            return new StringBuilder(method.name).append(RETURNS_SUFFIX);
        }
        
        /**
         * A missing or empty block counts as completing normally.
         */
        static boolean blockEndReachable(JCTree.JCBlock b) {
            final List<JCTree.JCStatement> stmts = b == null 
                    ? null : b.getStatements();
            return stmts == null || stmts.isEmpty() ? true : endReachable(stmts.last());
        }
        
        /**
         * Decides from the last statement only: throw and return end control, blocks and try are
         * examined further, and every other kind, such as if or loops, is treated as reachable.
         */
        static boolean endReachable(JCTree.JCStatement lastStmt) {
            switch (lastStmt.getKind()) {
                case THROW:
                case RETURN:
                    return false;
                case BLOCK:
                    return blockEndReachable((JCTree.JCBlock) lastStmt);
                // The end counts as reachable only when the finally block (or no finally)
                // completes and either the try block or at least one catch completes.
                case TRY: {
                    final JCTree.JCTry tryStmt = (JCTree.JCTry) lastStmt;
                    if (blockEndReachable(tryStmt.getFinallyBlock())) {
                        if (blockEndReachable(tryStmt.getBlock())) {
                            return true;
                        }
                        for (JCTree.JCCatch catcher : tryStmt.catchers) {
                            if (blockEndReachable(catcher.getBlock())) {
                                return true;
                            }
                        }
                    }
                    return false;
                }
                default:
                    return true;
            }
        }
        
    }
    
    /**
     * Does not descend into object creation, so returns inside anonymous class bodies are left
     * unchanged.
     */
    private static class BaseTreeTranslator extends TreeTranslator {
        @Override
        public void visitNewClass(JCTree.JCNewClass jcNewClass) {
            // do not recurse
            result = jcNewClass;
        }
    }
    
    /**
     * Hooks for buildLogStatementArgs: stageOne may add expressions after the message slot but
     * before the parameters, and stageTwo may extend the message and the argument list once the
     * parameter text is built.
     */
    private static class LogStatementTuner {
        void stageOne(ArrayList<JCTree.JCExpression> expressions) {}
        void stageTwo(StringBuilder builder, boolean lastIsArray, ArrayList<JCTree.JCExpression> expressions) {}
    }

    /**
     * Carries the element that notifyError attaches the message to.
     */
    private static class HandlerException extends Exception {
        private static final long serialVersionUID = 1L;
        final Element target;

        HandlerException(String message, Element t) {
            super(message);
            this.target = t;
        }
    }

    HandlerException buildException(StringBuilder builder, Element t) {
        return new HandlerException(builder.toString(), t);
    }

    private static void add(Class<? extends Annotation> annotationClass, ParamLogMode mode) {
        LOG_MODE_DESCRIPTORS.add(new Pair(annotationClass, mode));
    }

    /**
     * The first annotation in LOG_MODE_DESCRIPTORS present on the parameter wins; with none, the
     * method's argument mode is used.
     */
    private static String paramPlaceholder(VariableElement el, ParamLogMode defaultValue) {
        ParamLogMode lm = defaultValue;
        for (Pair<Class<? extends Annotation>, ParamLogMode> descriptor : LOG_MODE_DESCRIPTORS) {
            if (el.getAnnotation(descriptor.fst) != null) {
                lm = descriptor.snd;
                break;
            }
        }
        return paramPlaceholder(lm);
    }

    /**
     * COMPACT gives "<>", SIMPLE gives "[]", and every other mode, REGULAR included, gives "{}".
     */
    private static String paramPlaceholder(ParamLogMode lm) {
        switch (lm) {
            case COMPACT:
                return "<>";
            case SIMPLE:
                return "[]";
            default:
                return "{}";
        }
    }

    static {
        // Registration order sets priority, so a parameter carrying both @AutoLogCompact and
        // @AutoLogSimple logs as COMPACT.
        add(AutoLogCompact.class, ParamLogMode.COMPACT);
        add(AutoLogSimple.class, ParamLogMode.SIMPLE);
        add(AutoLogRegular.class, ParamLogMode.REGULAR);
    }
}
