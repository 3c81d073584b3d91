/*
 * Builds component definitions that each add one LibraryVersion to the container's set, which
 * DefaultUserAgentPublisher later joins; create fixes both strings immediately, while fromContext
 * defers the version to an extractor applied to the container's Context.
 */
package com.google.firebase.r;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

/** Вспомогательный класс для создания компонентов, связанных с LibraryVersion. */
public class LibraryVersionComponent {

	/**
	 * Maps a value, here the app Context, to the version string stored in the LibraryVersion.
	 */
	public interface VersionExtractor<T> {
		String extract(T t);
	}

	/**
	 * Создаёт {@link Component} для LibraryVersion
	 *
	 * @param name имя SDK-компоненты
	 * @param version версия SDK-компоненты
	 */
	public static Component<?> create(String name, String version) {
		// intoSet contributes this value as one member of the LibraryVersion set instead of as the
		// only LibraryVersion.
		return Component.intoSet(LibraryVersion.create(name, version), LibraryVersion.class);
	}

	/**
	 * Создаёт {@link Component} для LibraryVersion, версия которого получается из Context.
	 *
	 * @param name имя SDK-компоненты
	 * @param extractor {@link VersionExtractor} для получения версии из Context
	 */
	public static Component<?> fromContext(
			String name, VersionExtractor<Context> extractor) {
		// The version is taken from the Context when the container builds the component, not when
		// this method runs.
		return Component.intoSetBuilder(LibraryVersion.class)
				.add(Dependency.required(Context.class))
				.factory(c -> LibraryVersion.create(name, extractor.extract(c.get(Context.class))))
				.build();
	}
}
