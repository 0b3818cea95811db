/*
 * Runs a per-channel test flow over four serial channels, driven by incoming CommonData frames
 * dispatched in parse. A "nak" frame resets the channel and starts it. The channel then either
 * sends a get-info command at once or first runs a polled key check through MTask on a main-looper
 * Handler. An "info" frame merges module data and sends a query command. The first "query" frame
 * uploads the channel's collected data and reports the outcome. Each per-channel array is indexed
 * by the channel position pos (0 to 3), so pos must stay below PassiveConst.SERIAL_COUNT.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.bugull.okserial.SerialConnectionManager;
import com.bugull.okstream.iocore.IParser;
import com.bugull.okstream.iocore.ISendable;
import com.bugull.okstream.pojo.SerialData;
import com.orhanobut.logger.Logger;
import com.syrafen.coldchainpad.buzz.PassiveConst;
import com.syrafen.coldchainpad.buzz.buzdelegate.bean.CommonData;
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.PassiveParser;
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.PassiveSender;
import com.syrafen.coldchainpad.model.po.CheckList;
import com.syrafen.coldchainpad.model.po.DtuResult;

import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;


/**
 * Tracks per channel which keys have been pressed, how many one-second key-check ticks have run,
 * whether a query was handled, and the data gathered for upload.
 */
public class SerialDexDelegateImpl extends AbsSerialDexDelegate {
    /**
     * keys[pos][i] becomes true once key i+1 is reported on channel pos; it is null until init
     * runs.
     */
    private boolean[][] keys ;
    /**
     * Number of one-second ticks before the key check gives up; with the first tick posted after
     * 1000 ms, the check ends about 30 seconds after "nak".
     */
    private final int  ALLCOUNT = 30;
    /**
     * Keys expected per channel; 0 skips the key check entirely.
     */
    private int keyCount = 0;
    /**
     * One Handler per channel, so that close and "nak" can cancel a single channel's pending MTask
     * without touching the others.
     */
    private  final Handler[] handlers;

    /**
     * Upload data per channel, reseeded from the configured params on each "nak" and filled by
     * "info" and "query" frames.
     */
    private HashMap<String, String>[] datasMap =new HashMap[]{new HashMap<String,String>(),new HashMap<String,String>(),new HashMap<String,String>(),new HashMap<String,String>()};
    public SerialDexDelegateImpl() {
        // All handlers use the main looper, so MTask runs on the main thread.
        handlers = new Handler[]{new Handler(Looper.getMainLooper()), new Handler(Looper.getMainLooper()), new Handler(Looper.getMainLooper()), new Handler(Looper.getMainLooper())};
    }

    //按键校验任务
    private final MTask[] keyTasks = {new MTask(0), new MTask(1), new MTask(2), new MTask(3)};
    //四路数组下标
    private final int[] currentIndexes = {0, 0, 0, 0};
    //是否收到查询帧控制
    private final boolean[] hasQuery = {false, false, false, false};

    //=========================对外接口实现============================
    @Override
    public IParser provideParser() {
        return new PassiveParser();
    }

    @Override
    public ISendable provideSender() {
        return new PassiveSender();
    }

    @Override
    public void init(HashMap<String, String> params) {
        Logger.d("passive init");
        super.init(params);
        //每一路key个数都由KEY_COUNT决定
        String keycountStr = params.get("KEY_COUNT");
        // A missing KEY_COUNT falls back to SERIAL_COUNT, which is 4, not 0. A non-numeric value
        // makes parseInt throw.
        keyCount = (keycountStr==null) ? PassiveConst.SERIAL_COUNT:  Integer.parseInt(keycountStr);
        // The key matrix is rebuilt on every init, clearing any pressed-key state.
        keys = new boolean[PassiveConst.SERIAL_COUNT][keyCount];
    }

    @Override
    public void open() {
        super.open();
        // Clearing hasQuery lets the first "query" of the next cycle on every channel be
        // processed.
        Arrays.fill(hasQuery, false);
        //通知所有通道显示
        passiveShow(true,true,-1);
    }

    /**
     * 通讯方式显示
     * @param targetAll true为所有通道同时显示，否则只显示指定通道
     * @param pos 需要显示的通道，只在targetAll为false时生效
     * @param isShow 是否显示
     */
    public  void  passiveShow(boolean isShow,boolean targetAll,int pos){
        HashMap<String, String> passiveDatas = new HashMap<>();
        // A hide request is sent as a null value rather than "false".
        passiveDatas.put("isShow",isShow ? "true":null);
        if(targetAll)
        {
            for(int i=0;i< PassiveConst.SERIAL_COUNT;i++)
            {
                // Sends one "passive" event per channel index 0 to 3.
                netCallback.net("passive",passiveDatas,i,null);
            }
        }
        else
        {
            netCallback.net("passive",passiveDatas,pos,null);
        }

    }

