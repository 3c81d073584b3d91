// Stand-in for the Firebase components runtime: resolves components lazily, each built once.
package com.google.firebase.components;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ComponentRuntime {
    private final Map<Class<?>, Component<?>> single = new HashMap<>();
    private final Map<Class<?>, List<Component<?>>> sets = new HashMap<>();
    private final Map<Component<?>, Object> built = new HashMap<>();
    private final ComponentContainer container = new ComponentContainer() {
        public <U> U get(Class<U> type) {
            return ComponentRuntime.this.get(type);
        }

        public <U> Set<U> setOf(Class<U> type) {
            Set<U> members = new LinkedHashSet<>();
            for (Component<?> c : sets.getOrDefault(type, List.of())) members.add(type.cast(build(c)));
            return members;
        }
    };

    /** Offers the context as the component of type Context; throws if a required dependency is missing. */
    public ComponentRuntime(List<Component<?>> components, Context context) {
        List<Component<?>> all = new ArrayList<>(components);
        all.add(Component.builder(Context.class).factory(c -> context).build());
        for (Component<?> c : all) {
            if (c.set) sets.computeIfAbsent(c.type, k -> new ArrayList<>()).add(c);
            else single.put(c.type, c);
        }
        for (Component<?> c : all) for (Dependency d : c.deps) {
            if (!d.set && !single.containsKey(d.type)) throw new IllegalStateException("Missing " + d.type.getName());
        }
    }

    /** The one instance of the type, built by its factory on first request. */
    public <T> T get(Class<T> type) {
        Component<?> c = single.get(type);
        if (c == null) throw new IllegalArgumentException("No component " + type.getName());
        return type.cast(build(c));
    }

    private synchronized Object build(Component<?> c) {
        if (!built.containsKey(c)) built.put(c, c.factory.create(container));
        return built.get(c);
    }
}
