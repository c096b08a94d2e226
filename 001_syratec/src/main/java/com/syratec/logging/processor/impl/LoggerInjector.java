/*
 * Rewrites every InjectClassLogger field so that it is initialised by a public static Log4jLogger
 * method taking a Class. The method receives the outermost enclosing class literal; for a field in
 * Outer.Inner the initializer becomes Log4jLogger.<method>(Outer.class). The constructor resolves
 * the ILogger and Class types and looks up the factory once, before any handle call. handle then
 * edits each field's javac tree in place, reporting an error and skipping any field whose type is
 * not assignable to ILogger.
 */
package com.syratec.logging.processor.impl;

import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.logging.annotation.InjectClassLogger;
import com.sun.tools.javac.code.Symbol;
import com.sun.tools.javac.code.Type;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.util.List;

import java.util.Set;

import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;

public class LoggerInjector extends BaseHandlerImpl implements IHandler
{
    private Type loggerType;
    private Type classType;
    /**
     * A shared Select tree reused as the call target for every field. It is null when no
     * Log4jLogger member matched.
     */
    private JCTree.JCExpression factoryMethod;

    public LoggerInjector(Context ctx) {
        super("Injector", ctx);

        this.loggerType = Utils.typeOfClass(elements, ILogger.class);
        this.classType = Utils.typeOfClass(elements, Class.class);
        this.factoryMethod = buildFactoryMethod();
    }

    @Override
    public void handle(Set<? extends Element> elems, RoundEnvironment env) {
        for(Element e: elems) {
            // The cast assumes each element is a variable, as the FIELD target of
            // InjectClassLogger ensures.
            if(!Utils.typeOf(types, (VariableElement)e, loggerType)) {
                notifyError(InjectClassLogger.class.getSimpleName() + " annotation used only on members of type " + ILogger.class.getCanonicalName(), e);
                continue;
            }

            // Initialize the field with a factory call taking the outermost class literal
            TypeElement topClass = Utils.getTopClass(e);
            Symbol.ClassSymbol clSmb = Utils.typeElement(elements, topClass);
            // ClassLiteral yields a field access whose symbol is the .class member of the top
            // class.
            JCTree.JCExpression classExp = maker.ClassLiteral(clSmb);
            // Keeps that .class symbol but selects it from a bare identifier of the class's simple
            // name, giving a tree that reads Outer.class.
            classExp = maker.Select(maker.Ident(clSmb.name), ((JCTree.JCFieldAccess) classExp).sym);
            // Fetches the declaration's own tree from the compiler. Setting init changes what
            // javac compiles for this field, replacing any initializer written in source.
            final JCTree.JCVariableDecl varDecl = (JCTree.JCVariableDecl) elements.getTree(e);
            varDecl.init = Utils.buildInvoke(maker, factoryMethod, List.of(classExp));
            trace(new StringBuilder("Substitute logger in ").append(topClass));
        }
    }

    // Finds a public static method of the factory class taking a Class and returning a logger
    private JCTree.JCExpression buildFactoryMethod() {
        Class<?> factoryClass = Log4jLogger.class;
        Symbol.ClassSymbol clazz = Utils.typeElement(elements, factoryClass);
        // Returns the first member that passes every filter, so the symbol table's iteration order
        // decides between several candidates.
        for(Symbol sym: clazz.members().getSymbols()) {
            // Only public static methods can be called as Log4jLogger.name(...) from any class.
            if(sym.getKind() != ElementKind.METHOD || !sym.isStatic() || !sym.getModifiers().contains(Modifier.PUBLIC)) continue;

            Type.MethodType mT = sym.type.asMethodType();
            if(!types.isAssignable(mT.getReturnType(), loggerType)) continue;

            List<Type> args = mT.getParameterTypes();
            // Compares the erasure of the parameter's type symbol, so a Class<?> or Class<T>
            // parameter matches the raw Class type.
            if(args.size() != 1 || !types.isAssignable(args.get(0).tsym.erasure_field, classType)) continue;

            // Builds the qualified call target Log4jLogger.<name>, without arguments.
            return maker.Select(maker.Type(clazz.type), sym.name);
        }

        // Reported without an element; every later handle call then builds its invocation on a
        // null target.
        notifyError("No factory method is found in " + factoryClass.getCanonicalName(), null);
        return null;
    }
}
