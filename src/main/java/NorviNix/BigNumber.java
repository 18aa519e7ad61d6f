package NorviNix;

/**
 * A magnitude held as 32-bit words, least significant first, in a fixed array of MAX_WORDS words,
 * with length counting the words in use and the sign kept apart in positive. The static methods
 * work in place on objects the caller supplies.
 */
public class BigNumber
{
	/* Constants *****************************************************************************************************/

	public static short MAX_WORDS = 768;
	public static long MASK_32 = 0xFFFFFFFFL;
	public static String TOO_LARGE_MSG = "Number too large";
	public static String DIVIDE_BY_ZERO_MSG = "Division by zero";
	/**
	 * ZERO's words are copied to clear arrays in fillRandom and setZero, so they must stay zero.
	 */
	public static BigNumber ZERO = new BigNumber(0);
	public static BigNumber ONE = new BigNumber(1);



	/* Member variables **********************************************************************************************/

	public int [] digits;
	public int length;
	public boolean positive;



	/* Member methods ************************************************************************************************/

	public BigNumber()
	{
		this(1);
	}

	public BigNumber(int n)
	{
		digits = new int[MAX_WORDS];
		digits[0] = n;
		length = 1;
		positive = true;
	}


	public static boolean isUnsignedLess(int n1, int n2)
	{
		// XOR with both sign bits turns the signed comparison into an unsigned one. Example: n1 =
		// -1 (0xFFFFFFFF) and n2 = 1 give true ^ true ^ false = false.
		return (n1 < 0) ^ (n1 < n2) ^ (n2 < 0);
	}

	public static boolean isUnsignedGreater(int n1, int n2)
	{
		return (n1 < 0) ^ (n1 > n2) ^ (n2 < 0);
	}

	/**
	 * Fill the array x's first length digits with random 32 bit values. Clear the rest of the array.
	 * x is assumed to have a length of MAX_WORDS. length is how many random digits will be filled.
	 */
	public static void fillRandom(BigNumber x, int length) throws CryptoException
	{
		if (length >= MAX_WORDS)
		{
			throw new CryptoException(TOO_LARGE_MSG);
		}

		RandomSource rng = CryptoUtils.getRandomSource("RNG");

		byte [] rand = new byte[4];

		for (int i = 0; i < length; i++)
		{
			CryptoUtils.nextBytes(rng, rand);

			x.digits[i] = ByteUtils.toInt(rand);
		}

		x.length = length;
		x.positive = true;

		System.arraycopy(ZERO.digits, 0, x.digits, length, MAX_WORDS - length);
	}

	/**
	 *
	 * @param x The bytes to read, most significant first.
	 * @param n The number to fill.
	 */
	public static void setFromBytes(byte [] x, BigNumber n) throws CryptoException
	{
		setFromBytesRange(x, 0, x.length, n);
	}

	public static void setFromBytesRange(byte [] x, int offset, int length, BigNumber n) throws CryptoException
	{
		if (length >>> 2 > MAX_WORDS)
		{
			throw new CryptoException(TOO_LARGE_MSG);
		}

		// Whole four-byte groups are taken from the end of the range, least significant first.
		// Example: 01 02 03 04 05 gives word 0 = 0x02030405 and word 1 = 0x01.
		n.length = length >> 2;

		for (int i = 0; i < n.length; i++)
		{
			n.digits[i] = ((x[offset + length - (i * 4) - 4] & 0xFF) << 24) |
					((x[offset + length - (i * 4) - 3] & 0xFF) << 16) |
					((x[offset + length - (i * 4) - 2] & 0xFF) << 8) |
					(x[offset + length - (i * 4) - 1] & 0xFF);
		}

		length -= 4 * n.length;

		if (length > 0)
		{
			n.length++;
			n.digits[n.length - 1] = 0;

			// The remaining leading bytes fill the top word, with the last of them lowest.
			for (int i = 0; i < length; i++)
			{
				n.digits[n.length - 1] |= (x[offset + length - i - 1] & 0xFF) << (8 * i);
			}
		}

		while (n.digits[n.length - 1] == 0 && n.length > 1)
		{
			n.length--;
		}
	}


	public static int getBit(BigNumber n, int bit)
	{
		// Bits are numbered from 1 here: bit 1 is the lowest bit, and bit 33 is bit 0 of word 1.
		// setBit and isBitSet count from 0.
		return (n.digits[(bit - 1) >> 5] >>> ((bit - 1) % 32)) & 1;
	}


