/*
 * Declares an abstract ExceptionActivity subclass that adds no members.
 */
package com.renlenex.animator.activities;

public abstract class SimpleExceptionActivity extends ExceptionActivity {}
