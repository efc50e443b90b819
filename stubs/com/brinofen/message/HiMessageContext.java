/*
 * Stand-in for the host platform's call context: the current message and the database.
 */
package com.brinofen.message;

import com.brinofen.database.HiDataBaseUtil;

public class HiMessageContext {

    private final HiMessage message;

    private final HiDataBaseUtil db;

    public HiMessageContext(HiMessage message, HiDataBaseUtil db) {
        this.message = message;
        this.db = db;
    }

    public HiMessage getCurrentMsg() {
        return message;
    }

    public HiDataBaseUtil getDataBaseUtil() {
        return db;
    }
}
