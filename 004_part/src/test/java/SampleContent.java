import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Writes the binary sample files beside the text ones in target/test-classes: the branding pack,
 * the skin images and the smart images of the tour. The magic strings are taken from the viewer's
 * own classes, so the files always carry what the readers check.
 */
class SampleContent {

    /**
     * Relative to the working directory, the build's test class folder when run from the project
     * root.
     */
    static final File DIR = new File("target/test-classes");

    /** The string constant of the class that ends with the given text. */
    static String constant(Class<?> owner, String suffix) throws IOException {
        byte[] code;
        // The bare class name works because these classes have no package.
        try (InputStream in = owner.getResourceAsStream(owner.getName() + ".class")) {
            code = in.readAllBytes();
        }
        // ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets. Constants
        // with multi-byte UTF-8 would come out as several chars.
        String text = new String(code, StandardCharsets.ISO_8859_1);
        int end = text.indexOf(suffix) + suffix.length();
        // a UTF-8 constant is tag 1, a two-byte length, then the bytes
        for (int start = end - 1; start >= 3; start--)
            if (code[start - 3] == 1 && ((code[start - 2] & 0xff) << 8 | (code[start - 1] & 0xff)) == end - start)
                return text.substring(start, end);
        throw new IOException("no constant ending with " + suffix);
    }

    static byte[] le(int value) {
        // For example, 11 gives 0B 00 00 00.
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    static byte[] image(String format, int width, int height, Color... bands) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        for (int i = 0; i < bands.length; i++) {
            g.setColor(bands[i]);
            // Equal vertical stripes, each one pixel wider to cover rounding. For 262 pixels in 4
            // bands, the stripes start at 0, 65, 131 and 196, each 66 wide.
            g.fillRect(width * i / bands.length, 0, width / bands.length + 1, height);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /** A branding pack of the given entries; a wrong checksum when broken is set. */
    static byte[] brandingPack(Map<String, byte[]> entries, boolean broken) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            byte[] name = e.getKey().getBytes(StandardCharsets.ISO_8859_1);
            out.write(le(name.length));
            out.write(name);
            out.write(le(e.getValue().length));
            out.write(e.getValue());
        }
        // The size of everything written so far, including the leading zero byte.
        out.write(le(out.size()));
        out.write("Splash pack".getBytes(StandardCharsets.ISO_8859_1));
        // 11 is the length of "Splash pack".
        out.write(le(11));
        out.write(constant(SplashScreenLoader.class, " PACKED OBJECT TAIL").getBytes(StandardCharsets.ISO_8859_1));
        byte[] body = out.toByteArray();
        byte[] sum = new byte[16];
        // The checksum XORs byte i of the body into slot i % 16.
        for (int i = 0; i < body.length; i++)
            sum[i % 16] ^= body[i];
        if (broken)
            sum[0] ^= 1;
        out.write(sum);
        return out.toByteArray();
    }

