// Stand-in for the Firebase components runtime: resolves m components lazily, each built once.
package com.google.firebase.components;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ComponentRuntime {
    private final Map<Class<?>, m<?>> single = new HashMap<>();
    private final Map<Class<?>, List<m<?>>> sets = new HashMap<>();
    private final Map<m<?>, Object> built = new HashMap<>();
    private final m.n container = new m.n() {
        public <U> U a(Class<U> type) {
            return get(type);
        }

        public <U> Set<U> b(Class<U> type) {
            Set<U> members = new LinkedHashSet<>();
            for (m<?> c : sets.getOrDefault(type, List.of())) members.add(type.cast(build(c)));
            return members;
        }
    };

    /** Offers the context as the component of type Context; throws if a required dependency is missing. */
    public ComponentRuntime(List<m<?>> components, Context context) {
        List<m<?>> all = new ArrayList<>(components);
        all.add(m.a(Context.class).e(c -> context).c());
        for (m<?> c : all) {
            if (c.set) sets.computeIfAbsent(c.type, k -> new ArrayList<>()).add(c);
            else single.put(c.type, c);
        }
        for (m<?> c : all) for (t d : c.deps) {
            if (!d.set && !single.containsKey(d.type)) throw new IllegalStateException("Missing " + d.type.getName());
        }
    }

    /** The one instance of the type, built by its factory on first request. */
    public <T> T get(Class<T> type) {
        m<?> c = single.get(type);
        if (c == null) throw new IllegalArgumentException("No component " + type.getName());
        return type.cast(build(c));
    }

    private synchronized Object build(m<?> c) {
        if (!built.containsKey(c)) built.put(c, c.factory.a(container));
        return built.get(c);
    }
}
