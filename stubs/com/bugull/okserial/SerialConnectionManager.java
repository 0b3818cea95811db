// Stand-in for the serial library's connection manager; that library is served by no registry.
package com.bugull.okserial;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bugull.okstream.iocore.IParser;
import com.bugull.okstream.iocore.ISendable;
import com.bugull.okstream.pojo.SerialData;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Opens a serial device file (a pty works), reads it on its own thread through the channel's
 * IParser and hands each frame to its listener on the main looper.
 */
public class SerialConnectionManager {
    private static final String TAG = "SerialConnection";

    public interface OnDataListener {
        void onData(SerialData data);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private RandomAccessFile port;
    private volatile boolean closed;

    /** A port that can't be opened is logged and left closed: sends to it do nothing. */
    public SerialConnectionManager(String path, IParser parser, OnDataListener listener) {
        try {
            port = new RandomAccessFile(path, "rw");
        } catch (Exception e) {
            Log.e(TAG, "can't open " + path, e);
            closed = true;
            return;
        }
        Thread reader = new Thread(() -> read(parser, listener), "serial " + path);
        reader.setDaemon(true);
        reader.start();
    }

    private void read(IParser parser, OnDataListener listener) {
        // room for the longest frame that a 4-digit length field can give
        ByteBuffer buffer = ByteBuffer.allocate(1 << 16);
        byte[] chunk = new byte[1024];
        try {
            int count;
            while (!closed && (count = port.read(chunk, 0, Math.min(chunk.length, buffer.remaining()))) >= 0) {
                buffer.put(chunk, 0, count);
                List<SerialData> frames = parser.parse(buffer);
                if (frames == null) {
                    continue;
                }
                for (SerialData frame : frames) {
                    mainHandler.post(() -> {
                        if (!closed) {
                            listener.onData(frame);
                        }
                    });
                }
            }
        } catch (IOException e) {
            if (!closed) {
                Log.e(TAG, "read failed", e);
            }
        }
    }

    public void send(ISendable sendable) {
        if (closed) {
            return;
        }
        try {
            port.write(sendable.parse());
        } catch (IOException e) {
            Log.e(TAG, "write failed", e);
        }
    }

    public void close() {
        closed = true;
        try {
            if (port != null) {
                port.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "close failed", e);
        }
    }
}
