/*
 * Robolectric tests that build a real ComponentRuntime around the application Context and check
 * the string DefaultUserAgentPublisher produces. The registrar is a process-wide singleton, so
 * clearRegistry empties it after every test to stop added versions leaking into the next one.
 */
package com.google.firebase.r;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;

import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionsTest {
    final Context context = RuntimeEnvironment.getApplication();

    @After
    public void clearRegistry() {
        GlobalLibraryVersionRegistrar.getInstance().getRegisteredVersions().clear();
    }

    @Test
    public void registeredLibrariesThenRegistryVersions() {
        // A one-element array lets the lambda count its calls, because captured locals must be
        // effectively final.
        int[] asked = {0};
        Component<?> app = LibraryVersionComponent.fromContext("app", c -> {
            asked[0]++;
            return c.getPackageName();
        });
        // Still zero: creating the component does not run the extractor.
        assertEquals(0, asked[0]);
        UserAgentPublisher versions = runtime(DefaultUserAgentPublisher.component(), LibraryVersionComponent.create("core", "1.2"), app).get(UserAgentPublisher.class);
        // Exactly one call by the time the publisher is obtained, so the version was read while
        // the runtime built the set.
        assertEquals(1, asked[0]);
        // The runtime's set of registered libraries has no order of its own.
        String registered = versions.getUserAgent();
        // Splitting on spaces and comparing as sets checks both entries without depending on their
        // order.
        assertEquals(Set.of("core/1.2", "app/cz.ixderen.mujrozhlas"), Set.of(registered.split(" ")));
        GlobalLibraryVersionRegistrar.getInstance().getRegisteredVersions().add(LibraryVersion.create("kotlin", "1.9"));
        GlobalLibraryVersionRegistrar.getInstance().getRegisteredVersions().add(LibraryVersion.create("dart", "3"));
        // Registry entries follow in insertion order after one space, while the registered part is
        // unchanged because it was fixed at construction.
        assertEquals(registered + " kotlin/1.9 dart/3", versions.getUserAgent());
    }

    @Test
    public void noLibrariesGiveAnEmptyString() {
        assertEquals("", runtime(DefaultUserAgentPublisher.component()).get(UserAgentPublisher.class).getUserAgent());
    }

    /** A runtime that offers the context, as the app's runtime does. */
    ComponentRuntime runtime(Component<?>... components) {
        // Runnable::run executes the runtime's tasks on the calling thread, and offering the
        // Context as a component lets fromContext's required dependency resolve.
        ComponentRuntime.Builder builder = ComponentRuntime.builder(Runnable::run).addComponent(Component.of(context, Context.class));
        for (Component<?> component : components) builder.addComponent(component);
        return builder.build();
    }
}
