/*
 * Base for the serial delegates: the subclass supplies a parser, a sender and a frame handler, and
 * this class opens one connection per channel. Callbacks stay null until their setters run. init
 * must precede open, because open looks up each port name in the stored params.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate;

import android.util.Pair;

import com.bugull.okserial.SerialConnectionManager;
import com.bugull.okstream.iocore.IParser;
import com.bugull.okstream.iocore.ISendable;
import com.bugull.okstream.pojo.SerialData;
import com.syrafen.coldchainpad.buzz.PassiveConst;

import java.util.HashMap;

/**
 * Opens a serial connection per channel, on the port that the init params name under
 * SERIAL_PORT_0 to SERIAL_PORT_3, and hands each frame to the subclass.
 */
public abstract class AbsSerialDexDelegate {
    protected HashMap<String, String> params;
    protected final SerialConnectionManager[] managers = new SerialConnectionManager[PassiveConst.SERIAL_COUNT];
    protected final ISendable[] senders = new ISendable[PassiveConst.SERIAL_COUNT];
    protected ISerialDexNetCallback netCallback;
    protected ISerialDexStatusCallback statusCallback;
    protected ISerialDexUiValueCallback uiValueCallback;

    public void setNetCallback(ISerialDexNetCallback netCallback) {
        this.netCallback = netCallback;
    }

    public void setStatusCallback(ISerialDexStatusCallback statusCallback) {
        this.statusCallback = statusCallback;
    }

    public void setUiValueCallback(ISerialDexUiValueCallback uiValueCallback) {
        this.uiValueCallback = uiValueCallback;
    }

    public void init(HashMap<String, String> params) {
        this.params = params;
    }

    public void open() {
        for (int i = 0; i < PassiveConst.SERIAL_COUNT; i++) {
            final int pos = i;
            // Each channel gets its own sender from provideSender.
            senders[pos] = provideSender();
            // Channel 2 opens the port named by "SERIAL_PORT_2", with a fresh parser. The listener
            // reads managers[pos] and senders[pos] at frame time, so it hands parse the objects of
            // its own channel.
            managers[pos] = new SerialConnectionManager(params.get("SERIAL_PORT_" + pos), provideParser(),
                    data -> parse(data, pos, managers[pos], senders[pos]));
        }
    }

    /**
     * Slots are null before open, so close is harmless before open or after a partial open.
     */
    public void close() {
        for (SerialConnectionManager manager : managers) {
            if (manager != null) {
                manager.close();
            }
        }
    }

    public abstract IParser provideParser();

    public abstract ISendable provideSender();

    protected abstract void parse(SerialData data, int pos, SerialConnectionManager scm, ISendable sender);

    /**
     * Entry point for a user action, such as the start button's ("passive_start", "") pair.
     */
    public abstract void manualResult(Pair<String, String> value, Integer pos);
}
