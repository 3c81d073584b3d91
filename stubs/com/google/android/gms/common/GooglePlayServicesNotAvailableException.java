// Stand-in for play services' checked exception: services not available.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
