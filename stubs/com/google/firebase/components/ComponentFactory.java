// Stand-in for the Firebase components runtime's component factory.
package com.google.firebase.components;

@FunctionalInterface
public interface ComponentFactory<T> {
    T create(ComponentContainer container);
}
