/*
 * Stand-in for the host platform's argument helpers.
 */
package com.brinofen.atc.common;

import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;

public class HiArgUtils {

    /** The named argument; HiException 220026 when it is missing or blank. */
    public static String getStringNotNull(HiATLParam args, String name) throws HiException {
        String value = args.get(name);
        if (value == null || value.trim().length() == 0)
            throw new HiException("220026", name);
        return value;
    }
}
