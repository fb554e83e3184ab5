package com.dn.forefront2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Decoding runs in the constructor through native code, which passes samples back through
 * writeAudioData.
 */
public class AudioDecoder {

    String sourcePath, destPath;
    FileOutputStream fos = null;

    static {
        // The native library must load before any decodeAudio call, which is why this is done in a
        // static block.
        System.loadLibrary("music");
    }

    public AudioDecoder(String sourcePath, String destPath) throws IOException {
        this.sourcePath = sourcePath;
        this.destPath = destPath;

        // If the output cannot be opened or written, the constructor throws.
        fos = new FileOutputStream(new File(this.destPath));
        try {
            // Runs synchronously, so the constructor blocks until decoding ends.
            decodeAudio(this.sourcePath);
        } finally {
            fos.close();
        }
    }

    /*
     * Converts a short array to a byte array, two little-endian bytes per value.
     */
    private byte[] shortArrayToByteArray(short[] source) {
        byte[] dataBytes = new byte[source.length * 2];

        int i, j;
        j = 0;

        for (i = 0; i < source.length; i++) {
            dataBytes[j] = (byte) (source[i] & 0xff);
            // This writes the high byte second; for example, 0x1234 becomes 0x34 then 0x12.
            dataBytes[j + 1] = (byte) ((source[i] >> 8) & 0xff);
            j += 2;
        }
        return dataBytes;
    }

    /*
     * Writes audio samples to the output file.
     */
    public void writeAudioData(short [] audioData) throws IOException {
        fos.write(shortArrayToByteArray(audioData));
    }

    /*
     * Native audio decoder.
     */
    private native void decodeAudio(String sourcePath) throws IOException;
}
