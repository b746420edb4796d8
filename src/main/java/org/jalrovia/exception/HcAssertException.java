/*
 * Marks a failed assertion check, passing only its message to HcException.
 */
package org.jalrovia.exception;

public class HcAssertException extends HcException {
    public HcAssertException(String message) {
        super(message);
    }
}
