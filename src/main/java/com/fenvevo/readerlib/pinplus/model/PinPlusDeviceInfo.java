/*
 * Parses a device-info reply into its individual fields. The constructor keeps the ReaderResponse
 * and parses its bytes. Input of at least 11 bytes is framed if it does not start with STX,
 * protected frames are rejected, and the ETX position is checked. The bytes between the status
 * word and the CRC are then parsed as TLV objects, and each known tag from 0xC1 to 0xCE fills one
 * field; absent tags leave their field null. getCardReaderDeviceInfo later turns the stored fields
 * into a CardReaderDeviceInfo for the given reader parameters.
 */
package com.fenvevo.readerlib.pinplus.model;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.pinplus.util.PinPlusUtils;
import com.fenvevo.readerlib.pinplus.util.Utils;
import com.fenvevo.readerlib.utils.tlv.Parser;
import com.fenvevo.readerlib.utils.tlv.TlvObj;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

/**
 * Wrapper class for response of get device info command.
 */
public class PinPlusDeviceInfo {

    /**
     * Eight bytes in front of the TLV data plus CRC and ETX add up to 11, so a framed message of
     * exactly this length carries no TLV data at all.
     */
    private static final int MIN_MESSAGE_LENGTH = 11;

    /**
     * Tag values as returned by TlvObj.getTagAsInteger; each one maps to a single field in
     * parseMessage.
     */
    private static final int C1_TAG = 0xc1;
    private static final int C2_TAG = 0xc2;
    private static final int C3_TAG = 0xc3;
    private static final int C4_TAG = 0xc4;
    private static final int C5_TAG = 0xc5;
    private static final int C6_TAG = 0xc6;
    private static final int C7_TAG = 0xc7;
    private static final int C8_TAG = 0xc8;
    private static final int C9_TAG = 0xc9;
    private static final int CA_TAG = 0xca;
    private static final int CB_TAG = 0xcb;
    private static final int CC_TAG = 0xcc;
    private static final int CD_TAG = 0xcd;
    private static final int CE_TAG = 0xce;

    /**
     * Raw TLV values, each null until its tag appears in the reply.
     */
    private byte[] mAutomaticPowerOffTimeout;
    private byte[] mBaseFirmwareVersion;
    private byte[] mBatteryState;
    private byte[] mLinkModuleState;
    private byte[] mDisplayTextVersion;
    private byte[] mEmvCfg;
    private byte[] mEmvl1KernelVersion;
    private byte[] mEmvl2KernelVersion;
    private byte[] mAtmelSerialNumber;
    private byte[] mMaxPayloadSize;
    private String mPartNumber;
    private byte[] mSvppSoftwareVersion;
    private byte[] mTerminalSerialNumber;
    private byte[] mTrxState;

    private final ReaderResponse mReaderResponse;

    public PinPlusDeviceInfo(ReaderResponse readerResponse) throws PinPlusParseErrorException {
        mReaderResponse = readerResponse;
        parseMessage(readerResponse.getBytes());
    }

