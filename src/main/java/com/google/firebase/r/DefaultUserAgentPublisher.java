/*
 * Implements UserAgentPublisher for the component container: component() declares the
 * LibraryVersion set as a dependency, and its factory passes that set plus the
 * GlobalLibraryVersionRegistrar singleton to the package-private constructor. Both parts of
 * getUserAgent go through the same toUserAgent joiner, so they are formatted alike. Within each
 * part, entries follow the iteration order of its own set.
 */
package com.google.firebase.r;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

/**
 * Формирует строку вида «имя/версия» из зарегистрированных LibraryVersion и дополняет её версиями,
 * полученными из GlobalLibraryVersionRegistrar.
 */
public class DefaultUserAgentPublisher implements UserAgentPublisher {

	/**
	 * Held as the registrar itself rather than a copy, because its set can grow after this object
	 * exists.
	 */
	private final GlobalLibraryVersionRegistrar registrar;
	private final String userAgent;

	DefaultUserAgentPublisher(Set<LibraryVersion> libraries, GlobalLibraryVersionRegistrar provider) {
		this.userAgent = toUserAgent(libraries);
		this.registrar = provider;
	}

	/** Возвращает компонент, который объединяет сведения обо всех версиях SDK-компонент. */
	public static Component<UserAgentPublisher> component() {
		// The factory runs only when the container resolves UserAgentPublisher, so the set it
		// receives holds every LibraryVersion contributed by then.
		return Component.builder(UserAgentPublisher.class)
				.add(Dependency.setOf(LibraryVersion.class))
				.factory(container -> new DefaultUserAgentPublisher(
						container.setOf(LibraryVersion.class), GlobalLibraryVersionRegistrar.getInstance()))
				.build();
	}

	/**
	 * Entries are joined as "name/version" with one space between them and no trailing space, so
	 * an empty set gives an empty string.
	 */
	private static String toUserAgent(Set<LibraryVersion> libraries) {
		StringBuilder userAgent = new StringBuilder();
		// An explicit iterator is used so hasNext can tell whether another entry follows and a
		// separating space is due.
		for (Iterator<LibraryVersion> iterator = libraries.iterator(); iterator.hasNext(); ) {
			LibraryVersion lib = iterator.next();
			userAgent.append(lib.getLibraryName()).append('/').append(lib.getVersion());
			if (iterator.hasNext()) {
				userAgent.append(' ');
			}
		}
		return userAgent.toString();
	}

	@Override
	public String getUserAgent() {
		// The registered list is built once in the constructor, and provider versions are read
		// again on every call and added after one space.
		if (registrar.getRegisteredVersions().isEmpty()) {
			return userAgent;
		} else {
			return userAgent + ' ' + toUserAgent(registrar.getRegisteredVersions());
		}
	}
}
