package com.google.firebase.r;

/** Gives the versions of the registered SDK components as one string. */
public interface i_2 {
	String a();
}
