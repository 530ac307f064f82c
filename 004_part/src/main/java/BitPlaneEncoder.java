/**
 * Rebuilds signed integer coefficients bit plane by bit plane from a byte stream, reading every
 * bit through coder.decodeBit with a context index chosen from each pixel's neighbourhood.
 * encodeImage drives it: the top plane gets only the cleanup pass scanRuns, and each lower plane
 * down to 1 gets codeBlocks, scanPlane and scanRuns in that order. Plane 0 then receives the
 * signs, and packPlanes folds all planes into shorts. The passes share the padded state, values
 * and active grids across planes, while visited is cleared per plane. Each pass walks the grid in
 * strips four columns wide, row by row inside each strip.
 */
class BitPlaneEncoder {
  /**
   * Sign of each significant coefficient, +1 or -1, in a grid padded by one cell on every side; it
   * starts as 1 everywhere.
   */
  byte[][] values;
  /**
   * Significance flags, 0 or 1, in the same padded layout, so neighbour reads at the image border
   * hit the zero margin.
   */
  byte[][] state;
  /**
   * Set to 0 once a pixel has had its first refinement bit; it is indexed without the padding
   * offset.
   */
  byte[][] active;
  /**
   * Unpadded per-plane flags, set by scanPixel so that the later passes of the same plane skip
   * that pixel.
   */
  byte[][] visited;
  int mode;
  /**
   * depth - offset + 1 is the plane count; the defaults 15 and 0 give 16 planes, which are plane 0
   * for signs and 15 magnitude planes.
   */
  int depth;
  int offset;
  ArithmeticDecoder coder = new ArithmeticDecoder();

  /**
   * Indexed [diagonal count][horizontal count][vertical count]; the result is 0 only when no
   * neighbour is significant.
   */
  static final byte[][][] codeTableDepth = {
      { { 0, 3, 4 }, { 5, 7, 7 }, { 8, 8, 8 } },
      { { 1, 3, 4 }, { 6, 7, 7 }, { 8, 8, 8 } },
      { { 2, 3, 4 }, { 6, 7, 7 }, { 8, 8, 8 } },
      { { 2, 3, 4 }, { 6, 7, 7 }, { 8, 8, 8 } },
      { { 2, 3, 4 }, { 6, 7, 7 }, { 8, 8, 8 } }
  };
  static final byte[][][] codeTableRight = {
      { { 0, 5, 8 }, { 3, 7, 8 }, { 4, 7, 8 } },
      { { 1, 6, 8 }, { 3, 7, 8 }, { 4, 7, 8 } },
      { { 2, 6, 8 }, { 3, 7, 8 }, { 4, 7, 8 } },
      { { 2, 6, 8 }, { 3, 7, 8 }, { 4, 7, 8 } },
      { { 2, 6, 8 }, { 3, 7, 8 }, { 4, 7, 8 } }
  };
  /**
   * Indexed [diagonal count][vertical + horizontal count], so the second index runs 0..4.
   */
  static final byte[][] codeTableSum = {
      { 0, 1, 2, 2, 2 },
      { 3, 4, 5, 5, 5 },
      { 6, 7, 7, 7, 7 },
      { 8, 8, 8, 8, 8 },
      { 8, 8, 8, 8, 8 }
  };
  /**
   * Indexed [state above][sign above][state below][sign below], with sign index 0 for negative and
   * 1 for positive; it yields -1, 0 or 1. Example: above significant and negative, below
   * significant and positive gives [1][0][1][1] = 0.
   */
  static final byte[][][][] contextTable = {
      { { { 0, 0 }, { -1, 1 } },
          { { 0, 0 }, { -1, 1 } } },
      { { { -1, -1 }, { -1, 0 } },
          { { 1, 1 }, { 0, 1 } } }
  };
  /**
   * Sign contexts 9..13, indexed by the vertical and horizontal contributions each shifted by one;
   * 0 and 0 give 9.
   */
  static final byte[][] signTable = {
      { 13, 12, 11 },
      { 10, 9, 10 },
      { 11, 12, 13 }
  };

  /**
   * Codes a pixel that is not yet significant: a 1 marks it and decodes its sign, a 0 writes a
   * zero bit. Unlike scanPixel, it neither sets visited nor skips pixels whose context is 0.
   */
  void emitPixel(int row, int col, byte[][] planes) {
    if (state[row + 1][col + 1] == 0) {
      byte ctx = neighborCode(row + 1, col + 1);
      byte sig = (byte) coder.decodeBit(ctx);

      if (sig == 1) {
        planes[row][col] = 1;
        state[row + 1][col + 1] = 1;

        byte val = verticalContext(row + 1, col + 1);
        byte hPred = horizontalContext(row + 1, col + 1);
        byte sctx = signTable[val + 1][hPred + 1];
        byte signBit = (byte) coder.decodeBit(sctx);

        byte sign = resolveSign(signBit, val, hPred);
        values[row + 1][col + 1] = sign;
      } else {
        planes[row][col] = 0;
      }
    }
  }

