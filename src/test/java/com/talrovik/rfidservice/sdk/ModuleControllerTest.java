/*
 * Drives ModuleController through Robolectric's broadcast shadow. Commands are read back from the
 * recorded broadcast intents; replies are sent as broadcasts and the main looper is drained. Every
 * listener callback is logged as a short string in events, so assertions can check their order.
 * The file also checks the DataUtils codecs for hex, UTF-8, GBK, ASCII and little-endian integers.
 */
package com.talrovik.rfidservice.sdk;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import talrovik.drug.AppTest;

import static com.talrovik.rfidservice.sdk.DataUtils.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The test plays the RFID service: it reads the controller's broadcasts and answers with the service's replies. */
public class ModuleControllerTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();

    /**
     * Byte arrays are logged as hex. An inventory reply without a tag id reaches onInventoryTag
     * with a null epc, which is logged as "-".
     */
    private final ModuleController.DataListener listener = new ModuleController.DataListener() {
        public void onServiceStarted() { events.add("started"); }
        public void onError() { events.add("error"); }
        public void onConnect(boolean ok) { events.add("connect " + ok); }
        public void onDisConnect(boolean ok) { events.add("disconnect " + ok); }
        public void onReadTag(byte[] d) { events.add("read " + byteToHexStr(d)); }
        public void onWriteTag(boolean ok) { events.add("write " + ok); }
        public void onLockTag(int t) { events.add("lock " + t); }
        public void onInventoryTag(byte[] epc, byte[] pc, byte n, float rssi, float freq) {
            events.add("tag " + (epc == null ? "-" : byteToHexStr(epc)) + " " + byteToHexStr(pc) + " " + n + " " + rssi + " " + freq);
        }
        public void onRefreshModule() { events.add("refresh"); }
        public void onSetBeep() { events.add("beep"); }
        public void onSetParameters(int k, boolean ok) { events.add("set " + k + " " + ok); }
        public void onGetParameters(int k, int v) { events.add("get " + k + " " + v); }
    };

    /** The controller's broadcasts to the service so far (actions without the common prefix). */
    private List<String> sent() {
        List<String> r = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // 25 is the length of the prefix, so "com.talrovik.rfid.action.connect" is recorded as
            // "connect".
            if (i.getAction().startsWith("com.talrovik.rfid.action.")) r.add(i.getAction().substring(25));
        }
        return r;
    }

    private Bundle lastExtras(String action) {
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        // Searches newest first, so the latest extras of a repeated command win; returns null if
        // the action was never sent.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).getAction().equals(action)) return all.get(i).getExtras();
        }
        return null;
    }

    private void reply(String action, Bundle extras) {
        Intent i = new Intent(action);
        if (extras != null) i.putExtras(extras);
        app.sendBroadcast(i);
        // Draining the looper runs the controller's receiver before the next assertion.
        ShadowLooper.idleMainLooper();
    }

    private static Bundle tag(String epc, int count) {
        Bundle b = new Bundle();
        b.putByteArray(KEY_EPC_TID, hexStrToByte(epc));
        b.putByteArray(KEY_PC, hexStrToByte("3000"));
        b.putByte(KEY_COUNT, (byte) count);
        b.putFloat(KEY_RSSI, -55.5f);
        b.putFloat(KEY_FREQ, 920.5f);
        return b;
    }

    private static Bundle ok(boolean ok) {
        Bundle b = new Bundle();
        b.putBoolean(KEY_IS_SUCCESS, ok);
        return b;
    }

    @Test
    public void inventoryAgainstTheService() {
        ModuleController mc = ModuleController.getInstance(app, listener);
        // getInstance asks the service to start at once; connect is sent only after the
        // service-started reply.
        assertEquals(Arrays.asList("startservice"), sent());
        reply(REPLY_SERVICE_START, null);
        reply(REPLY_CONNECT, ok(true));
        assertEquals(Arrays.asList("startservice", "connect"), sent());
        mc.moduleInventoryTag();
        // Inventory first sends setbeep, with the beep on by default, and then the inventory
        // command.
        assertEquals(Arrays.asList("startservice", "connect", "setbeep", "inventorytag"), sent());
        assertEquals(true, lastExtras(ACTION_SET_BEEP).getBoolean(KEY_ON_OFF));
        reply(REPLY_INVENTORY_TAG, tag("e20010ab", 1));
        // The same id in upper case merges into the first row, so that row's count becomes 1 + 2 =
        // 3. The listener still sees each read, with the hex printed in lower case.
        reply(REPLY_INVENTORY_TAG, tag("E20010AB", 2));
        reply(REPLY_INVENTORY_TAG, tag("e2ff0001", 1));
        assertEquals(Arrays.asList("started", "connect true", "tag e20010ab 3000 1 -55.5 920.5",
                "tag e20010ab 3000 2 -55.5 920.5", "tag e2ff0001 3000 1 -55.5 920.5"), events);
        // the controller's tag list: one row per tag, reads summed
        assertEquals(2, mc.tagList.size());
        assertEquals("3", mc.tagList.get(0).get(KEY_COUNT));
        assertEquals("3000", mc.tagList.get(0).get(KEY_PC));
        assertEquals("-55.5", mc.tagList.get(0).get(KEY_RSSI));
        assertEquals("e2ff0001", mc.tagList.get(1).get(KEY_EPC_TID));
        // a reply without its tag id gets a row of its own
        Bundle noId = tag("e20010ab", 1);
        noId.remove(KEY_EPC_TID);
        reply(REPLY_INVENTORY_TAG, noId);
        // This is the sixth event, at index 5, after started, connect and the three tags.
        assertEquals("tag - 3000 1 -55.5 920.5", events.get(5));
        assertEquals(3, mc.tagList.size());
        mc.close();
    }

    @Test
    public void inventoryRepeatsUntilStoppedAndCloseLetsGo() {
        ModuleController mc = ModuleController.getInstance(app, listener);
        mc.moduleSetBeep(false);
        mc.moduleInventoryTag();
        // A beep setting made earlier carries into the setbeep that inventory sends.
        assertEquals(false, lastExtras(ACTION_SET_BEEP).getBoolean(KEY_ON_OFF, true));
        // An end-of-round reply makes the controller send inventorytag again, so inventory repeats
        // until it is stopped.
        reply(REPLY_INVENTORY_TAG_END, null);
        assertEquals(Arrays.asList("startservice", "setbeep", "setbeep", "inventorytag", "inventorytag"), sent());
        mc.moduleStopInventoryTag();
        // After the stop, an end reply sends nothing, and a late tag is neither listed nor
        // reported.
        reply(REPLY_INVENTORY_TAG_END, null);
        reply(REPLY_INVENTORY_TAG, tag("e20010ab", 1));
        assertEquals(Arrays.asList("startservice", "setbeep", "setbeep", "inventorytag", "inventorytag",
                "setbeep", "inventorytagstop"), sent());
        assertEquals(0, mc.tagList.size());
        mc.moduleSetBeep(true);
        mc.close();
        // close sends setbeep, inventorytagstop and disconnect. They follow the setbeep from
        // moduleSetBeep(true) at index 7.
        assertEquals(Arrays.asList("setbeep", "setbeep", "inventorytagstop", "disconnect"), sent().subList(7, 11));
        reply(REPLY_ERROR, null);
        mc.moduleRefreshModule();
        // After close, replies give no callbacks and commands send no broadcasts.
        assertEquals(11, sent().size());
        assertEquals(0, events.size());
        // a new session starts afresh
        ModuleController.getInstance(app, listener);
        reply(REPLY_REFRESH_MODULE, null);
        reply(REPLY_SET_BEEP, null);
        reply(REPLY_DISCONNECT, ok(true));
        assertEquals(Arrays.asList("refresh", "beep", "disconnect true"), events);
    }

    @Test
    public void tagCommandsAndTheirReplies() {
        ModuleController mc = ModuleController.getInstance(app, listener);
        byte[] pwd = hexStrToByte("00000000"), epc = hexStrToByte("e20010ab");
        mc.moduleReadTag(BANK_USER, 2, 4, pwd, epc);
        Bundle b = lastExtras(ACTION_READ_TAG);
        // Each command argument travels in its own extra.
        assertEquals(BANK_USER, b.getInt(KEY_BANK));
        assertEquals(2, b.getInt(KEY_ADDRESS));
        assertEquals(4, b.getInt(KEY_BLOCK_COUNT));
        assertArrayEquals(pwd, b.getByteArray(KEY_PASSWORD));
        assertArrayEquals(epc, b.getByteArray(KEY_TAG_EPC));
        Bundle data = new Bundle();
        data.putByteArray(KEY_TAG_DATA, utfStrToByte("批号A1"));
        reply(REPLY_READ_TAG, data);
        mc.moduleWriteTag(BANK_EPC, 2, hexStrToByte("1234"), pwd, epc);
        // The write data is sent as the raw bytes decoded from the hex string.
        assertArrayEquals(new byte[]{0x12, 0x34}, lastExtras(ACTION_WRITE_TAG).getByteArray(KEY_TAG_DATA));
        reply(REPLY_WRITE_TAG, ok(false));
        mc.moduleLockTag(MEMBANK_EPC, LOCK_TYPE_PERMANENT_LOCK, pwd, epc);
        assertEquals(LOCK_TYPE_PERMANENT_LOCK, lastExtras(ACTION_LOCK_TAG).getInt(KEY_LOCK_TYPE));
        assertEquals(MEMBANK_EPC, lastExtras(ACTION_LOCK_TAG).getInt(KEY_MEM_BANK));
        Bundle lock = new Bundle();
        lock.putInt(KEY_LOCK_TYPE, LOCK_ERR);
        // The lock callback receives the reply's lock type itself, here reported as -1 for
        // LOCK_ERR.
        reply(REPLY_LOCK_TAG, lock);
        mc.moduleSetParameters(PARA_POWER, 30);
        assertEquals(30, lastExtras(ACTION_SET_PARAMETERS).getInt(KEY_PARA_VALUE));
        Bundle set = ok(true);
        set.putInt(KEY_PARA_KEY, PARA_POWER);
        reply(REPLY_SET_PARAMETERS, set);
        mc.moduleGetParameters(PARA_REGION);
        assertEquals(PARA_REGION, lastExtras(ACTION_GET_PARAMETERS).getInt(KEY_PARA_KEY));
        Bundle get = new Bundle();
        get.putInt(KEY_PARA_KEY, PARA_REGION);
        get.putInt(KEY_PARA_VALUE, REG_EUROPE);
        reply(REPLY_GET_PARAMETERS, get);
        // error reply, and replies without their data are dropped
        reply(REPLY_ERROR, null);
        reply(REPLY_CONNECT, null);
        reply(REPLY_READ_TAG, null);
        reply(REPLY_GET_PARAMETERS, null);
        // The read event shows the UTF-8 bytes in hex. The set and get events show the parameter
        // keys and the value as plain ints.
        assertEquals(Arrays.asList("read " + byteToHexStr(utfStrToByte("批号A1")), "write false", "lock -1",
                "set 0 true", "get 1 4", "error"), events);
        mc.close();
    }

    @Test
    public void dataCodecs() {
        // Decoding accepts either case, while encoding gives lower case.
        assertArrayEquals(new byte[]{(byte) 0xe2, 0x00, (byte) 0xFF, 0x0a}, hexStrToByte("E200ff0A"));
        assertEquals("e200ff0a", byteToHexStr(new byte[]{(byte) 0xe2, 0x00, (byte) 0xFF, 0x0a}));
        assertEquals("批号A1", byteToUTFStr(utfStrToByte("批号A1")));
        // Each of these characters takes 3 bytes in UTF-8 and 2 in GBK.
        assertEquals(6, utfStrToByte("批号").length);
        assertEquals("阿莫西林", byteToGBKStr(gbkStrToByte("阿莫西林")));
        assertEquals(8, gbkStrToByte("阿莫西林").length);
        assertEquals("LOT-7", byteToASCIIStr(asciiStrToByte("LOT-7")));
        // Bytes are read little-endian from the offset: starting at index 1, 0d 0c 0b 0a gives
        // 0x0a0b0c0d.
        assertEquals(0x0a0b0c0d, bytesToInt(new byte[]{0x55, 0x0d, 0x0c, 0x0b, 0x0a}, 1));
        // The four bytes form a signed int, so fe ff ff ff reads as 0xfffffffe, which is -2.
        assertEquals(-2, bytesToInt(hexStrToByte("feffffff"), 0));
    }
}