	/**
	 * Bits are counted from 0. length rises to cover the word touched, and clearing a bit never
	 * lowers it.
	 */
	public static void setBit(BigNumber n, int bit, boolean value) throws CryptoException
	{
		if ((n.length > MAX_WORDS) || (bit >>> 5 >= MAX_WORDS))
		{
			throw new CryptoException(TOO_LARGE_MSG);
		}

		final int i = bit >>> 5;

		if (value)
		{
			n.digits[i] |= 1 << (bit % 32);
		}
		else
		{
			n.digits[i] &= ~(1 << (bit % 32));
		}

		n.length = i >= n.length ? i + 1 : n.length;
	}


	public static void increment(BigNumber n) throws CryptoException
	{
		add(n, ONE, n);
	}


	/**
	 * Moves the digits over 1 bit to the left, setting the rightmost bit to 0
	 */
	public static void shiftLeftOne(BigNumber n) throws CryptoException
	{
		if (n.length >= MAX_WORDS)
		{
			throw new CryptoException(TOO_LARGE_MSG);
		}

		// The spare word above the top is cleared so it receives only the shifted-out bit, which
		// is why length must stay below MAX_WORDS.
		n.digits[n.length] = 0;

		// The loop runs top down so each word reads its lower neighbour before that neighbour is
		// shifted.
		for (int i = n.length; i >= 1; i--)
		{
			n.digits[i] = (n.digits[i] << 1) | (n.digits[i - 1] >>> 31);
		}

		n.digits[0] = n.digits[0] << 1;

		if (n.digits[n.length] != 0)
		{
			n.length++;
		}
	}


	/**
	 * Moves the digits over [bits] bits to the left, working from the most significant word down.
	 */
	public static void shiftLeft(BigNumber n, int bits) throws CryptoException
	{
		if (bits == 0)
		{
			return;
		}

		// The number of 32 bit integers the digits shift by.
		int length = bits >>> 5;

		// The number of bits (after we've shifted over the length) left to shift by
		bits %= 32;

		if (n.length + length >= MAX_WORDS)
		{
			throw new CryptoException(TOO_LARGE_MSG);
		}

		if (bits == 0)
		{
			// The copy runs from the top down because source and destination overlap.
			for (int i = n.length - 1; i >= 0; i--)
			{
				n.digits[i + length] = n.digits[i];
			}

			for (int i = length - 1; i >= 0; i--)
			{
				n.digits[i] = 0;
			}

			n.length += length;
		}
		else
		{
			n.digits[n.length + length] = n.digits[n.length - 1] >>> (32 - bits);
			for (int i = n.length - 1; i >= 1; i--)
			{
				n.digits[i + length] = (n.digits[i] << bits) | (n.digits[i - 1] >>> (32 - bits));
			}

			n.digits[length] = n.digits[0] << bits;

			for (int i = length - 1; i >= 0; i--)
			{
				n.digits[i] = 0;
			}

			// The carry word is below 2^bits, so it is never negative, and a zero carry word is
			// not counted.
			n.length = n.digits[n.length + length] > 0 ? n.length + length + 1 : n.length + length;
		}
	}


	/**
	 * copy = n shifted left by [bits] bits, built up one bit at a time.
	 */
	public static void shiftedCopy(BigNumber n, int bits, BigNumber copy) throws CryptoException
	{
		final int length = bits >>> 5;
		bits = bits % 32;

		if (n.length + length + 1 > MAX_WORDS)
		{
			throw new CryptoException(TOO_LARGE_MSG);
		}

		// n is copied before copy is cleared, so copy may be the same object as n.
		BigNumber nCopy = new BigNumber();
		assign(nCopy, n);

		for (int i = 0; i < n.length + length + 1; i++)
		{
			copy.digits[i] = 0;
		}

		for (int i = 0; !isZero(nCopy); i++)
		{
			final int lsbit = nCopy.digits[0] & 1;
			// Example: bits = 3 and i = 30 give shift 33, which lands in word length + 1 at bit 1.
			int offset = length + (i >>> 5) + 1;
			int shift = bits + i % 32;

			if (shift >= 32)
			{
				offset++;
				shift -= 32;
			}

			copy.digits[offset - 1] |= lsbit << shift;
			shiftRightOne(nCopy);
		}

		copy.length = n.length + length + 1;
		normalize(copy);
	}


	public static void shiftRightOne(BigNumber n) throws CryptoException
	{
		if (n.length > MAX_WORDS)
		{
			throw new CryptoException(TOO_LARGE_MSG);
		}

		// This word is cleared first so the top word takes in a zero bit from above.
		n.digits[n.length] = 0;

		for (int i = 0; i < n.length; i++)
		{
			n.digits[i] = (n.digits[i] >>> 1) | (n.digits[i + 1] << 31);
		}

		if ((n.digits[n.length - 1] == 0) && (n.length > 1))
		{
			n.length--;
		}
	}


