package com.google.firebase.r;

import java.util.Objects;

/** A library name and its version; equal by value. */
public final class g_2 {

	private final String a;
	private final String b;

	private g_2(String name, String version) {
		this.a = name;
		this.b = version;
	}

	public static g_2 a(String name, String version) {
		return new g_2(name, version);
	}

	public String b() {
		return a;
	}

	public String c() {
		return b;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof g_2 && Objects.equals(a, ((g_2) o).a) && Objects.equals(b, ((g_2) o).b);
	}

	@Override
	public int hashCode() {
		return Objects.hash(a, b);
	}
}
