package com.syrafen.coldchainpad.buzz.buzdelegate;

import java.util.HashMap;

/**
 * Carries out what a channel asks of the host: "passive" shows or hides its start, "broadcast"
 * asks the label printer to print, "dtuResultUp2" uploads its result and answers the listener.
 */
public interface ISerialDexNetCallback {
    void net(String type, HashMap<String, String> datas, int pos, ISerialDexNetListener listener);
}
