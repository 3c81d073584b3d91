package com.google.firebase.r;

import com.google.firebase.components.m;
import com.google.firebase.components.t;

import java.util.Iterator;
import java.util.Set;

/**
 * Формирует строку вида «имя/версия» из зарегистрированных g_2 и дополняет её версиями,
 * полученными из e_2.
 */
public class d_2 implements i_2 {

	private final e_2 b;
	private final String a;

	d_2(Set<g_2> libraries, e_2 provider) {
		this.a = d(libraries);
		this.b = provider;
	}

	/** Возвращает компонент, который объединяет сведения обо всех версиях SDK-компонент. */
	public static m<i_2> b() {
		return m.a(i_2.class)
				.b(t.k(g_2.class))
				.e(container -> new d_2(
						container.b(g_2.class), e_2.a()))
				.c();
	}

	/**
	 * Entries are joined as "name/version" with one space between them and no trailing space, so
	 * an empty set gives an empty string.
	 */
	private static String d(Set<g_2> libraries) {
		StringBuilder heartBeatInfo = new StringBuilder();
		for (Iterator<g_2> iterator = libraries.iterator(); iterator.hasNext(); ) {
			g_2 lib = iterator.next();
			heartBeatInfo.append(lib.b()).append('/').append(lib.c());
			if (iterator.hasNext()) {
				heartBeatInfo.append(' ');
			}
		}
		return heartBeatInfo.toString();
	}

	@Override
	public String a() {
		// The registered list is built once in the constructor, and provider versions are read
		// again on every call and added after one space.
		if (b.b().isEmpty()) {
			return a;
		} else {
			return a + ' ' + d(b.b());
		}
	}
}
