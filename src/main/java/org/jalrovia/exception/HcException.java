package org.jalrovia.exception;

/**
 * Unchecked exception of the library; carries a message.
 */
public class HcException extends RuntimeException {
    public HcException(String message) {
        super(message);
    }
}
