/*
 * Stand-in for the host platform's factory of message trees.
 */
package com.brinofen.message;

public class HiETFFactory {

    public static HiETF createETF() {
        return new HiETF("ROOT");
    }
}