  byte verticalContext(int i, int j) {
    byte a = state[i - 1][j];
    byte b = values[i - 1][j];
    byte c = state[i + 1][j];
    byte d = values[i + 1][j];
    // values holds -1 or 1, so -1 maps to index 0 of the sign axis of contextTable.
    if (b == -1) {
      b = 0;
    }
    if (d == -1) {
      d = 0;
    }
    return contextTable[a][b][c][d];
  }

  /**
   * Counts significant neighbours in padded coordinates: a counts diagonals (0..4), b counts
   * vertical neighbours (0..2) and c counts horizontal ones (0..2). Example: in mode 0 with a=1,
   * c=1, b=0, the result is codeTableRight[1][1][0] = 3.
   */
  byte neighborCode(int i, int j) {
    byte a, b, c;

    a = (byte) (state[i - 1][j - 1] + state[i - 1][j + 1] + state[i + 1][j - 1] + state[i + 1][j + 1]);
    b = (byte) (state[i - 1][j] + state[i + 1][j]);
    c = (byte) (state[i][j - 1] + state[i][j + 1]);

    if (mode == 0 || mode == 2) {
      return codeTableRight[a][c][b];
    } else if (mode == 1) {
      return codeTableDepth[a][c][b];
    } else {
      return codeTableSum[a][b + c];
    }
  }

  BitPlaneEncoder() {
    depth = 15;
    mode = 0;
  }

  /**
   * Significance pass over one plane. nCols / 4 rounds down, so with 10 columns only columns 0..7
   * are scanned.
   */
  void codeBlocks(byte[][] planes) {
    int nRows = planes.length;
    int nCols = planes[0].length;

    int leftIdx = 0;
    int blockCount = nCols / 4;

    for (int b = 0; b < blockCount; b++) {
      for (int i = 0; i < nRows; i++) {
        for (int j = leftIdx; j < leftIdx + 4; j++) {
          scanPixel(i, j, planes);
        }
      }
      leftIdx += 4;
    }
  }

  /**
   * Plane p (p >= 1) sets bit p - 1, and the result is multiplied by the sign in plane 0. Example
   * with bitCount 4: planes 3, 2, 1 = 1, 0, 1 and sign -1 give 0b101 = 5, stored as -5. With
   * bitCount 1 the inner loop is empty and every output is 0.
   */
  void packPlanes(byte[][][] planes, short[][] output, int offsetRow, int offsetCol) {
    int rowCount = planes[0].length;
    int colCount = planes[0][0].length;
    int bitCount = this.depth - this.offset + 1;

    int dstRow = offsetRow;
    for (int rowIdx = 0; rowIdx < rowCount; rowIdx++) {
      int dstCol = offsetCol;
      for (int colIdx = 0; colIdx < colCount; colIdx++) {
        int bp = 1;
        short accumulator = 0;
        byte signum = planes[0][rowIdx][colIdx];
        for (int p = bp; p < bitCount; p++) {
          // bp is 1 here, so the mask is just bit p - 1; from p = 17 upward the bit shifts past
          // the short and is lost in the cast.
          short mask = (short) (bp << (p - 1));
          short clearMask = (planes[p][rowIdx][colIdx] == 0) ? 0 : mask;
          accumulator |= clearMask;
          bp = 1;
        }
        output[dstRow][dstCol] = (short) (accumulator * signum);
        dstCol++;
      }
      dstRow++;
    }
  }

  void scanPixel(int i, int j, byte[][] planes) {
    if (state[i + 1][j + 1] == 0) {
      byte context = neighborCode(i + 1, j + 1);
      // Only pixels with at least one significant neighbour are coded here, and they are marked
      // visited whether the decoded bit is 0 or 1.
      if (context != 0) {
        visited[i][j] = 1;

        int sig = coder.decodeBit(context);

        if (sig == 1) {
          state[i + 1][j + 1] = 1;
          planes[i][j] = 1;

          byte val = verticalContext(i + 1, j + 1);
          byte hPred = horizontalContext(i + 1, j + 1);
          byte sctx = signTable[val + 1][hPred + 1];
          byte signBit = (byte) coder.decodeBit(sctx);

          byte sign = resolveSign(signBit, val, hPred);

          values[i + 1][j + 1] = sign;
        } else {
          planes[i][j] = 0;
        }
      }
    }
  }

