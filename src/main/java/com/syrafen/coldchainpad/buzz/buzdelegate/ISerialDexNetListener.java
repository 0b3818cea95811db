package com.syrafen.coldchainpad.buzz.buzdelegate;

/**
 * Hears how a net request of a channel ended.
 */
public interface ISerialDexNetListener {
    void netSuccess(Object obj, Integer params);

    void netError(Throwable throwable, Integer params);
}
