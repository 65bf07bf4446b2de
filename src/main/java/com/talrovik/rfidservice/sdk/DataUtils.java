/*
 * Shared constants and byte/text conversions for a client that controls an RFID reader service
 * through broadcast intents. The ACTION_ strings name broadcasts this side sends and the REPLY_
 * strings name broadcasts it listens for. The KEY_ strings are the Bundle extra keys carried by
 * both. The remaining int groups are codes passed as extra values. The static helpers turn hex,
 * ASCII, GBK and UTF-8 text into byte arrays and back. They also read a little-endian int from a
 * byte array.
 */
package com.talrovik.rfidservice.sdk;

import java.io.UnsupportedEncodingException;

public class DataUtils {
    /**
     * Extra keys shared by both directions: senders and receivers must use these exact strings, or
     * the matching Bundle lookup returns its default (false, 0 or null).
     */
    public static final String KEY_IS_SUCCESS = "isSuccess";
    public static final String KEY_ON_OFF = "on_off";
    public static final String KEY_PARA_KEY = "paraKey";
    public static final String KEY_PARA_VALUE = "paraValue";
    public static final String KEY_MEM_BANK = "memBank";
    public static final String KEY_LOCK_TYPE = "lockType";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_TAG_EPC = "tagEPC";
    public static final String KEY_EPC_TID = "epcTid";
    public static final String KEY_PC = "pc";
    public static final String KEY_COUNT = "count";
    public static final String KEY_RSSI = "rssi";
    public static final String KEY_FREQ = "freq";
    public static final String KEY_BANK = "bank";
    public static final String KEY_ADDRESS = "address";
    public static final String KEY_BLOCK_COUNT = "blockCount";
    public static final String KEY_TAG_DATA = "tagData";
    public static final String KEY_UID = "uid";
    public static final int DATA_TYPE_HEX = 0;
    public static final int DATA_TYPE_ASCII = 1;
    public static final int DATA_TYPE_GBK = 2;
    public static final int DATA_TYPE_UTF8 = 3;
    /**
     * The three error codes share the value -1, so a caller cannot tell them apart by value alone.
     */
    public static final int LOCK_ERR = -1;
    public static final int POWER_READ_ERR = -1;
    public static final int REG_READ_ERR = -1;
    //write
    public static final String ACTION_START_SERVICE = "com.talrovik.rfid.action.startservice";
    //read
    public static final String REPLY_SERVICE_START = "com.talrovik.rfid.reply.servicestart";
    public static final String REPLY_ERROR = "com.talrovik.rfid.reply.error";
    public static final String REPLY_CONNECT = "com.talrovik.rfid.reply.connect";
    public static final String REPLY_DISCONNECT = "com.talrovik.rfid.reply.disconnect";
    public static final String REPLY_READ_TAG = "com.talrovik.rfid.reply.readtag";
    public static final String REPLY_WRITE_TAG = "com.talrovik.rfid.reply.writetag";
    public static final String REPLY_LOCK_TAG = "com.talrovik.rfid.reply.locktag";
    public static final String REPLY_INVENTORY_TAG = "com.talrovik.rfid.reply.inventorytag";
    public static final String REPLY_INVENTORY_TAG_END = "com.talrovik.rfid.reply.inventorytagend";
    public static final String REPLY_REFRESH_MODULE = "com.talrovik.rfid.reply.refreshmodule";
    public static final String REPLY_SET_BEEP = "com.talrovik.rfid.reply.setbeep";
    public static final String REPLY_SET_PARAMETERS = "com.talrovik.rfid.reply.setparameters";
    public static final String REPLY_GET_PARAMETERS = "com.talrovik.rfid.reply.getparameters";
    //write
    public static final String ACTION_CONNECT = "com.talrovik.rfid.action.connect";
    public static final String ACTION_DISCONNECT = "com.talrovik.rfid.action.disconnect";
    public static final String ACTION_READ_TAG = "com.talrovik.rfid.action.readtag";
    public static final String ACTION_WRITE_TAG = "com.talrovik.rfid.action.writetag";
    public static final String ACTION_LOCK_TAG = "com.talrovik.rfid.action.locktag";
    public static final String ACTION_INVENTORY_TAG = "com.talrovik.rfid.action.inventorytag";
    public static final String ACTION_INVENTORY_TAG_STOP = "com.talrovik.rfid.action.inventorytagstop";
    public static final String ACTION_REFRESH_MODULE = "com.talrovik.rfid.action.refreshmodule";
    public static final String ACTION_SET_BEEP = "com.talrovik.rfid.action.setbeep";
    public static final String ACTION_SET_PARAMETERS = "com.talrovik.rfid.action.setparameters";
    public static final String ACTION_GET_PARAMETERS = "com.talrovik.rfid.action.getparameters";
    //bank
    public static final int BANK_RESERVED = 0x00;
    public static final int BANK_EPC = 0x01;
    public static final int BANK_TID = 0x02;
    public static final int BANK_USER = 0x03;
    //LockType
    public static final int LOCK_TYPE_LOCK = 0x00;
    public static final int LOCK_TYPE_UNLOCK = 0x01;
    public static final int LOCK_TYPE_PERMANENT_LOCK = 0x02;
    public static final int LOCK_TYPE_PERMANENT_UNLOCK = 0x03;
    //freq
    public static final String FREQ_POINT_CHINA = "920.5 - 924.5";
    public static final String FREQ_POINT_NORTH_AMERICA = "902 - 928 ";
    public static final String FREQ_POINT_JAPAN = "916.7 - 920.9 && 916.7 - 923.5 ";
    public static final String FREQ_POINT_KOREA = "917 - 920.8  && 917 - 923.5 ";
    public static final String FREQ_POINT_EUROPE = "865.6 - 867.6 ";
    public static final String FREQ_POINT_INDIA = "865 - 867";
    public static final String FREQ_POINT_NULL = "NULL";
    //region
    public static final int REG_CHINA = 0x00;
    public static final int REG_NORTH_AMERICAN = 0x01;
    public static final int REG_JAPAN = 0x02;
    public static final int REG_KOREA = 0x03;
    public static final int REG_EUROPE = 0x04;
    public static final int REG_INDIA = 0x05;
    public static final int REG_FULL_BAND = 0x06;
    //session
    public static final int SESSION0 = 0x00;
    public static final int SESSION1 = 0x01;
    public static final int SESSION2 = 0x02;
    public static final int SESSION3 = 0x03;
    //BankType
    public static final int MEMBANK_USER = 0x00;
    public static final int MEMBANK_TID = 0x01;
    public static final int MEMBANK_EPC = 0x02;
    public static final int MEMBANK_ACCESS_PWD = 0x03;
    public static final int MEMBANK_KILL_PWD = 0x04;
    //parameterType
    public static final int PARA_POWER = 0x00;
    public static final int PARA_REGION = 0x01;
    public static final int PARA_SESSION = 0x02;
    public static final int PARA_QVALUE = 0x03;
    public static final int PARA_ENABLE_TID = 0x04;
    public static final int PARA_TEMPERATURE = 0x05;//模块温度参数
    //HexString -> byte[]
    public static byte[] hexStrToByte(String str){
        byte[] bytes = new byte[(str.length() / 2)];
        for (int i = 0; i < bytes.length; i++) {
            String lowByte = str.substring(i * 2, i * 2 + 1);
            String highByte = str.substring(i * 2 + 1, i * 2 + 1 + 1);
            bytes[i] = (byte) Integer.decode("0x" + lowByte + highByte).intValue();
        }
        return bytes;
    }
    //byte[] -> hexStr
    public static String byteToHexStr(byte[] b){
        String str = "";
        for (int i = 0; i < b.length; i++) {
            String num = Integer.toHexString(b[i] & 0xFF);
            if (num.length() == 1) {
                num = '0' + num;
            }
            str += num;
        }
        return str.trim();
    }
    //utfStr -> byte[]
    public static byte[] utfStrToByte(String str){
        byte[] a = new byte[0];
        try {
            a = str.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return a;
    }
    //byte[] -> utfStr
    public static String byteToUTFStr(byte[] b){
        String str = "";
        try {
            str = new String(b,"utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
    }
    //asciiStr -> byte[]
    public static byte[] asciiStrToByte(String str){
        byte[] a = new byte[0];
        try {
            a = str.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return a;
    }
    //byte[] -> asciiStr
    public static String byteToASCIIStr(byte[] b){
        String str = "";
        try {
            str = new String(b,"US-ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
    }
    //gbkStr -> byte[]
    public static byte[] gbkStrToByte(String str){
        byte[] a = new byte[0];
        try {
            a = str.getBytes("gbk");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return a;
    }
    //byte[] -> gbkStr
    public static String byteToGBKStr(byte[] b){
        String str = "";
        try {
            str = new String(b,"gbk");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Combines four bytes starting at offset in little-endian order, so src needs at least offset
     * + 4 elements. Each byte is masked so sign extension cannot leak into higher bits. For
     * example, {0x01, 0x02, 0x00, 0x00} at offset 0 gives 0x0201 = 513.
     */
    public static int bytesToInt(byte[] src, int offset) {
        return (src[offset] & 0xFF)
                | ((src[offset+1] << 8) & 0xFF00)
                | ((src[offset+2] << 16) & 0xFF0000)
                | ((src[offset+3] << 24) & 0xFF000000);
    }
}
