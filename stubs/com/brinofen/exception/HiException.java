/*
 * Stand-in for the host platform's exception: wraps an exception, or carries a message code
 * with its argument.
 */
package com.brinofen.exception;

public class HiException extends Exception {

    private static final long serialVersionUID = 1L;

    public HiException(Exception e) {
        super(e.getMessage() != null ? e.getMessage() : e.toString(), e);
    }

    public HiException(String code, String arg) {
        super(code + ":" + arg);
    }

    public String getAppMessage() {
        return getMessage();
    }
}
