/*
 * Caches, for each set of class types, a Group that indexes by name and type every non-static
 * method declared in those types and all their supertypes and interfaces. register tries a key
 * from the given names in order, then one from the de-duplicated names, then one from the full
 * hierarchy. It reuses a Group found under any of them and stores the result under every key it
 * computed. Group.contains asks whether a method with the same name and type is declared in an
 * indexed type that the queried type is assignable to. Nothing in this class removes entries from
 * groups.
 */
package com.syratec.logging.processor.impl;

import com.sun.tools.javac.code.Type;
import com.sun.tools.javac.model.JavacTypes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;

class MethodRegistrator
{
    private static final char KEY_DELIMITER = '|';
    /**
     * Returned for null or empty input. Its items stay null, so contains on it is always false.
     */
    private static final Group emptyGroup = new Group();

    /**
     * Keys are delimited name lists, and several keys can point to one Group.
     */
    private Map<String, Group> groups = new HashMap<>();
    private JavacTypes types;

    MethodRegistrator(JavacTypes tp) {
        types = tp;
    }

    /**
     * Maps each method key to the indexed types that declare that method themselves, not through
     * inheritance.
     */
    static class Group
    {
        private Map<String, ArrayList<Type>> items;
        private JavacTypes types;

        /**
         * Used only for emptyGroup, leaving items and types null.
         */
        private Group() {}

        private Group(JavacTypes tp, Collection<Type> clTypes) {
            types = tp;
            items = new HashMap<>();

            // Reads only the members each type declares itself. Inherited methods are reached
            // because TypeFetcher passed the supertypes too.
            for(Type t: clTypes)
            for(Element mEl: t.asElement().getEnclosedElements()) {
                if(mEl.getKind() != ElementKind.METHOD)
                    continue;
                if(mEl.getModifiers().contains(Modifier.STATIC))
                    continue;

                String key = methodKey((ExecutableElement)mEl);
                ArrayList<Type> container = items.get(key);
                if(container == null) {
                    container = new ArrayList<Type>();
                    items.put(key, container);
                }

                // A type enters a method's list once per matching declaration. Overloads differ in
                // the type part of the key, so they get separate lists.
                container.add(t);
            }
        }

        /**
         * For example, if Base declares run() and Sub is assignable to Base, contains(Sub, a run()
         * element) finds Base under "run|" plus the type and returns true.
         */
        boolean contains(Type tp, ExecutableElement method) {
            if(items != null) {
                ArrayList<Type> methodTypes = items.get(methodKey(method));
                if (methodTypes != null)
                    for (Type t : methodTypes)
                        if (types.isAssignable(tp, t))
                            return true;
            }

            return false;
        }
    }

    // Groups are cached under the raw key, the de-duplicated key and the full hierarchy key
    Group register(Type.ClassType[] clTypes) {
        // Example: for [B, A, B] with B extending A, dKey is "B|A|B" and sKey holds A and B in the
        // HashSet's iteration order. The full key adds Object and any interfaces.
        Group result = emptyGroup;
        if(clTypes != null && clTypes.length != 0) {
            String dKey = dirtyKey(clTypes);
            Group g = groups.get(dKey);
            if(g == null) {
                Set<String> names = new HashSet<>();
                for(Type.ClassType tp: clTypes) names.add(keyPart(tp));
                String sKey = key(names);
                // If de-duplication left the key unchanged, the lookup under dKey already failed,
                // so it is not repeated.
                g = sKey.equals(dKey)? null: groups.get(sKey);
                if(g == null) {
                    // TypeFetcher clears names and refills it with every type it visits, so
                    // key(names) afterwards is the full hierarchy key.
                    ArrayList<Type> uniqTypes = new TypeFetcher(names).fetch(clTypes);

                    String fKey = key(names);
                    g = fKey.equals(sKey)? null: groups.get(fKey);
                    if(g == null) {
                        g = new Group(types, uniqTypes);
                        // A new Group is built only when none of the three keys hit. It is stored
                        // first under fKey, then under sKey and dKey, so later calls with any form
                        // of the set reuse it.
                        groups.put(fKey, g);
                    }

                    groups.put(sKey, g);
                }
                groups.put(dKey, g);
            }

            result = g;
        }
        return result;
    }

    /**
     * Uses the qualified name of the type symbol, which ignores type arguments, so List<String>
     * and List<Integer> give the same part.
     */
    private static String keyPart(Type.ClassType tp) {
        return tp.tsym.getQualifiedName().toString();
    }

    private static String dirtyKey(Type.ClassType[] clTypes) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for(Type.ClassType t: clTypes) {
            if(!first) builder.append(KEY_DELIMITER); else first = false;
            builder.append(keyPart(t));
        }
        return builder.toString();
    }

    /**
     * cap counts one delimiter per name, one more than needed, hence cap - 1. register always
     * passes at least one name, so the capacity is never negative.
     */
    private static String key(Collection<String> str) {
        int cap = 0;
        for (String s : str) cap += s.length() + 1;

        StringBuilder builder = new StringBuilder(cap - 1);
        boolean first = true;
        for (String s : str) {
            if (!first) builder.append(KEY_DELIMITER); else first = false;
            builder.append(s);
        }

        return builder.toString();
    }

    private static String methodKey(ExecutableElement methodEl) {
        // The key is the simple name, a bar, then the string form of the method's type, so
        // overloads with different parameters get distinct keys.
        return new StringBuilder(methodEl.getSimpleName()).append(KEY_DELIMITER).append(methodEl.asType()).toString();
    }

    // Collects the given types with all their supertypes and interfaces, each once
    private class TypeFetcher
    {
        ArrayList<Type> result = new ArrayList<>();
        Set<String> names;

        TypeFetcher(Set<String> n) {
            this.names = n;
            // Clearing the caller's set is deliberate sharing: register reads the refilled set to
            // build the full key.
            n.clear();
        }

        ArrayList<Type> fetch(Type.ClassType[] clTypes) {
            for(Type.ClassType tp: clTypes) process(tp);
            return result;
        }

        void process(Type.ClassType tp) {
            if (tp == null) return;
            // add returns false for a name already seen, so repeated types and interfaces reached
            // along several paths are visited once.
            if (names.add(keyPart(tp))) {
                result.add(tp);

                // Only classes follow their superclass, while interfaces follow only their
                // superinterfaces. asClassType turns missing or non-declared supertypes into null,
                // which ends recursion.
                if (!tp.isInterface()) process(Utils.asClassType(tp.supertype_field));

                if(tp.interfaces_field != null) for(Type iface: tp.interfaces_field)
                    process(Utils.asClassType(iface));
            }
        }
    }
}
