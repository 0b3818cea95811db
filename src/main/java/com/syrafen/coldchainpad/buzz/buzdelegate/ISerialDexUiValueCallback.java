package com.syrafen.coldchainpad.buzz.buzdelegate;

import android.util.Pair;

/**
 * Shows a channel's step: the text with its level (0, 1 or 2).
 */
public interface ISerialDexUiValueCallback {
    void delieveUiValue(Pair<Pair<String, Integer>, String> value, int pos);
}