  /**
   * depth and offset must be set before this call because they fix the plane count; every grid is
   * reallocated on each call.
   */
  public void encodeImage(byte[] data, short[][] output, int nRows, int nCols, int offsetRow, int offsetCol) {
    coder.start(data, data.length);

    // The +2 margins keep neighbour lookups at i±1 and j±1 in bounds at the image edges.
    state = new byte[nRows + 2][nCols + 2];
    visited = new byte[nRows][nCols];
    active = new byte[nRows + 2][nCols + 2];
    values = new byte[nRows + 2][nCols + 2];

    for (int i = 0; i < nRows + 2; i++) {
      for (int j = 0; j < nCols + 2; j++) {
        state[i][j] = 0;
        values[i][j] = 1;
        active[i][j] = 1;
      }
    }

    byte[][][] planes = new byte[this.depth - this.offset + 1][nRows][nCols];

    // When depth equals offset there is a single plane, nothing is decoded, and packPlanes writes
    // zeros.
    if (depth - this.offset != 0) {
      // The top plane has no earlier significance, so it gets only the cleanup pass; visited is
      // all zero from allocation.
      scanRuns(planes[planes.length - 1]);

      for (int plane = planes.length - 2; plane >= 1; plane--) {
        for (int i = 0; i < nRows; i++) {
          for (int j = 0; j < nCols; j++) {
            visited[i][j] = 0;
          }
        }

        // Order matters: scanPlane skips pixels visited by codeBlocks, and scanRuns takes what
        // neither of them touched.
        codeBlocks(planes[plane]);
        scanPlane(planes[plane]);
        scanRuns(planes[plane]);
      }

      // plane 0 holds the signs of the decoded coefficients
      byte[][] signPlane = planes[0];
      // Pixels that never became significant keep the initial sign +1, and their magnitude is 0.
      for (int i = 0; i < nRows; i++) {
        for (int j = 0; j < nCols; j++) {
          signPlane[i][j] = values[i + 1][j + 1];
        }
      }
    }

    packPlanes(planes, output, offsetRow, offsetCol);

    return;
  }

  byte horizontalContext(int i, int j) {
    byte a = state[i][j - 1];
    byte b = values[i][j - 1];
    byte c = state[i][j + 1];
    byte d = values[i][j + 1];
    if (b == -1) {
      b = 0;
    }
    if (d == -1) {
      d = 0;
    }
    return contextTable[a][b][c][d];
  }

  void scanPlane(byte[][] planes) {
    int nRows = planes.length;
    int nCols = planes[0].length;

    int leftIdx = 0;
    int blockCount = nCols / 4;
    for (int b = 0; b < blockCount; b++) {
      for (int i = 0; i < nRows; i++) {
        for (int j = leftIdx; j < leftIdx + 4; j++) {
          encodeSettled(i, j, planes);
        }
      }

      leftIdx += 4;
    }
  }

  /**
   * If a strip row starts unvisited, all four of its pixels have context 0 and none is visited,
   * emitRun codes the whole group and the rest of that row is skipped. Otherwise each unvisited
   * pixel goes through emitPixel.
   */
  void scanRuns(byte[][] planes) {
    int nRows = planes.length;
    int nCols = planes[0].length;

    int leftIdx = 0;
    int blockCount = nCols / 4;

    for (int b = 0; b < blockCount; b++) {
      for (int i = 0; i < nRows; i++) {
        boolean emitted = false;
        for (int j = leftIdx; j < (leftIdx + 4) && !emitted; j++) {
          if (visited[i][j] == 0) {
            if (j == leftIdx && neighborCode(i + 1, j + 1) == 0
                && neighborCode(i + 1, j + 2) == 0 && neighborCode(i + 1, j + 3) == 0
                && neighborCode(i + 1, j + 4) == 0) {
              if (visited[i][j + 1] == 0 && visited[i][j + 2] == 0 && visited[i][j + 3] == 0) {
                emitRun(i, j, planes);
                emitted = true;
              } else {
                emitPixel(i, j, planes);
              }
            } else {
              emitPixel(i, j, planes);
            }
          }
        }
      }

      leftIdx += 4;
    }
  }

