// Stand-in for the Firebase components runtime's Dependency class.
package com.google.firebase.components;

public final class Dependency {
    final Class<?> type;
    final boolean set;

    private Dependency(Class<?> type, boolean set) {
        this.type = type;
        this.set = set;
    }

    /** A set of all components of the type (may be empty). */
    public static Dependency setOf(Class<?> type) {
        return new Dependency(type, true);
    }

    /** One required instance of the type. */
    public static Dependency required(Class<?> type) {
        return new Dependency(type, false);
    }
}
