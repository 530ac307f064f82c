/*
 * An InputStream that serves mu-law audio bytes from a queue of byte-array chunks. Chunks come
 * from writeShorts, which halves 16-bit samples and encodes them in blocks of 254, or from an
 * AudioDataSource that read(byte[],int,int) pulls one block at a time. The three-argument read
 * fills the requested span with 127, copies whole or split chunks off the front of the queue, and
 * reports begin, end, cancel and update through the listener. When the source finishes, the stream
 * either closes or reopens a new source at the same location to loop. read() and read(byte[])
 * return 0.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

class MuLawAudioStream extends InputStream {
    public boolean playing;
    public boolean started;
    /**
     * Shared by every instance; a constructor fills it the first time it finds the table null.
     */
    static byte[] muLawTable = null;
    /**
     * A 254-byte scratch area reused for each block; addChunk copies out of it, so later blocks do
     * not overwrite earlier ones.
     */
    byte[] encodeBuffer = null;
    public boolean looping;
    public boolean muted;
    public boolean paused;
    private AudioDataSource source;
    /**
     * A FIFO of byte[] chunks: read consumes from element 0 and pushes any unread tail back to the
     * front.
     */
    private Vector chunks;

    LoaderListener listener;
    public boolean closed;
    
    public synchronized void writeShorts (short[] samples) {
        // Halves each sample before encoding, for example 20000 becomes 10000.
        double divFactor = 0.5;
        int sampleCount = samples.length;
        // For 600 samples the blocks are 254, 254 and 92.
        for (int i = 0; i < sampleCount; i += 254) {
            int bytes;
            if (sampleCount - i >= 254) {
                bytes = 254;
            } else {
                bytes = sampleCount - i;
            }
            for (int j = 0; j < bytes; j++) {
                encodeBuffer[j] = linearToMuLaw((int) (samples[j + i] * divFactor));
            }
            try {
                // Any exception while queuing a block is ignored, and the loop continues with the
                // next block.
                addChunk(encodeBuffer, 0, bytes);
            } catch (Exception e) {
            }
        }
    }

    public synchronized boolean isPlaying() {
        return playing;
    }

    public synchronized void reset() {
        chunks.removeAllElements();
    }

    /**
     * The second argument is the offset into bytes and count is the length copied. The copy lets
     * callers reuse their buffer.
     */
    public synchronized void addChunk(byte[] bytes, int len, int count) {
        byte[] chunk = new byte[count];
        System.arraycopy(bytes, len, chunk, 0, count);
        chunks.addElement(chunk);
    }
    
    public synchronized int available() throws IOException {
        // The sum of all queued chunk lengths, recomputed by walking the whole queue on each call.
        int result = 0;
        for (int i = 0; i < chunks.size() ; i++) {
            result += ((byte[]) chunks.elementAt(i)).length;
        }
        return result;
    }

    public synchronized int read(byte[] bytes) throws IOException {
        return 0;
    }

    public void mark(int maxReadAhead) {
    }

    /**
     * Empties the queue and mutes the stream. The source is closed and joined, with any exception
     * from join ignored, and then dropped so that later reads find no source.
     */
    public synchronized void close() {
        chunks.removeAllElements();
        closed = true;
        paused = false;
        muted = true;
        if (source != null) {
            source.close();
            try {
                source.join();
            } catch (Exception e) {
            }
            source = null;
        }
    }

    public synchronized void setLooping(boolean isLooping) {
        looping = isLooping;
    }

    public synchronized void setPaused(boolean isPaused) {
        paused = isPaused;
    }

    public synchronized void setMuted(boolean isMuted) {
        muted = isMuted;
    }

    /**
     * Encodes one linear sample. Negatives set sign bit 0x80, the magnitude is clamped to 0x7f7b
     * and biased by 132, the table gives the exponent from bits 7 to 14, the mantissa is the 4
     * bits below the exponent, and all bits are inverted. For 1000: 1132 >> 7 = 8, exponent 3,
     * mantissa (1132 >> 6) & 0xf = 1, giving ~0x31 = 0xCE. For -1 the result is 127.
     */
    public static byte linearToMuLaw(int sample) {
        int sign;
        if (sample < 0) {
            sample = -sample;
            sign = 0x80;
        } else {
            sign = 0;
        }
        if (sample > 0x7f7b) {
            sample = 0x7f7b;
        }
        sample += 132;
        byte exponent = muLawTable[sample >> 7 & 0xff];
        byte mantissa = (byte) (sample >> (exponent + 3) & 0xf);
        byte result = (byte) ~ (sign | exponent << 4 | mantissa);
        // An all-zero code byte is never returned; 2 is returned in its place.
        if (result == 0) {
            return (byte) 2;
        }
        return result;
    }

    public synchronized int read() throws IOException {
        return 0;
    }
    
    /**
     * Entry i holds the index of the highest set bit of i, with both 0 and 1 mapping to 0; for
     * example, entry 40 is 5.
     */
    private static void buildMuLawTable() {
        muLawTable = new byte[256];
        for (int i = 0; i < 256; i++) {
            if (i >= 128) {
                muLawTable[i] = 7;
            } else if (i >= 64) {
                muLawTable[i] = 6;
            } else if (i >= 32) {
                muLawTable[i] = 5;
            } else if (i >= 16) {
                muLawTable[i] = 4;
            } else if (i >= 8) {
                muLawTable[i] = 3;
            } else if (i >= 4) {
                muLawTable[i] = 2;
            } else if (i >= 2) {
                muLawTable[i] = 1;
            } else {
                muLawTable[i] = 0;
            }
        }   
    }
    
    MuLawAudioStream(AudioDataSource src) {
        if (muLawTable == null) {
            buildMuLawTable();
        }
        source = src;
        listener = null;
        encodeBuffer = new byte[254];
        chunks = new Vector();
        closed = false;
        muted = false;
        paused = false;
        playing = false;
        started = false;
        looping = false;
    }
    
    public synchronized int read(byte[] bytes, int off, int len) throws IOException {
        int i;
        boolean done = false;
        int currentOffset = off;
        int remaining = len;
        if (closed) {
            return 0;
        }
        // Every byte of the span is first set to 127, the code linearToMuLaw gives for -1, so any
        // part the queue cannot fill keeps that near-zero level.
        for (i = off; i < off + len; i++) {
            bytes[i] = (byte) 127;
        }
        // While paused, no chunk is consumed and the full filler span is reported as read.
        if (paused) {
            return len;
        }
        // At most one source block is fetched per call, and only when the queue holds fewer bytes
        // than requested.
        if (available() < len && source != null) {
            byte[] sourceBuffer = null;
            sourceBuffer = (byte[]) source.nextBlock();
            if (sourceBuffer != null) {
                addChunk(sourceBuffer, 0, sourceBuffer.length);
            }
        }
        // The queue is still empty. A finished, non-looping source closes the stream and returns
        // 0. A finished, looping source is replaced by a new AudioDataSource at the same location
        // that keeps the same listener. A source that is not finished means the caller gets
        // filler.
        if (available() <= 0) {
            if (source != null && source.isFinished()) {
                if (!looping) {
                    close();
                    if (listener != null) {
                        listener.onUpdate(this);
                    }
                    playing = false;
                    return 0;
                }
                try {
                    if (listener != null) {
                        listener.onUpdate(this);
                    }
                    AudioDataSource loopedSource = new AudioDataSource(source.location, AudioDataSource.bufferSize);
                    loopedSource.listener = source.listener;
                    loopedSource.open();
                    source = loopedSource;
                    playing = true;
                    return len;
                } catch (Exception e) {
                    close();
                    if (listener != null) {
                        listener.onUpdate(this);
                    }
                    playing = false;
                    return 0;
                }
            }
            // onCancel fires only on the first starved read; playing stays true until a later read
            // delivers data.
            if (listener != null && !playing) {
                listener.onCancel(this);
            }
            playing = true;
            return len;
        }
        // onBegin fires once, on the first read that has queued data.
        if (listener != null && !started) {
            listener.onBegin(this);
        }
        started = true;
        // Three cases per chunk: an exact fit ends the loop, a shorter chunk is used up and the
        // loop continues, and a longer chunk is split. For example, a request for 300 bytes
        // against two 254-byte chunks takes the first whole and 46 bytes of the second, then
        // queues the remaining 208 bytes at the front.
        do {
            if (chunks.size() == 0) {
                done = true;
                continue;
            }
            byte[] nextChunk = (byte[]) chunks.elementAt(0);
            byte[] remainder;
            if (nextChunk.length == remaining) {
                System.arraycopy(nextChunk, 0, bytes, currentOffset, remaining);
                chunks.removeElementAt(0);
                currentOffset += remaining;
                remaining = 0;
                done = true;
                continue;
            }
            if (nextChunk.length < remaining) {
                System.arraycopy(nextChunk, 0, bytes, currentOffset, nextChunk.length);
                chunks.removeElementAt(0);
                currentOffset += nextChunk.length;
                remaining -= nextChunk.length;
                continue;
            }
            System.arraycopy(nextChunk, 0, bytes, currentOffset, remaining);
            chunks.removeElementAt(0);
            remainder = new byte[nextChunk.length - remaining];
            System.arraycopy(nextChunk, remaining, remainder, 0, remainder.length);
            chunks.insertElementAt(remainder, 0);
            done = true;
            currentOffset += remaining;
            remaining = 0;
        } while (!done);
        // Muting still consumes the queue but overwrites the copied bytes with 127.
        if (muted) {
            i = off;
            while (i < off + len - remaining) {
                bytes[i] = (byte) 127;
                i++;
            }
        }
        // A read that delivers data after starved reads clears playing and fires onEnd.
        if (playing) {
            playing = false;
            if (listener != null) {
                listener.onEnd(this);
            }
        }
        // Bytes actually copied; this is less than len when the queue ran dry, and the rest of the
        // span keeps the 127 filler.
        return len - remaining;
    }

    public boolean markSupported() {
        return false;
    }
}
