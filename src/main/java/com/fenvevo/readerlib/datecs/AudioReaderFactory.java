package com.fenvevo.readerlib.datecs;

import com.datecs.audioreader.AudioReader;

import java.io.IOException;

/**
 * Creates the Datecs reader on the audio jack.
 */
public interface AudioReaderFactory {
    /**
     * May fail with IOException, which callers must handle.
     */
    AudioReader getReader() throws IOException;
}
