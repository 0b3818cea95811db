package com.syrafen.coldchainpad.model.po;

import java.util.List;

/**
 * The server's reply to an upload: whether it passed, and each field's check.
 */
public class DtuResult {
    private boolean result;
    private List<CheckList> checkList;

    public boolean getResult() {
        return result;
    }

    public List<CheckList> getCheckList() {
        return checkList;
    }
}