  /**
   * A run bit of 0 means all four pixels are zero. Otherwise two bits, high bit first, give the
   * index rc of the first significant pixel (bits 1, 0 give rc = 2), and that pixel gets its sign.
   */
  void emitRun(int i, int j, byte[][] planes) {
    int mq = ArithmeticDecoder.fixedIndexA;
    int rl = coder.decodeBit(mq);

    if (rl != 0) {
      byte rc = 0;

      mq = ArithmeticDecoder.fixedIndexB;
      rc += (byte) coder.decodeBit(mq) << 1;
      rc += (byte) coder.decodeBit(mq);

      for (int k = 0; k < (rc - 1); k++) {
        planes[i][j + k] = 0;
      }

      planes[i][(j + rc)] = 1;
      state[i + 1][(j + rc) + 1] = 1;

      byte val = verticalContext(i + 1, (j + rc) + 1);
      byte hPred = horizontalContext(i + 1, (j + rc) + 1);
      byte sctx = signTable[val + 1][hPred + 1];
      byte signBit = (byte) coder.decodeBit(sctx);

      byte sign = resolveSign(signBit, val, hPred);

      values[i + 1][(j + rc) + 1] = sign;

      // Pixels after rc are coded singly; neighborCode now sees the pixel that was just marked
      // significant.
      for (int k = rc + 1; k <= 3; k++) {
        byte context = neighborCode(i + 1, (j + k) + 1);
        int bitVal = coder.decodeBit(context);

        if (bitVal == 1) {
          planes[i][j + k] = 1;
          state[i + 1][(j + k) + 1] = 1;

          byte val2 = verticalContext(i + 1, (j + k) + 1);
          byte hPred2 = horizontalContext(i + 1, (j + k) + 1);
          byte sctx2 = signTable[val2 + 1][hPred2 + 1];
          byte signBit2 = (byte) coder.decodeBit(sctx2);

          byte sign2 = resolveSign(signBit2, val2, hPred2);

          values[i + 1][(j + k) + 1] = sign2;
        } else {
          planes[i][j + k] = 0;
        }
      }
    } else {
      planes[i][j] = 0;
      planes[i][j + 1] = 0;
      planes[i][j + 2] = 0;
      planes[i][j + 3] = 0;
    }
  }

  public void setDepth(int codeBlockWidth) {
    this.depth = codeBlockWidth;
  }

  public void setOffset(int roiShift) {
    this.offset = roiShift;
  }

  /**
   * Chooses the significance table that neighborCode uses.
   */
  public void setMode(int codeBlockHeight) {
    this.mode = codeBlockHeight;
  }

  /**
   * Refinement of a pixel that became significant earlier: the decoded bit is stored as is, and
   * active drops to 0 so that later refinements use context 16.
   */
  void encodeSettled(int i, int j, byte[][] planes) {
    if (state[i + 1][j + 1] == 1 && visited[i][j] == 0) {
      byte ctx = classifyNeighbors(i + 1, j + 1);
      byte bit = (byte) coder.decodeBit(ctx);
      planes[i][j] = bit;
      active[i][j] = 0;
    }
  }

  /**
   * Gives 16 if this pixel was refined before (active read at its unpadded position), else 15 if
   * any of the eight neighbours is significant, else 14.
   */
  byte classifyNeighbors(int i, int j) {
    byte byte0, byte1, byte2;

    byte0 = (byte) (state[i - 1][j - 1] + state[i - 1][j + 1] + state[i + 1][j - 1] + state[i + 1][j + 1]);
    byte1 = (byte) (state[i - 1][j] + state[i + 1][j]);
    byte2 = (byte) (state[i][j - 1] + state[i][j + 1]);

    byte0 += byte1 + byte2;

    if (active[i - 1][j - 1] == 0) {
      return 0x0010;
    }

    if (byte0 >= 1) {
      return 0x000F;
    } else {
      return 0x000E;
    }
  }

  /**
   * The bit is inverted when a is -1, or when a is 0 and b is -1. Example: a = 0, b = -1, x = 0
   * gives chi 1, so the sign is -1. If a or b lies outside -1..1, no branch matches, chi stays 0
   * and the sign is +1.
   */
  byte resolveSign(byte x, byte a, byte b) {
    byte chi = 0;

    if (a == 1 && b == 1) {
      chi = x;
    } else if (a == 1 && b == 0) {
      chi = x;
    } else if (a == 1 && b == -1) {
      chi = x;
    } else if (a == 0 && b == 1) {
      chi = x;
    } else if (a == 0 && b == 0) {
      chi = x;
    } else if (a == 0 && b == -1) {
      chi = (byte) (1 - x);
    } else if (a == -1 && b == 1) {
      chi = (byte) (1 - x);
    } else if (a == -1 && b == 0) {
      chi = (byte) (1 - x);
    } else if (a == -1 && b == -1) {
      chi = (byte) (1 - x);
    }

    byte sign = 0;
    if (chi != 0) {
      sign = -1;
    } else {
      sign = 1;
    }
    return sign;
  }
}
