/*
 * Encodes and decodes the 55-byte body of a flow report as fixed-width fields laid end to end:
 * phone number, app id, timestamp, used flow, today's used flow, remaining flow and order id.
 * toBytes moves a running offset through the fields in that order, and the byte-array constructor
 * reads them back at the same offsets, so both sides must change together if any width or the
 * order changes. The array holds no header, length or checksum bytes.
 */
package com.quamerex.cwacer.service;

import java.io.Serializable;

/**
 * 客户端发送流量数据格式：
 * 5个字节：手机号码 | appId 16个字节 | 6个字节：时间戳 | 4个字节：已用流量 |
 * 4个字节：今日已经用流量 | 4个字节：剩余流量 | orderId 16个字节
 */
public class ClientFlowBean implements Serializable{
    private static final long serialVersionUID = 544609268823516598L;

    private static final int PROTOCOL_PHONENUMBER_LEN = 5;
    private static final int PROTOCOL_APPID_LEN = 16;
    private static final int PROTOCOL_TIMEMILLIS_LEN = 6;
    private static final int PROTOCOL_USEDFLOW_LEN = 4;
    private static final int PROTOCOL_DAYUSEDFLOW_LEN = 4;
    private static final int PROTOCOL_FLOWBALANCE_LEN = 4;
    private static final int PROTOCOL_ORDERID_LEN = 16;

    /**
     * Totals 55 bytes. The phone number is at offsets 0–4, appId at 5–20 and the timestamp at
     * 21–26. The three flow counts are at 27–30, 31–34 and 35–38, and orderId is at 39–54.
     */
    private static final int DATA_LEN = PROTOCOL_PHONENUMBER_LEN + PROTOCOL_APPID_LEN
                                        + PROTOCOL_TIMEMILLIS_LEN
                                        + PROTOCOL_USEDFLOW_LEN
                                        + PROTOCOL_DAYUSEDFLOW_LEN
                                        + PROTOCOL_FLOWBALANCE_LEN
                                        + PROTOCOL_ORDERID_LEN;//上传数据包的长度，共有这几块组成，不考虑包头和校验

    private final long phoneNumber;//手机号码
    private final String appId;//应用id
    private final long timeMillis;//时间戳
    private final int usedFlow;//已用流量
    private final int dayUsedFlow;//今日已经用流量
    private final int flowBalance;//剩余流量
    private final String orderId;//订单号

    /**
     * @param phoneNumber 手机号码
     * @param appId 应用id
     * @param usedFlow 已用流量
     * @param dayUsedFlow 今日已用流量
     * @param flowBalance 剩余流量
     * @param orderId 订单号
     * @param timeMillis 时间戳
     */
    public ClientFlowBean(long phoneNumber, String appId, int usedFlow, int dayUsedFlow, int flowBalance, String orderId, long timeMillis) {
        this.phoneNumber = phoneNumber;
        this.appId = appId;
        this.usedFlow = usedFlow;
        this.dayUsedFlow = dayUsedFlow;
        this.flowBalance = flowBalance;
        this.orderId = orderId;
        this.timeMillis = timeMillis;
    }

