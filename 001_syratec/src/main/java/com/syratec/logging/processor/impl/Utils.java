/*
 * Static helpers shared by the handlers. They bridge Class objects and Elements to javac symbols
 * and types, build call trees, walk enclosing elements and annotation values, and render
 * expression trees as indented text. Only the short-lived Dumper created by dump holds state.
 */
package com.syratec.logging.processor.impl;

import com.sun.source.tree.Tree;
import com.sun.tools.javac.code.Attribute;
import com.sun.tools.javac.code.Symbol;
import com.sun.tools.javac.code.Type;
import com.sun.tools.javac.model.JavacElements;
import com.sun.tools.javac.model.JavacTypes;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.TreeMaker;
import com.sun.tools.javac.util.List;

import java.util.Map;

import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;

public class Utils
{
    public static boolean typeOf(JavacTypes types, VariableElement e, Type tp) {
        // Tests assignability, not equality, so a variable whose type is a subtype of tp also
        // passes.
        return types.isAssignable(e.asType(), tp);
    }

    public static Symbol.ClassSymbol typeElement(JavacElements elements, Class<?> cl) {
        // Looks up by canonical name, so a nested class resolves as Outer.Inner.
        return elements.getTypeElement(cl.getCanonicalName());
    }

    public static Symbol.ClassSymbol typeElement(JavacElements elements, TypeElement tpEl) {
        // Re-resolves any TypeElement by qualified name to obtain javac's ClassSymbol for it.
        return elements.getTypeElement(tpEl.getQualifiedName());
    }

    public static Type typeOfClass(JavacElements elements, Class<?> cl) {
        return typeElement(elements, cl).asType();
    }

    public static Type typeOfClass(JavacElements elements, TypeElement tpEl) {
        return typeElement(elements, tpEl).asType();
    }

    public static JCTree.JCExpression buildInvoke(TreeMaker maker, JCTree.JCExpression invokeTarget, List<JCTree.JCExpression> params) {
        // The empty type-argument list produces a plain call, target(params), with no explicit
        // generic arguments.
        return maker.Apply(List.nil(), invokeTarget, params);
    }

    // Returns the outermost type enclosing the element
    public static TypeElement getTopClass(Element e) {
        // For a field in Outer.Inner, the walk sees the field, then Inner, Outer and the package,
        // keeping Outer as the last type seen. The result is null if no type encloses the element.
        Element el = e;
        TypeElement result = null;
        while(el != null) {
            if(el instanceof TypeElement) result = (TypeElement)el;
            el = el.getEnclosingElement();
        }
        return result;
    }

    public static AnnotationMirror annotationMirror(JavacTypes types, Element el, TypeMirror aT) {
        // Returns the first mirror, in the element's order, whose annotation type is assignable to
        // aT, or null when none matches.
        for(AnnotationMirror m: el.getAnnotationMirrors()) {
            if(types.isAssignable(m.getAnnotationType(), aT))
                return m;
        }
        return null;
    }

    public static Attribute annotationValue(JavacElements elements, AnnotationMirror m, String key) {
        // The WithDefaults map includes members left unset in source. The member is matched by
        // simple name, and null is returned when none has that name.
        for(Map.Entry<Symbol.MethodSymbol, Attribute> e: elements.getElementValuesWithDefaults(m).entrySet())
            if(e.getKey().name.contentEquals(key))
                return e.getValue();

        return null;
    }

    public static Type.ClassType asClassType(Type tp) {
        // Narrows only declared types. Null, Type.noType and other kinds such as type variables,
        // arrays or error types all give null.
        return tp != null && tp != Type.noType && tp.getKind() == TypeKind.DECLARED ? (Type.ClassType)tp: null;
    }

    public static CharSequence dump(Tree tree) {
        Dumper d = new Dumper();
        d.dump(tree);
        return d.result;
    }

    /**
     * Each nested dump adds three spaces of indent and restores the previous prefix on return, so
     * output depth follows tree depth.
     */
    private static class Dumper {
        StringBuilder result = new StringBuilder();
        String prefix_ = "";

        void dump(Tree tree) {
            if(tree == null)  {
                // A null subtree prints a marker instead of failing, so partly built trees can
                // still be traced.
                append("!!!NULL!!!");
                return;
            }

            String oldPrefix = prefix_;
            prefix_ += "   ";
            Tree.Kind k = tree.getKind();

            append(new StringBuilder("Kind: ").append(k).append(" cl: ").append(tree.getClass()));

            // Only member selects, identifiers and calls are expanded. Other kinds print just
            // their kind and tree class.
            switch(k) {
            case MEMBER_SELECT: dumpImpl((JCTree.JCFieldAccess) tree); break;
            case IDENTIFIER: dumpImpl((JCTree.JCIdent)tree); break;
            case METHOD_INVOCATION: dumpImpl((JCTree.JCMethodInvocation)tree); break;
            }

            prefix_ = oldPrefix;
        }

        void dumpImpl(JCTree.JCFieldAccess access) {
            append(new StringBuilder("Name: ").append(access.name).append(" symbol ").append(access.sym));
            dump(access.selected);
        }

        void dumpImpl(JCTree.JCMethodInvocation inv) {
            append("Method:");
            dump(inv.meth);
            append(new StringBuilder("Arguments: ").append(inv.getArguments().size()));
            for(JCTree.JCExpression a: inv.getArguments()) dump(a);
        }

        void dumpImpl(JCTree.JCIdent ident) {
            append(new StringBuilder("Name: ").append(ident.name).append(" symbol: ").append(ident.sym));
        }

        void append(CharSequence msg) {
            // Each entry starts on a new line, so the result begins with a newline.
            result.append("\n").append(prefix_).append(msg);
        }
    }
}
