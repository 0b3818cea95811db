// Stand-in for the serial library's frame class; that library is served by no registry.
package com.bugull.okstream.pojo;

public class SerialData {
    /** The frame's raw bytes; transient so that JSON of a subclass leaves them out. */
    private final transient byte[] datas;

    public SerialData(byte[] datas) {
        this.datas = datas;
    }
}
