package com.syrafen.coldchainpad.buzz.buzdelegate;

/**
 * Hears a channel's run start and end.
 */
public interface ISerialDexStatusCallback {
    void start(int pos);

    void end(boolean success, int pos);
}
