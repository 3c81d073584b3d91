// Stand-in for the Firebase components runtime's Component class, its builder, factory and container.
package com.google.firebase.components;

import java.util.ArrayList;
import java.util.List;

public final class Component<T> {
    final Class<T> type;
    final boolean set;
    final List<Dependency> deps;
    final ComponentFactory<T> factory;

    private Component(Class<T> type, boolean set, List<Dependency> deps, ComponentFactory<T> factory) {
        this.type = type;
        this.set = set;
        this.deps = deps;
        this.factory = factory;
    }

    public static <T> Component.Builder<T> builder(Class<T> type) {
        return new Component.Builder<>(type, false);
    }

    /** A set member whose value is given. */
    public static <T> Component<T> intoSet(T value, Class<T> type) {
        return new Component<>(type, true, List.of(), c -> value);
    }

    /** A builder for a set member. */
    public static <T> Component.Builder<T> intoSetBuilder(Class<T> type) {
        return new Component.Builder<>(type, true);
    }

    public static final class Builder<T> {
        private final Class<T> type;
        private final boolean set;
        private final List<Dependency> deps = new ArrayList<>();
        private ComponentFactory<T> factory;

        private Builder(Class<T> type, boolean set) {
            this.type = type;
            this.set = set;
        }

        public Component.Builder<T> add(Dependency dependency) {
            deps.add(dependency);
            return this;
        }

        public Component.Builder<T> factory(ComponentFactory<T> factory) {
            this.factory = factory;
            return this;
        }

        public Component<T> build() {
            return new Component<>(type, set, List.copyOf(deps), factory);
        }
    }
}
