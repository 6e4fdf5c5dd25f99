/*
 * Holds one server reply: screens, readers, payment types, EMV error texts, a total, the screen to
 * show and the last transaction. Screens are also indexed by ref in a map that getScreen or
 * getScreenMap builds lazily on first use.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RpcResult {
    private Map<String, String> mEmvErrors;
    private Notification mNotificationUnmatchedReader;
    private Map<String, Integer> mPaymentTypes;
    private Map<String, Screen> mScreenMap;
    private List<Screen> mScreens;
    private List<Reader> mReaders;
    private Integer mTotal;
    private String mShowScreen;
    private LastTransaction mLastTransaction;

    public Map<String, Integer> getPaymentTypes() {
        return mPaymentTypes;
    }

    public List<Screen> getScreens() {
        return mScreens;
    }

    /**
     * Returns null for a ref not present in the screen list.
     */
    public Screen getScreen(String key) {
        if (mScreenMap == null) {
            initScreenMap();
        }

        return mScreenMap.get(key);
    }

    public Map<String, Screen> getScreenMap() {
        if (mScreenMap == null) {
            initScreenMap();
        }

        return mScreenMap;
    }

    /**
     * Built once and kept. A null screen list yields an empty map, and when two screens share a
     * ref the later one stays in the map.
     */
    private void initScreenMap() {
        mScreenMap = new HashMap<>();
        if (mScreens == null) {
            return;
        }
        for (Screen screen : mScreens) {
            mScreenMap.put(screen.getRef(), screen);
        }
    }

    public String getShowScreen() {
        return mShowScreen;
    }

    public List<Reader> getReaders() {
        return mReaders;
    }

    public void setReaders(List<Reader> readers) {
        mReaders = readers;
    }

    public Integer getTotal() {
        return mTotal;
    }

    public Notification getNotificationUnmatchedReader() {
        return mNotificationUnmatchedReader;
    }

    public Map<String, String> getEmvErrors() {
        return mEmvErrors;
    }

    public LastTransaction getLastTransaction() {
        return mLastTransaction;
    }

    @Override
    public String toString() {
        return String.format("RpcResult{show_screen=%s}", mShowScreen);
    }
}
