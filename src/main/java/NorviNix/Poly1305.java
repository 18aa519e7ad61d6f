/*
 * Computes a 16-byte Poly1305 authenticator: setKey loads a 32-byte key, update feeds message
 * bytes, finish produces the tag and getMac returns it. The first 16 key bytes become the clamped
 * multiplier r and the last 16 become the pad s, both as little-endian 32-bit words. absorb holds
 * bytes back until whole 16-byte blocks are ready. processBlocks adds each block into a 130-bit
 * accumulator and multiplies by r modulo 2^130 - 5, and finalizeMac pads any remainder, reduces
 * fully and adds s. reset clears the key as well, so setKey has to follow it.
 */
package NorviNix;

public class Poly1305 {
    private int[] pad;
    private int[] key;
    /**
     * Five little-endian 32-bit words hold h; the fifth keeps only the few bits at 2^128 and
     * above.
     */
    private int[] accumulator;
    private int bufferLength;
    private byte[] buffer;
    private byte[] mac;

    public Poly1305() {
        this.pad = new int[4];
        this.key = new int[4];
        this.accumulator = new int[5];
        this.bufferLength = 0;
        this.buffer = new byte[16];
        // Empty until finish runs, and reset empties it again.
        this.mac = new byte[0];
        this.reset();
    }

    public void reset() {
        this.bufferLength = 0;
        for (int i = 0; i < 16; ++i) {
            this.buffer[i] = 0;
        }
        for (int i = 0; i < 4; ++i) {
            this.key[i] = 0;
            this.pad[i] = 0;
        }
        for (int i = 0; i < 5; ++i) {
            this.accumulator[i] = 0;
        }
        this.mac = new byte[0];
    }

    public void clear() {
        this.reset();
    }

    /**
     * keyBytes needs at least 32 bytes, and the return value is 0 in every case.
     */
    public int setKey(final byte[] keyBytes) {
        this.loadWords(keyBytes, 0, 16, this.key);
        this.loadWords(keyBytes, 16, 16, this.pad);
        this.clampKey();
        return 0;
    }

    public void update(final byte[] data, final int offset, final int length) {
        this.absorb(data, offset, length, this);
    }

    public void finish() {
        this.mac = this.finalizeMac(this);
    }

    public byte[] getMac() {
        return this.mac;
    }

    private void absorb(final byte[] src, final int offset, final int length, final Poly1305 state) {
        if (src == null) {
            throw new ArgumentFault("data");
        }
        if (length == 0) {
            return;
        }
        final int bufferLength = state.bufferLength;
        int position = offset;
        int remaining = length;
        if (bufferLength > 0) {
            // If the new bytes do not fill the buffer they are only stored; otherwise the buffer
            // is topped up and processed first. With 10 bytes buffered and 20 new, 6 complete the
            // block and the other 14 are buffered.
            final int free = 16 - bufferLength;
            if (length < free) {
                System.arraycopy(src, offset, state.buffer, bufferLength, length);
                state.bufferLength += length;
                return;
            }
            System.arraycopy(src, offset, state.buffer, bufferLength, free);
            // hibit 1 adds the 2^128 bit for each full block.
            this.processBlocks(state.buffer, 16, 0, 1, state);
            position = offset + free;
            remaining = length - free;
        }
        // Whole blocks are processed straight from src, and the tail waits in buffer; 37 bytes
        // with an empty buffer process 32 and keep 5.
        final int tail = remaining % 16;
        final int whole = remaining - tail;
        if (whole >= 16) {
            this.processBlocks(src, whole, position, 1, state);
            position += whole;
        }
        if (tail > 0) {
            System.arraycopy(src, position, state.buffer, 0, tail);
        }
        state.bufferLength = tail;
    }