	/**
	 * Moves the digits over [bits] bits to the right
	 */
	public static void shiftRight(BigNumber n, int bits) throws CryptoException
	{
		if (bits == 0)
		{
			return;
		}

		if (n.length > MAX_WORDS)
		{
			throw new CryptoException(TOO_LARGE_MSG);
		}

		// The number of integers this shift applies to
		int length = bits >>> 5;

		// While length is the int offset, bits is the number of bits we have to
		// shift by after we apply the offset.
		bits = bits & 31;

		if (length >= n.length)
		{
			n.length = 1;
			n.digits[0] = 0;
		}
		else
		{
			if (bits == 0)
			{
				for (int i = 0; i < n.length - length; i++)
				{
					n.digits[i] = n.digits[i + length];
				}

				n.length -= length;
			}
			else
			{
				for (int i = 0; i < n.length - length - 1; i++)
				{
					n.digits[i] = (n.digits[i + length] >>> bits) | (n.digits[i + length + 1] << (32 - bits));
				}

				n.digits[n.length - length - 1] = n.digits[n.length - 1] >>> bits;

				if (n.digits[n.length - length - 1] == 0 && n.length - length > 1)
				{
					n.length -= (length + 1);
				}
				else
				{
					n.length -= length;
				}
			}
		}
	}


	/**
	 * result = n + small, with small read as an unsigned 32 bit value.
	 */
	public static void addSmall(BigNumber n, int small, BigNumber result) throws CryptoException
	{
		if (n.length > MAX_WORDS)
		{
			throw new CryptoException(TOO_LARGE_MSG);
		}

		result.length = n.length;

		if (n.length == 0)
		{
			return;
		}

		// A carry occurs when the unsigned sum of the low word and small exceeds 2^32 - 1.
		// Example: 0xFFFFFFFF + 1 gives 0 with a carry.
		if ((n.digits[0] & MASK_32) > MASK_32 - (small & MASK_32))
		{
			result.digits[0] = n.digits[0] + small;

			int i;
			// A run of 0xFFFFFFFF words turns to 0 as the carry passes through.
			for (i = 1; i < n.length && n.digits[i] == 0xFFFFFFFF; i++)
			{
				result.digits[i] = 0;
			}

			if (i < n.length)
			{
				result.digits[i] = n.digits[i] + 1;

				for (i++; i < n.length; i++)
				{
					result.digits[i] = n.digits[i];
				}
			}
			else if (result.length < MAX_WORDS)
			{
				// The carry leaves the top word and adds a new word holding 1.
				result.digits[i] = 1;
				result.length++;
			}
			else
			{
				throw new CryptoException(TOO_LARGE_MSG);
			}
		}
		else
		{
			result.digits[0] = n.digits[0] + small;

			for (int i = 1; i < n.length; i++)
			{
				result.digits[i] = n.digits[i];
			}
		}
	}


	/**
	 * Compute x + y and place the result into result.
	 */
	public static void add(BigNumber x, BigNumber y, BigNumber result) throws CryptoException
	{
		if (x.length > MAX_WORDS || y.length > MAX_WORDS)
		{
			throw new CryptoException(TOO_LARGE_MSG);
		}

		// Mixed signs become a subtraction of magnitudes. The negative operand's sign is flipped
		// for the call and restored afterwards, unless that operand is also the result, whose sign
		// subtract has already set.
		if (x.positive && !y.positive)
		{
			y.positive = true;
			subtract(x, y, result);

			if (y != result)
			{
				y.positive = false;
			}
		}
		else if (!x.positive && y.positive)
		{
			x.positive = true;
			subtract(y, x, result);
			if (x != result)
			{
				x.positive = false;
			}
		}
		else
		{
			// addMagnitude needs the longer operand first.
			if (x.length < y.length)
			{
				addMagnitude(y, x, result);
			}
			else
			{
				addMagnitude(x, y, result);
			}
		}
	}


