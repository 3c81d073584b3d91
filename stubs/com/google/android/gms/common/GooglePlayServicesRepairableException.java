// Stand-in for play services' checked exception: services need repair.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