    private byte[] finalizeMac(final Poly1305 state) {
        final int used = state.bufferLength;
        if (used > 0) {
            // A partial last block gets one 1 byte after the data and zeros after that. It uses
            // hibit 0 because that 1 byte already marks its length.
            int i = used + 1;
            state.bufferLength = i;
            state.buffer[used] = 1;
            for (; i < 16; i++) {
                state.buffer[i] = 0;
            }
            this.processBlocks(state.buffer, 16, 0, 0, state);
        }
        final int[] acc = state.accumulator;
        // g = h + 5 with carries. h is at least 2^130 - 5 exactly when this sum reaches bit 130,
        // and then the low 128 bits of g equal those of h minus (2^130 - 5).
        final long g0 = (acc[0] & 0xFFFFFFFFL) + 5L;
        final long g1 = (acc[1] & 0xFFFFFFFFL) + (g0 >> 32);
        final long g2 = (acc[2] & 0xFFFFFFFFL) + (g1 >> 32);
        final long g3 = (acc[3] & 0xFFFFFFFFL) + (g2 >> 32);
        // all ones when h + 5 reaches 2^130, selecting the reduced value
        final int mask = 0 - (acc[4] + (int) (g3 >> 32) >> 2);
        final int keep = ~mask;
        final int h0 = acc[0] = (int) g0 & mask | acc[0] & keep;
        final int h1 = acc[1] = (int) g1 & mask | acc[1] & keep;
        final int h2 = acc[2] = (int) g2 & mask | acc[2] & keep;
        final int h3 = acc[3] = (int) g3 & mask | keep & acc[3];
        final int[] padWords = state.pad;
        // The pad s is added modulo 2^128: the carry out of the fourth word is dropped, and acc[4]
        // is not part of the tag.
        final long f0 = (h0 & 0xFFFFFFFFL) + (padWords[0] & 0xFFFFFFFFL);
        acc[0] = (int) f0;
        final long f1 = (h1 & 0xFFFFFFFFL) + (f0 >> 32) + (padWords[1] & 0xFFFFFFFFL);
        acc[1] = (int) f1;
        final long f2 = (h2 & 0xFFFFFFFFL) + (f1 >> 32) + (padWords[2] & 0xFFFFFFFFL);
        acc[2] = (int) f2;
        acc[3] = (int) ((h3 & 0xFFFFFFFFL) + (f2 >> 32) + (0xFFFFFFFFL & padWords[3]));
        state.mac = this.toBytes(acc);
        return state.mac;
    }

    private byte[] toBytes(final int[] words) {
        // Writes the first four words little-endian, so 0x04030201 becomes 01 02 03 04.
        final byte[] result = new byte[16];
        int i = 0;
        int word = 0;
        while (i < 16) {
            final int value = words[word];
            result[i] = (byte) (value & 0xFF);
            result[i + 1] = (byte) (0xFF & value >> 8);
            result[i + 2] = (byte) (0xFF & value >> 16);
            result[i + 3] = (byte) (value >> 24 & 0xFF);
            i += 4;
            ++word;
        }
        return result;
    }

    private void loadWords(final byte[] src, final int offset, final int length, final int[] words) {
        int i = offset;
        int word = 0;
        final int end = length + offset;
        while (i < end) {
            // Little-endian: bytes 01 02 03 04 load as 0x04030201, and 16 bytes give four words.
            words[word] = ((src[i] & 0xFF) | (0xFF00 & src[i + 1] << 8) | (0xFF0000 & src[i + 2] << 16) | (src[i + 3] << 24 & 0xFF000000));
            i += 4;
            ++word;
        }
    }

    private void clampKey() {
        final int[] key = this.key;
        // Clears the top four bits of each r word and the low two bits of words 1 to 3. Those
        // words become multiples of 4, so the r >> 2 in processBlocks is exact.
        key[0] &= 0xFFFFFFF;
        key[1] &= 0xFFFFFFC;
        key[2] &= 0xFFFFFFC;
        key[3] &= 0xFFFFFFC;
    }

