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
	static char[][] transitionTable = new char[][]{};
	long scaledCode;
	byte[] mpsValues;

	public int decodeBit(int index) {
		currentIndex = index;
		char q = transitionTable[states[currentIndex]][0];
		range -= q;
		scaledCode = codeRegister >> 16;
		if(scaledCode < q) {
			if(range < q) {
				range = q;
				lastBit = mpsValues[currentIndex];
				states[currentIndex] = transitionTable[states[currentIndex]][1];
			}
			else {
				range = q;
				lastBit = (byte)(1 - mpsValues[currentIndex]);
				if(transitionTable[states[currentIndex]][3] == '\001')
					mpsValues[currentIndex] = (byte)(1 - mpsValues[currentIndex]);
				states[currentIndex] = transitionTable[states[currentIndex]][2];
			}
			renormalize();
		}
		else {
			scaledCode -= q;
			long codeComponent = scaledCode << 16;
			codeRegister = (codeRegister & 0xffffL) + codeComponent;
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

	// feeds the next input byte into the code register, handling 0xFF stuffing
	void readInputByte() {
		int current = inputData[inputPos] + 128;
		int next = inputData[inputPos + 1] + 128;
		if(current == 255) {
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
		codeRegister = (this.inputData[0] + 128) << 16;
		readInputByte();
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
			range <<= 1;
			codeRegister <<= 1;
			bitsLeft--;
		} while((range & 0x8000) == 0);
	}
}
