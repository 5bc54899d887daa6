/*
 * Checks VarInt sizes and round trips at the edges of its 7-bit groups and for negative values,
 * and that an over-long VarInt is refused. It checks that a PacketBuffer holding each value type
 * survives framing by JSP.writePacket and JSP.readPacket. It also checks that bad frame and string
 * lengths are refused with fixed messages.
 */
package com.gartarel.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.junit.jupiter.api.Test;

class ProtocolTest {

    @Test
    void varIntRoundTripsAtItsEdges() throws IOException {
        // Seven bits go in each byte, so 127 fits in 1 byte while 128 needs 2, 16383 (2^14−1) fits
        // in 2 while 16384 needs 3, and negatives take 5 like MAX_VALUE.
        int[] values = {0, 1, 127, 128, 255, 16383, 16384, 774, Integer.MAX_VALUE, -1, Integer.MIN_VALUE};
        int[] sizes = {1, 1, 1, 2, 2, 2, 3, 2, 5, 5, 5};
        for (int i = 0; i < values.length; i++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            VarInt.write(new DataOutputStream(bytes), values[i]);
            assertEquals(sizes[i], bytes.size(), "size of " + values[i]);
            // VarInt.size must agree with the number of bytes write actually produced.
            assertEquals(sizes[i], VarInt.size(values[i]));
            assertEquals(values[i], VarInt.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        VarInt.write(new DataOutputStream(bytes), 300);
        // 300 = 2×128 + 44: the first byte is 44 with the continuation bit added (0xAC), and the
        // second byte is 2.
        assertArrayEquals(new byte[]{(byte) 0xAC, 0x02}, bytes.toByteArray(), "low group first");
    }

    @Test
    void varIntLongerThanFiveBytesIsRefused() {
        // Six bytes are more than the five that the largest int needs, so read must throw.
        byte[] tooLong = {(byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, 0x01};
        assertThrows(IOException.class, () -> VarInt.read(new DataInputStream(new ByteArrayInputStream(tooLong))));
    }

    @Test
    void packetRoundTripsThroughAFrame() throws IOException {
        PacketBuffer payload = new PacketBuffer();
        payload.writeVarInt(-5);
        // Covers multi-byte and surrogate-pair characters, then an empty string, whose length
        // prefix is 0.
        payload.writeString("Zoë watches 映画 🎬");
        payload.writeString("");
        payload.writeLong(Long.MIN_VALUE);
        payload.writeFloat(1.5f);
        payload.writeBoolean(true);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        JSP.writePacket(new DataOutputStream(bytes), JSP.PKT_CLOCK_SYNC, payload);
        // readPacket returns the id and a buffer over the payload, which is read back in the order
        // it was written.
        JSP.PacketData packet = JSP.readPacket(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        assertEquals(JSP.PKT_CLOCK_SYNC, packet.id);
        PacketBuffer in = packet.buffer();
        assertEquals(-5, in.readVarInt());
        assertEquals("Zoë watches 映画 🎬", in.readString());
        assertEquals("", in.readString());
        assertEquals(Long.MIN_VALUE, in.readLong());
        assertEquals(1.5f, in.readFloat());
        assertEquals(true, in.readBoolean());
    }

    @Test
    void readPacketRefusesABadLength() {
        for (byte[] frame : new byte[][]{{0x00}, {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x07}}) {
            IOException e = assertThrows(IOException.class,
                    () -> JSP.readPacket(new DataInputStream(new ByteArrayInputStream(frame))));
            assertEquals("Invalid packet length", e.getMessage());
        }
    }

    @Test
    void readStringRefusesALengthPastThePayload() {
        byte[] negative = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x0F, 'a'};
        byte[] huge = {(byte) 0xFE, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x07, 'a'};
        for (byte[] payload : new byte[][]{negative, huge}) {
            // PacketBuffer wraps the IOException, so the message is checked on the cause.
            UncheckedIOException e = assertThrows(UncheckedIOException.class, () -> new PacketBuffer(payload).readString());
            assertEquals("Invalid string length", e.getCause().getMessage());
        }
    }
}
