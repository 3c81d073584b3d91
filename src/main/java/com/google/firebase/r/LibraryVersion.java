/*
 * Immutable pair built only through create; equals and hashCode compare both fields with Objects
 * helpers, so null fields are allowed and equal pairs collapse to one entry in a set such as the
 * registrar's.
 */
package com.google.firebase.r;

import java.util.Objects;

/** A library name and its version; equal by value. */
public final class LibraryVersion {

	private final String libraryName;
	private final String version;

	private LibraryVersion(String name, String version) {
		this.libraryName = name;
		this.version = version;
	}

	public static LibraryVersion create(String name, String version) {
		return new LibraryVersion(name, version);
	}

	public String getLibraryName() {
		return libraryName;
	}

	public String getVersion() {
		return version;
	}

	@Override
	public boolean equals(Object o) {
		// instanceof is false for null, so equals(null) returns false without a separate check.
		return o instanceof LibraryVersion && Objects.equals(libraryName, ((LibraryVersion) o).libraryName) && Objects.equals(version, ((LibraryVersion) o).version);
	}

	@Override
	public int hashCode() {
		return Objects.hash(libraryName, version);
	}
}
