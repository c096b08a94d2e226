package com.syratec.interfaces;

/**
 * This interface designates some collection / map as hiding the content from being printed out in logs.
 * A specific collection / map that implements this interface should override {@code toString} method
 * in a way that does not print element data.
 * Collection and e.g. a map might be designated as sensitive even if it does not contain sensitive data in itself -
 * e.g. it is a part of access layer of a data provider.
 *
 */
public interface SecureCollection { }
