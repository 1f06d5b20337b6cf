package com.ixlalor.compat.exception;

/**
 * Thrown when a compat call is not supported on this platform level.
 */
public class OPRuntimeException extends RuntimeException {
    public OPRuntimeException(String message) {
        super(message);
    }
}
