/*
 * Stand-in for the host platform's base of named log files.
 */
package com.brinofen.hilog4j;

public abstract class HiAbstractFileName implements IFileName {

    protected final String name;

    public HiAbstractFileName(String name) {
        this.name = name;
    }
}
