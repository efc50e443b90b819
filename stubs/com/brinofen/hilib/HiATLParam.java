/*
 * Stand-in for the host platform's call arguments: the named arguments of one call.
 */
package com.brinofen.hilib;

import java.util.HashMap;

public class HiATLParam extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;
}
