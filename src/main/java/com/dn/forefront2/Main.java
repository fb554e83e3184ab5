/*
 * Mixes two raw 16-bit little-endian PCM files, a.pcm and b.pcm in the working directory, into
 * c.pcm by averaging them sample by sample. The constructor does all the work in order: it deletes
 * the old output, reads both inputs whole into memory, converts bytes to samples, averages over
 * the shorter length, and writes the result back as bytes. Any failure is printed to standard
 * output.
 */
package com.dn.forefront2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class Main {

    public Main(){

        try {

            File file1 = new File("a.pcm");
            File file2 = new File("b.pcm");
            File file3 = new File("c.pcm");
            // Deleted first, so a run that fails while reading leaves no c.pcm behind.
            file3.delete();

            // A missing or unreadable input gives null here. The conversion then throws, and the
            // catch below prints the error.
            byte[] bytes1 = copyFileToArray(file1);
            byte[] bytes2 = copyFileToArray(file2);

            short[] shorts1 = byteArrayToShortArray(bytes1);
            short[] shorts2 = byteArrayToShortArray(bytes2);

            // The mix is as long as the shorter input: 1000 and 800 samples give 800, and the
            // longer file's tail is dropped.
            int bufferSize = 0;
            if (shorts1.length > shorts2.length) bufferSize = shorts2.length;
            else bufferSize = shorts1.length;

            short[] buffer = new short[bufferSize];

            // Mix the two tracks by averaging their samples
            for (int i=0; i<buffer.length; i++){

                int value1 = shorts1[i];
                int value2 = shorts2[i];

                // The sum is taken in int: 30000 + 30000 = 60000 would overflow a short, and
                // halving gives 30000. Division truncates toward zero, so -3 becomes -1.
                int added = value1 + value2;
                buffer[i] = (short)(added/2);
            }

            saveShortArrayToFile(buffer);

        }
        catch (Exception exp){
            System.out.println("Exception: " + exp.getMessage());
        }

    }

    /**
     * Reads little-endian 16-bit samples, low byte first: the bytes 0x34, 0x12 become 0x1234. A
     * last odd byte, half a sample, is left out.
     */
    private short[] byteArrayToShortArray(byte[] data){

        short[] shorts = new short[data.length/2];

        int index = 0;
        for (int i=0; i+1<data.length; i+=2){

            // Masking with 0xFF stops sign extension; without it, byte 0x80 would read as -128 and
            // smear ones into the high bits.
            short value = (short)((data[i+1] & 0xFF) << Byte.SIZE | (data[i] & 0xFF));
            shorts[index++] = value;
        }

        return shorts;
    }

    /**
     * The inverse of byteArrayToShortArray, low byte first: 0x1234 gives 0x34, 0x12, and -2
     * (0xFFFE) gives 0xFE, 0xFF.
     */
    private byte[] shortArrayToByteArray(short[] shorts){

        byte[] bytes = new byte[shorts.length*2];

        int index = 0;
        for (int i=0; i<shorts.length; i++){

            short shortValue = shorts[i];

            bytes[index] = (byte)(shortValue & 0xFF);

            bytes[index + 1] = (byte)((shortValue >> Byte.SIZE) & 0xFF);

            index += 2;
        }

        return bytes;
    }

    public static void main(String[] args) {
        new Main();
    }

    /**
     * Copies the given bytes into c.pcm in chunks of 8192 bytes, replacing any existing file.
     */
    private void saveByteArrayToFile(byte[] buffer){

        try {

            ByteArrayInputStream inputStream = new ByteArrayInputStream(buffer);
            FileOutputStream outputStream = new FileOutputStream(new File("c.pcm"));
            byte[] buff = new byte[8192];
            while (true) {

                int read = inputStream.read(buff);
                if (read <= 0)
                    break;

                outputStream.write(buff, 0, read);
            }
            outputStream.flush();
            outputStream.close();

        }catch (Exception exp){
            System.out.println("Exception: " + exp.getMessage());
        }
    }

    /**
     * Always writes to c.pcm and overwrites any existing file. A write error is reported as the
     * constructor reports the others.
     */
    private void saveShortArrayToFile(short[] shortBuffer){

        byte[] buffer = shortArrayToByteArray(shortBuffer);

        try {

            ByteArrayInputStream inputStream = new ByteArrayInputStream(buffer);
            FileOutputStream outputStream = new FileOutputStream(new File("c.pcm"));
            byte[] buff = new byte[8192];
            while (true) {

                int read = inputStream.read(buff);
                if (read <= 0)
                    break;

                outputStream.write(buff, 0, read);
            }
            outputStream.flush();
            outputStream.close();

        }catch (Exception exp){
            System.out.println("Exception: " + exp.getMessage());
        }
    }

    /**
     * Returns the whole file's bytes, or null on any exception. An empty file gives an empty
     * array.
     */
    private byte[] copyFileToArray(File file){

        try {

            FileInputStream inputStream = new FileInputStream(file);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            while (true){

                int read = inputStream.read(buffer);
                if (read <= 0)
                    break;

                outputStream.write(buffer, 0, read);
            }

            outputStream.flush();

            inputStream.close();

            byte[] bytes = outputStream.toByteArray();
            return bytes;
        }
        catch (Exception ignored){}

        return null;
    }

}
