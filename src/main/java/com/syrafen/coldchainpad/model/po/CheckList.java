package com.syrafen.coldchainpad.model.po;

/**
 * One field's check in the server's reply to an upload.
 */
public class CheckList {
    private String name;
    private boolean checkResult;

    public String getName() {
        return name;
    }

    public boolean getCheckResult() {
        return checkResult;
    }
}
