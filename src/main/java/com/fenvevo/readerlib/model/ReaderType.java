/*
 * Reader families, each paired with the short lowercase name that getName returns.
 */
package com.fenvevo.readerlib.model;

/**
 * The reader family.
 */
public enum ReaderType {
    CHIPSIG("chipsig"),
    PINPLUS_GMX("pinplus"),
    PINPLUS_AIR("air"),
    PAX_STONE_READER("pax_stone");

    private final String mName;

    ReaderType(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
