/*
 * Stand-in for the host platform's log access: the message's trace log and the error logs, as
 * files under $HWORKDIR/log.
 */
package com.brinofen.hilog4j;

import com.brinofen.message.HiMessage;

public class HiLog {

    public static Logger getLogger(HiMessage mess) {
        return new Logger(() -> logDir() + "hiversion.trc", Level.INFO);
    }

    public static Logger getErrorLogger(String name) {
        return new Logger(() -> logDir() + name, Level.ERROR);
    }

    private static String logDir() {
        String dir = System.getenv("HWORKDIR");
        return (dir == null ? System.getProperty("java.io.tmpdir") : dir) + "/log/";
    }
}
