/*
 * Javac annotation processor that builds one shared Context in init and registers a handler for
 * each of its three supported annotations. Each round, process then passes the elements carrying
 * each annotation to its handler. Handlers run in registration order: InjectClassLogger through
 * LoggerInjector, then ClassAutoLog and AutoLog through one shared LogHandler. In the final round
 * annotations are still counted for the return value, but no handler runs.
 */
package com.syratec.logging.processor;

import com.syratec.logging.annotation.AutoLog;
import com.syratec.logging.annotation.ClassAutoLog;
import com.syratec.logging.annotation.InjectClassLogger;
import com.syratec.logging.processor.impl.Context;
import com.syratec.logging.processor.impl.IHandler;
import com.syratec.logging.processor.impl.LogHandler;
import com.syratec.logging.processor.impl.LoggerInjector;
import com.sun.tools.javac.processing.JavacProcessingEnvironment;

import java.lang.annotation.Annotation;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.lang.model.util.Elements;

@SupportedAnnotationTypes({
        "com.syratec.logging.annotation.AutoLog",
        "com.syratec.logging.annotation.ClassAutoLog",
        "com.syratec.logging.annotation.InjectClassLogger"
})
@SupportedSourceVersion(SourceVersion.RELEASE_8)
public class Processor extends AbstractProcessor {
    private Elements elements;
    // A list rather than a map, so that process visits handlers in the order registerHandler added
    // them.
    private ArrayList<Map.Entry<Class<? extends Annotation>, IHandler>> handlers = new ArrayList<>();

    @Override
    public void init(ProcessingEnvironment env) {
        // The cast ties the processor to javac: any other ProcessingEnvironment implementation
        // throws ClassCastException here.
        Context ctx = new Context((JavacProcessingEnvironment) env);
        elements = ctx.elements;

        // A single instance is captured by both anonymous handlers, so class-level and
        // method-level annotations reach the same LogHandler state, class-level first.
        final LogHandler logHandler = new LogHandler(ctx);
        registerHandler(InjectClassLogger.class, new LoggerInjector(ctx));
        registerHandler(ClassAutoLog.class, new IHandler() {
            @Override
            public void handle(Set<? extends Element> elements, RoundEnvironment round) {
                logHandler.handleClass(elements);
            }
        });
        registerHandler(AutoLog.class, new IHandler() {
            @Override
            public void handle(Set<? extends Element> elements, RoundEnvironment round) {
                logHandler.handleMethod(elements);
            }
        });
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        boolean over = roundEnv.processingOver();
        int count = 0;

        for(Map.Entry<Class<? extends Annotation>, IHandler> h: handlers) {
            // Resolves the annotation class to its TypeElement by canonical name, so it can be
            // tested against this round's set of annotations present.
            TypeElement el = elements.getTypeElement(h.getKey().getCanonicalName());
            if(annotations.contains(el)) {
                ++count;
                // Skipped when processingOver is true, though count is still raised so the
                // annotation is still claimed.
                if(!over)
                    h.getValue().handle(roundEnv.getElementsAnnotatedWith(h.getKey()), roundEnv);
            }
        }

        // Claim the annotations only when every one of them has a handler
        return annotations.size() - count == 0;
    }

    // Appends without checking for duplicates, so registering one annotation twice would make both
    // handlers run each round.
    private void registerHandler(Class<? extends Annotation> cl, IHandler h) {
        handlers.add(new AbstractMap.SimpleEntry<Class<? extends Annotation>, IHandler>(cl, h));
    }
}
