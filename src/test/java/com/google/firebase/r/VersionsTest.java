package com.google.firebase.r;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.components.m;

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

    @Test
    public void registeredLibrariesThenRegistryVersions() {
        int[] asked = {0};
        m<?> app = h_2.b("app", c -> {
            asked[0]++;
            return c.getPackageName();
        });
        assertEquals(0, asked[0]);
        i_2 versions = new ComponentRuntime(List.of(d_2.b(), h_2.a("core", "1.2"), app), context).get(i_2.class);
        assertEquals(1, asked[0]);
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
