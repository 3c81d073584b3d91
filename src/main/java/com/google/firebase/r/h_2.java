package com.google.firebase.r;

import android.content.Context;

import com.google.firebase.components.m;
import com.google.firebase.components.t;

/** Вспомогательный класс для создания компонентов, связанных с g_2. */
public class h_2 {

	public interface a_2<T> {
		String a(T t);
	}

	/**
	 * Создаёт {@link m} для g_2
	 *
	 * @param name имя SDK-компоненты
	 * @param version версия SDK-компоненты
	 */
	public static m<?> a(String name, String version) {
		return m.g(g_2.a(name, version), g_2.class);
	}

	/**
	 * Создаёт {@link m} для g_2, версия которого получается из Context.
	 *
	 * @param name имя SDK-компоненты
	 * @param extractor {@link a_2} для получения версии из Context
	 */
	public static m<?> b(
			String name, a_2<Context> extractor) {
		// The version is taken from the Context when the container builds the component, not when
		// this method runs.
		return m.h(g_2.class)
				.b(t.i(Context.class))
				.e(c -> g_2.a(name, extractor.a(c.a(Context.class))))
				.c();
	}
}
