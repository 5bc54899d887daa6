/*
 * Frames packets on a byte stream as a VarInt length prefix that covers a VarInt packet id plus
 * its payload bytes. readPacket reads one whole frame into memory before splitting off the id.
 * writePacket computes the same length and flushes after each frame. PacketData holds the split
 * result and wraps its payload in a PacketBuffer for decoding. Id constants repeat values across
 * groups, so an id only has meaning within its group.
 */
package com.gartarel.protocol;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class JSP {
    public static final int PROTOCOL_VERSION = 774;
    public static final int DEFAULT_PORT = 1389;

    public static final int PKT_HANDSHAKE = 0x00;
    public static final int PKT_STATUS_REQUEST = 0x00;
    public static final int PKT_STATUS_RESPONSE = 0x00;
    public static final int PKT_PING = 0x01;
    public static final int PKT_PONG = 0x01;

    public static final int PKT_C_SET_READY = 0x00;
    public static final int PKT_C_SET_FILE = 0x01;
    public static final int PKT_C_LOBBY_CHAT = 0x02;
    public static final int PKT_S_LOBBY_UPDATE = 0x00;
    public static final int PKT_S_LOBBY_CHAT = 0x01;
    public static final int PKT_S_START_WATCH = 0x02;
    public static final int PKT_S_NOTIFICATION = 0x03;

    public static final int PKT_C_STATE_CHANGE = 0x00;
    public static final int PKT_C_SEEK = 0x01;
    public static final int PKT_C_WATCH_CHAT = 0x02;
    public static final int PKT_C_POSITION_REPORT = 0x04;
    public static final int PKT_S_SYNC_COMMAND = 0x00;
    public static final int PKT_S_WATCH_NOTIFICATION = 0x01;

    public static final int PKT_CLOCK_SYNC = 0x15;
    public static final int PKT_KEEP_ALIVE = 0x0F;

    private JSP() {}

    public static PacketData readPacket(DataInputStream in) throws IOException {
        int length = VarInt.read(in);
        // Rejects zero, negative and over-1048576-byte lengths before the buffer is allocated from
        // the untrusted prefix.
        if (length <= 0 || length > 1048576) {
            throw new IOException("Invalid packet length");
        }

        byte[] data = new byte[length];
        in.readFully(data);

        DataInputStream packetIn = new DataInputStream(new ByteArrayInputStream(data));
        int packetId = VarInt.read(packetIn);

        // For a ByteArrayInputStream, available() is exactly the bytes left after the id, so the
        // payload is the rest of the frame and may be empty.
        byte[] payload = new byte[packetIn.available()];
        if (payload.length > 0) {
            packetIn.readFully(payload);
        }

        return new PacketData(packetId, payload);
    }

    public static void writePacket(DataOutputStream out, int packetId, PacketBuffer payload) throws IOException {
        // A null payload sends an id-only packet.
        byte[] payloadBytes = payload != null ? payload.toByteArray() : new byte[0];
        int idSize = VarInt.size(packetId);
        // The prefix counts the encoded id size plus the payload, for example id 0x15 (one byte)
        // with 10 payload bytes gives 11.
        int totalLen = idSize + payloadBytes.length;

        VarInt.write(out, totalLen);
        VarInt.write(out, packetId);
        if (payloadBytes.length > 0) {
            out.write(payloadBytes);
        }
        out.flush();
    }

    public static class PacketData {
        public final int id;
        public final byte[] payload;

        public PacketData(int id, byte[] payload) {
            this.id = id;
            this.payload = payload;
        }

        public PacketBuffer buffer() {
            return new PacketBuffer(payload);
        }
    }
}
