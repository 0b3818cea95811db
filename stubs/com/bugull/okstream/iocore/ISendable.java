// Stand-in for the serial library's sendable interface; that library is served by no registry.
package com.bugull.okstream.iocore;

public interface ISendable {
    /** The bytes to write to the port. */
    byte[] parse();
}
