package com.renlenex.animator.photo.exception;

/**
 * The history index file of a project cannot be used.
 */
public class InvalidIndexFileException extends Exception {

    public InvalidIndexFileException(String message) {
        super(message);
    }
}
