/*
 * Wraps any Throwable in an unchecked exception and keeps it as the cause.
 */
package com.velnenor.areffect;

public class ReflectionException extends RuntimeException {
    public ReflectionException(Throwable cause) {
        super(cause);
    }
}
