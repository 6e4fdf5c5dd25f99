package com.fenvevo.readerlib.model;

/**
 * Commands queued to the reader threads (the first six for Datecs readers, the others for PIN+ readers).
 */
public enum ReaderCommandType {
    /**
     * The doc comment's split into the first six and the rest depends on this order.
     */
    StopReader,
    ProcessMessage,
    EnterProtectedMode,
    WaitForCard,
    GetCardInfo,
    UpdateFirmware,
    DeviceInfo,
    SetComParams,
    CardStatus,
    InitTransaction,
    DisplayTextPleaseWait,
    Echo,
    PrepareFileLoad,
    LoadFile,
    LeaveProtectedModeUnencrypted
}
