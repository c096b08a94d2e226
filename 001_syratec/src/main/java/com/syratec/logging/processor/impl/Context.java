/*
 * Holds the javac element and type utilities, the TreeMaker of this compilation context and the
 * Messager, built once in Processor.init and shared by every handler.
 */
package com.syratec.logging.processor.impl;

import com.sun.tools.javac.model.JavacElements;
import com.sun.tools.javac.model.JavacTypes;
import com.sun.tools.javac.processing.JavacProcessingEnvironment;
import com.sun.tools.javac.tree.TreeMaker;

import javax.annotation.processing.Messager;

public class Context
{
    public JavacElements elements;
    public JavacTypes types;
    public TreeMaker maker;
    public Messager messager;

    public Context(JavacProcessingEnvironment env) {
        this.elements = env.getElementUtils();
        this.types = env.getTypeUtils();
        // TreeMaker.instance returns the maker registered in this compiler context, so the trees
        // it builds belong to the current compilation.
        this.maker = TreeMaker.instance(env.getContext());
        this.messager = env.getMessager();
    }
}
