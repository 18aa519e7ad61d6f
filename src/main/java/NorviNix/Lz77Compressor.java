/*
 * Compresses data with LZ77 matching over a sliding window. fillWindow copies pending input from
 * inputBuffer into outputBuffer, which serves as the search window. deflateLazy and deflateTail
 * walk that window, find matches through hashHead and hashPrev, and report literals or
 * length-distance pairs to the encoder. When a tally call returns true, deflate flushes the
 * encoder's block into decoder and passes the bytes out through readBytes.
 */
package NorviNix;

class Lz77Compressor extends CompressedStreamBase {
	/**
	 * 16384 entries match the 14-bit mask 0x3FFF that every hash here applies.
	 */
	public static int hashSize = 16384;
	int matchLength;
	int bestLength;
	int bestDistance;
	private int[] chainLimits = new int[6];
	int maxChainLength = 80;
	Deflater encoder;
	/**
	 * Both tables store positions as shorts, with -1 meaning empty. Reading them with & 0xFFFF
	 * turns -1 into the 65535 sentinel and lets positions up to 65534 fit.
	 */
	short[] hashHead;
	short[] hashPrev;

	public Lz77Compressor() {
		this.chainLimits[0] = 6;
		this.chainLimits[1] = 20;
		this.chainLimits[2] = 45;
		this.chainLimits[3] = 80;
		this.chainLimits[4] = 200;
		this.chainLimits[5] = 1000;

		this.encoder = new Deflater();
		this.decoder = new BitOutput();
		this.state = 0;
		this.totalBytes = 0L;

		this.outputBuffer = new byte[65535];
		this.outputOffset = 0;
		this.outputLimit = 0;

		this.hashHead = new short[hashSize];
		for (int i = 0; i < hashSize; i++) {
			this.hashHead[i] = -1;
		}
		this.hashPrev = new short[65535];
		for (int i = 0; i < 65535; i++) {
			this.hashPrev[i] = -1;
		}
		reset();
	}

	private void insertHash(int c1, int c2, int c3, int pos) {
		// Bytes arrive sign-extended, so the mask is what keeps the hash within 0..16383.
		int hash = c1 << 6 ^ c2 << 3 ^ c3;
		hash &= 0x3FFF;
		short h = this.hashHead[hash];
		this.hashHead[hash] = ((short) pos);
		this.hashPrev[pos] = h;
	}

	/**
	 * Rebases every stored position after the window moves down by windowStart. With windowStart
	 * 40000, position 50000 becomes 10000 and position 30000 becomes empty.
	 */
	private void slideWindow(int windowStart) {
		for (int i = 0; i < hashSize; i++) {
			int pos = this.hashHead[i] & 0xFFFF;
			if (pos == 65535) {
				continue;
			}
			if (pos < windowStart) {
				this.hashHead[i] = -1;
			} else {
				this.hashHead[i] = ((short) (pos - windowStart));
			}
		}
		for (int i = windowStart; i < this.outputOffset; i++) {
			int pos = this.hashPrev[i] & 0xFFFF;
			if ((pos == 65535) || (pos < windowStart)) {
				this.hashPrev[(i - windowStart)] = -1;
			} else {
				this.hashPrev[(i - windowStart)] = ((short) (pos - windowStart));
			}
		}
	}

	@Override
	public void reset() {
		super.reset();
		this.encoder.reset();
		for (int i = 0; i < hashSize; i++) {
			this.hashHead[i] = -1;
		}
		for (int i = 0; i < 65535; i++) {
			this.hashPrev[i] = -1;
		}
	}

	// walks the hash chain for the longest match at the current position plus lookahead
	private void findLongestMatch(int hash, int lookahead) {
		int chainLen = this.maxChainLength;
		int pos = this.hashHead[hash] & 0xFFFF;
		int curOffset = this.outputOffset + lookahead;
		// Candidates more than 32768 bytes back are not considered. chainLen drops by 2 per step,
		// so the default of 80 allows 40 candidates.
		while ((pos != 65535) && (pos >= curOffset - 32768) && (chainLen > 0)) {
			if (this.outputBuffer[(this.bestLength + pos)] == this.outputBuffer[(this.bestLength + curOffset)]) {
				int k;
				for (k = 0; k < this.matchLength; k++) {
					if (this.outputBuffer[(pos + k)] != this.outputBuffer[(curOffset + k)]) {
						break;
					}
				}
				if (k > this.bestLength) {
					this.bestLength = k;
					// bestDistance holds an absolute window position; callers subtract it from
					// outputOffset to get the distance.
					this.bestDistance = pos;
					if (k == this.matchLength) {
						return;
					}
				}
			}
			chainLen -= 2;
			if (chainLen == 0) {
				this.hashPrev[pos] = -1;
				break;
			}
			pos = this.hashPrev[pos] & 0xFFFF;
		}
	}

