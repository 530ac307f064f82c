/**
 * Test encoder for BitPlaneEncoder: it walks known coefficients through the same passes, plane by
 * plane, and codes every decision the decoder will take with MqEncoder. The contexts come from the
 * decoder's own context functions, run over the same state arrays.
 */
class BitPlaneWriter {
    /**
     * Used only for its state arrays and context functions, so the encoder computes exactly the
     * contexts the decoder will.
     */
    private final BitPlaneEncoder contexts = new BitPlaneEncoder();
    private final MqEncoder coder = new MqEncoder();
    private short[][] coefficients;
    private int plane;

    /** Codes the coefficients (rows of four) with the given bit-plane offset, mode 0. */
    static byte[] encode(short[][] coefficients, int offset) {
        BitPlaneWriter w = new BitPlaneWriter();
        BitPlaneEncoder b = w.contexts;
        int rows = coefficients.length, cols = coefficients[0].length;
        w.coefficients = coefficients;
        // state, active and values get a one-cell border so the context functions can read every
        // neighbour of an edge pixel at i+1, j+1; visited has no border.
        b.state = new byte[rows + 2][cols + 2];
        b.visited = new byte[rows][cols];
        b.active = new byte[rows + 2][cols + 2];
        b.values = new byte[rows + 2][cols + 2];
        // values and active start at 1 everywhere, border included.
        for (int i = 0; i < rows + 2; i++)
            for (int j = 0; j < cols + 2; j++)
                b.values[i][j] = b.active[i][j] = 1;
        // With depth 10 and offset 3 there are 8 planes: the first cleanup codes plane 7, then
        // planes 6 down to 1 each get all three passes; with one plane or fewer nothing is coded.
        int planes = b.depth - offset + 1;
        if (planes > 1) {
            w.plane = planes - 1;
            // The top plane has no significant pixels yet, so only the cleanup pass runs.
            w.cleanup();
            for (w.plane = planes - 2; w.plane >= 1; w.plane--) {
                // visited is reset per plane, so a pixel coded in this plane's propagation is
                // skipped by its refinement and cleanup.
                b.visited = new byte[rows][cols];
                w.propagate();
                w.refine();
                w.cleanup();
            }
        }
        return w.coder.finish();
    }

    private int bit(int i, int j) {
        // Plane p reads bit p-1 of the magnitude: for -6 (binary 110) plane 2 gives 1 and plane 1
        // gives 0.
        return (Math.abs(coefficients[i][j]) >> (plane - 1)) & 1;
    }

    /** The pixel becomes significant; its sign is coded against the neighbours' prediction. */
    private void significant(int i, int j) {
        BitPlaneEncoder b = contexts;
        b.state[i + 1][j + 1] = 1;
        byte v = b.verticalContext(i + 1, j + 1), h = b.horizontalContext(i + 1, j + 1);
        int negative = coefficients[i][j] < 0 ? 1 : 0;
        // The sign is coded against the neighbours' prediction: when v is -1, or v is 0 and h is
        // -1, the bit is inverted, so a negative pixel there codes 0.
        boolean flipped = (v == 0 && h == -1) || v == -1;
        // signTable is indexed by v+1 and h+1, mapping -1..1 to 0..2.
        coder.encode(BitPlaneEncoder.signTable[v + 1][h + 1], flipped ? 1 - negative : negative);
        // The sign is kept as -1 or 1 for the contexts of later neighbours.
        b.values[i + 1][j + 1] = (byte) (negative == 1 ? -1 : 1);
    }

    private void codePixel(int i, int j, int context) {
        int bit = bit(i, j);
        coder.encode(context, bit);
        if (bit == 1)
            significant(i, j);
    }

    private void propagate() {
        BitPlaneEncoder b = contexts;
        // Columns go in groups of four, each group scanned row by row; only whole groups are
        // visited, so 10 columns cover columns 0 to 7.
        for (int left = 0; left + 4 <= coefficients[0].length; left += 4)
            for (int i = 0; i < coefficients.length; i++)
                for (int j = left; j < left + 4; j++)
                    if (b.state[i + 1][j + 1] == 0 && b.neighborCode(i + 1, j + 1) != 0) {
                        b.visited[i][j] = 1;
                        codePixel(i, j, b.neighborCode(i + 1, j + 1));
                    }
    }

    private void refine() {
        BitPlaneEncoder b = contexts;
        for (int left = 0; left + 4 <= coefficients[0].length; left += 4)
            for (int i = 0; i < coefficients.length; i++)
                for (int j = left; j < left + 4; j++)
                    if (b.state[i + 1][j + 1] == 1 && b.visited[i][j] == 0) {
                        coder.encode(b.classifyNeighbors(i + 1, j + 1), bit(i, j));
                        b.active[i][j] = 0;
                    }
    }

    private void cleanup() {
        BitPlaneEncoder b = contexts;
        for (int left = 0; left + 4 <= coefficients[0].length; left += 4)
            for (int i = 0; i < coefficients.length; i++) {
                // Run mode needs all four pixels unvisited with zero neighbour codes; one decision
                // then says whether any of them has a 1 bit.
                boolean run = b.visited[i][left] == 0 && b.visited[i][left + 1] == 0 && b.visited[i][left + 2] == 0
                        && b.visited[i][left + 3] == 0;
                for (int k = 0; k < 4; k++)
                    run &= b.neighborCode(i + 1, left + k + 1) == 0;
                if (run) {
                    int first = 0;
                    while (first < 4 && bit(i, left + first) == 0)
                        first++;
                    coder.encode(ArithmeticDecoder.fixedIndexA, first < 4 ? 1 : 0);
                    if (first == 4)
                        continue;
                    // The position of the first 1 goes as two bits, high first: bits 0,0,1,0 give
                    // first=2, coded 1 then 0, and the last pixel is then coded normally.
                    coder.encode(ArithmeticDecoder.fixedIndexB, first >> 1);
                    coder.encode(ArithmeticDecoder.fixedIndexB, first & 1);
                    significant(i, left + first);
                    for (int k = first + 1; k < 4; k++)
                        codePixel(i, left + k, b.neighborCode(i + 1, left + k + 1));
                } else {
                    for (int j = left; j < left + 4; j++)
                        if (b.visited[i][j] == 0 && b.state[i + 1][j + 1] == 0)
                            codePixel(i, j, b.neighborCode(i + 1, j + 1));
                }
            }
    }
}
