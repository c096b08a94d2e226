/*
 * Common base for handlers: it copies javac's element and type utilities and TreeMaker from a
 * Context and wraps the Messager. Errors are attached to an element, and trace notes carry a group
 * prefix, for example "[Injector] ".
 */
package com.syratec.logging.processor.impl;

import com.sun.tools.javac.model.JavacElements;
import com.sun.tools.javac.model.JavacTypes;
import com.sun.tools.javac.tree.TreeMaker;

import javax.annotation.processing.Messager;
import javax.lang.model.element.Element;
import javax.tools.Diagnostic;

class BaseHandlerImpl
{
    private Messager messager;
    private String tracePrefix;
    JavacElements elements;
    JavacTypes types;
    TreeMaker maker;

    BaseHandlerImpl(String traceGroup, Context ctx) {
        messager = ctx.messager;
        elements = ctx.elements;
        types = ctx.types;
        maker = ctx.maker;
        tracePrefix = "[" + traceGroup + "] ";
    }

    void notifyError(CharSequence s, Element el) {
        // Kind ERROR makes the compilation fail. A null element, as LoggerInjector passes, reports
        // the error without a source position.
        messager.printMessage(Diagnostic.Kind.ERROR, s, el);
    }

    void trace(CharSequence s) {
        // Kind OTHER prints an informational note that does not affect success.
        messager.printMessage(Diagnostic.Kind.OTHER, new StringBuilder(tracePrefix).append(s));
    }
}