    private void processBlocks(final byte[] data, int length, int offset, final int hibit, final Poly1305 state) {
        final int[] key = state.key;
        // r * 5 / 4 folds the part above 2^130 back into the low words
        final int r1 = key[1];
        // With r1 a multiple of 4, r1 + (r1 >> 2) equals 5 * r1 / 4 exactly. That is the factor a
        // product landing at 2^128 needs, because 4 * 2^128 = 2^130, which is 5 modulo 2^130 - 5.
        final long s1 = r1 + (r1 >> 2);
        final int r2 = key[2];
        final long s2 = r2 + (r2 >> 2);
        final int r3 = key[3];
        final long s3 = r3 + (r3 >> 2);
        while (length >= 16) {
            final int[] acc = state.accumulator;
            final int m0 = (data[offset] & 0xFF) | (0xFF00 & data[offset + 1] << 8) | (0xFF0000 & data[offset + 2] << 16) | (data[offset + 3] << 24 & 0xFF000000);
            final long sum0 = (acc[0] & 0xFFFFFFFFL) + (m0 & 0xFFFFFFFFL);
            final int h0 = (int) sum0;
            acc[0] = h0;
            final int m1 = (data[offset + 4] & 0xFF) | (0xFF00 & data[offset + 5] << 8) | (0xFF0000 & data[offset + 6] << 16) | (data[offset + 7] << 24 & 0xFF000000);
            final long sum1 = (acc[1] & 0xFFFFFFFFL) + (sum0 >> 32) + (m1 & 0xFFFFFFFFL);
            final int h1 = (int) sum1;
            acc[1] = h1;
            final int m2 = (data[offset + 8] & 0xFF) | (0xFF00 & data[offset + 9] << 8) | (0xFF0000 & data[offset + 10] << 16) | (data[offset + 11] << 24 & 0xFF000000);
            final long sum2 = (acc[2] & 0xFFFFFFFFL) + (sum1 >> 32) + (m2 & 0xFFFFFFFFL);
            final int h2 = (int) sum2;
            acc[2] = h2;
            final int m3 = (data[offset + 12] & 0xFF) | (0xFF00 & data[offset + 13] << 8) | (0xFF0000 & data[offset + 14] << 16) | (data[offset + 15] << 24 & 0xFF000000);
            final long sum3 = (acc[3] & 0xFFFFFFFFL) + (sum2 >> 32) + (m3 & 0xFFFFFFFFL);
            final int h3 = (int) sum3;
            acc[3] = h3;
            // The carry out of word 3 and hibit join the top word, so a full block adds the
            // message plus 2^128.
            final int h4 = acc[4] = (int) (sum3 >> 32) + hibit + acc[4];
            final int r0 = key[0];
            final long d3Low = (h0 & 0xFFFFFFFFL) * key[3];
            // h4 * r0 is the one product that stays at word 4; h4 times r1 to r3 appear in d1 to
            // d3 through s1 to s3.
            final int h4r0 = acc[4] = h4 * r0;
            // Each d collects the products that land in one word, plus the carry from the word
            // below. Terms at word 4 and above are already folded through s.
            final long d0 = (h0 & 0xFFFFFFFFL) * r0 + (h1 & 0xFFFFFFFFL) * s3 + (h2 & 0xFFFFFFFFL) * s2
                    + (h3 & 0xFFFFFFFFL) * s1;
            final int t0 = acc[0] = (int) d0;
            final long d1 = (h0 & 0xFFFFFFFFL) * r1 + (h1 & 0xFFFFFFFFL) * r0 + (h2 & 0xFFFFFFFFL) * s3
                    + (h3 & 0xFFFFFFFFL) * s2 + h4 * s1 + (d0 >> 32);
            final int t1 = acc[1] = (int) d1;
            final long d2 = (h0 & 0xFFFFFFFFL) * r2 + (h1 & 0xFFFFFFFFL) * r1 + (h2 & 0xFFFFFFFFL) * r0
                    + (h3 & 0xFFFFFFFFL) * s3 + h4 * s2 + (d1 >> 32);
            final int t2 = acc[2] = (int) d2;
            final long d3 = d3Low + (h1 & 0xFFFFFFFFL) * r2 + (h2 & 0xFFFFFFFFL) * r1 + (h3 & 0xFFFFFFFFL) * r0
                    + h4 * s3 + (d2 >> 32);
            final int t3 = acc[3] = (int) d3;
            final int top = h4r0 + (int) (d3 >> 32);
            acc[4] = top;
            // bits above 2^130, times five, go back into the low word
            final int fold = (top >> 2) + (top & ~3);
            final int high = acc[4] = top & 3;
            final int u0 = t0 + fold;
            acc[0] = u0;
            // This is a branch-free carry: the expression is the borrow of u0 - fold, which is 1
            // exactly when the 32-bit add wrapped. For t0 0xFFFFFFFF plus fold 2, u0 is 1 and the
            // carry is 1.
            int carry = (u0 ^ (u0 ^ fold | u0 - fold ^ fold)) >>> 31;
            final int u1 = t1 + carry;
            acc[1] = u1;
            // The same borrow test runs for each word, passing the single carry bit up toward the
            // top word.
            carry = ((carry ^ u1 - carry | u1 ^ carry) ^ u1) >>> 31;
            final int u2 = t2 + carry;
            acc[2] = u2;
            carry = ((carry ^ u2 - carry | u2 ^ carry) ^ u2) >>> 31;
            final int u3 = t3 + carry;
            acc[3] = u3;
            // acc[4] ends as the two kept bits plus the last carry, so h is only partly reduced
            // until finalizeMac.
            acc[4] = high + (((carry ^ u3 - carry | u3 ^ carry) ^ u3) >>> 31);
            length -= 16;
            offset += 16;
        }
    }
}
