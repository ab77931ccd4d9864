/*
 * Pairs an original message with its translation; Language.translate finds items by the original
 * and formats the translation.
 */
package com.elnonia.utility.language;

public class LanguageItem {
    private String mOrgMsg = "";
    private String mTransMsg = "";

    public LanguageItem(String orgMsg, String transMsg) {
        mOrgMsg = orgMsg;
        mTransMsg = transMsg;
    }

    public String getOrgMsg() {
        return mOrgMsg;
    }

    public void setOrgMsg(String value) {
        mOrgMsg = value;
    }


    public String getTransMsg() {
        return mTransMsg;
    }

    public void setTransMsg(String value) {
        mTransMsg = value;
    }

}
