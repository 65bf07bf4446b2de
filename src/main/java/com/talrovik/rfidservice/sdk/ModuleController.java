/*
 * Client-side singleton that drives an RFID reader service purely through broadcasts. getInstance
 * runs create, which asks the service to start and registers one receiver for every REPLY_ action.
 * When the service reports it has started, the receiver sends a connect request. Every reply is
 * then routed to the single DataListener. Inventory runs as a loop: each end-of-round reply
 * triggers another round while isInventory is set. Each tag seen is merged into tagList, with
 * recording throttled as the list grows. close stops the loop, disconnects and unregisters, after
 * which sends do nothing.
 */
package com.talrovik.rfidservice.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import static com.talrovik.rfidservice.sdk.DataUtils.*;

public class ModuleController {
    private static ModuleController instance;
    private DataListener mDataListener;
    private boolean isInventory = false;
    private boolean isBeep = true;
    private Context mContext = null;

    /**
     * Every call, not only the first, runs create: it resends the start request, replaces the
     * listener, clears tagList and registers the receiver again.
     */
    public static synchronized ModuleController getInstance(Context context, DataListener mDataListener) {
        if (instance == null) {
            instance = new ModuleController();
        }
        instance.create(context,mDataListener);
        return instance;
    }

    /**
     * All callbacks default to doing nothing, so a caller overrides only the replies it cares
     * about.
     */
    public static class DataListener {
        public void onServiceStarted() {}
        public void onError() {}
        public void onConnect(boolean isSuccess) {}
        public void onDisConnect(boolean isSuccess) {}
        public void onReadTag(byte[] tagData) {}
        public void onWriteTag(boolean isSuccess) {}
        public void onLockTag(int lockType) {}
        public void onInventoryTag(byte[] epcTid, byte[] pc, byte count, float rssi, float freq) {}
        public void onRefreshModule() {}
        public void onSetBeep() {}
        public void onSetParameters(int paraKey, boolean isSuccess) {}
        public void onGetParameters(int paraKey, int paraValue) {}
    }

