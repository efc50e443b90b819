/*
 * Stand-in for the host platform's log file naming: gives the path of a log file.
 */
package com.brinofen.hilog4j;

public interface IFileName {

    String get();
}
