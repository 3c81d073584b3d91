package com.google.firebase.r;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** The global registry of library versions. */
public final class e_2 {

	private static final e_2 a = new e_2();
	private final Set<g_2> b = new CopyOnWriteArraySet<>();

	private e_2() {
	}

	public static e_2 a() {
		return a;
	}

	/** The live, thread-safe set in registration order; callers may add to it. */
	public Set<g_2> b() {
		return b;
	}
}
