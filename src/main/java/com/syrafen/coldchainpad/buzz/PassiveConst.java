/*
 * Holds the shared channel count that fixes the four-slot arrays elsewhere.
 */
package com.syrafen.coldchainpad.buzz;

public class PassiveConst {
    //路数
    public static final int SERIAL_COUNT = 4;
}
