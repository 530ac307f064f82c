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
import javax.imageio.ImageIO;

/**
 * Writes the binary sample files beside the text ones in target/test-classes: the skin images and
 * the smart images of the tour. The magic strings are taken from the viewer's
 * own classes, so the files always carry what the readers check.
 */
class SampleContent {

    /**
     * A relative path, so it resolves against the working directory of the test run.
     */
    static final File DIR = new File("target/test-classes");

    /** The string constant of the class that ends with the given text. */
    static String constant(Class<?> owner, String suffix) throws IOException {
        byte[] code;
        // The relative name gets the class's package path put in front, so this finds the file
        // only for classes with no package.
        try (InputStream in = owner.getResourceAsStream(owner.getName() + ".class")) {
            code = in.readAllBytes();
        }
        // ISO-8859-1 maps each byte to one char, so string indices equal byte offsets in code.
        String text = new String(code, StandardCharsets.ISO_8859_1);
        // Only the first occurrence of the suffix is used.
        int end = text.indexOf(suffix) + suffix.length();
        // a UTF-8 constant is tag 1, a two-byte length, then the bytes
        for (int start = end - 1; start >= 3; start--)
            if (code[start - 3] == 1 && ((code[start - 2] & 0xff) << 8 | (code[start - 1] & 0xff)) == end - start)
                return text.substring(start, end);
        throw new IOException("no constant ending with " + suffix);
    }

    static byte[] image(String format, int width, int height, Color... bands) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        for (int i = 0; i < bands.length; i++) {
            g.setColor(bands[i]);
            // Each band is one pixel wider so integer division leaves no gap; for width 64 and 4
            // bands they start at 0, 16, 32 and 48 and are 17 wide.
            g.fillRect(width * i / bands.length, 0, width / bands.length + 1, height);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /** An image followed by the smart trailer: its width and height extents. */
    static byte[] smartImage(byte[] image, float extentX, float extentY) throws IOException {
        // Trailer layout is 4 zero bytes, the marker text, two little-endian floats, then one zero
        // byte: 13 bytes plus the marker.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(image);
        out.write(new byte[4]);
        out.write(constant(PanoramaImageLoader.class, " Smart Panorama").getBytes(StandardCharsets.ISO_8859_1));
        out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putFloat(extentX).putFloat(extentY).array());
        out.write(0);
        return out.toByteArray();
    }

    static void write(String path, byte[] data) throws IOException {
        File file = new File(DIR, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    /** Writes every binary sample file; the text files come from src/test/resources. */
    static void writeAll() throws IOException {
        write("images/button.gif", image("gif", 64, 16, Color.gray, Color.lightGray, Color.darkGray, Color.white));
        write("images/icon.gif", image("gif", 12, 12, Color.blue));
        write("media/pano.jpg", smartImage(image("jpg", 720, 180, Color.red, Color.green, Color.blue, Color.yellow), 360, 90));
        write("media/flat.jpg", smartImage(image("jpg", 640, 160, Color.red, Color.green, Color.blue, Color.yellow), 360, 90));
        write("media/plan.jpg", smartImage(image("jpg", 200, 100, Color.white), 200, 100));
        write("media/logo.jpg", smartImage(image("jpg", 80, 36, Color.white), 80, 36));
        // Slide 1 is red and slide 2 is blue; the slide test checks for red.
        for (int i = 1; i <= 2; i++) {
            write("media/slide" + i + "_x.jpg", smartImage(image("jpg", 64, 48, i == 1 ? Color.red : Color.blue), 64, 48));
            write("media/slide" + i + "_t.jpg", smartImage(image("jpg", 16, 12, i == 1 ? Color.red : Color.blue), 16, 12));
        }
    }
}
