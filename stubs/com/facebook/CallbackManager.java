/*
 * Stand-in for the Facebook SDK's CallbackManager (a sign-in service, not available here): the
 * activity hands its results to it, and it passes them to the login or share that asked for them.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
