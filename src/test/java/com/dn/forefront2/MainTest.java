/*
 * Tests the standalone PCM mixer Main by running it in a separate JVM. The working folder is a
 * temporary one holding a.pcm and b.pcm, and the test reads back the c.pcm the mixer writes. Every
 * file is raw 16-bit little-endian samples. write packs ints into that form, and mix starts the
 * process, requires exit code 0 and unpacks the output.
 */
package com.dn.forefront2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * The PCM mixer, run as its users run it: in a folder that holds a.pcm and b.pcm.
 */
public class MainTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void mixesTheAverageOfTwoFilesClippedToTheShorter() throws Exception {
        write("a.pcm", 1000, -2000, 30000, 5);
        write("b.pcm", 3000, 2000, 30000);
        // a has four samples and b three, so the output has three: (1000+3000)/2 = 2000,
        // (-2000+2000)/2 = 0 and (30000+30000)/2 = 30000. The last needs the sum kept wider than
        // 16 bits, since 60000 does not fit a short.
        assertArrayEquals(new short[]{2000, 0, 30000}, mix());
    }

    @Test
    public void leavesOutAHalfSampleAtTheEnd() throws Exception {
        write("a.pcm", 1000, -2000);
        // b is written raw as three bytes: one whole sample plus a lone trailing byte, which must
        // not become a sample.
        Files.write(new File(folder.getRoot(), "b.pcm").toPath(), new byte[]{(byte) 0xB8, 0x0B, 1});
        assertArrayEquals(new short[]{2000}, mix());
    }

    private short[] mix() throws Exception {
        // The classpath is the folder or jar that Main was loaded from, so the child process runs
        // the same compiled classes.
        String classes = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        Process main = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classes,
                "com.dn.forefront2.Main").directory(folder.getRoot()).start();
        // waitFor blocks until the child exits and returns its exit code.
        assertEquals(0, main.waitFor());

        ByteBuffer mixed = ByteBuffer.wrap(Files.readAllBytes(new File(folder.getRoot(), "c.pcm").toPath()))
                .order(ByteOrder.LITTLE_ENDIAN);
        // Two bytes per sample; an odd trailing byte would be left out.
        short[] samples = new short[mixed.remaining() / 2];
        mixed.asShortBuffer().get(samples);
        return samples;
    }

    private void write(String name, int... samples) throws Exception {
        ByteBuffer bytes = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int sample : samples)
            bytes.putShort((short) sample);
        Files.write(new File(folder.getRoot(), name).toPath(), bytes.array());
    }
}