	private boolean deflateLazy(boolean lastBlock) {
		int h2;
		int hash;
		int hash2;
		short h3;
		int repeat;

		// Stops 259 bytes before the end so that a 258-byte match starting one byte ahead stays
		// inside the filled data.
		int maxLookahead = this.outputLimit - 258 - 1;
		this.matchLength = 258;

		while (this.outputOffset < maxLookahead) {
			hash = computeHash(this.outputBuffer[this.outputOffset], this.outputBuffer[(this.outputOffset + 1)],
					this.outputBuffer[(this.outputOffset + 2)]);
			this.bestLength = 0;
			if (this.hashHead[hash] != -1) {
				findLongestMatch(hash, 0);
			}
			repeat = this.bestLength;

			// If the match starting one byte later is longer, the current byte is emitted as a
			// literal and the later match is used instead.
			if (repeat > 2) {
				int nextHash = computeHash(this.outputBuffer[(this.outputOffset + 1)],
						this.outputBuffer[(this.outputOffset + 2)], this.outputBuffer[(this.outputOffset + 3)]);
				if (this.hashHead[nextHash] != -1) {
					findLongestMatch(nextHash, 1);
					if (repeat < this.bestLength) {
						insertHash(this.outputBuffer[this.outputOffset], this.outputBuffer[(this.outputOffset + 1)],
								this.outputBuffer[(this.outputOffset + 2)], this.outputOffset);
						if (this.encoder.tallyLiteral(this.outputBuffer[(this.outputOffset++)] & 0xFF)) {
							return true;
						}
					}
				}
				insertHash(this.outputBuffer[this.outputOffset], this.outputBuffer[(this.outputOffset + 1)],
						this.outputBuffer[(this.outputOffset + 2)], this.outputOffset);
				boolean distance = this.encoder.tallyDistance(this.bestLength, this.outputOffset - this.bestDistance);
				hash2 = this.outputOffset + this.bestLength;
				this.outputOffset += 1;
				// When the encoder asks for a flush, the cursor still moves past the match, but
				// hashes for the match's remaining bytes are not inserted.
				if (distance) {
					this.outputOffset = hash2;
					return true;
				}
				while (this.outputOffset < hash2) {
					h2 = (this.outputBuffer[this.outputOffset] << 6 ^ this.outputBuffer[(this.outputOffset + 1)] << 3
							^ this.outputBuffer[(this.outputOffset + 2)]) & 0x3FFF;
					h3 = this.hashHead[h2];
					this.hashHead[h2] = ((short) this.outputOffset);
					this.hashPrev[this.outputOffset] = h3;
					this.outputOffset += 1;
				}

			} else {
				h2 = (this.outputBuffer[this.outputOffset] << 6 ^ this.outputBuffer[(this.outputOffset + 1)] << 3
						^ this.outputBuffer[(this.outputOffset + 2)]) & 0x3FFF;
				h3 = this.hashHead[h2];
				this.hashHead[h2] = ((short) this.outputOffset);
				this.hashPrev[this.outputOffset] = h3;
				if (this.encoder.tallyLiteral(this.outputBuffer[(this.outputOffset++)] & 0xFF)) {
					return true;
				}
			}
		}
		// With lastBlock true the loop ends and leaves the last bytes alone; otherwise deflateTail
		// encodes them.
		if (lastBlock)
			return false;
		deflateTail();
		return true;
	}