    private void parseMessage(byte[] message) {
        // This check runs on the input before any frame is added.
        if (message.length < MIN_MESSAGE_LENGTH){
            throw new PinPlusParseErrorException("Message too short to have meaningful information", message);
        }
        byte[] framedMessage = message;
        // Whether to add a frame is decided by the first byte alone, unlike BaseMessage, where the
        // caller states it.
        if (message[0] != BaseMessage.STX) {
            framedMessage = Utils.addFrame(message);
        }
        // Only unprotected frames are accepted, so all offsets below assume no crypto header or
        // MAC.
        if (Utils.isProtected(framedMessage, true)) {
            throw new PinPlusParseErrorException("Cannot parse protected message", framedMessage);
        }
        int length = Utils.getPayloadLengthForFramedMessageFromHeader(framedMessage);
        // Only the ETX position is validated here; the CRC is not recomputed.
        if (!BaseMessage.checkLengthAndETX(framedMessage, length, false)) {
            throw new PinPlusParseErrorException("Length mismatch. Expected ETX at : "
                    + (BaseMessage.STX_LENGTH
                    + BaseMessage.HEADER_LENGTH
                    + length
                    + BaseMessage.CRC16_LENGTH), framedMessage);
        }

        // Worked example: a 13-byte frame with header length 6 loses 8 bytes in front and 3 at the
        // end, leaving the TLV data at original indices 8 and 9.
        byte[] tlvBytes = stripHeader(framedMessage);
        tlvBytes = stripPostfix(tlvBytes);

        // With no TLV data every field stays null and the TLV parser is not called.
        if (tlvBytes.length == 0) {
            return;
        }

        final List<TlvObj> tlvs = Parser.parse(tlvBytes);

        // Tags are applied in order, so a tag that appears twice keeps its last value; unknown
        // tags are skipped.
        for (final TlvObj tlv : tlvs) {
            final int tag = tlv.getTagAsInteger();
            switch (tag) {
                case C1_TAG:
                    mSvppSoftwareVersion = tlv.getValueBytes();
                    break;
                case C2_TAG:
                    mEmvl1KernelVersion = tlv.getValueBytes();
                    break;
                case C3_TAG:
                    mEmvl2KernelVersion = tlv.getValueBytes();
                    break;
                case C4_TAG:
                    mEmvCfg = tlv.getValueBytes();
                    break;
                case C5_TAG:
                    mAtmelSerialNumber = tlv.getValueBytes();
                    break;
                case C6_TAG:
                    // If the charset is unsupported, the part number stays null and parsing
                    // continues with the next tag.
                    try {
                        mPartNumber = new String(tlv.getValueBytes(), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        Log.e("Charset UTF-8 not supported");
                    }
                    break;
                case C7_TAG:
                    mTerminalSerialNumber = tlv.getValueBytes();
                    break;
                case C8_TAG:
                    mDisplayTextVersion = tlv.getValueBytes();
                    break;
                case C9_TAG:
                    mTrxState = tlv.getValueBytes();
                    break;
                case CA_TAG:
                    mMaxPayloadSize = tlv.getValueBytes();
                    break;
                case CB_TAG:
                    mLinkModuleState = tlv.getValueBytes();
                    break;
                case CC_TAG:
                    mBatteryState = tlv.getValueBytes();
                    break;
                case CD_TAG:
                    mAutomaticPowerOffTimeout = tlv.getValueBytes();
                    break;
                case CE_TAG:
                    mBaseFirmwareVersion = tlv.getValueBytes();
                    break;
                default:
                    // Ignore other tags
                    break;
            }
        }
    }

    /**
     * Skips 8 bytes in total, so the result starts at index 8 of the framed message.
     */
    private static byte[] stripHeader(byte[] message) {
        // frame start, header, module id, command id and the two command status bytes
        return Arrays.copyOfRange(message, BaseMessage.STX_LENGTH
                + BaseMessage.HEADER_LENGTH +
                BaseMessage.MODULE_ID_LENGTH +
                BaseMessage.COMMAND_ID_LENGTH +
                2,
                message.length);
    }

    private static byte[] stripPostfix(byte[] message) {
        // Drops the last three bytes, the CRC and ETX, counting from the end of the array rather
        // than from the header length.
        return Arrays.copyOfRange(message, 0, message.length - BaseMessage.CRC16_LENGTH - BaseMessage.ETX_LENGTH);
    }

    public byte[] getSvppSoftwareVersion() {
        return mSvppSoftwareVersion;
    }

    public byte[] getEmvl1KernelVersion() {
        return mEmvl1KernelVersion;
    }

    public byte[] getEmvl2KernelVersion() {
        return mEmvl2KernelVersion;
    }

    public byte[] getEmvCfg() {
        return mEmvCfg;
    }

    public byte[] getAtmelSerialNumber() {
        return mAtmelSerialNumber;
    }

    public String getPartNumber() {
        return mPartNumber;
    }

    public byte[] getTerminalSerialNumber() {
        return mTerminalSerialNumber;
    }

    public byte[] getDisplayTextVersion() {
        return mDisplayTextVersion;
    }

    public byte[] getTrxState() {
        return mTrxState;
    }

    public byte[] getMaxPayloadSize() {
        return mMaxPayloadSize;
    }

    public byte[] getLinkModuleState() {
        return mLinkModuleState;
    }

    public byte[] getAutomaticPowerOffTimeout() {
        return mAutomaticPowerOffTimeout;
    }

    /**
     * Returns -1 when no battery tag was received or its value is empty; otherwise it returns the
     * first value byte as a signed Java byte, so values up to 127 come through unchanged.
     */
    public int getBatteryStatePercent() {
        if (mBatteryState == null || mBatteryState.length <= 0) {
            return -1;
        } else {
            return mBatteryState[0];
        }
    }

    /**
     * Reader name and base firmware version depend on the reader type: PINPLUS_AIR gets "air" and
     * a version parsed from tag 0xCE, and every other type gets "pin+" and null.
     */
    public CardReaderDeviceInfo getCardReaderDeviceInfo(ReaderParameters readerParameters) throws PinPlusParseErrorException {
        final String readerName;
        if (readerParameters.getReaderType() == ReaderType.PINPLUS_AIR) {
            readerName = "air";
        } else {
            readerName = "pin+";
        }
        final Integer baseFirmwareVersion;
        if (readerParameters.getReaderType() == ReaderType.PINPLUS_AIR) {
            baseFirmwareVersion = PinPlusUtils.getFirmwareVersionInteger(mBaseFirmwareVersion);
        } else {
            baseFirmwareVersion = null;
        }

        // Serial number and both forms of the software version come from tags 0xC7 and 0xC1,
        // converted through PinPlusUtils.
        return new CardReaderDeviceInfo(CardReaderDevice.DeviceId.ID_PINPLUS, getBatteryStatePercent(),
                PinPlusUtils.getSerialNumberAsString(mTerminalSerialNumber),
                PinPlusUtils.getFirmwareVersionAsString(mSvppSoftwareVersion),
                PinPlusUtils.getFirmwareVersionInteger(mSvppSoftwareVersion),
                baseFirmwareVersion, readerName, readerParameters.getReaderType(), readerParameters.getConnectionMode());

    }

    public ReaderResponse getReaderResponse() {
        return mReaderResponse;
    }

    /**
     * True only when the link module state is present, non-empty and its first byte is 0.
     */
    public boolean isBornDevice() {
        return mLinkModuleState != null && mLinkModuleState.length > 0 && mLinkModuleState[0] == 0x00;
    }

    @Override
    public String toString() {
        // Software and base firmware versions are printed in integer form, and the other fields as
        // raw byte lists.
        return "PinPlusDeviceInfo{" +
                "mSvppSoftwareVersion=" + PinPlusUtils.getFirmwareVersionInteger(mSvppSoftwareVersion) +
                ", mBaseFirmwareVersion=" + PinPlusUtils.getFirmwareVersionInteger(mBaseFirmwareVersion) +
                ", mEmvl1KernelVersion=" + Arrays.toString(mEmvl1KernelVersion) +
                ", mEmvl2KernelVersion=" + Arrays.toString(mEmvl2KernelVersion) +
                ", mEmvCfg=" + Arrays.toString(mEmvCfg) +
                ", mAtmelSerialNumber=" + Arrays.toString(mAtmelSerialNumber) +
                ", mPartNumber='" + mPartNumber + '\'' +
                ", mTerminalSerialNumber=" + Arrays.toString(mTerminalSerialNumber) +
                ", mDisplayTextVersion=" + Arrays.toString(mDisplayTextVersion) +
                ", mTrxState=" + Arrays.toString(mTrxState) +
                ", mMaxPayloadSize=" + Arrays.toString(mMaxPayloadSize) +
                ", mLinkModuleState=" + Arrays.toString(mLinkModuleState) +
                ", mBatteryState=" + Arrays.toString(mBatteryState) +
                ", mAutomaticPowerOffTimeout=" + Arrays.toString(mAutomaticPowerOffTimeout) +
                ", mReaderResponse=" + mReaderResponse +
                '}';
    }
}