	/**
	 * Take the absolute value of x and y, add them, and apply the negative sign accordingly
	 * Assumes x and y have the same sign and x is at least as long as y
	 */
	private static void addMagnitude(BigNumber x, BigNumber y, BigNumber result)
	{
		result.positive = x.positive || y.positive;

		final int [] xDigits = x.digits;
		final int [] yDigits = y.digits;
		final int [] rDigits = result.digits;
		final int xLen = x.length;
		final int yLen = y.length;

		int carry_i = 0;
		long carry_L = 0L;

		int i;

		// Add the smallest
		for (i = 0; i < yLen; i++)
		{
			// carry_L >>> 32 is the carry from the previous word, either 0 or 1. Example:
			// 0xFFFFFFFF + 0x1 gives word 0 and carry 1.
			carry_L = (xDigits[i] & MASK_32) + (yDigits[i] & MASK_32) + (carry_L >>> 32);
			rDigits[i] = (int) carry_L;
		}

		// The leftover carry
		carry_i = carry_L >>> 32 != 0 ? 1 : 0;

		// Continue the addition where the smallest left off
		for (; i < xLen && carry_i != 0; i++)
		{
			// The increment overflows back to 0
			if ((rDigits[i] = xDigits[i] + 1) == 0)
			{
				carry_i = 1;
			}
			else
			{
				carry_i = 0;
			}
		}

		// Copy over the leftover digits from the longer of the 2 numbers
		for (; i < xLen; i++)
		{
			rDigits[i] = xDigits[i];
		}

		if (carry_i != 0)
		{
			result.digits[xLen] = 1;
			result.length = xLen + 1;
		}
		else
		{
			result.length = xLen;
		}

		if (x.positive == false && y.positive == false)
		{
			result.positive = false;
		}
	}


	/**
	 * Compute x - y and place the result into result.
	 */
	public static void subtract(BigNumber x, BigNumber y, BigNumber result) throws CryptoException
	{
		// -x - y = -(x + y).
		if (x.positive == false && y.positive == true)
		{
			x.positive = true;
			add(x, y, result);
			x.positive = false;
			result.positive = false;
		}
		else if (x.positive == true && y.positive == false)
		{
			// x - (-y) = x + y.
			y.positive = true;
			add(x, y, result);
			y.positive = false;
			result.positive = true;
		}
		else if (x.positive == false && y.positive == false)
		{
			// -x - (-y) = y - x.
			x.positive = true;
			y.positive = true;
			subtract(y, x, result);
			if (y != result)
			{
				y.positive = false;
			}
			if (x != result)
			{
				x.positive = false;
			}
		}
		else
		{
			// x.positive == true && y.positive == true

			if (isGreater(y, x))
			{
				subtractMagnitude(y, x, result);
				result.positive = false;
			}
			else
			{
				subtractMagnitude(x, y, result);
			}

			if (x.positive == false && y.positive == false)
			{
				result.positive = !result.positive;
			}
		}
	}


	// Assumes that x is at least as great as y
	private static void subtractMagnitude(BigNumber x, BigNumber y, BigNumber result)
	{
		if (isEqual(x, y))
		{
			setZero(result);
			return;
		}

		final int x_len = x.length;
		final int y_len = y.length;

		final int [] digits = result.digits;
		final int [] xDigits = x.digits;
		final int [] yDigits = y.digits;

		int carry_i = 0;
		long carry_L = 0L;

		// Subtract the words that x and y share
		// The difference goes negative when 1 has to be borrowed, so keep a long.
		int i;
		for (i = 0; i < y_len; i++)
		{
			// carry_L >> 32 is a signed shift, so after a borrow it is -1, and that is added into
			// the next word. Example: 0 - 1 gives 0xFFFFFFFF with a borrow of -1.
			carry_L = (xDigits[i] & MASK_32) - (yDigits[i] & MASK_32) + (carry_L >> 32);
			digits[i] = (int) carry_L;
		}

		// Do we need to borrow from the upper digits now
		carry_i = carry_L >> 32 != 0 ? 1 : 0;

		for (; i < x_len && carry_i != 0; i++)
		{
			// It overflows back to 0xFFFFFFFF
			if ((digits[i] = xDigits[i] - 1) == 0xFFFFFFFF)
			{
				carry_i = 1;
			}
			else
			{
				carry_i = 0;
			}
		}

		for (; i < x_len; i++)
		{
			digits[i] = xDigits[i];
		}

		result.length = x_len;

		while (digits[result.length - 1] == 0 && result.length > 1)
		{
			result.length--;
		}

		result.positive = true;
	}


