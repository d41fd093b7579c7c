/*
 * Stand-in for Google Play services' ConnectionResult (not available here): the outcome of a
 * failed GoogleApiClient connection, which the stand-in client never reports.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
}
