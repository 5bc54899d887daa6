/*
 * Reads, writes and sizes variable-length ints, where size predicts the byte count write emits for
 * the same value.
 */
package com.gartarel.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** 7 bits a byte, low group first, high bit set on every byte but the last; at most 5 bytes. */
public final class VarInt {
    private VarInt() {}

    public static int read(DataInputStream in) throws IOException {
        int value = 0;
        for (int i = 0; i < 5; i++) {
            int b = in.readUnsignedByte();
            // Each 7-bit group is shifted into place: 300 arrives as 0xAC then 0x02, giving 44 |
            // 2<<7 = 300.
            value |= (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IOException("VarInt too long");
    }

    public static void write(DataOutputStream out, int value) throws IOException {
        while ((value & ~0x7F) != 0) {
            out.writeByte((value & 0x7F) | 0x80);
            // The unsigned shift lets negative values end after five bytes instead of looping
            // forever.
            value >>>= 7;
        }
        out.writeByte(value);
    }

    public static int size(int value) {
        int size = 1;
        while ((value & ~0x7F) != 0) {
            size++;
            value >>>= 7;
        }
        return size;
    }
}