	/**
	 * Compute x * y and place the result into result.
	 */
	public static void multiply(BigNumber x, BigNumber y, BigNumber result) throws CryptoException
	{
		if ((x.length > MAX_WORDS) || (y.length > MAX_WORDS))
		{
			throw new CryptoException(TOO_LARGE_MSG);
		}

		if (isZero(x) || isZero(y))
		{
			setZero(result);
			return;
		}

		int i, j;
		long carry_L, value_L;

		int x_len = x.length;
		int y_len = y.length;

		int [] xDigits = x.digits;
		int [] yDigits = y.digits;
		// Words of result are written while x and y are still being read, so result must be a
		// different object from both.
		int [] digits = result.digits;

		// The first row writes the result digits; later rows add onto them
		for (i = 0, carry_L = 0, j = 0; i < y_len; i++, j++)
		{
			// Each step fits in a long: (2^32 - 1)^2 plus two 32-bit addends is at most 2^64 - 1.
			value_L = (yDigits[i] & MASK_32) * (xDigits[0] & MASK_32) + carry_L;
			digits[j] = (int) value_L;
			carry_L = value_L >>> 32;
		}

		digits[j] = (int) carry_L;

		for (i = 1; i < x_len; i++)
		{
			int k = i;
			for (j = 0, carry_L = 0; j < y_len; j++, k++)
			{
				// Row i adds x[i] * y into the partial product, starting at word i.
				value_L = (yDigits[j] & MASK_32) * (xDigits[i] & MASK_32) + (digits[k] & MASK_32) + carry_L;
				digits[k] = (int) value_L;
				carry_L = value_L >>> 32;
			}
			digits[y_len + i] = (int) carry_L;
		}

		// The product has at most x.length + y.length words; normalize trims any unused top word.
		result.length = x.length + y.length;

		if (x.positive ^ y.positive)
		{
			result.positive = false;
		}
		else
		{
			result.positive = true;
		}

		normalize(result);
	}


	/**
	 * Eliminate leading zeros from the passed x array
	 */
	public static void normalize(BigNumber x) throws CryptoException
	{
		int z = x.length;
		if (z > MAX_WORDS)
		{
			throw new CryptoException(TOO_LARGE_MSG);
		}

		int i = z - 1;
		// At least one word is kept, so zero has length 1.
		for ( ; (i > 0) && (x.digits[i] == 0); i--);
		x.length = i + 1;
	}

	/**
	 * This swaps the references held in single-element arrays, so callers can trade buffers
	 * without copying words.
	 */
	public static void swap(BigNumber [] x, BigNumber [] y)
	{
		final BigNumber tempX = x[0];
		x[0] = y[0];
		y[0] = tempX;
	}

