/*
 * Stand-in for the host platform's application exception: a return code with its message code.
 */
package com.brinofen.exception;

public class HiAppException extends HiException {

    private static final long serialVersionUID = 1L;

    public HiAppException(int ret, String code) {
        super(code, Integer.toString(ret));
    }
}
