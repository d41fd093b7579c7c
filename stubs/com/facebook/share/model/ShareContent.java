/*
 * Stand-in for the Facebook SDK's ShareContent (a sign-in service, not available here): the base
 * of what can be shared.
 */
package com.facebook.share.model;

public abstract class ShareContent {
}
