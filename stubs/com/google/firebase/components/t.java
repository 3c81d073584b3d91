// Stand-in for the Firebase components runtime's Dependency class.
package com.google.firebase.components;

public final class t {
    final Class<?> type;
    final boolean set;

    private t(Class<?> type, boolean set) {
        this.type = type;
        this.set = set;
    }

    /** A set of all components of the type (may be empty). */
    public static t k(Class<?> type) {
        return new t(type, true);
    }

    /** One required instance of the type. */
    public static t i(Class<?> type) {
        return new t(type, false);
    }
}
