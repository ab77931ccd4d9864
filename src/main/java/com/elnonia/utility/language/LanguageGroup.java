/*
 * Holds one translation section: the language code, kind and group code that Language.translate
 * matches on, plus the items listed under that header in file order.
 */
package com.elnonia.utility.language;

import java.util.ArrayList;
import java.util.List;

public class LanguageGroup {

    private String mGroupCode = "";
    private String mKind = "";
    private String mLanguageCode = "";
    private List<LanguageItem> mItemList = new ArrayList<LanguageItem>();


    public String getGroupCode() {
        return mGroupCode;
    }

    public void setGroupCode(String value) {
        mGroupCode = value;
    }

    public String getKind() {
        return mKind;
    }

    public void setKind(String value) {
        mKind = value;
    }

    public String getLanguageCode() {
        return mLanguageCode;
    }

    public void setLanguageCode(String value) {
        mLanguageCode = value;
    }

    /**
     * Returns the live list, so Language.addFile adds straight into this group.
     */
    public List<LanguageItem> getItems() {
        return mItemList;
    }

    public void addItem(LanguageItem item) {
        mItemList.add(item);
    }

    /**
     * Linear scan with exact, case-sensitive equality; the first duplicate wins, null when absent.
     */
    public LanguageItem getItem(String message) {
        for (LanguageItem item : mItemList) {
            if (item.getOrgMsg().equals(message))
                return item;
        }
        return null;
    }
}
