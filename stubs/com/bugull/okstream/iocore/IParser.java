// Stand-in for the serial library's parser interface; that library is served by no registry.
package com.bugull.okstream.iocore;

import com.bugull.okstream.pojo.SerialData;

import java.nio.ByteBuffer;
import java.util.List;

public interface IParser {
    /**
     * Takes the buffer in write mode with the bytes received so far, gives the whole frames in it
     * (null for none) and leaves it in write mode with what is left.
     */
    List<SerialData> parse(ByteBuffer byteBuffer);
}
