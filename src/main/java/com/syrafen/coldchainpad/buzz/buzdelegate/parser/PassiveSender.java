/*
 * Builds the byte payload of one outgoing command at a time. Each send method encodes its command
 * type with the current message id through CommonData, stores the bytes for parse() to return, and
 * then increments the id. resetMsgId restarts numbering at 0.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate.parser;

import android.util.Log;

import com.bugull.okstream.iocore.ISendable;
import com.google.gson.Gson;
import com.syrafen.coldchainpad.buzz.buzdelegate.bean.CommonData;

import java.util.ArrayList;

public class PassiveSender implements ISendable {

    /**
     * Last encoded command; null until a send method runs, and replaced by each later call.
     */
    private byte[] datas;
    private Gson gson = new Gson();
    private int msgId = 0;

    public void resetMsgId() {
        msgId = 0;
    }

    public PassiveSender sendConnectCmd() {
        Log.d("xxxx", "in connected cmd");
        CommonData data = new CommonData("ack", msgId, null);
        datas = data.combineToBytes(gson);
        Log.d("xxxx", new String(datas));
        msgId++;
        return this;
    }

    public PassiveSender sendGetInfoCmd() {
        Log.d("xxxx", "in getinfo cmd");
        CommonData data = new CommonData("info", msgId, null);
        datas = data.combineToBytes(gson);
        msgId++;
        return this;
    }

    public PassiveSender sendQueryCmd() {
        Log.d("xxxx", "in query cmd");
        // Output names the query asks about; this local list shadows the field, hence this.datas
        // below.
        ArrayList<String> datas = new ArrayList<>();
        datas.add("GPO_Compressor");
        datas.add("GPO_Fan");
        datas.add("GPO_Dry");
        datas.add("GPO_Beep");
        CommonData data = new CommonData("query", msgId, datas);
        this.datas = data.combineToBytes(gson);
        msgId++;
        return this;
    }

    public PassiveSender sendSetCmd(int data) {
        Log.d("xxxx", "in set cmd");
        datas = new CommonData("set", msgId, data).combineToBytes(gson);
        msgId++;
        return this;
    }


    @Override
    public byte[] parse() {
        // Returns only the most recently built payload; a later send method replaces it.
        return datas;
    }
}