	/**
	 * Check if all the bits of x are 0.
	 */
	public static boolean isZero(BigNumber x)
	{
		// All words are checked, so an unnormalized zero also counts as zero.
		if (x.length < 1 || (x.length == 1 && x.digits[0] == 0))
		{
			return true;
		}
		else
		{
			for (int i = 0; i < x.length; i++)
			{
				if (x.digits[i] != 0)
				{
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Check if the bit in x at position bit is set
	 */
	public static boolean isBitSet(BigNumber x, int bit)
	{
		// Bits are counted from 0, and a negative bit is reported as clear.
		if (bit < 0)
		{
			return false;
		}

		// The word holding the bit.
		int i = bit >>> 5;

		return (x.digits[i] & (1 << (bit % 32))) != 0;
	}


	/*
	 * Check if BigNumber x is greater than BigNumber y
	 */
	public static boolean isGreater(BigNumber x, BigNumber y)
	{
		// This compares magnitudes only and relies on both values being normalized; equal values
		// give false.
		int x_len = x.length;
		int y_len = y.length;

		if (x_len == y_len)
		{
			int i = x_len - 1;

			while (i > 0 && x.digits[i] == y.digits[i])
			{
				i--;
			}

			int a = x.digits[i];
			int b = y.digits[i];

			return isUnsignedGreater(a, b);
		}

		return x_len > y_len;
	}

	/**
	 * Check whether x and y are equal.
	 */
	public static boolean isEqual(BigNumber x, BigNumber y)
	{
		// If they are of different magnitue, they are not equal
		if (x.length != y.length)
		{
			return false;
		}

		// A positive zero and a negative zero compare equal.
		if ((x.positive ^ y.positive) && (!isZero(x) || !isZero(y)))
		{
			return false;
		}

		for (int i = 0; i < x.length; i++)
		{
			if (x.digits[i] != y.digits[i])
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Check whether n is even of odd.
	 */
	public static boolean isEven(BigNumber n)
	{
		return (n.digits[0] & 1) == 0;
	}


	/**
	 * Set x to zero.
	 */
	public static void setZero(BigNumber x)
	{
		System.arraycopy(ZERO.digits, 0, x.digits, 0, MAX_WORDS);
		x.length = 1;
		x.positive = true;
	}

	/**
	 * Perform x = y
	 * All digits in Y are copied to x and the length is updated
	 */
	public static void assign(BigNumber x, BigNumber y)
	{
		// The whole array is copied, not just length words.
		System.arraycopy(y.digits, 0, x.digits, 0, MAX_WORDS);
		x.length = y.length;
		x.positive = y.positive;
	}

	/**
	 * The theoretical minimum to represent n in bits.
	 */
	public static int bitLength(BigNumber n)
	{
		int i = n.length - 1;

		// Skip zero words at the top, stopping at index 0.
		while (i > 0 && n.digits[i] == 0)
		{
			i--;
		}

		int integer = n.digits[i];

		// Start with the number of bits the ints to the right of this one have.
		int bitlength = i << 5;

		// Increment bit length for every significant bit left
		while (isUnsignedGreater(integer, 0))
		{
			integer = integer >>> 1;
			bitlength++;
		}

		return bitlength;
	}


	/**
	 * result = x % y
	 */
	public static void modulo(BigNumber x, BigNumber y, BigNumber result) throws CryptoException
	{
		if ((x.length > MAX_WORDS) || (y.length > MAX_WORDS) || (y.length > MAX_WORDS))
		{
			throw new CryptoException(TOO_LARGE_MSG);
		}

		if (isZero(y))
		{
			throw new CryptoException(DIVIDE_BY_ZERO_MSG);
		}

		final BigNumber temp = new BigNumber();

		// result is cleared before x and y are read, so it must be a different object from both.
		setZero(result);

		// This is bit-serial long division: each step brings the next bit of x into the remainder,
		// which stays below y, so one subtraction is enough. Example: 13 mod 5 runs 1, 3, 6 -> 1,
		// 3.
		for (int i = bitLength(x); i >= 1; i--)
		{
			shiftLeftOne(result);
			result.digits[0] |= getBit(x, i);

			if (isGreater(result, y))
			{
				subtract(result, y, temp);
				assign(result, temp);
			}
			else if (isEqual(result, y))
			{
				setZero(result);
			}
		}
	}


	/**
	 * result = (b ^ e) % m, computed with Montgomery multiplication. Does nothing when m is even.
	 */
	public static void modPow(BigNumber b, BigNumber e, BigNumber m, BigNumber result) throws CryptoException
	{
		if ((b.length > MAX_WORDS) || (e.length > MAX_WORDS) || (m.length > MAX_WORDS))
		{
			throw new CryptoException(TOO_LARGE_MSG);
		}

		if (isZero(m))
		{
			throw new CryptoException(DIVIDE_BY_ZERO_MSG);
		}

		// An even m has no inverse mod 2^32 for the Montgomery constant, so result is left
		// unchanged.
		if (isEven(m))
		{
			return;
		}

		final BigNumber Rmodulus = new BigNumber();
		final BigNumber [] aR = {new BigNumber()};
		final BigNumber [] aaR = {new BigNumber()};
		final BigNumber aRR = new BigNumber();

		Rmodulus.digits[0] = 0;
		Rmodulus.digits[1] = 1;
		Rmodulus.length = 2;
		BigNumber rModulus = aR[0];
		rModulus.digits[0] = m.digits[0];

		// rModulus holds only m[0] and Rmodulus is 2^32, so y receives m[0]^-1 mod 2^32. m[0] is
		// odd here, so the inverse exists.
		modInverse(rModulus, Rmodulus, aRR, aaR[0]);

		// W = -(m[0]^-1) mod 2^32
		int W = 0 - aaR[0].digits[0];
		int k = m.length;

		// Rmodulus = 2^(32k)
		Rmodulus.length = k + 1;
		Rmodulus.digits[k] = 0x1;
		for (int i = 0; i < k; i++)
		{
			Rmodulus.digits[i] = 0x0;
		}

		// b is padded with zero words up to k, because the Montgomery steps read k words.
		for (int i = b.length; i < k; i++)
		{
			b.digits[i] = 0x0;
		}

		// aR becomes R mod m, and then aRR becomes b * R mod m, the Montgomery form of b.
		modulo(Rmodulus, m, aR[0]);
		multiply(aR[0], b, aaR[0]);
		modulo(aaR[0], m, aRR);

		for (int i = aRR.length; i < k; i++)
		{
			aRR.digits[i] = 0;
		}

		// aRR is padded to k words, since montgomeryMultiply reads exactly k.
		aRR.length = k;
		assign(aR[0], aRR);

		int n = bitLength(e);

		if (n == 0)
		{
			// A zero exponent gives R mod m, the Montgomery form of 1.
			modulo(Rmodulus, m, aR[0]);
		}

		// This is left-to-right square-and-multiply. aR already holds b in Montgomery form for the
		// top bit of e (getBit counts from 1, so bit n is the top bit), so the loop starts at bit
		// n - 1.
		for (int i = n - 1; i >= 1; i--)
		{
			montgomeryMultiply(aR[0], aR[0], m, W, k, aaR[0]);

			if (getBit(e, i) == 1)
			{
				montgomeryMultiply(aaR[0], aRR, m, W, k, aR[0]);
			}
			else
			{
				// On a zero bit, the square in aaR simply becomes aR, and the old aR buffer is
				// reused as scratch.
				swap(aR, aaR);
			}
		}
		aaR[0].length = 1;
		aaR[0].digits[0] = 0x1;
		for (int i = 1; i < k; i++)
		{
			aaR[0].digits[i] = 0x0;
		}
		// Multiplying by 1 divides out R, which leaves b^e mod m in ordinary form.
		montgomeryMultiply(aR[0], aaR[0], m, W, k, result);

		normalize(result);
	}


	/**
	 * Binary extended GCD of n and rModulus. x receives the GCD and y the non-negative coefficient of n.
	 */
	public static void modInverse(BigNumber n, BigNumber rModulus, BigNumber x, BigNumber y) throws CryptoException
	{
		if ((rModulus.length > MAX_WORDS) || (n.length > MAX_WORDS))
		{
			throw new CryptoException(TOO_LARGE_MSG);
		}

		if (isZero(rModulus) || isZero(n))
		{
			throw new CryptoException(DIVIDE_BY_ZERO_MSG);
		}

		final BigNumber rModulusNumber   = new BigNumber();
		final BigNumber nNumber          = new BigNumber();
		final BigNumber gVNumber         = new BigNumber();
		final BigNumber nVNumber         = new BigNumber();
		BigNumber xNumber                = new BigNumber();
		final BigNumber [] xt            = {xNumber};
		BigNumber yNumber                = new BigNumber();
		final BigNumber [] yt            = {yNumber};
		final BigNumber [] gVtmp         = {new BigNumber()};
		final BigNumber [] xGVNumber     = {new BigNumber()};
		final BigNumber [] yGVNumber     = {new BigNumber()};
		final BigNumber [] xNVNumber     = {new BigNumber()};

		assign(rModulusNumber, rModulus);
		assign(nNumber, n);

		xt[0].length = 1;
		xt[0].digits[0] = 0x1;
		// Factors of two common to both inputs are divided out and collected in xt, which later
		// multiplies the odd GCD.
		while (isEven(rModulusNumber) && isEven(nNumber))
		{
			shiftRightOne(rModulusNumber);
			shiftRightOne(nNumber);
			shiftLeftOne(xt[0]);
		}

		assign(gVNumber, rModulusNumber);
		assign(nVNumber, nNumber);
		setZero(yGVNumber[0]);
		setZero(xNVNumber[0]);
		yt[0].length = 1;
		yt[0].digits[0] = 0x1;

		// The loop keeps xGV * r + yGV * n = gV and xNV * r + yt * n = nV, where r and n are the
		// halved inputs. xGV starts at 1 because the default constructor gives 1.
		while (true)
		{
			if (isEven(gVNumber))
			{
				shiftRightOne(gVNumber);
				if (isEven(xGVNumber[0]) && isEven(yGVNumber[0]))
				{
					shiftRightOne(xGVNumber[0]);
					shiftRightOne(yGVNumber[0]);
				}
				else
				{
					// When a coefficient pair is odd, adding n to one and subtracting r from the
					// other keeps the invariant and makes both even before halving.
					add(xGVNumber[0], nNumber, gVtmp[0]);
					swap(xGVNumber, gVtmp);
					shiftRightOne(xGVNumber[0]);
					subtract(yGVNumber[0], rModulusNumber, gVtmp[0]);
					swap(yGVNumber, gVtmp);
					shiftRightOne(yGVNumber[0]);
				}
				continue;
			}
			else
			{
				while (isEven(nVNumber))
				{
					shiftRightOne(nVNumber);
					if (isEven(xNVNumber[0]) && isEven(yt[0]))
					{
						shiftRightOne(xNVNumber[0]);
						shiftRightOne(yt[0]);
					}
					else
					{
						add(xNVNumber[0], nNumber, gVtmp[0]);
						swap(xNVNumber, gVtmp);
						shiftRightOne(xNVNumber[0]);
						subtract(yt[0], rModulusNumber, gVtmp[0]);
						swap(yt, gVtmp);
						shiftRightOne(yt[0]);
					}
				}

				if (isGreater(gVNumber, nVNumber) | isEqual(gVNumber, nVNumber))
				{
					subtract(gVNumber, nVNumber, gVNumber);
					subtract(xGVNumber[0], xNVNumber[0], gVtmp[0]);
					swap(xGVNumber, gVtmp);
					subtract(yGVNumber[0], yt[0], gVtmp[0]);
					swap(yGVNumber, gVtmp);
				}
				else
				{
					subtract(nVNumber, gVNumber, nVNumber);
					subtract(xNVNumber[0], xGVNumber[0], gVtmp[0]);
					swap(xNVNumber, gVtmp);
					subtract(yt[0], yGVNumber[0], gVtmp[0]);
					swap(yt, gVtmp);
				}
			}

			if (isZero(gVNumber))
			{
				multiply(xt[0], nVNumber, gVtmp[0]);
				swap(xt, gVtmp);

				// Swaps may have moved the values into other buffers, so the local names follow
				// them before the values are copied out.
				if (xt[0] != xNumber)
				{
					xNumber = xt[0];
				}

				// Adding rModulus keeps yt * n congruent modulo rModulus and makes the returned
				// coefficient non-negative.
				while (!yt[0].positive)
				{
					add(yt[0], rModulus, gVtmp[0]);
					swap(yt, gVtmp);
				}

				if (yNumber != yt[0])
				{
					yNumber = yt[0];
				}

				assign(x, xNumber);
				assign(y, yNumber);
				return;
			}
		}
	}


	/**
	 * result = x * y * R^-1 mod m, where R = 2^(32k).
	 * x, y and m are assumed to have k digits.
	 */
	public static void montgomeryMultiply(BigNumber x, BigNumber y, BigNumber m, int W, int k, BigNumber result) throws CryptoException
	{
		if ((x.length > MAX_WORDS) || (y.length > MAX_WORDS) || (m.length > MAX_WORDS) || (k + 1 > MAX_WORDS))
		{
			throw new CryptoException(TOO_LARGE_MSG);
		}

		if (isZero(m))
		{
			throw new CryptoException(DIVIDE_BY_ZERO_MSG);
		}

		// This clears k + 1 words before any input is read, so result must be a different object
		// from x and y.
		for (int i = 0; i < k + 1; i++)
		{
			result.digits[i] = 0;
		}

		// Only the low word of y is needed to choose M_i.
		int y_s = y.digits[0];

		for (int i = 0; i < k; i++)
		{
			int x_i = x.digits[i];
			int r_0 = result.digits[0];
			long x_L = x_i & MASK_32;

			long tempAB = (y.digits[0] & MASK_32) * x_L;

			// Chosen so that the lowest word of result + x_i * y + M_i * m is 0
			long M_i = (x_i * y_s + r_0) * W & MASK_32;
			long tempMN = (m.digits[0] & MASK_32) * M_i;

			// The lowest word drops out; only its carry moves on
			long sum = (((tempAB & MASK_32) + (tempMN & MASK_32) + (r_0 & MASK_32)) >>> 32) +
					(tempAB >>> 32) + (tempMN >>> 32);

			int lowestTempADDMP = (int) sum;
			int highestTempADDMP = (int) (sum >>> 32);

			for (int j = 1; j < k; j++)
			{
				tempAB = (y.digits[j] & MASK_32) * x_L;
				tempMN = (m.digits[j] & MASK_32) * M_i;

				// Add the low words and the carry; the digit moves down one place
				sum = (tempAB & MASK_32) + (tempMN & MASK_32) + (result.digits[j] & MASK_32) + (lowestTempADDMP & MASK_32);
				result.digits[j - 1] = (int) sum;

				// Collect the carries for the next digit
				sum = (sum >>> 32) + (tempAB >>> 32) + (tempMN >>> 32) + (highestTempADDMP & MASK_32);
				lowestTempADDMP = (int) sum;
				highestTempADDMP = (int) (sum >>> 32);
			}

			// Store the top two digits (result_k, result_k-1)
			long temp = (result.digits[k] & MASK_32) + (lowestTempADDMP & MASK_32);
			result.digits[k - 1] = (int) temp;
			result.digits[k] = (int) ((temp >>> 32) + (highestTempADDMP & MASK_32));
		}

		result.length = k + 1;

		normalize(result);

		if (isGreater(result, m))
		{
			subtract(result, m, result);
		}

		// Keep the result at k digits.
		result.length = k;
	}
}
