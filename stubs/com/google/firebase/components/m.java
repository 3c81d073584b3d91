// Stand-in for the Firebase components runtime's Component class, its builder, factory and container.
package com.google.firebase.components;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class m<T> {
    /** What factories get: a(type) = the one instance, b(type) = all set members of the type. */
    public interface n {
        <U> U a(Class<U> type);

        <U> Set<U> b(Class<U> type);
    }

    @FunctionalInterface
    public interface f<T> {
        T a(n container);
    }

    final Class<T> type;
    final boolean set;
    final List<t> deps;
    final f<T> factory;

    private m(Class<T> type, boolean set, List<t> deps, f<T> factory) {
        this.type = type;
        this.set = set;
        this.deps = deps;
        this.factory = factory;
    }

    public static <T> l<T> a(Class<T> type) {
        return new l<>(type, false);
    }

    /** A set member whose value is given. */
    public static <T> m<T> g(T value, Class<T> type) {
        return new m<>(type, true, List.of(), c -> value);
    }

    /** A builder for a set member. */
    public static <T> l<T> h(Class<T> type) {
        return new l<>(type, true);
    }

    public static final class l<T> {
        private final Class<T> type;
        private final boolean set;
        private final List<t> deps = new ArrayList<>();
        private f<T> factory;

        private l(Class<T> type, boolean set) {
            this.type = type;
            this.set = set;
        }

        public l<T> b(t dependency) {
            deps.add(dependency);
            return this;
        }

        public l<T> e(f<T> factory) {
            this.factory = factory;
            return this;
        }

        public m<T> c() {
            return new m<>(type, set, List.copyOf(deps), factory);
        }
    }
}
