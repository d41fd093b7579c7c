/*
 * Stand-in for the Facebook SDK's LoginResult (a sign-in service, not available here).
 */
package com.facebook.login;

public final class LoginResult {
}