    @Override
    public void close() {
        super.close();
        for (Handler temp:handlers){
            // Drops any pending MTask on every channel, so no key-check tick fires after close.
            temp.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Clears only the first keyCount entries of the channel's row, which is the whole row as built
     * by init.
     */
    private void resetKeys(int pos ){
        for(int i=0;i<keyCount;i++){
            keys[pos][i] = false;
        }
    }
    /**
     * Returns true on the first full pass with no unpressed key; with keyCount 0 the row is empty
     * and the result is true.
     */
    private boolean hasAllKeysChecked(int pos ){
        boolean allKeyChecked = true;
        for(boolean temp : keys[pos]){
            if(!temp){
                allKeyChecked = false;
                break;
            }
        }
        return allKeyChecked;
    }

    //=========================业务核心===============================

    @Override
    protected void parse(SerialData data, int pos, SerialConnectionManager scm, ISendable sender) {
        Logger.d(data);
        PassiveSender huameiSender = (PassiveSender)sender;
        if (data instanceof CommonData) {
            CommonData<HashMap<String,String>> commonData = (CommonData) data;
            // "nak" begins a new cycle, so every piece of channel state left from the previous
            // cycle is reset before anything is sent.
            if(commonData.getCmd().equals("nak")){
                hasQuery[pos] = false;
                //通知该通道隐藏
                passiveShow(false,false,pos);
                //重置下标并清除已按的按键
                currentIndexes[pos] = 0;
                resetKeys(pos);
                // Cancels a key check still running from an earlier cycle before a new one is
                // posted.
                handlers[pos].removeCallbacksAndMessages(null);
                datasMap[pos].clear();
                // Seeds the upload map with the configured params, so configured keys are uploaded
                // alongside the device data.
                datasMap[pos].putAll(params);
                // Message ids restart for each cycle on this channel's sender.
                huameiSender.resetMsgId();
                if(statusCallback != null){
                    //业务流程开始
                    statusCallback.start(pos);
                }
                if (uiValueCallback != null) {
                    uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("串口通信正常",1),""),pos);

                }
                if(keyCount==0){
                    //直接获取模块信息，不做其他处理
                    managers[pos].send(((PassiveSender)senders[pos]).sendGetInfoCmd());
                }else {
                    if (uiValueCallback != null) {
                        uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("正在获取按键信息,请依次按下按键",2), ""), pos);
                    }
                    // The first key-check tick runs after one second and reposts itself every
                    // second until it finishes.
                    handlers[pos].postDelayed(keyTasks[pos], 1000);
                }
            }
            // Merges module info, fills the MAC and VERSION aliases, broadcasts a print request,
            // then asks for query data.
            if(commonData.getCmd().equals("info")){
                parseDataAndDelieveUiValue(commonData.getParams(),pos);
                if(datasMap[pos].get("Gsm_Imei")!=null){
                    datasMap[pos].put("MAC",datasMap[pos].get("Gsm_Imei"));
                }
                if(datasMap[pos].get("Mcu_Ver")!=null){
                    datasMap[pos].put("VERSION",datasMap[pos].get("Mcu_Ver"));
                }
                //获取模块信息后，发送打印广播
                if(netCallback != null){
                    HashMap<String,String> maps = new HashMap<>();
                    // The broadcast sends Bluetooth_Mac under the "imei" key, or an empty string
                    // if it is absent.
                    maps.put("imei",datasMap[pos].get("Bluetooth_Mac")==null ? "" : datasMap[pos].get("Bluetooth_Mac"));
                    maps.put("broadcast_action","com.syrafen.coldchain.selfdevelopedtc.print");
                    netCallback.net("broadcast",maps,pos,null);
                }
                // Sends through the scm passed in for this frame rather than through
                // managers[pos].
                scm.send(huameiSender.sendQueryCmd());

            }
            if(commonData.getCmd().equals("report")){
                //记录所有key状态
                if (commonData.getKeyValue()!=null && ((commonData.getKeyValue() - 1) < keys[pos].length)) {
                    // Key values are 1-based: a report of key 2 sets keys[pos][1].
                    keys[pos][commonData.getKeyValue()-1] = true;
                }

            }
            if(commonData.getCmd().equals("query")){
                //只处理第一次收到的查询帧
                if(hasQuery[pos])return;
                hasQuery[pos] = true;
                //解析数据并填写信息
                parseDataAndDelieveUiValue(commonData.getParams(),pos);
                if(uiValueCallback != null){
                    uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("开始上报服务器",2),""),pos);

                }
                //网络推送
                netCallback.net("dtuResultUp2",  datasMap[pos], pos,new ISerialDexNetListener() {
                    @Override
                    public void netSuccess(Object obj, Integer params) {
                        // The success path needs obj to be a DtuResult; any other type fails the
                        // cast.
                        DtuResult dtuResult = (DtuResult) obj;

                        if (dtuResult.getResult()) {
                            if(uiValueCallback != null){
                                uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("上报成功",1),""),params);

                            }
                            if(statusCallback != null){
                                //业务流程结束
                                statusCallback.end(true,params);
                            }
                        } else {
                            StringBuilder failReason = new StringBuilder();
                            // Builds the failure text from the names of failed checks, each
                            // followed by two spaces; for example, failed checks A and B give "A
                            // B  ".
                            for(CheckList reason: dtuResult.getCheckList()){
                                if(!reason.getCheckResult()){
                                    failReason.append(reason.getName()).append("  ");
                                }
                            }
                            if(uiValueCallback != null){
                                uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("上报失败",1),""),params);

                            }
                            if(uiValueCallback != null){
                                uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("失败原因:"+failReason.toString(),1),""),params);

                            }
                            if(statusCallback != null){
                                //业务流程结束
                                statusCallback.end(false,params);
                            }
                        }
                        //通知该通道显示
                        passiveShow(true,false,params);
                    }

                    @Override
                    public void netError(Throwable throwable, Integer params) {
                        // UnknownHostException gets a fixed network-fault message; other errors
                        // show the throwable's message.
                        if(throwable instanceof UnknownHostException){
                            if(uiValueCallback != null){
                                uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("上报失败,网络连接故障",2),""),params);

                            }
                        } else {
                            if(uiValueCallback != null){
                                uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("上报失败 "+throwable.getMessage(),2),""),params);
                            }

                        }
                        if(statusCallback != null){
                            //业务流程结束
                            statusCallback.end(false,params);
                        }
                        //通知该通道显示
                        passiveShow(true,false,params);
                    }
                });
            }
            if(commonData.getCmd().equals("set")){
            }
        }

    }



    /**
     * 手动事件处理，收到passive_start时向对应通道发送连接指令
     */
    @Override
    public void manualResult(Pair<String , String> value, Integer pos) {
        // Only the "passive_start" action is handled; other values are ignored.
        if("passive_start".equals(value.first)){
            managers[pos].send(((PassiveSender)senders[pos]).sendConnectCmd());
        }
    }



    //=========================辅助函数===============================

    private void parseDataAndDelieveUiValue(HashMap<String, String> _params,int pos) {
        // Each field is shown as "label:value". The label comes from params when it has an entry
        // for the key: a key Gsm_Imei mapped to IMEI with value 123 shows "IMEI:123". Otherwise
        // the raw key is used.
        for (Map.Entry<String, String> temp : _params.entrySet()) {
            if (params.get(temp.getKey())!=null){
                if (uiValueCallback != null) {
                    uiValueCallback.delieveUiValue(new Pair<>(new Pair<>(params.get(temp.getKey()) + ":" + temp.getValue(),1),""),pos);

                }
            }
            else {
                if (uiValueCallback != null) {
                    uiValueCallback.delieveUiValue(new Pair<>(new Pair<>(temp.getKey() + ":" + temp.getValue(),1),""),pos);
                }
            }
        }
        // The merge happens after display, and later frames overwrite earlier values for the same
        // key.
        datasMap[pos].putAll(_params);

    }

    /**
     * Holds one key-check tick for a fixed channel. Each tick ends with a pass, a failure at
     * ALLCOUNT, or another tick posted a second later.
     */
    public class MTask implements Runnable{
        private final int pos;
        public MTask(int pos){
            this.pos = pos;
        }
        @Override
        public void run() {
            // The counter rises by one per tick: the first tick makes it 1 and the thirtieth makes
            // it 30, which ends the check.
            currentIndexes[pos]++;
            // Computed before the limit check, so keys all pressed by the final tick still count
            // as a pass.
            boolean hasAllChecked = hasAllKeysChecked(pos);
            if (currentIndexes[pos] == ALLCOUNT) {
                if (hasAllChecked) {
                    if(uiValueCallback != null) {
                        uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("按键校验通过",1),""),pos);

                    }
                    managers[pos].send(((PassiveSender)senders[pos]).sendGetInfoCmd());
                    if(uiValueCallback != null) {
                        uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("正在获取模块信息",2),""),pos);

                    }
                } else {
                    if(uiValueCallback != null) {
                        uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("按键校验失败",0),""),pos);

                    }
                    //通知该通道显示
                    passiveShow(true,false,pos);
                }
                // Resetting the counter lets the next "nak" start a fresh count.
                currentIndexes[pos] = 0;
            } else {
                if(hasAllChecked){
                    //按键输入完成，提前结束任务
                    if(uiValueCallback != null) {
                        uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("按键校验通过",1),""),pos);

                    }
                    managers[pos].send(((PassiveSender)senders[pos]).sendGetInfoCmd());
                    if(uiValueCallback != null) {
                        uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("正在获取模块信息",2),""),pos);

                    }
                    // Passing early also resets the counter, and no further tick is posted.
                    currentIndexes[pos] = 0;
                }else {
                    //还有未测试的按键，1秒后执行下一次按键测试
                    handlers[pos].postDelayed(this, 1000);
                }
            }
        }
    }


}