    /** An image followed by the smart trailer: its width and height extents. */
    static byte[] smartImage(byte[] image, float extentX, float extentY) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(image);
        // Four zero bytes, then the magic, the two little-endian float extents and a closing zero
        // byte.
        out.write(new byte[4]);
        out.write(constant(SmartPanoramaImage.class, " Smart Panorama").getBytes(StandardCharsets.ISO_8859_1));
        out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putFloat(extentX).putFloat(extentY).array());
        out.write(0);
        return out.toByteArray();
    }

    static ByteBuffer little(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** A known tone: 1000 samples of a sine of amplitude 3000. */
    static short[] tone() {
        short[] samples = new short[1000];
        for (int i = 0; i < samples.length; i++)
            samples[i] = (short) (3000 * Math.sin(i / 5.0));
        return samples;
    }

    /** One coded sound block: the bit-plane offset 3, then the samples in rows of four. */
    static byte[] soundBlock(short[] samples) {
        // 1000 samples make 250 rows of four. The length must be a multiple of four, or the copy
        // runs past the last row.
        short[][] rows = new short[samples.length / 4][4];
        for (int i = 0; i < samples.length; i++)
            rows[i / 4][i % 4] = samples[i];
        byte[] coded = BitPlaneWriter.encode(rows, 3);
        byte[] block = new byte[coded.length + 1];
        // The first byte holds the same offset 3 passed to the encoder.
        block[0] = 3;
        System.arraycopy(coded, 0, block, 1, coded.length);
        return block;
    }

    /**
     * A 3DV sound of 8 kHz mono 16-bit samples: the tone in blocks of 1000. truncated drops the
     * last block.
     */
    static byte[] sound(String magic, int blocks, boolean truncated) {
        byte[] block = soundBlock(tone());
        // 64 bytes cover the header; each block needs 2 bytes of length plus its data. The array
        // is trimmed to what was written.
        ByteBuffer b = little(64 + blocks * (block.length + 2));
        // 128000 is 8000 × 16. The total sample count covers all blocks even when one is dropped,
        // so truncation can be detected.
        b.put(magic.getBytes(StandardCharsets.ISO_8859_1)).put((byte) 16).putInt(8000).put((byte) 1).put((byte) 2)
                .putInt(128000).putInt(1000).putInt(0).putInt(blocks * 1000).put("DATA".getBytes(StandardCharsets.ISO_8859_1));
        for (int i = 0; i < (truncated ? blocks - 1 : blocks); i++)
            b.putShort((short) block.length).put(block);
        return Arrays.copyOf(b.array(), b.position());
    }

    /**
     * An RBV video of 32x32 frames without sound, 200 ms apart, in 8x8 blocks over two wavelet
     * levels; every block is an empty run, so each frame decodes to flat grey.
     */
    static byte[] video(int frames) {
        // 1034 bytes per frame: a 4-byte time, a 4-byte size, 2 bytes and 1024 zero bytes.
        ByteBuffer b = little(64 + frames * 1034);
        // The total duration is frames × 200, so 1000 for 5 frames.
        b.putInt(FrameHeader.fourCC('R', 'B', 'V', ' ')).put((byte) 1).putShort((short) 32).putInt(frames * 200).putShort((short) 32);
        // output, decoded and plane sizes, block modes, block size, levels, depth, quantizer
        b.putShort((short) 32).putShort((short) 32).putShort((short) 32).putShort((short) 32).put((byte) 0).putInt(frames)
                .putShort((short) 0).putShort((short) 32).putShort((short) 32).putShort((short) 32).putShort((short) 32)
                .putShort((short) 8).putShort((short) 8).put((byte) 2).put((byte) 0).putShort((short) 15).put((byte) 0)
                .putShort((short) 0).put((byte) 0).putShort((short) 1000);
        for (int i = 0; i < frames; i++)
            b.putInt(i * 200).putInt(1026).putShort((short) 10000).put(new byte[1024]);
        return Arrays.copyOf(b.array(), b.position());
    }

    static void write(String path, byte[] data) throws IOException {
        File file = new File(DIR, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    /** Writes every binary sample file; the text files come from src/test/resources. */
    static void writeAll() throws IOException {
        Map<String, byte[]> splash = new LinkedHashMap<>();
        // splash.ski must already be in DIR, copied from the test resources.
        splash.put("splash.ski", Files.readAllBytes(new File(DIR, "splash.ski").toPath()));
        splash.put("progress.gif", image("gif", 40, 10, Color.red, Color.orange, Color.yellow, Color.green));
        write("splash.bra", brandingPack(splash, false));
        write("images/button.gif", image("gif", 64, 16, Color.gray, Color.lightGray, Color.darkGray, Color.white));
        write("images/icon.gif", image("gif", 12, 12, Color.blue));
        write("restore.gif", image("gif", 16, 16, Color.white));
        // 720x180 pixels over extents of 360 and 90 give 2 pixels per unit.
        write("media/pano.jpg", smartImage(image("jpg", 720, 180, Color.red, Color.green, Color.blue, Color.yellow), 360, 90));
        write("media/icon.gif", image("gif", 12, 12, Color.blue));
        write("media/plain.jpg", image("jpg", 64, 32, Color.red));
        write("media/cube.jpg", smartImage(image("jpg", 262, 64, Color.red, Color.green, Color.blue, Color.yellow), 360, 90));
        write("media/sound.3dv", sound("3DV", 8, false));
        write("media/clip.rbv", video(5));
        write("media/plan.jpg", smartImage(image("jpg", 200, 100, Color.white), 200, 100));
        for (int i = 1; i <= 2; i++) {
            write("media/slide" + i + "_x.jpg", smartImage(image("jpg", 64, 48, i == 1 ? Color.red : Color.blue), 64, 48));
            write("media/slide" + i + "_t.jpg", smartImage(image("jpg", 16, 12, i == 1 ? Color.red : Color.blue), 16, 12));
        }
        write("media/logo.jpg", smartImage(image("jpg", 80, 40, Color.white), 80, 40));
    }
}
