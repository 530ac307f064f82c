/**
 * Decodes bits from an MQ-style arithmetic-coded byte array, using adaptive probability states
 * that are kept per context. start must run first: it stores the input, primes codeRegister from
 * the first bytes, sets range to 0x8000 and resets all 19 contexts, with context 0 at state 4,
 * context 17 at state 3 and context 18 at state 46. decodeBit looks up the context's Qe in
 * transitionTable, tests the upper bits of codeRegister against it, picks the MPS or LPS, and
 * moves the context to the next-state column. After the LPS or a shrunken range it calls
 * renormalize, which shifts range and codeRegister left until bit 15 of range is set and pulls in
 * a byte through readInputByte whenever bitsLeft reaches zero.
 */
public class ArithmeticDecoder {

	int[] states;
	static int fixedIndexA = 17;
	int bitsLeft;
	int currentIndex;
	long codeRegister;
	int inputLength;
	int range;
	int inputPos;
	byte lastBit;
	byte[] inputData;
	static int fixedIndexB = 18;
	static int stateCount = 19;
	// MQ-coder probability states (Qe, next state after an MPS, after an LPS, MPS switch), as
	// JPEG 2000 defines them
	static char[][] transitionTable = new char[][]{
		{ 0x5601, 1, 1, 1 }, { 0x3401, 2, 6, 0 }, { 0x1801, 3, 9, 0 }, { 0x0AC1, 4, 12, 0 },
		{ 0x0521, 5, 29, 0 }, { 0x0221, 38, 33, 0 }, { 0x5601, 7, 6, 1 }, { 0x5401, 8, 14, 0 },
		{ 0x4801, 9, 14, 0 }, { 0x3801, 10, 14, 0 }, { 0x3001, 11, 17, 0 }, { 0x2401, 12, 18, 0 },
		{ 0x1C01, 13, 20, 0 }, { 0x1601, 29, 21, 0 }, { 0x5601, 15, 14, 1 }, { 0x5401, 16, 14, 0 },
		{ 0x5101, 17, 15, 0 }, { 0x4801, 18, 16, 0 }, { 0x3801, 19, 17, 0 }, { 0x3401, 20, 18, 0 },
		{ 0x3001, 21, 19, 0 }, { 0x2801, 22, 19, 0 }, { 0x2401, 23, 20, 0 }, { 0x2201, 24, 21, 0 },
		{ 0x1C01, 25, 22, 0 }, { 0x1801, 26, 23, 0 }, { 0x1601, 27, 24, 0 }, { 0x1401, 28, 25, 0 },
		{ 0x1201, 29, 26, 0 }, { 0x1101, 30, 27, 0 }, { 0x0AC1, 31, 28, 0 }, { 0x09C1, 32, 29, 0 },
		{ 0x08A1, 33, 30, 0 }, { 0x0521, 34, 31, 0 }, { 0x0441, 35, 32, 0 }, { 0x02A1, 36, 33, 0 },
		{ 0x0221, 37, 34, 0 }, { 0x0141, 38, 35, 0 }, { 0x0111, 39, 36, 0 }, { 0x0085, 40, 37, 0 },
		{ 0x0049, 41, 38, 0 }, { 0x0025, 42, 39, 0 }, { 0x0015, 43, 40, 0 }, { 0x0009, 44, 41, 0 },
		{ 0x0005, 45, 42, 0 }, { 0x0001, 45, 43, 0 }, { 0x5601, 46, 46, 0 }
	};
	long scaledCode;
	byte[] mpsValues;

