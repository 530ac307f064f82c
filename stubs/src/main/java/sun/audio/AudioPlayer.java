/*
 * Stand-in for sun.audio.AudioPlayer, which the JDK no longer has. It mixes every started stream
 * of 8 kHz mono mu-law into one javax.sound.sampled line. Where no line can be opened it still
 * reads the streams at their real rate, so each one ends when its sound would have.
 */
package sun.audio;

import java.io.InputStream;
import java.util.Vector;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

public class AudioPlayer extends Thread {

    public static final AudioPlayer player = new AudioPlayer();

    private static final int RATE = 8000;
    private static final int CHUNK = RATE / 50;

    private final Vector<InputStream> streams = new Vector<>();

    private AudioPlayer() {
        setName("Audio Player");
        setDaemon(true);
        start();
    }

    public synchronized void start(InputStream in) {
        streams.addElement(in);
        notifyAll();
    }

    public synchronized void stop(InputStream in) {
        streams.removeElement(in);
    }

    static int muLawToLinear(byte b) {
        int u = ~b & 0xff;
        int sample = ((((u & 0x0f) << 3) + 0x84) << ((u >> 4) & 7)) - 0x84;
        return (u & 0x80) != 0 ? -sample : sample;
    }

    public void run() {
        SourceDataLine line = null;
        try {
            line = AudioSystem.getSourceDataLine(new AudioFormat(RATE, 16, 1, true, false));
            line.open();
            line.start();
        } catch (Exception | LinkageError e) {
            line = null;
        }
        byte[] in = new byte[CHUNK];
        byte[] out = new byte[CHUNK * 2];
        long next = System.currentTimeMillis();
        while (true) {
            InputStream[] playing;
            synchronized (this) {
                while (streams.isEmpty())
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                playing = streams.toArray(new InputStream[0]);
            }
            int[] mix = new int[CHUNK];
            for (InputStream stream : playing) {
                int n;
                try {
                    n = stream.read(in, 0, CHUNK);
                } catch (Exception e) {
                    n = -1;
                }
                if (n <= 0) {
                    stop(stream);
                    continue;
                }
                for (int i = 0; i < n; i++)
                    mix[i] += muLawToLinear(in[i]);
            }
            for (int i = 0; i < CHUNK; i++) {
                int s = Math.max(-32768, Math.min(32767, mix[i]));
                out[2 * i] = (byte) s;
                out[2 * i + 1] = (byte) (s >> 8);
            }
            if (line != null) {
                line.write(out, 0, out.length);
            } else {
                next += 1000L * CHUNK / RATE;
                long wait = next - System.currentTimeMillis();
                if (wait > 0)
                    try {
                        Thread.sleep(wait);
                    } catch (InterruptedException e) {
                        return;
                    }
                else
                    next = System.currentTimeMillis();
            }
        }
    }
}