    /**
     * handle return msg
     */
    private boolean isReceiveMsg = true;
    /**
     * Created with the constructing thread's Looper, so the delayed gate reset runs on that
     * thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Throttle delay in milliseconds; 0 means every inventory reply is recorded.
     */
    private int currInterval = 0;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        Bundle extras;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            extras = intent.getExtras();
            // Replies arriving after close, when the listener is null, are dropped.
            if (mDataListener == null || action == null) return;
            switch (action) {
                case REPLY_SERVICE_START:
                    // The connect request is sent before the listener hears that the service
                    // started.
                    moduleConnect();
                    mDataListener.onServiceStarted();
                    break;
                case REPLY_ERROR:
                    mDataListener.onError();
                    break;
                case REPLY_CONNECT:
                    // For replies that need extras, a reply without any is ignored entirely, and
                    // no callback fires.
                    if (extras == null) return;
                    mDataListener.onConnect(extras.getBoolean(KEY_IS_SUCCESS,false));
                    break;
                case REPLY_DISCONNECT:
                    if (extras == null) return;
                    mDataListener.onDisConnect(extras.getBoolean(KEY_IS_SUCCESS,false));
                    break;
                case REPLY_READ_TAG:
                    if (extras == null) return;
                    mDataListener.onReadTag(extras.getByteArray(KEY_TAG_DATA));
                    break;
                case REPLY_WRITE_TAG:
                    if (extras == null) return;
                    mDataListener.onWriteTag(extras.getBoolean(KEY_IS_SUCCESS,false));
                    break;
                case REPLY_LOCK_TAG:
                    if (extras == null) return;
                    mDataListener.onLockTag(extras.getInt(KEY_LOCK_TYPE));
                    break;
                case REPLY_INVENTORY_TAG:
                    // Tag replies that arrive after moduleStopInventoryTag are discarded here.
                    if (extras == null || !isInventory) return;
                    byte[] epcTid = extras.getByteArray(KEY_EPC_TID);
                    byte[] pc = extras.getByteArray(KEY_PC);
                    byte count = extras.getByte(KEY_COUNT);
                    float rssi = extras.getFloat(KEY_RSSI);
                    float freq = extras.getFloat(KEY_FREQ);
                    refreshInterval();
                    //handle return msg:repeat or delay
                    if (currInterval == 0 || isReceiveMsg) {
                        HashMap<String, String> map = new HashMap<>();
                        if (epcTid != null) {
                            map.put(KEY_EPC_TID,byteToHexStr(epcTid));
                        }
                        if (pc != null) {
                            map.put(KEY_PC,byteToHexStr(pc));
                        }
                        map.put(KEY_COUNT,String.valueOf(count));
                        map.put(KEY_RSSI,String.valueOf(rssi));
                        map.put(KEY_FREQ,String.valueOf(freq));
                        addTagList(map);
                        if (currInterval > 0) {//ignore further tags until the delay has passed
                            isReceiveMsg = false;
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    isReceiveMsg = true;
                                }
                            },currInterval);
                        }
                    }
                    mDataListener.onInventoryTag(epcTid,pc,count,rssi,freq);
                    break;
                case REPLY_INVENTORY_TAG_END://cmd execute end
                    // Keeps inventory continuous by starting a new round each time the service
                    // reports one finished, until isInventory is cleared.
                    if (isInventory) {
                        sendMsg(ACTION_INVENTORY_TAG);
                    }
                    break;
                case REPLY_REFRESH_MODULE://refresh
                    mDataListener.onRefreshModule();
                    break;
                case REPLY_SET_BEEP:
                    mDataListener.onSetBeep();
                    break;
                case REPLY_SET_PARAMETERS:
                    if (extras == null) return;
                    // Absent values fall back to Bundle defaults: false for the success flag and 0
                    // for the ints.
                    mDataListener.onSetParameters(extras.getInt(KEY_PARA_KEY),extras.getBoolean(KEY_IS_SUCCESS));
                    break;
                case REPLY_GET_PARAMETERS:
                    if (extras == null) return;
                    mDataListener.onGetParameters(extras.getInt(KEY_PARA_KEY),extras.getInt(KEY_PARA_VALUE));
                    break;
            }
        }
    };
    /**
     * One map per distinct EPC/TID. The values are strings under KEY_EPC_TID (hex), KEY_PC (hex),
     * KEY_COUNT, KEY_RSSI and KEY_FREQ. RSSI and frequency keep the first reading seen.
     */
    public List<HashMap<String, String>> tagList = new ArrayList<>();
    /**
     * The interval only ever rises as the list grows. For example, 7000 entries give 45 ms. Sizes
     * of 2000 or below, and exactly 6000 or 10000, leave the current value unchanged. Only create
     * resets it to 0.
     */
    private void refreshInterval() {
        int size = tagList.size();
        if (size > 2000 && size < 6000) {
            currInterval = 20;
        } else if (size > 6000 && size < 10000) {
            currInterval = 45;
        } else if (size > 10000) {
            currInterval = 65;
        }
    }
    /**
     * Linear scan that merges a repeat EPC/TID by adding its count to the stored one; for example,
     * a stored "3" plus an incoming "2" becomes "5". Objects.equals makes all entries without an
     * epcTid merge into one. The scan costs O(n) per tag, which is why refreshInterval throttles
     * large lists.
     */
    private void addTagList(HashMap<String, String> map) {
        if (tagList == null || map == null) return;
        boolean isEmpty = true;
        for (HashMap<String, String> item : tagList) {
            if (Objects.equals(map.get(KEY_EPC_TID), item.get(KEY_EPC_TID))) {
                isEmpty = false;
                int old = Integer.valueOf(item.get(KEY_COUNT));
                int add = Integer.valueOf(map.get(KEY_COUNT));
                item.put(KEY_COUNT,String.valueOf(old + add));
                break;
            }
        }
        if (isEmpty) tagList.add(map);
    }
    /**
     * Both overloads do nothing once close has cleared mContext.
     */
    private void sendMsg(String action) {
        if (mContext == null) return;
        Intent intent = new Intent();
        intent.setAction(action);
        mContext.sendBroadcast(intent);
    }
    private void sendMsg(String action, Bundle extras) {
        if (mContext == null) return;
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtras(extras);
        mContext.sendBroadcast(intent);
    }
    /**
     * Sends the start request, then resets listener, inventory flag, tag list and interval, and
     * registers the receiver for all thirteen reply actions.
     */
    private void create(Context context, DataListener listener) {
        mContext = context;
        mContext.sendBroadcast(new Intent(DataUtils.ACTION_START_SERVICE));
        mDataListener = listener;
        isInventory = false;
        tagList.clear();
        currInterval = 0;
        IntentFilter filter = new IntentFilter();
        filter.addAction(REPLY_SERVICE_START);
        filter.addAction(REPLY_ERROR);
        filter.addAction(REPLY_CONNECT);
        filter.addAction(REPLY_DISCONNECT);
        filter.addAction(REPLY_READ_TAG);
        filter.addAction(REPLY_WRITE_TAG);
        filter.addAction(REPLY_LOCK_TAG);
        filter.addAction(REPLY_INVENTORY_TAG);
        filter.addAction(REPLY_INVENTORY_TAG_END);
        filter.addAction(REPLY_REFRESH_MODULE);
        filter.addAction(REPLY_SET_BEEP);
        filter.addAction(REPLY_SET_PARAMETERS);
        filter.addAction(REPLY_GET_PARAMETERS);
        mContext.registerReceiver(mReceiver, filter);
    }

    /**
     * The listener is cleared first, so replies to the stop and disconnect requests reach no
     * callback. Stop and disconnect are sent before mContext is nulled, because sendMsg does
     * nothing without a context.
     */
    public void close() {
        mDataListener = null;
        isInventory = false;
        tagList.clear();
        if (mContext != null) {
            moduleStopInventoryTag();
            moduleDisconnect();
            mContext.unregisterReceiver(mReceiver);
        }
        mContext = null;
    }

    private void moduleConnect() {
        sendMsg(ACTION_CONNECT);
    }

    private void moduleDisconnect() {
        sendMsg(ACTION_DISCONNECT);
    }

    /**
     * The read result arrives asynchronously through onReadTag as the tagData byte array.
     */
    public void moduleReadTag(int bank, int address, int blockCount, byte[] password, byte[] tagEpc){
        Bundle extras = new Bundle();
        extras.putInt(KEY_BANK,bank);
        extras.putInt(KEY_ADDRESS,address);
        extras.putInt(KEY_BLOCK_COUNT,blockCount);
        extras.putByteArray(KEY_PASSWORD,password);
        extras.putByteArray(KEY_TAG_EPC,tagEpc);
        sendMsg(ACTION_READ_TAG,extras);
    }

    public void moduleWriteTag(int bank, int address, byte[] tagData, byte[] password, byte[] tagEpc) {
        Bundle extras = new Bundle();
        extras.putInt(KEY_BANK,bank);
        extras.putInt(KEY_ADDRESS,address);
        extras.putByteArray(KEY_TAG_DATA,tagData);
        extras.putByteArray(KEY_PASSWORD,password);
        extras.putByteArray(KEY_TAG_EPC,tagEpc);
        sendMsg(ACTION_WRITE_TAG,extras);
    }

    public void moduleLockTag(int memBank, int lockType, byte[] password, byte[] tagEpc){
        Bundle extras = new Bundle();
        extras.putInt(KEY_MEM_BANK,memBank);
        extras.putInt(KEY_LOCK_TYPE,lockType);
        extras.putByteArray(KEY_PASSWORD,password);
        extras.putByteArray(KEY_TAG_EPC,tagEpc);
        sendMsg(ACTION_LOCK_TAG,extras);
    }

    /**
     * Turns the beep on or off according to the saved preference before starting the first round;
     * later rounds come from the end-of-round reply.
     */
    public void moduleInventoryTag() {
        isInventory = true;
        setBeep(isBeep);
        sendMsg(ACTION_INVENTORY_TAG);
    }

    public void moduleStopInventoryTag() {
        isInventory = false;
        // Forces the beep off without touching isBeep, so the next start restores the caller's
        // choice.
        setBeep(false);
        sendMsg(ACTION_INVENTORY_TAG_STOP);
    }

    public void moduleRefreshModule(){
        sendMsg(ACTION_REFRESH_MODULE);
    }

    /**
     * Stores the preference so later inventory starts reapply it, and sends it right away.
     */
    public void moduleSetBeep(boolean on_off){
        isBeep = on_off;
        setBeep(on_off);
    }

    private void setBeep(boolean on_off) {
        Bundle extras = new Bundle();
        extras.putBoolean(KEY_ON_OFF,on_off);
        sendMsg(ACTION_SET_BEEP,extras);
    }

    /**
     * Only the key travels back: the reply carries KEY_PARA_KEY and a success flag to
     * onSetParameters.
     */
    public void moduleSetParameters(int paraKey, int paraValue) {
        Bundle extras = new Bundle();
        extras.putInt(KEY_PARA_KEY,paraKey);
        extras.putInt(KEY_PARA_VALUE,paraValue);
        sendMsg(ACTION_SET_PARAMETERS,extras);
    }

    /**
     * The value arrives later through onGetParameters together with the key it belongs to.
     */
    public void moduleGetParameters(int paraKey){
        Bundle extras = new Bundle();
        extras.putInt(KEY_PARA_KEY,paraKey);
        sendMsg(ACTION_GET_PARAMETERS,extras);
    }
}
