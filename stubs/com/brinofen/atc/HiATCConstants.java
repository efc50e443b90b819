/*
 * Stand-in for the host platform's field-name constants; hiversion uses none of them.
 */
package com.brinofen.atc;

public class HiATCConstants {
}
