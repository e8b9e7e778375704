/*
 * Writes the remaining bytes of ByteBuffers to a fixed file on external storage, dumping only one
 * frame before closing the stream. createNewDataStream must run first to delete any old file and
 * open a fresh append stream. Before that, and after closing, writes are logged but dropped
 * because encRaw is null. storedFrames counts dumped frames and blocks further writes once it
 * reaches one.
 */
package com.velnotra.sshare.core.util;

import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public
class YuvUtils
{
    private final String encRawPath = "/sdcard/sshare/enc_264.raw";
    private FileOutputStream encRaw;
    private int storedFrames = 0;

    private void createNewDataStream() {
        File streamFile = new File(encRawPath);
        if (streamFile.exists() && streamFile.isFile()) {
            streamFile.delete();
        }
        try {
            // If createNewFile returns false, encRaw is left unchanged, so it may stay null and
            // later writes are skipped.
            if (streamFile.createNewFile() == true) {
                encRaw = new FileOutputStream(streamFile, true);
            }
        } catch (IOException e) {
            Logger.e(e.getMessage());
        }
    }

    private void closeDataStream() {
        try {
            if (encRaw != null) {
                encRaw.close();
            }
            // Clearing encRaw turns later writes into no-ops rather than writes to a closed
            // stream.
            encRaw = null;
        } catch (IOException e) {
            Logger.e(e.getMessage());
        }
    }

    private void writeDataStream(ByteBuffer encData, boolean endOfStream) {
        try {
            byte[] tmpData = new byte[encData.remaining()];
            // This get consumes the buffer: its position moves to its limit, so the caller sees it
            // drained.
            encData.get(tmpData);

            Logger.d("AVWM putImage size "+tmpData.length);
            if (encRaw != null) {
                encRaw.write(tmpData);
            }
        } catch (IOException e) {
            Logger.e(e.getMessage());
        }
    }


    private void storeYuv(ByteBuffer yuvBuffer) {
        if(yuvBuffer == null)
        {
            return;
        }

        // Only the first frame is dumped, then the stream is closed
        if(storedFrames < 1) {
            writeDataStream(yuvBuffer, false);
            ++storedFrames;
            if(storedFrames == 1) {
                closeDataStream();
            }
        }
    }
}