	public int decodeBit(int index) {
		currentIndex = index;
		char q = transitionTable[states[currentIndex]][0];
		range -= q;
		scaledCode = codeRegister >> 16;
		// The code falls below Qe, so the result depends on the conditional exchange: if the
		// remaining range is smaller than Qe, the MPS takes this sub-interval, otherwise the LPS
		// does. Both paths set range to Qe and must renormalize.
		if(scaledCode < q) {
			if(range < q) {
				range = q;
				lastBit = mpsValues[currentIndex];
				states[currentIndex] = transitionTable[states[currentIndex]][1];
			}
			else {
				range = q;
				lastBit = (byte)(1 - mpsValues[currentIndex]);
				// A row whose fourth column is 1 swaps this context's MPS after an LPS; state 46
				// maps to itself on both transitions, so context 18 never adapts.
				if(transitionTable[states[currentIndex]][3] == '\001')
					mpsValues[currentIndex] = (byte)(1 - mpsValues[currentIndex]);
				states[currentIndex] = transitionTable[states[currentIndex]][2];
			}
			renormalize();
		}
		else {
			// The code lies in the upper interval, so Qe is taken off the high part of
			// codeRegister while its low 16 bits stay as they are.
			scaledCode -= q;
			long codeComponent = scaledCode << 16;
			codeRegister = (codeRegister & 0xffffL) + codeComponent;
			// If range still has bit 15 set, the MPS is returned with no state change and no
			// renormalization.
			if((range & 0x8000) == 0) {
				if(range < q) {
					lastBit = (byte)(1 - mpsValues[currentIndex]);
					if(transitionTable[states[currentIndex]][3] == '\001')
						mpsValues[currentIndex] = lastBit;
					states[currentIndex] = transitionTable[states[currentIndex]][2];
				}
				else {
					lastBit = mpsValues[currentIndex];
					states[currentIndex] = transitionTable[states[currentIndex]][1];
				}
				renormalize();
			}
			else {
				lastBit = mpsValues[currentIndex];
			}
		}
		return lastBit;
	}

	// feeds the next input byte into the code register, handling 0xFF stuffing; past the end of
	// the input, bytes read as 0xFF, which feeds fill bits
	void readInputByte() {
		// Adding 128 moves each signed byte into 0..255; positions past inputLength read as 255.
		int current = inputPos < inputLength ? inputData[inputPos] + 128 : 255;
		int next = inputPos + 1 < inputLength ? inputData[inputPos + 1] + 128 : 255;
		if(current == 255) {
			// After a 255, a following value above 143 adds 0xff00 without advancing inputPos, so
			// the same position is read again next time. Otherwise the next byte is shifted by 9
			// and only 7 bits are counted.
			if(next > 143) {
				codeRegister += 0xff00L;
				bitsLeft = 8;
			}
			else {
				inputPos++;
				codeRegister += (long)(next << 9);
				bitsLeft = 7;
			}
		}
		else {
			inputPos++;
			codeRegister += (long)(next << 8);
			bitsLeft = 8;
		}
	}

	public void start(byte[] inputData, int inputLength) {
		this.inputData = inputData;
		this.inputLength = inputLength;
		inputPos = 0;
		// The first byte goes into bits 16 to 23; an empty array throws
		// ArrayIndexOutOfBoundsException here.
		codeRegister = (this.inputData[0] + 128) << 16;
		readInputByte();
		// Shifting by 7 and then taking 7 off bitsLeft lines the code up with the 16-bit range
		// that starts at 0x8000.
		codeRegister <<= 7;
		bitsLeft -= 7;
		range = 0x8000;
		mpsValues = new byte[stateCount];
		for(int i = 0; i < stateCount; i++)
			mpsValues[i] = 0;
		states = new int[stateCount];
		states[fixedIndexB] = 46;
		states[fixedIndexA] = 3;
		states[0] = 4;
		for(int i = 1; i < stateCount - 2; i++)
			states[i] = 0;
	}

	void renormalize() {
		do {
			if(bitsLeft == 0)
				readInputByte();
			// Each pass doubles range, for example 0x3000 becomes 0x6000 and then 0xC000, at which
			// point the loop ends after two shifts.
			range <<= 1;
			codeRegister <<= 1;
			bitsLeft--;
		} while((range & 0x8000) == 0);
	}
}
