/*
 * Builds MQ-coded byte strings for tests, using the decoder's own probability table and start
 * states so that ArithmeticDecoder reads back the bits that were encoded. Callers call encode once
 * for each bit, with its context, in the order that the decoder will ask for them, then call
 * finish exactly once to flush the registers and get the bytes. The registers a and c, the counter
 * ct and the buffer position bp are shared state that encode, byteOut and finish advance together.
 */
import java.io.ByteArrayOutputStream;

/**
 * The MQ arithmetic encoder of JPEG 2000 (Annex C), for making coded test data. Its bytes are
 * written with their top bit flipped, the form in which ArithmeticDecoder reads them.
 */
class MqEncoder {
    /**
     * a is the interval width, kept at 0x8000 or above between calls; c is the code register; ct
     * counts the shifts left before the next byte goes out; bp is the index of the last byte
     * written.
     */
    private int a = 0x8000, c = 0, ct = 12, bp = 0;
    /**
     * buffer[0] is a zero slot before the first real byte, so the first byteOut has a previous
     * byte to test for 0xff or to carry into; finish copies from index 1 on.
     */
    private final int[] buffer = new int[1 << 16];
    private final int[] state = new int[ArithmeticDecoder.stateCount];
    private final int[] mps = new int[ArithmeticDecoder.stateCount];

    MqEncoder() {
        // the decoder's start states
        state[ArithmeticDecoder.fixedIndexB] = 46;
        state[ArithmeticDecoder.fixedIndexA] = 3;
        // Every other context starts at state 0 with a more probable symbol of 0, as the decoder's
        // do.
        state[0] = 4;
    }

    void encode(int context, int bit) {
        char[] row = ArithmeticDecoder.transitionTable[state[context]];
        int qe = row[0];
        a -= qe;
        // An MPS narrows a by qe; if bit 15 is still set, no renormalisation is needed and c only
        // moves up past the LPS sub-interval.
        if (bit == mps[context]) {
            if ((a & 0x8000) != 0) {
                c += qe;
                return;
            }
            // Conditional exchange: when the MPS part has grown smaller than qe, the two
            // sub-intervals trade places, so the larger one is always coded.
            if (a < qe)
                a = qe;
            else
                c += qe;
            state[context] = row[1];
        } else {
            if (a < qe)
                c += qe;
            else
                a = qe;
            // row[3] is the switch flag: an LPS in such a state swaps which bit value counts as
            // more probable for this context.
            if (row[3] == 1)
                mps[context] = 1 - mps[context];
            state[context] = row[2];
        }
        // Renormalises by doubling a and c until bit 15 of a is set again, sending out a byte each
        // time ct reaches zero.
        do {
            a <<= 1;
            c <<= 1;
            if (--ct == 0)
                byteOut();
        } while ((a & 0x8000) == 0);
    }

    private void byteOut() {
        // After an 0xff byte, only 7 bits go out (c >>> 20), leaving room for a later carry, and
        // ct is set to 7.
        if (buffer[bp] == 0xff) {
            buffer[++bp] = c >>> 20;
            c &= 0xfffff;
            ct = 7;
        } else if (c < 0x8000000) {
            buffer[++bp] = c >>> 19;
            c &= 0x7ffff;
            ct = 8;
        } else {
            // The carry is added into the byte already written; if that byte then becomes 0xff,
            // the carry bit is cleared from c and the 7-bit path follows.
            buffer[bp]++;
            if (buffer[bp] == 0xff) {
                c &= 0x7ffffff;
                buffer[++bp] = c >>> 20;
                c &= 0xfffff;
                ct = 7;
            } else {
                buffer[++bp] = c >>> 19;
                c &= 0x7ffff;
                ct = 8;
            }
        }
    }

    byte[] finish() {
        // Sets as many low bits of c as it can while staying below c + a, so the flushed value
        // still falls inside the final interval.
        int sum = c + a;
        c |= 0xffff;
        if (c >= sum)
            c -= 0x8000;
        c <<= ct;
        byteOut();
        c <<= ct;
        byteOut();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 1; i <= bp; i++)
            out.write(buffer[i] ^ 0x80);
        return out.toByteArray();
    }
}
