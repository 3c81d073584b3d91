/*
 * Contract the container hands out; DefaultUserAgentPublisher is the implementation it registers.
 */
package com.google.firebase.r;

/** Gives the versions of the registered SDK components as one string. */
public interface UserAgentPublisher {
	String getUserAgent();
}
