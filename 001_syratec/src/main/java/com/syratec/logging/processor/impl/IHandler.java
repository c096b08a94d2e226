/*
 * Callback that receives the elements carrying one annotation type in a round, called by
 * Processor.process.
 */
package com.syratec.logging.processor.impl;

import java.util.Set;

import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.element.Element;

public interface IHandler {
    void handle(Set<? extends Element> elements, RoundEnvironment round);
}
