/*
 * Stand-in for the host platform's log levels.
 */
package com.brinofen.hilog4j;

public enum Level {
    INFO, ERROR
}
