package net.minecraft;

import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for Minecraft's PacketByteBuf (class_2540): a growable byte buffer with the game's
 * VarInt, VarLong, byte array and UUID encodings. Reads fail past what was written.
 */
public class class_2540 {
    private byte[] bytes = new byte[64];
    private int writerIndex;
    private int readerIndex;

    public class_2540 method_10804(int value) {
        while ((value & ~0x7F) != 0) {
            put((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        put(value);
        return this;
    }

    public class_2540 method_10791(long value) {
        while ((value & ~0x7FL) != 0) {
            put((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        put((int) value);
        return this;
    }

    public int method_10816() {
        return (int) readVar(5);
    }

    public long method_10792() {
        return readVar(10);
    }

    public class_2540 method_10813(byte[] array) {
        method_10804(array.length);
        for (byte value : array) {
            put(value);
        }
        return this;
    }

    public byte[] method_10803(int maxSize) {
        int length = method_10816();
        if (length > maxSize) {
            throw new IllegalStateException("ByteArray with size " + length + " is bigger than allowed " + maxSize);
        }
        if (length < 0 || length > writerIndex - readerIndex) {
            throw new IndexOutOfBoundsException("ByteArray with size " + length + " is past the end of the buffer");
        }
        readerIndex += length;
        return Arrays.copyOfRange(bytes, readerIndex - length, readerIndex);
    }

    public class_2540 method_10797(UUID uuid) {
        putLong(uuid.getMostSignificantBits());
        putLong(uuid.getLeastSignificantBits());
        return this;
    }

    public UUID method_10790() {
        return new UUID(getLong(), getLong());
    }

    private long readVar(int maxBytes) {
        long value = 0;
        for (int index = 0; index < maxBytes; index++) {
            int read = get();
            value |= (long) (read & 0x7F) << (index * 7);
            if ((read & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalStateException("VarInt or VarLong too big");
    }

    private void putLong(long value) {
        for (int shift = 56; shift >= 0; shift -= 8) {
            put((int) (value >>> shift));
        }
    }

    private long getLong() {
        long value = 0;
        for (int index = 0; index < 8; index++) {
            value = value << 8 | get();
        }
        return value;
    }

    private void put(int value) {
        if (writerIndex == bytes.length) {
            bytes = Arrays.copyOf(bytes, bytes.length * 2);
        }
        bytes[writerIndex++] = (byte) value;
    }

    private int get() {
        if (readerIndex >= writerIndex) {
            throw new IndexOutOfBoundsException("Read past the end of the buffer");
        }
        return bytes[readerIndex++] & 0xFF;
    }
}