    /**
     * Writes the fields into a new DATA_LEN array and advances i by each field's width. Each
     * converted source must hold at least its field width from the given start index, or
     * System.arraycopy throws IndexOutOfBoundsException.
     */
    public byte[] toBytes() {
        int i=0;
        byte[] infos = new byte[DATA_LEN];
        // Copies five bytes from index 3 of the long's byte form. This mirrors the decoder, which
        // puts these five bytes at positions 3–7 of an 8-byte buffer.
        copy(Utils.long2Bytes(phoneNumber), 3, infos, i, PROTOCOL_PHONENUMBER_LEN);
        i = i + PROTOCOL_PHONENUMBER_LEN;
        copy(Utils.id2bytes(appId), 0, infos, i , PROTOCOL_APPID_LEN);
        i = i + PROTOCOL_APPID_LEN;
        // The timestamp works the same way: six bytes from index 2, matching positions 2–7 of the
        // decoder's 8-byte buffer.
        copy(Utils.long2Bytes(timeMillis), 2, infos, i , PROTOCOL_TIMEMILLIS_LEN);
        i = i + PROTOCOL_TIMEMILLIS_LEN;
        copy(Utils.int2Bytes(usedFlow), 0, infos, i , PROTOCOL_USEDFLOW_LEN);
        i = i + PROTOCOL_USEDFLOW_LEN;
        copy(Utils.int2Bytes(dayUsedFlow), 0, infos, i , PROTOCOL_DAYUSEDFLOW_LEN);
        i = i + PROTOCOL_DAYUSEDFLOW_LEN;
        copy(Utils.int2Bytes(flowBalance), 0, infos, i , PROTOCOL_FLOWBALANCE_LEN);
        i = i + PROTOCOL_FLOWBALANCE_LEN;
        copy(Utils.id2bytes(orderId), 0, infos, i , PROTOCOL_ORDERID_LEN);
        return infos;
    }

    /**
     * Passes the whole 55-byte body through the same Utils.bytes2id conversion that the id fields
     * use.
     */
    public String toHex() {
        return Utils.bytes2id(toBytes());
    }
    /**
     * Rebuilds a bean from a body in the layout toBytes writes. bytes must hold at least 55 bytes
     * from index 0 or arraycopy throws, and any bytes after that are ignored.
     */
    public ClientFlowBean(byte[] bytes) {
        int i = 0;
        // The five phone bytes land at positions 3–7 of a zeroed 8-byte buffer, so bytes2Long sees
        // zeros in positions 0–2.
        phoneNumber = Utils.bytes2Long(nbytes(bytes, i, 3, 8, PROTOCOL_PHONENUMBER_LEN));
        i = i + PROTOCOL_PHONENUMBER_LEN;
        appId = Utils.bytes2id(nbytes(bytes, i, 0 , PROTOCOL_APPID_LEN));
        i = i + PROTOCOL_APPID_LEN;
        timeMillis = Utils.bytes2Long(nbytes(bytes, i, 2, 8, PROTOCOL_TIMEMILLIS_LEN));
        i = i + PROTOCOL_TIMEMILLIS_LEN;
        usedFlow = Utils.bytes2Int(nbytes(bytes, i, 0, PROTOCOL_USEDFLOW_LEN));
        i = i + PROTOCOL_USEDFLOW_LEN;
        dayUsedFlow = Utils.bytes2Int(nbytes(bytes, i, 0, PROTOCOL_DAYUSEDFLOW_LEN));
        i = i + PROTOCOL_DAYUSEDFLOW_LEN;
        flowBalance = Utils.bytes2Int(nbytes(bytes, i, 0, PROTOCOL_FLOWBALANCE_LEN));
        i = i + PROTOCOL_FLOWBALANCE_LEN;
        orderId = Utils.bytes2id(nbytes(bytes, i, 0 , PROTOCOL_ORDERID_LEN));
    }
    /**
     * Returns a new array of size length. It copies copylength[0] bytes, or length bytes when no
     * copylength is given, from bytes[srcPos] into the array at destPos, and the remaining
     * positions stay zero. Example: nbytes(b, 21, 2, 8, 6) gives an 8-byte buffer whose first two
     * bytes are zero and whose last six are b[21..26].
     */
    private byte[] nbytes(byte[] bytes,int srcPos,int destPos , int length ,int... copylength) {
        // A varargs call with no extra argument passes an empty array, so the null test matters
        // only for an explicit null.
        int[] lengths = (copylength == null || copylength.length == 0) ? new int[]{length} : copylength;
        byte[] buffer = new byte[length];
        copy(bytes, srcPos, buffer, destPos, lengths[0]);
        return buffer;
    }
    private void copy(byte[] src, int srcPos,byte[] dest, int destPos , int length) {
        System.arraycopy(src, srcPos, dest, destPos, length);
    }
}
