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
        byte[] payload = gson.toJson(this).getBytes(StandardCharsets.UTF_8);
        String head = String.format("<STX;%04X;", payload.length + 20);
        String tail = String.format(";%04X;ETX>", PassiveParser.xor(payload, 0, payload.length) & 0xFF);
        byte[] frame = new byte[payload.length + 20];
        System.arraycopy(head.getBytes(StandardCharsets.US_ASCII), 0, frame, 0, 10);
        System.arraycopy(payload, 0, frame, 10, payload.length);
        System.arraycopy(tail.getBytes(StandardCharsets.US_ASCII), 0, frame, 10 + payload.length, 10);
        return frame;
    }

    /** Reads a payload; throws on bad JSON. */
    public static CommonData<HashMap<String, String>> getInstance(Gson gson, byte[] rawDatas) {
        return gson.fromJson(new String(rawDatas, StandardCharsets.UTF_8),
                new TypeToken<CommonData<HashMap<String, String>>>() { }.getType());
    }
}
