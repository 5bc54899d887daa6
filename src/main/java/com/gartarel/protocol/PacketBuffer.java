/*
 * Holds one packet payload, either an empty one that is written into through a growing byte array
 * or one that reads from a byte array it is given. Ints are encoded as VarInt and strings as a
 * VarInt byte count followed by UTF-8 bytes. Longs, floats and booleans use the DataOutputStream
 * encoding. Every read and write goes through a helper that turns IOException into
 * UncheckedIOException. Values must be read back in the order they were written, because the
 * payload carries no tags. Only the methods of the buffer's own mode may be called, since the
 * other side's stream is null.
 */
package com.gartarel.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/** A packet payload: an empty one to write into, or one over received bytes to read from. */
public class PacketBuffer {
    private final ByteArrayOutputStream bytes;
    private final DataOutputStream out;
    /**
     * Which constructor ran decides the mode: bytes and out are set together for writing, and in
     * is set alone for reading.
     */
    private final DataInputStream in;

    public PacketBuffer() {
        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
        in = null;
    }

    /**
     * Reading starts at the first byte of payload, and each read moves past what it has consumed.
     */
    public PacketBuffer(byte[] payload) {
        bytes = null;
        out = null;
        in = new DataInputStream(new ByteArrayInputStream(payload));
    }

    /**
     * Returns every byte written so far; only a buffer made with no arguments has bytes to return.
     */
    public byte[] toByteArray() {
        return bytes.toByteArray();
    }

    public void writeVarInt(int value) {
        write(() -> VarInt.write(out, value));
    }

    public void writeString(String value) {
        // The string is encoded before anything is written, so the prefix counts bytes, not chars:
        // "映画" is 2 chars but 6 UTF-8 bytes.
        byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
        write(() -> {
            VarInt.write(out, utf8.length);
            out.write(utf8);
        });
    }

    public void writeLong(long value) {
        write(() -> out.writeLong(value));
    }

    public void writeFloat(float value) {
        write(() -> out.writeFloat(value));
    }

    public void writeBoolean(boolean value) {
        write(() -> out.writeBoolean(value));
    }

    public int readVarInt() {
        return read(() -> VarInt.read(in));
    }

    public String readString() {
        return read(() -> {
            int length = VarInt.read(in);
            // The prefix is checked against the bytes still unread before any array is allocated,
            // so a negative or oversized length fails here instead of allocating; a length of 0
            // passes and yields "".
            if (length < 0 || length > in.available()) {
                throw new IOException("Invalid string length");
            }
            byte[] utf8 = new byte[length];
            in.readFully(utf8);
            return new String(utf8, StandardCharsets.UTF_8);
        });
    }

    public long readLong() {
        return read(in::readLong);
    }

    public float readFloat() {
        return read(in::readFloat);
    }

    public boolean readBoolean() {
        return read(in::readBoolean);
    }

    /**
     * Write and Read exist because Runnable and Supplier cannot throw the checked IOException that
     * the stream calls declare.
     */
    private interface Write {
        void run() throws IOException;
    }

    private interface Read<T> {
        T run() throws IOException;
    }

    /**
     * The IOException is kept as the cause, so callers can still see the original message through
     * getCause().
     */
    private static void write(Write write) {
        try {
            write.run();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static <T> T read(Read<T> read) {
        try {
            return read.run();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
