/*
 * Frames a payload into a command packet and checks received packets. A packet is two header
 * bytes, a command byte, a two-byte length, the payload, a checksum byte and the CMDEND byte.
 * content builds this frame and validate checks the header, length field, checksum and last byte
 * using the same widths, so the two methods must stay in step.
 */
package com.quamerex.cwacer.service;

public class CommandUtils {

    public static final byte[] HEADER = new byte[]{0x27,0x27};
    private static final int PROTOCOL_HEADER_LEN = 2;
    private static final int PROTOCOL_CMDTYPE_LEN = 1;
    private static final int PROTOCOL_PACKAGE_LEN = 2;
    private static final int PROTOCOL_END_LEN = 1;
    private static final int PROTOCOL_CHECKSUM_LEN = 1;
    public static final byte CMDEND = 0x0d;
    public static final byte CMD_FLOW_INFO = 0x34;
    public static final byte CMD_RESULT = 0x36;
    public static final byte SUCCESS =  0x02;
    public static final byte ERROR =  0x09;
    public static final int MIN_DATA_LEN = PROTOCOL_HEADER_LEN + PROTOCOL_CMDTYPE_LEN
                                            + PROTOCOL_PACKAGE_LEN + PROTOCOL_CHECKSUM_LEN
                                            + PROTOCOL_END_LEN;//不含数据时整包的长度，包含包头和校验等

    /**
     * The packet is 7 bytes plus the payload. For a 55-byte payload the packet is 62 bytes and the
     * length field holds 57, which counts the payload, checksum and end byte. The field takes
     * bytes 2–3 of the int's byte form, and validate reads them back into the same positions of a
     * 4-byte buffer.
     */
    public static final byte[] content(byte[] info, byte cmdType) {
        byte[] content = new byte[MIN_DATA_LEN + info.length];

        copy(HEADER, 0, content, 0, PROTOCOL_HEADER_LEN);
        content[PROTOCOL_HEADER_LEN] = cmdType;
        byte[] lengthBytes = Utils.int2Bytes(PROTOCOL_CHECKSUM_LEN + PROTOCOL_END_LEN + info.length);
        copy(lengthBytes, PROTOCOL_PACKAGE_LEN, content, PROTOCOL_HEADER_LEN + PROTOCOL_CMDTYPE_LEN, PROTOCOL_PACKAGE_LEN);

        copy(info, 0, content, PROTOCOL_HEADER_LEN + PROTOCOL_CMDTYPE_LEN + PROTOCOL_PACKAGE_LEN, info.length);
        // The checksum covers the header, command, length field and payload (60 bytes for a
        // 55-byte payload) and sits just before the end byte.
        content[content.length-2] = Utils.checkSum(content, 0, PROTOCOL_HEADER_LEN + PROTOCOL_CMDTYPE_LEN + PROTOCOL_PACKAGE_LEN + info.length);
        content[content.length -1] = CMDEND;
        return content;
    }

    private static final void copy(byte[] src, int srcPos,byte[] dest, int destPos , int length) {
        System.arraycopy(src, srcPos, dest, destPos, length);
    }

    /**
     * Returns false for null input, packets shorter than 7 bytes, a wrong header, a length field
     * that disagrees with the byte count, a failed checksum or a wrong last byte. The command byte
     * is not checked.
     */
    public static final boolean validate(byte[] data) {
        if (data == null || data.length == 0 || data.length < MIN_DATA_LEN) return false;
        if (data[0] != HEADER[0] || data[1] != HEADER[1]) return false;
        byte[] arraylen = new byte[4];
        copy(data, 3, arraylen, 2, PROTOCOL_PACKAGE_LEN);
        int len = Utils.bytes2Int(arraylen);
        // For a 62-byte packet the length field must equal 62 − 5 = 57.
        if (len != (data.length - PROTOCOL_HEADER_LEN - PROTOCOL_CMDTYPE_LEN - PROTOCOL_PACKAGE_LEN)) return false;
        if (Utils.validateCheckSum(data, 0, data.length)) {
            if (data[data.length-1] == CMDEND) {
                return true;
            }
        }
        return false;
    }
}
