package com.quamerex.cwacer.service;

import java.nio.ByteBuffer;

/**
 * Byte helpers for the flow-report frame (ClientFlowBean, CommandUtils). Numbers are big-endian:
 * the callers take the low bytes of a number from the end of its array.
 */
public class Utils {

    public static byte[] long2Bytes(long value) {
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    public static long bytes2Long(byte[] bytes) {
        return ByteBuffer.wrap(bytes).getLong();
    }

    public static byte[] int2Bytes(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    public static int bytes2Int(byte[] bytes) {
        return ByteBuffer.wrap(bytes).getInt();
    }

    /**
     * A hex id to its bytes, two digits a byte: a 32-digit id gives the 16 bytes the frame holds.
     */
    public static byte[] id2bytes(String id) {
        byte[] bytes = new byte[id.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(id.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Bytes to lower-case hex, two digits a byte (the inverse of id2bytes).
     */
    public static String bytes2id(byte[] bytes) {
        StringBuilder id = new StringBuilder();
        for (byte b : bytes) {
            id.append(String.format("%02x", b & 0xff));
        }
        return id.toString();
    }

    /**
     * The sum of buf[off .. off+len), kept to its low byte.
     */
    public static byte checkSum(byte[] buf, int off, int len) {
        int sum = 0;
        for (int i = off; i < off + len; i++) {
            sum += buf[i];
        }
        return (byte) sum;
    }

    /**
     * Checks the frame buf[off .. off+len): its last byte but one is the checksum of every byte
     * before it (CommandUtils.content writes it so).
     */
    public static boolean validateCheckSum(byte[] buf, int off, int len) {
        return checkSum(buf, off, len - 2) == buf[off + len - 2];
    }
}
