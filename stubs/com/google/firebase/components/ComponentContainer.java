// Stand-in for the Firebase components runtime's container, what component factories get.
package com.google.firebase.components;

import java.util.Set;

public interface ComponentContainer {
    /** The one instance of the type. */
    <U> U get(Class<U> type);

    /** All set members of the type. */
    <U> Set<U> setOf(Class<U> type);
}
