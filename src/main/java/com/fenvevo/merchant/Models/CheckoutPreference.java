/*
 * Describes one checkout option by id, title and a list of keyword strings, and derives the card
 * reader type from those keywords. getReaderType checks the keywords through the three includes
 * methods in a fixed priority order, falling back to CHIPSIG when none match.
 */
package com.fenvevo.merchant.Models;

import com.fenvevo.readerlib.model.ReaderType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CheckoutPreference {

    private static final String KEYWORD_PAX_STONE = "pax-stone";
    public static final String KEYWORD_PIN_PLUS = "pin+";
    private static final String KEYWORD_AIR = "air";

    private int mId;
    private String mTitle;
    private Map<String, String> mImages;
    private List<String> mKeywords;

    /**
     * Leaves every field null, so the includes methods guard against null keywords.
     */
    private CheckoutPreference() {
    }

    public CheckoutPreference(int id, String title, String... keywords) {
        this.mId = id;
        this.mTitle = title;
        // Arrays.asList gives a fixed-size list backed by the varargs array, so add or remove on
        // the returned list throws UnsupportedOperationException.
        this.mKeywords = Arrays.asList(keywords);
    }

    public int getId() {
        return mId;
    }

    public List<String> getKeywords() {
        return mKeywords;
    }

    public String getTitle() {
        return mTitle;
    }

    public Map<String, String> getImages() {
        return mImages;
    }

    /**
     * The order of checks sets the priority: keywords containing both "pin+" and "air" yield
     * PINPLUS_GMX, not PINPLUS_AIR; null or unmatched keywords yield CHIPSIG.
     */
    public ReaderType getReaderType() {
        if (includesPinPlusGmx()) {
            return ReaderType.PINPLUS_GMX;
        }

        if (includesPinPlusAir()) {
            return ReaderType.PINPLUS_AIR;
        }

        if (includesPaxStoneReader()) {
            return ReaderType.PAX_STONE_READER;
        }

        return ReaderType.CHIPSIG;
    }

    public boolean includesPinPlusGmx() {
        // List.contains uses exact, case-sensitive equality, so "PIN+" or " pin+" does not match.
        return mKeywords != null && mKeywords.contains(KEYWORD_PIN_PLUS);
    }

    public boolean includesPinPlusAir() {
        return mKeywords != null && mKeywords.contains(KEYWORD_AIR);
    }

    public boolean includesPaxStoneReader() {
        return mKeywords != null && mKeywords.contains(KEYWORD_PAX_STONE);
    }
}
