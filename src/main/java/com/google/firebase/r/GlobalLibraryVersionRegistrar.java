/*
 * Process-wide singleton holding one shared set of LibraryVersion entries that any code may add
 * to; the eager static instance makes getInstance return the same object on every thread.
 */
package com.google.firebase.r;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** The global registry of library versions. */
public final class GlobalLibraryVersionRegistrar {

	private static final GlobalLibraryVersionRegistrar INSTANCE = new GlobalLibraryVersionRegistrar();
	/**
	 * CopyOnWriteArraySet keeps insertion order, drops duplicates by equals, and lets readers
	 * iterate while others add.
	 */
	private final Set<LibraryVersion> versions = new CopyOnWriteArraySet<>();

	private GlobalLibraryVersionRegistrar() {
	}

	public static GlobalLibraryVersionRegistrar getInstance() {
		return INSTANCE;
	}

	/** The live, thread-safe set in registration order; callers may add to it. */
	public Set<LibraryVersion> getRegisteredVersions() {
		return versions;
	}
}
