/*
 * Tests the frame parser by feeding chunks into one shared buffer and reading the frames it
 * returns. They also check the sender's message numbering and exact frame layout.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bugull.okstream.pojo.SerialData;
import com.syrafen.coldchainpad.buzz.buzdelegate.bean.CommonData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PassiveParserTest {
    private final PassiveParser parser = new PassiveParser();
    /**
     * A single buffer carries leftover bytes from one read to the next, as the serial reader does.
     */
    private final ByteBuffer buffer = ByteBuffer.allocate(1024);

    private List<SerialData> read(byte[]... chunks) {
        for (byte[] chunk : chunks) {
            buffer.put(chunk);
        }
        return parser.parse(buffer);
    }

    private static String cmd(SerialData data) {
        return ((CommonData<?>) data).getCmd();
    }

    @Test
    public void keepsASplitFrameAndSkipsNoiseBeforeIt() {
        byte[] info = new PassiveSender().sendGetInfoCmd().parse();
        byte[] ack = new PassiveSender().sendConnectCmd().parse();
        // Noise plus the first 15 bytes of a frame yields null, while the partial frame is kept
        // for the next read.
        assertNull(read("<ST<xx".getBytes(StandardCharsets.US_ASCII), Arrays.copyOf(info, 15)));
        List<SerialData> frames = read(Arrays.copyOfRange(info, 15, info.length), ack);
        assertEquals(2, frames.size());
        assertEquals("info", cmd(frames.get(0)));
        assertEquals("ack", cmd(frames.get(1)));
        // Position 0 in write mode means both frames were consumed, with nothing left over.
        assertEquals(0, buffer.position());
    }

    @Test
    public void dropsBadHeadersAndChecksumsAndKeepsABadPayloadRaw() {
        byte[] ack = new PassiveSender().sendConnectCmd().parse();
        // The "oops" frame has length 0x18 = 20 framing bytes + 4, and its XOR is
        // 0x6F^0x6F^0x70^0x73 = 0x03, matching 0003. It is therefore kept, but as raw SerialData
        // because its payload is not JSON. "oopt" XORs to 0x04 and is dropped.
        List<SerialData> frames = read("<STX;00zz;<STX;0013;<STX;0018;oops;0003;ETX><STX;0018;oopt;0003;ETX>".getBytes(StandardCharsets.US_ASCII), ack);
        assertEquals(2, frames.size());
        assertFalse(frames.get(0) instanceof CommonData);
        assertEquals("ack", cmd(frames.get(1)));
    }

    @Test
    public void numbersCommandsUntilReset() {
        PassiveSender sender = new PassiveSender();
        // msgId counts across all command kinds: connect 0, info 1, set 2.
        assertTrue(new String(sender.sendConnectCmd().parse()).contains("\"msgId\":0"));
        assertTrue(new String(sender.sendGetInfoCmd().parse()).contains("\"msgId\":1"));
        // Length 0x36 = 54 is the 34-byte payload plus the 20 framing bytes.
        assertEquals("<STX;0036;{\"cmd\":\"set\",\"msgId\":2,\"params\":5};007B;ETX>", new String(sender.sendSetCmd(5).parse()));
        // resetMsgId restarts the count at 0.
        sender.resetMsgId();
        assertTrue(new String(sender.sendQueryCmd().parse()).contains("\"msgId\":0,\"params\":[\"GPO_Compressor\""));
    }
}
