package com.renlenex.common.exceptions;

/**
 * Unchecked error of the settings library: what went wrong, why, and where.
 */
public class PAException extends RuntimeException {

    public PAException(String message, String reason, String place) {
        super(message + ": " + reason + " (" + place + ")");
    }
}
