package com.syrafen.coldchainpad.buzz.buzdelegate.bean;

import com.bugull.okstream.pojo.SerialData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.PassiveParser;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * One frame's JSON payload: a command, its message id and its parameters, or the key that a
 * "report" frame names.
 */
public class CommonData<T> extends SerialData {
    private String cmd;
    private int msgId;
    private T params;
    private Integer keyValue;

    public CommonData(String cmd, int msgId, T params) {
        super(null);
        this.cmd = cmd;
        this.msgId = msgId;
        this.params = params;
    }

    public String getCmd() {
        return cmd;
    }

    public T getParams() {
        return params;
    }

    public Integer getKeyValue() {
        return keyValue;
    }

    /**
     * The whole frame "&lt;STX;LLLL;payload;CCCC;ETX&gt;": LLLL is the frame's length and CCCC the
     * XOR of the payload, both in 4 hex digits.
     */
    public byte[] combineToBytes(Gson gson) {
        String json = gson.toJson(this);
        byte[] payload = json.getBytes(StandardCharsets.UTF_8);
        return String.format("<STX;%04X;%s;%04X;ETX>", payload.length + 20, json,
                PassiveParser.xor(payload, 0, payload.length) & 0xFF).getBytes(StandardCharsets.UTF_8);
    }

    /** Reads a payload; throws on bad JSON. */
    public static CommonData<HashMap<String, String>> getInstance(Gson gson, byte[] rawDatas) {
        return gson.fromJson(new String(rawDatas, StandardCharsets.UTF_8),
                new TypeToken<CommonData<HashMap<String, String>>>() { }.getType());
    }
}
