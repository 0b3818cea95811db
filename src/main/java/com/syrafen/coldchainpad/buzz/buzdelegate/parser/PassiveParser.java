/*
 * Decodes framed messages from a serial byte stream into SerialData objects. The buffer arrives in
 * write mode and is flipped. Each candidate frame is kept at index 0 and checked for the "<STX;"
 * header, a four-hex-digit total length, and the "ETX>" trailer with an XOR checksum. Stray bytes
 * are dropped one at a time to resynchronise, and an incomplete frame stays in the compacted
 * buffer for the next call.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate.parser;

import com.bugull.okstream.iocore.IParser;
import com.bugull.okstream.pojo.SerialData;
import com.google.gson.Gson;
import com.orhanobut.logger.Logger;
import com.syrafen.coldchainpad.buzz.buzdelegate.bean.CommonData;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PassiveParser implements IParser {

    private Gson gson = new Gson();

    @Override
    public List<SerialData> parse(ByteBuffer byteBuffer) {
        // Returned as null when no complete valid frame was found.
        List<SerialData> result = null;
        byteBuffer.flip();

        while (byteBuffer.hasRemaining()) {
            //not received long enough, wait for more
            if (byteBuffer.remaining() < 5) {
                break;
            }
            if (!(byteBuffer.get(0) == '<' && byteBuffer.get(1) == 'S' &&
                    byteBuffer.get(2) == 'T' && byteBuffer.get(3) == 'X' && byteBuffer.get(4) == ';')) {
                // Drops one byte and shifts the rest down to index 0, because the header checks
                // read absolute indices.
                byteBuffer.get();
                byteBuffer.compact();
                byteBuffer.flip();
                continue;
            }
            //not received long enough, wait for more
            if (byteBuffer.remaining() < 10) {
                break;
            }
            if (byteBuffer.get(9) != ';') {
                byteBuffer.get();
                byteBuffer.compact();
                byteBuffer.flip();
                continue;
            }
            if (byteBuffer.remaining() < 9) {
                break;
            }
            int h0 = hexValue(byteBuffer.get(5));
            int h1 = hexValue(byteBuffer.get(6));
            int h2 = hexValue(byteBuffer.get(7));
            int h3 = hexValue(byteBuffer.get(8));
            int length = 0;
            if (h0 >= 0 && h1 >= 0 && h2 >= 0 && h3 >= 0) {
                // Big-endian hex digits, e.g. "001A" gives 16*1 + 10 = 26; a non-hex digit leaves
                // length 0, which the next check rejects.
                length = 16 * 16 * 16 * h0 + 16 * 16 * h1 + 16 * h2 + h3;
            }
            // a frame is at least the 10-byte header plus the 10-byte trailer
            if (length < 20) {
                byteBuffer.get();
                byteBuffer.compact();
                byteBuffer.flip();
                continue;
            }
            // The length counts the whole frame, so wait until all of it is buffered.
            if (byteBuffer.remaining() < length) {
                break;
            }
            // skip the 10-byte header "<STX;" + 4 hex length digits + ";"
            byteBuffer.getLong();
            byteBuffer.getShort();
            // For length 26 the payload is 26 - 20 = 6 bytes.
            byte[] datas = new byte[length - 20];
            byteBuffer.get(datas);
            byteBuffer.get(); //separator
            // Moves the trailer to index 0 so the relative get() calls below read it in order.
            byteBuffer.compact();
            byteBuffer.flip();
            int chk = 0;
            chk += 16 * 16 * 16 * hexValue(byteBuffer.get());
            chk += 16 * 16 * hexValue(byteBuffer.get());
            chk += 16 * hexValue(byteBuffer.get());
            chk += hexValue(byteBuffer.get());
            byteBuffer.get(); //separator

            // Only the low 8 bits of the XOR are compared; a frame that fails the trailer or
            // checksum test is consumed but not added.
            if (byteBuffer.get() == 'E' && byteBuffer.get() == 'T' && byteBuffer.get() == 'X'
                    && byteBuffer.get() == '>' && chk == (xor(datas, 0, datas.length) & 0xFF)) {
                if (result == null) {
                    result = new ArrayList<>();
                }
                result.add(parseBuzData(datas));
            }

            // keep the next frame at index 0 for the absolute header checks
            byteBuffer.compact();
            byteBuffer.flip();
        }
        // Returns the buffer to write mode with any partial frame at the start.
        byteBuffer.compact();
        return result;
    }

    private static int hexValue(byte b) {
        return Character.digit((char) b, 16);
    }

    private SerialData parseBuzData(byte[] rawDatas) {
        Logger.d(new String(rawDatas));
        SerialData result = null;
        try {
            // Any exception while building CommonData falls back to a SerialData holding the raw
            // payload.
            result = CommonData.getInstance(gson, rawDatas);
        } catch (Exception e) {
            e.printStackTrace();
            result = new SerialData(rawDatas);
        }
        return result;
    }

    /**
     * XORs bytes from start inclusive to end exclusive; an empty range gives 0, and {0x31, 0x32}
     * gives 0x03.
     */
    public static byte xor(byte[] datas, int start, int end) {
        byte result = 0;
        for (int i = start; i < end; i++) {
            result = (byte) (datas[i] ^ result);
        }
        return result;
    }

}