	private void deflateTail() {
		while (this.outputOffset < this.outputLimit - 2) {
			int hash = computeHash(this.outputBuffer[this.outputOffset], this.outputBuffer[(this.outputOffset + 1)],
					this.outputBuffer[(this.outputOffset + 2)]);

			this.bestLength = 0;
			if (this.hashHead[hash] != -1) {
				// Near the end the match length is capped by the bytes left, so 100 remaining
				// bytes allow a match of at most 100.
				this.matchLength = (this.outputLimit - this.outputOffset < 258 ? this.outputLimit - this.outputOffset
						: 258);
				findLongestMatch(hash, 0);
			}
			insertHash(this.outputBuffer[this.outputOffset], this.outputBuffer[(this.outputOffset + 1)],
					this.outputBuffer[(this.outputOffset + 2)], this.outputOffset);
			boolean repeat;
			if (this.bestLength >= 3) {
				repeat = this.encoder.tallyDistance(this.bestLength, this.outputOffset - this.bestDistance);
				int pos = this.outputOffset + this.bestLength;
				this.outputOffset += 1;
				while (this.outputOffset < pos) {
					// Positions with fewer than three bytes from them to the end have no full hash
					// key and are skipped.
					if (this.outputOffset < this.outputLimit - 2) {
						insertHash(this.outputBuffer[this.outputOffset], this.outputBuffer[(this.outputOffset + 1)],
								this.outputBuffer[(this.outputOffset + 2)], this.outputOffset);
					}
					this.outputOffset += 1;
				}
			} else {
				repeat = this.encoder.tallyLiteral(this.outputBuffer[(this.outputOffset++)] & 0xFF);
			}
			if (repeat) {
				return;
			}
		}
		while (this.outputOffset < this.outputLimit) {
			if (this.encoder.tallyLiteral(this.outputBuffer[(this.outputOffset++)] & 0xFF)) {
				return;
			}
		}
	}

	private void fillWindow() {
		// Slides only when the cursor is past 32768 and the new input would overflow the
		// 65535-byte window. The 32768 bytes before the cursor are kept so that distances stay
		// reachable; with outputOffset 40000, start is 7232.
		if (this.outputOffset > 32768 && this.outputLimit + this.inputLimit - this.inputOffset >= 65535) {
			int start = this.outputOffset - 32768;
			System.arraycopy(this.outputBuffer, start, this.outputBuffer, 0, this.outputLimit - start);
			slideWindow(start);
			this.outputOffset -= start;
			this.outputLimit -= start;
		}
		int count = Math.min(65535 - this.outputLimit, this.inputLimit - this.inputOffset);
		System.arraycopy(this.inputBuffer, this.inputOffset, this.outputBuffer, this.outputLimit, count);
		this.outputLimit += count;
		this.inputOffset += count;
	}

	public int deflate(byte[] output, int index, int length) throws CryptoException2 {
		if (!this.decoder.hasPending()) {
			return readBytes(output, index, length);
		}
		if (this.inputOffset < this.inputLimit) {
			fillWindow();
		}
		// The main loop runs only with at least 257 bytes ahead of the cursor, and each flushed
		// block returns its bytes at once.
		if (this.outputOffset + 257 <= this.outputLimit) {
			if (deflateLazy(true)) {
				this.encoder.flushBlock(this.decoder, false);
				this.encoder.reset();
				return readBytes(output, index, length);
			}
		}
		// States 1 and 3 finish the data. Once the window is consumed, the block is flushed and
		// marked final only in state 1. State 1 then also flushes decoder and moves to 2, while
		// state 3 moves to 0.
		if ((this.state == 1) || (this.state == 3)) {
			deflateLazy(false);
			if (this.outputOffset == this.outputLimit) {
				this.encoder.flushBlock(this.decoder, this.state == 1);
				this.encoder.reset();
				if (this.state == 1) {
					this.decoder.flush();
				}
				this.state = ((this.state == 1) ? 2 : 0);
				return readBytes(output, index, length);
			}
			this.encoder.flushBlock(this.decoder, false);
			this.encoder.reset();
			return readBytes(output, index, length);
		}
		if (this.state == 2)
			return readBytes(output, index, length);
		return 0;
	}

	private int computeHash(int c1, int c2, int c3) {
		// Must stay identical to insertHash and to the inline hashes in deflateLazy, or chains
		// would link unrelated positions.
		int hash = c1 << 6 ^ c2 << 3 ^ c3;
		return hash & 0x3FFF;
	}
}
