package com.google.firebase.r;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;

import java.util.List;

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
        int[] asked = {0};
        Component<?> app = LibraryVersionComponent.fromContext("app", c -> {
            asked[0]++;
            return c.getPackageName();
        });
        assertEquals(0, asked[0]);
        UserAgentPublisher versions = new ComponentRuntime(List.of(DefaultUserAgentPublisher.component(), LibraryVersionComponent.create("core", "1.2"), app), context).get(UserAgentPublisher.class);
        assertEquals(1, asked[0]);
        assertEquals("core/1.2 app/cz.ixderen.mujrozhlas", versions.getUserAgent());
        GlobalLibraryVersionRegistrar.getInstance().getRegisteredVersions().add(LibraryVersion.create("kotlin", "1.9"));
        GlobalLibraryVersionRegistrar.getInstance().getRegisteredVersions().add(LibraryVersion.create("dart", "3"));
        assertEquals("core/1.2 app/cz.ixderen.mujrozhlas kotlin/1.9 dart/3", versions.getUserAgent());
    }

    @Test
    public void noLibrariesGiveAnEmptyString() {
        assertEquals("", new ComponentRuntime(List.of(DefaultUserAgentPublisher.component()), context).get(UserAgentPublisher.class).getUserAgent());
    }
}
