/*
 * Stand-in for the host platform's logger: appends lines to the file that its IFileName names,
 * each behind a time head unless setHasOfHead(false).
 */
package com.brinofen.hilog4j;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {

    private final IFileName file;

    private final Level level;

    private boolean hasOfHead = true;

    public Logger(IFileName file, Level level) {
        this.file = file;
        this.level = level;
    }

    public void setHasOfHead(boolean hasOfHead) {
        this.hasOfHead = hasOfHead;
    }

    public boolean isInfoEnabled() {
        return level == Level.INFO;
    }

    public void info(String msg) {
        if (isInfoEnabled())
            write(msg);
    }

    public void error(String msg) {
        write(msg);
    }

    public void close() {
    }

    private synchronized void write(String msg) {
        File f = new File(file.get());
        if (f.getParentFile() != null)
            f.getParentFile().mkdirs();
        String head = hasOfHead ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ").format(new Date()) : "";
        try (FileWriter out = new FileWriter(f, true)) {
            out.write(head + msg + System.lineSeparator());
        } catch (IOException e) {
            System.err.println(msg);
        }
    }
}
