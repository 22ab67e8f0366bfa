// Stand-in for Minecraft's FriendlyByteBuf (the real game is not served here): a growable byte array with read and write indices.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class FriendlyByteBuf {
    private byte[] bytes;
    private int readerIndex;
    private int writerIndex;

    public FriendlyByteBuf() {
        this.bytes = new byte[64];
    }

    public FriendlyByteBuf(byte[] bytes) {
        this.bytes = bytes.clone();
        this.writerIndex = bytes.length;
    }

    public byte[] toByteArray() {
        return Arrays.copyOfRange(bytes, readerIndex, writerIndex);
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        ensureWritable(1);
        bytes[writerIndex++] = (byte) (value ? 1 : 0);
        return this;
    }

    public FriendlyByteBuf writeInt(int value) {
        ensureWritable(4);
        bytes[writerIndex++] = (byte) (value >>> 24);
        bytes[writerIndex++] = (byte) (value >>> 16);
        bytes[writerIndex++] = (byte) (value >>> 8);
        bytes[writerIndex++] = (byte) value;
        return this;
    }

    // UTF-8 bytes after an int length prefix.
    public FriendlyByteBuf writeUtf(String value) {
        // Unlike Minecraft, which prefixes strings with a VarInt length and caps them at 32767
        // characters, this stub writes a fixed four-byte int length and enforces no maximum on
        // either side.
        byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
        writeInt(utf8.length);
        ensureWritable(utf8.length);
        System.arraycopy(utf8, 0, bytes, writerIndex, utf8.length);
        writerIndex += utf8.length;
        return this;
    }

    public boolean readBoolean() {
        ensureReadable(1);
        return bytes[readerIndex++] != 0;
    }

    public int readInt() {
        ensureReadable(4);
        int value = (bytes[readerIndex] & 255) << 24 | (bytes[readerIndex + 1] & 255) << 16
            | (bytes[readerIndex + 2] & 255) << 8 | bytes[readerIndex + 3] & 255;
        readerIndex += 4;
        return value;
    }

    public String readUtf() {
        int length = readInt();
        if (length < 0) {
            throw new IllegalStateException("Negative string length " + length);
        }
        ensureReadable(length);
        String value = new String(bytes, readerIndex, length, StandardCharsets.UTF_8);
        readerIndex += length;
        return value;
    }

    private void ensureWritable(int count) {
        if (writerIndex + count > bytes.length) {
            bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, writerIndex + count));
        }
    }

    private void ensureReadable(int count) {
        if (count > writerIndex - readerIndex) {
            throw new IndexOutOfBoundsException("Need " + count + " bytes, " + (writerIndex - readerIndex) + " readable");
        }
    }
}
