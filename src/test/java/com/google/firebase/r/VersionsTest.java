package com.google.firebase.r;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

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
        e_2.a().b().clear();
    }

    i_2 publisher() {
        return new ComponentRuntime(List.of(d_2.b(), h_2.a("core", "1.2"), h_2.b("app", Context::getPackageName)), context).get(i_2.class);
    }

    @Test
    public void registeredLibrariesThenRegistryVersions() {
        i_2 versions = publisher();
        assertEquals("core/1.2 app/cz.ixderen.mujrozhlas", versions.a());
        e_2.a().b().add(g_2.a("kotlin", "1.9"));
        e_2.a().b().add(g_2.a("dart", "3"));
        assertEquals("core/1.2 app/cz.ixderen.mujrozhlas kotlin/1.9 dart/3", versions.a());
    }

    @Test
    public void noLibrariesGiveAnEmptyString() {
        assertEquals("", new ComponentRuntime(List.of(d_2.b()), context).get(i_2.class).a());
    }
}
