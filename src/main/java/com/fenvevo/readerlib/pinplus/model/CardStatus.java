/*
 * Decodes a card-status reply from fixed positions in a byte array: bytes 6 and 7 hold the command
 * status and byte 8 a bit field of card flags, all evaluated once in the constructor. The setters
 * let callers override the two status flags afterwards.
 */
package com.fenvevo.readerlib.pinplus.model;

import com.fenvevo.readerlib.pinplus.util.Utils;

/**
 * Wrapper class for Card Status response.
 */

public class CardStatus {

    /**
     * These are absolute indices into the array passed to the constructor, which must therefore
     * hold at least nine bytes.
     */
    public static final int COMMAND_STATUS_BYTE_ONE_POSITION = 6;
    public static final int COMMAND_STATUS_BYTE_TWO_POSITION = 7;
    public static final int CARD_STATUS_BYTE_ONE_POSITION = 8;

    private boolean mCardMute;
    private boolean mResponseStatusOk;
    private boolean mChipCardAvailable;
    private boolean mChipSource;
    private boolean mMagneticStripeSource;

    @SuppressWarnings("unused")
    private boolean mTrack1Available;
    @SuppressWarnings("unused")
    private boolean mTrack2Available;
    @SuppressWarnings("unused")
    private boolean mTrack3Available;
    /**
     * Bit masks for card status byte 8; the constructor tests the card-available, chip-source and
     * magnetic-stripe bits.
     */
    private int mCardAvailableMask = 0x01;
    private int mTrack3AvailableMask = 0x04;
    private int mTrack2AvailableMask = 0x08;
    private int mTrack1AvailableMask = 0x10;
    private int mChipSourceMask = 0x40;
    private int mMagneticStripeSourceMask = 0x80;

    public CardStatus(byte[] payload) {
        // Status counts as OK only when both status bytes are zero.
        if (payload[COMMAND_STATUS_BYTE_ONE_POSITION] == 0 && payload[COMMAND_STATUS_BYTE_TWO_POSITION] == 0) {
            mResponseStatusOk = true;
        } else {
            mResponseStatusOk = false;
        }

        // test if mute card was detected
        if ((Utils.unsignedByte(payload[COMMAND_STATUS_BYTE_ONE_POSITION]) == 0xFF) && (Utils.unsignedByte(payload[COMMAND_STATUS_BYTE_TWO_POSITION]) == 0xD5)) {
            mCardMute = true;
        } else {
            mCardMute = false;
        }

        // The byte is sign-extended, but each mask has only low bits set, so the test still works:
        // for 0x41, chip card available and chip source are true and magnetic stripe is false.
        mChipCardAvailable = (payload[CARD_STATUS_BYTE_ONE_POSITION] & mCardAvailableMask) == mCardAvailableMask;
        mChipSource = (payload[CARD_STATUS_BYTE_ONE_POSITION] & mChipSourceMask) == mChipSourceMask;
        mMagneticStripeSource = (payload[CARD_STATUS_BYTE_ONE_POSITION] & mMagneticStripeSourceMask) == mMagneticStripeSourceMask;
    }

    public boolean isChipCardAvailable() {
        return mChipCardAvailable;
    }

    public boolean isChipSource() {
        return mChipSource;
    }

    public boolean isMagneticStripeSource() {
        return mMagneticStripeSource;
    }

    public boolean isResponseStatusOk() {
        return mResponseStatusOk;
    }

    /**
     * Overwrites the flag derived in the constructor.
     */
    public void setResponseStatusOk(boolean responseStatusOk) {
        mResponseStatusOk = responseStatusOk;
    }

    public boolean isCardMute() {
        return mCardMute;
    }

    public void setCardMute(boolean muteCard) {
        mCardMute = muteCard;
    }

    @Override
    public String toString() {
        return "CardStatus{" +
                "mResponseStatusOk=" + mResponseStatusOk +
                ", mChipCardAvailable=" + mChipCardAvailable +
                ", mMagneticStripeSource=" + mMagneticStripeSource +
                ", mChipSource=" + mChipSource +
                ", mTrack1Available=" + mTrack1Available +
                ", mTrack2Available=" + mTrack2Available +
                ", mTrack3Available=" + mTrack3Available +
                ", mCardMute=" + mCardMute +
                ", mCardAvailableMask=" + mCardAvailableMask +
                ", mTrack3AvailableMask=" + mTrack3AvailableMask +
                ", mTrack2AvailableMask=" + mTrack2AvailableMask +
                ", mTrack1AvailableMask=" + mTrack1AvailableMask +
                ", mChipSourceMask=" + mChipSourceMask +
                ", mMagneticStripeSourceMask=" + mMagneticStripeSourceMask +
                '}';
    }
}
