package NorviNix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Reads and writes BER/DER elements with single-byte tags. A decoder walks data between offset and
 * limit. An encoder appends to buffer, either through nested codecs (writeNested, writeBlock) or
 * through beginConstructed/closeConstructed on the same buffer.
 */
public class Asn1Codec {
	protected byte data[] = BaseParser.EMPTY;
	protected int offset = 0;
	private int markOffset = 0;
	private int markIndex = 0;
	protected int limit =0;
	protected int tagByte = 0;
	protected int contentLength = 0;
	protected boolean indefinite = false;
	protected boolean inheritedIndefinite = false;
	protected boolean endOfContents = false;

	private int tag = 0; // Tag byte used in serialization
	private ByteArrayOutputStream buffer = null;
	/* Keep track of parent so we can maintain offsets */
	protected Asn1Codec parent = null;
	boolean definiteLength = true; //DER-encoding

	/**
	 * Becomes nonzero once an indefinite-length child is added with writeBlock; encode then
	 * switches this codec to indefinite length too.
	 */
	int offsetAdjust = 0;

	/**
	 * Holds the start offsets of open constructed elements in buffer; beginConstructed and
	 * closeConstructed calls must pair up like brackets.
	 */
	private Vector stack = new Vector(); 

	/*
	 * Constructor for encoding
	 */
	Asn1Codec() {
		buffer = new ByteArrayOutputStream();
	}

	/*
	 * Constructor for decoding the given data
	 */
	Asn1Codec(byte[] data) {
		this.data = data;
		this.limit = data.length;
	}

	/*
	 * This constructor is used to create a branch of the tree
	 */
	Asn1Codec(byte[] data, int tag) {
		this.data = data;
		this.tag = tag;
		this.limit = data.length;
	}

	/*
	 * Used when opening a constructed type;
	 * sets the indefinite flag based on the parent indefinite status
	 */
	Asn1Codec(byte[] data, int tag, Asn1Codec parent) {
		this.data = data;
		this.tag = tag;
		// A child of an indefinite element has no length to stop at, so it relies on the
		// end-of-contents marker.
		inheritedIndefinite = parent.indefinite;
		this.limit = data.length;
		/* Store reference to parent */
		this.parent = parent;
	}

	int getTag() {
		return tag;
	}

	int getTagByte() {
		return tagByte;
	}

	boolean isEndOfData() throws CryptoException2 {
		return !hasNext();
	}

	/*
	 * Indicates if there are more objects.
	 * The read position is restored afterwards.
	 */
	protected boolean hasNext() throws CryptoException2 {
		int markOffset = offset;
		int markContentLength = contentLength;
		int markTag = tagByte;
		boolean result = false;
		try {
			// Only offset, contentLength and tagByte are restored; indefinite and endOfContents
			// keep the values set by the peeked header.
			if (offset < limit) {
				readHeader();
				/*
				 * Stop when the end of contents is encountered
				 */
				if (!endOfContents &&
						(inheritedIndefinite || ((offset + contentLength - 1) < data.length))) {
					// An inherited indefinite length has no fixed end, so only the marker check
					// applies; otherwise the content must fit inside data.
					result = true;
				}
			}
		} catch (CryptoException2 ex) {
			/*
			 * Running out of data only means there is no next object
			 */
			if (ex.getCode() != 447 /* NOT_ENOUGH_DATA */) {
				throw ex;
			}
		}
		offset = markOffset;
		contentLength = markContentLength;
		tagByte = markTag;
		return result;
	}

	/*
	 * Narrows the data to the content of the next element
	 */
	void trimToElement() throws CryptoException2 {
		readHeader();
		int localOffset = offset;
		int localContentLength = contentLength;
		if ((localOffset + localContentLength) > data.length) {
			throw new CryptoException2(447 /* NOT_ENOUGH_DATA */,
					"No more data.");
		}

		byte[] newData = new byte[localContentLength];
		System.arraycopy(data, localOffset, newData, 0, localContentLength);
		this.data = newData;
		// The bookmark is reset because its offsets refer to the previous array.
		this.limit = contentLength;
		/* Reset offset */
		markIndex = 0;
		markOffset = 0;
		this.offset = 0;
	}

	/**
	 * Each arc is printed as unsigned, so an int of -1 shows as 4294967295.
	 */
	static String oidToString(int[] oid) {
		StringBuffer oidstr = new StringBuffer();
		int size = oid.length;
		for (int i=0;i<size;i++) {
			oidstr.append(oid[i]&0xFFFFFFFFL);
			if (i<size-1) {
				oidstr.append('.');
			}
		}
		return oidstr.toString();
	}

	Asn1Codec getContentDecoder() throws CryptoException2 {
		byte [] components = readContent();
		return new Asn1Codec(components,tagByte);
	}

	Asn1Codec getElementDecoder(int index) throws CryptoException2 {
		byte [] components = readElementAt(index);
		return new Asn1Codec(components,tagByte);
	}

	int readInt() throws CryptoException2 {
		readHeader();

		/* the leading bytes beyond four must be zero */
		if(contentLength>4) {
			for(int i=0;i<contentLength-4;i++) {
				if(readByte() != 0) {
					throw new CryptoException2(446 /* ERR_DECODING */,
							"Error decoding.");
				}
			}
		}

		// Sign-extends from the first significant byte: content FF 7F starts from -1 and ends as
		// -129.
		int val = (peekByte() & 0x80) != 0 ? -1 : 0;
		for(int i=0;i<Math.min(contentLength, 4); i++) {
			val = (val << 8) | readByte();
		}
		return val;
	}

	byte[] readElementAt(int index) throws CryptoException2 {
		seekElement(index);
		byte[] result = readContent();
		return result;
	}

	/*
	 * Recursive call is allowed with indefinite flag in mind
	 */
	protected Asn1Codec openConstructed() throws CryptoException2 {
		// The child shares this array and starts at the content; for indefinite length it keeps
		// limit at data.length and stops at the end-of-contents marker.
		readHeader(); // Read tag and length forwards
		Asn1Codec result = new Asn1Codec(data, tagByte, this);

		// New set offset to the start of content
		result.offset = offset;

		// We only have to set the limit if we are working with
		// definite length objects
		if(!indefinite) {
			result.limit = offset+contentLength;
		}

		return result;
	}

	/*
	 * Mark skipped content as read in parents objects
	 */
	protected void skipElement() throws CryptoException2 {
		// Requires that every child was consumed; isEndOfData has just read the next header, which
		// for an indefinite parent is the end-of-contents marker.
		if (!isEndOfData()) {
			throw new CryptoException2(446 /* ERR_DECODING */,
					"Error decoding.");
		}
		/* Taking care of indefinite constructed type
		 */
		if (inheritedIndefinite) {
			// Steps over the two-byte end-of-contents marker.
			offset += 2;
		}
		if (parent != null) {
			// Lets the parent continue after this constructed element.
			parent.offset = offset;
		}
	}

	// Returns the content of the next element without its tag and length;
	// the content of an indefinite length element is collected from its sub-elements
	byte[] readContent() throws CryptoException2 {
		readHeader();
		byte[] result;
		if (!indefinite) {
			int localOffset = offset;
			int localContentLength = contentLength;
			if ((localOffset + localContentLength) > data.length) {
				throw new CryptoException2(447 /* NOT_ENOUGH_DATA */,
						"No more data.");
			}

			result = new byte[localContentLength];
			System.arraycopy(data, localOffset, result, 0, localContentLength);
			offset += contentLength;
		} else { /* indefinite length */
			if ((tagByte & 0x20) != 0) {
				/* An indefinite length, constructed type's sub-elements are strung
				 * together. Therefore:
				 * Fake an inner tree layer
				 * endOfContents will be handled inside the loop
				 */
				offset -= 2;	// Reset offset to beginning of the tag/length
				// Steps back over the tag and the single 0x80 length byte so openConstructed reads
				// the header again. The contents of the segments are joined, e.g. the parts of a
				// constructed OCTET STRING.
				Asn1Codec subContent = openConstructed();
				ByteBuilder bb = new ByteBuilder();
				while (!subContent.isEndOfData()) {
					bb.append(subContent.readContent());
				}
				subContent.skipElement();
				return bb.toByteArray();
			}
			else {
				throw new CryptoException2(446 /* ERR_DECODING */,
						"Error decoding.");
			}
		}
		return result;
	}

	byte[] readBitString() throws CryptoException2 {
		byte[] bitString = readContent();
		// The first content byte counts the unused bits of the last byte, 0 to 7; it is dropped,
		// so callers get only the data bytes.
		if(contentLength==0 || bitString[0]>7) {
			throw new CryptoException2(446 /* ERR_DECODING */,
					"Error decoding.");
		}
		if (bitString.length==1) {
			// only the count of unused bits is present, so there is no data
			return BaseParser.EMPTY;
		}
		byte[] bits = new byte[bitString.length-1];
		System.arraycopy(bitString, 1, bits, 0, bits.length);
		return bits;
	}

	String readOidString() throws CryptoException2 {
		int[] oid = readOidComponents();
		return oidToString(oid);
	}

	int[] readOidComponents() throws CryptoException2 {
		final int MaxObjID=255;
		// Slot 0 stays free so the first subidentifier can be split into two arcs at the end.
		int oid[] = new int [MaxObjID];
		readHeader();
		int len = contentLength;
		if (len == 0) {
			// Empty content yields a single arc 0.
			return new int[] {0};
		}
		int lastValue = 0;
		int index = 1;
		while (len > 0) {
			int i = 0;
			do {
				if (len == 0) {
					throw new CryptoException2(446 /* ERR_DECODING */, "Error decoding.");
				}
				i = readByte();
				// Refuses a value whose top seven bits are set, so the next seven-bit shift cannot
				// overflow an int.
				if ( (lastValue & ((int) 0xfe000000)) != 0) {
					throw new CryptoException2(446 /* ERR_DECODING */,
							"Error decoding: subidentifier too long.");
				}
				lastValue = (lastValue << 7) + (i & 0x7f);
				len--;
			} while ((i & 0x80) != 0);
			if (index==MaxObjID) {
				throw new CryptoException2(446 /* ERR_DECODING */,
						"Error decoding: MaxObjID value (" + MaxObjID + ") has been reached.");
			}
			oid[index] = lastValue;
			index++;
			lastValue = 0;
		}
		int[] result = new int[index];
		System.arraycopy(oid,0,result,0,index);
		// The first subidentifier packs two arcs: 42 becomes 1 and 2.
		int t = result[1];
		result[0] = t < 80 ? t / 40 : 2;
		result[1] = t - result[0] * 40;
		return result;
	}

	/*
	 * Each header consists of:
	 *   tag (a single tag byte)
	 *   length - following the tag
	 */
	void readHeader() throws CryptoException2 {
		// A value of 0x1f in the low five bits marks the multi-byte tag form, which is rejected.
		tagByte = readByte() & 0xff; //No possible long tag forms
		if((tagByte & 0x1f) == 0x1f) {
			throw new CryptoException2(305, /* ERR_UNSUPPORTED_VERSION */
					"Unsupported version.");
		}
		readLength();
	}

	/*
	 * When reading the length we need to take into consideration the following:
	 *   o - There may not be any data remaining - throw NOT_ENOUGH_DATA exception
	 *   o - There could be an end of contents marker
	 *   o - The length might be indefinite
	 *   o - There might be a long form length that needs additional decoding
	 */
	void readLength() throws CryptoException2 {
		int length = readByte();

		// Check for end of contents
		endOfContents = ((tagByte & (~0x20)) == 0) && ((length & (~0x20)) == 0);

		// A tag byte and a length byte that are zero apart from bit 0x20 count as end of contents;
		// contentLength is then left unchanged.
		if (endOfContents) return;

		// This is a long form or indefinite length
		if ((length & 0x80) > 0) {
			// Clears bit 0x80 to get the number of length bytes: 0x82 means two bytes follow.
			byte intLen = (byte)(length & -129);

			indefinite = (intLen == 0);

			if (indefinite) return;

			// At most four length bytes are allowed; four can still overflow into a negative int,
			// which is rejected below.
			if (intLen > 4) {
				throw new CryptoException2(446 /* ERR_DECODING */,
						"Error decoding.");
			}
			// Additional code for long form lengths
			contentLength = 0; // Reset length to be sure
			for(int i=0; i<intLen; i++) {
				contentLength = (contentLength << 8) | readByte();
			}
		}
		else {
			indefinite = false;
			// Set the content length to length
			contentLength = length;
		}
		if(contentLength<0) {
			throw new CryptoException2(446 /* ERR_DECODING */,
					"Error decoding.");
		}
	}

	/*
	 * Returns the next byte without advancing buffer position
	 */
	protected int peekByte() throws CryptoException2 {
		int theByte = 0;
		if (offset < limit) {
			theByte = (data[offset] & 0xff); // Clear sign bit
		} else {
			throw new CryptoException2(447 /* NOT_ENOUGH_DATA */,
					"No more data.");
		}
		return theByte;
	}

	/*
	 * Checks offset position before returning next byte
	 */
	int readByte() throws CryptoException2 {
		int theByte = 0;
		if (offset < limit) {
			theByte = (data[offset++] & 0xff); // Clear sign bit
		} else {
			throw new CryptoException2(447 /* NOT_ENOUGH_DATA */,
					"No more data.");
		}
		return theByte;
	}

	/*
	 * Bookmarking to improve speed
	 * We reset the bookmark offset and index when new data is inserted
	 * We also reset if the requied element index is less than the current bookmarked index
	 * This creates a worst case O(n) scenario
	 */
	void seekElement(int index) throws CryptoException2 {
		// The bookmark keeps the last index and offset reached: seeking forward walks only the
		// gap, seeking back restarts from the first element.
		if (index < markIndex) {
			markOffset = 0;
			markIndex = 0;
		}
		offset = markOffset;
		while (markIndex < index) {
			readHeader(); // sets contentLengths
			offset += contentLength;
			markIndex++;
		}
		markOffset = offset;
	}

	/**
	 * Any non-digit separates numbers, so "1.2.840" and "1 2 840" both give {1, 2, 840}. Values
	 * are parsed as long and cast, so those above 2147483647 wrap; more than 255 numbers overflow
	 * tmp.
	 */
	static int[] oidFromString(String oidStode) {
		int[] tmp = new int[255];
		int i = 0;
		int elementCount = 0;
		int length = oidStode.length();
		while( i < length ) {
			// skip non-digits positions
			while ( i < length && !Character.isDigit(oidStode.charAt(i)) ) {
				i++;
			}
			// get numberStart
			int numberStart = i;
			// get numberEnd
			while ( i < length && Character.isDigit(oidStode.charAt(i)) ) {
				i++;
			}
			// do something with number from NumberStart to NumberEnd
			if (numberStart != i) {
				tmp[elementCount++] = (int) Long.parseLong(oidStode.substring(numberStart, i));
			}
		}
		int[] result = new int[elementCount];
		System.arraycopy(tmp,0,result,0,elementCount);
		return result;
	}

	void setTag(int tag) {
		this.tag = tag;
	}

	/*
	 * Writes buffer to parent buffer for generation only
	 */
	void writeBlock(EncodedChunk chunk) throws CryptoException2 {
		// A nonzero offsetAdjust marks an indefinite-length chunk. It is kept relative to where
		// the chunk starts in buffer, which makes encode use indefinite length here too.
		if (chunk.offsetAdjust > 0) {
			offsetAdjust = chunk.offsetAdjust + buffer.size();
		}
		try {
			buffer.write(chunk.data);
		} catch(IOException ex) {
			throw new CryptoException2(ex);
		}
	}

	/*
	 * Writes the byte string to the buffer as is
	 */
	void writeBytes(byte[] arg) throws CryptoException2 {
		try {
			buffer.write(arg);
		} catch(IOException ex) {
			throw new CryptoException2(ex);
		}
	}

	void writeOctetString(byte[] arg) throws CryptoException2 {
		writeBytesWithTag(arg, 0x04 /* BER_TAG_OCTET_STRING */);
	}

	void writeInteger(int n) throws CryptoException2 {
		writeIntegerTagged(n, 2 /* BER_TAG_INTEGER */);
	}

	void writeBytesTagged(byte[] arg, int tag) throws CryptoException2 {
		writeBytesWithTag(arg, tag);
	}

	void writeNull() throws CryptoException2 {
		writeEmpty(5 /* BER_TAG_NULL */);
	}

	void writeOidTagged(String arg, int tag) throws CryptoException2 {
		writeOidComponents(oidFromString(arg), tag);
	}

	void writeOid(String arg) throws CryptoException2 {
		writeOidComponents(oidFromString(arg), 6 /* BER_TAG_OBJECT_ID */);
	}

	void setSequenceTag() {
		this.tag = 0x30; 			// BerTag::SEQUENCE
	}

	void writeIntegerTagged(int n, int tag) throws CryptoException2 {
		int length=4;
		int tmp = 0;
		// Drops leading bytes while the top nine bits are all 0 or all 1, so the sign bit of the
		// first written byte still holds. 128 keeps two bytes, 00 80; -1 keeps one, FF.
		while (true) {
			tmp = n & 0xff800000;
			if ((tmp == 0 || tmp == 0xff800000) && length > 1)
			{
				n <<= 8;
				length--;
			} else {
				break;
			}
		}
		try {
			writeTagAndLength(buffer, tag, length);
			for (; length > 0; --length) {
				buffer.write((byte)((n&0xff000000)>>>24));
				n <<= 8;
			}
		} catch(IOException ex) {
			throw new CryptoException2(ex);
		}
	}

	void writeBytesWithTag(byte[] arg, int tag) throws CryptoException2 {
		if (arg == null) {
			throw new CryptoException2(445 /* ERR_ENCODING */,
					"Error encoding.");
		}	
		try {
			writeTagAndLength(buffer, tag, arg.length);
			buffer.write(arg);
		} catch(IOException ex) {
			throw new CryptoException2(ex);
		}
	}

	void writeIntegerBytes(byte[] arg) throws CryptoException2 {
		writeIntegerBytesWithTag(arg, 2 /* BER_TAG_INTEGER */);
	}

	void writeIntegerBytesWithTag(byte[] arg, int tag) throws CryptoException2 {
		if (arg == null) {
			throw new CryptoException2(445 /* ERR_ENCODING */,
					"Error encoding.");
		}	
		// A leading zero keeps an unsigned magnitude positive.
		boolean shouldAdd = (arg.length > 0 && ((arg[0] & 0xff) >= 0x80));
		try {
			writeTagAndLength(buffer, tag, shouldAdd ? (arg.length + 1):arg.length);
			if (shouldAdd) {
				buffer.write((byte)0);
			}
			buffer.write(arg);
		} catch(IOException ex) {
			throw new CryptoException2(ex);
		}
	}

	void writeUnsignedBytes(byte[] arg, int tag) throws CryptoException2 {
		if (arg == null || arg.length == 0)	{
			throw new CryptoException2(445 /* ERR_ENCODING */,
					"Error encoding.");
		}
		// The zero byte is always added, even when the high bit of arg[0] is clear.
		byte[] tmp = new byte[arg.length + 1];
		tmp[0] = 0; // Leading zero byte
		System.arraycopy(arg,0,tmp,1,arg.length);
		writeBytesWithTag(tmp, tag);
	}

	void writeBitString(byte[] arg, int tag) throws CryptoException2 {
		// arg[0] is the unused-bit count and must be at most 7.
		if (arg == null || arg.length == 0 || arg[0]>7) {
			throw new CryptoException2(445 /* ERR_ENCODING */,
					"Error encoding.");
		}
		writeBytesWithTag(arg, tag);
	}

	void writeEmpty(int tag) throws CryptoException2 {
		try {
			writeTagAndLength(buffer, tag, 0);
		} catch(IOException ex) {
			throw new CryptoException2(ex);
		}
	}

	private void writeOidComponents(int[] oid, int tag) throws CryptoException2 {
		ByteArrayOutputStream oidOut = new ByteArrayOutputStream();
		int length = oid.length;

		// encode first 2 digits as a special value
		int i = 1;
		// With fewer than two arcs a single zero byte is written; otherwise the first two arcs
		// share one byte, so 1.2 gives 42.
		if (length < 2) {
			oidOut.write(0);
		} else {
			int total = (oid[0]) * (int) 40 + (oid[1]);
			oidOut.write(total);
			i = 2;
		}
		for (; i<length; ) {
			int subElement = oid[i]; i++;
			if (subElement >= 0 && subElement < 127) {
				oidOut.write(subElement);
				continue;
			}
			int mask = (int) 0x7f; // initial mask
			int highestBit = 0;
			int caught = 0x7f;
			// Finds the highest nonzero seven-bit group; the top group at shift 28 holds only four
			// bits because the mask loses its upper bits.
			for (int j = 0; mask != 0; j += 7, mask <<= 7) {
				if ((subElement & mask) != 0) {
					highestBit = j;
					caught = mask;
				}
			}
			// 7-bit groups from the highest one down, all but the last with the continuation bit
			while (caught != 0x7f) {
				if (caught == 0x01E00000) {
					caught = 0xfe00000; // full 7-bit group after the 4-bit top group
				}
				oidOut.write(((subElement & caught) >>> highestBit) | 0x80);
				caught >>>= 7;
				highestBit -= 7;
			}
			oidOut.write(subElement & caught);
		}
		byte[] oidBuffer = oidOut.toByteArray();
		try {
			writeTagAndLength(buffer, tag, oidBuffer.length);
			buffer.write(oidBuffer);
		} catch(IOException ex) {
			throw new CryptoException2(ex);
		}
	}

	/*
	 * Appends the encoded child, with its tag and length only when it has a tag
	 */
	void writeNested(Asn1Codec codec) throws CryptoException2 {
		try {
			// A child with tag 0 is appended bare, so its elements join this one's content.
			if (codec.tag != 0) {
				writeTagAndLength(buffer, codec.tag, codec.buffer.size());
			}
			buffer.write(codec.buffer.toByteArray());
		} catch(IOException ex) {
			throw new CryptoException2(ex);
		}
	}

	private static void writeTagAndLength(OutputStream buffer, int tag, int length) throws IOException {
		buffer.write(tag);
		writeLength(buffer, length);
	}

	private static void writeIndefiniteHeader(OutputStream buffer, int tag) throws IOException {
		buffer.write(tag);
		buffer.write((byte)0x80);
	}

	private static void writeLength(OutputStream buffer, int length) throws IOException {
		// Short form is used below 128; otherwise a count byte is followed by the minimal
		// big-endian length, so 300 gives 82 01 2C.
		if (length < 128) {
			buffer.write((byte)length);
		}
		else {
			int bytesCount = 0;
			int shift = 0;
			for ( ; shift < 4; shift++) {
				final int data = length >>> (shift * 8);
				if (data != 0) {
					bytesCount = shift + 1;
				} 
			}
			buffer.write((byte)(bytesCount|0x80));		// only as many length bytes as needed
			for (shift = bytesCount; shift > 0; shift--) {
				buffer.write((byte)((length >>> (shift * 8 - 8)) & 0xff));
			}
		}
	}

	void setDefiniteLength(boolean definiteLength) {
		this.definiteLength = definiteLength;
	}

	/*
	 * Handles end of contents creation
	 */
	byte[] toByteArray() {
		return encode().data;
	}

	EncodedChunk encode() throws CryptoException2 {
		EncodedChunk result = new EncodedChunk();
		if (tag != 0) {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			try {
				int extra = 0;
				// Indefinite length is used when requested or when any child added through
				// writeBlock was indefinite. The two extra zero bytes are the end-of-contents
				// marker, and the growing offsetAdjust carries the indefinite state up to the
				// parent.
				if (offsetAdjust > 0 || !definiteLength) {
					writeIndefiniteHeader(data, tag);
					// When length of objects are both definite length and indefinite length.
					// Objects will be encoded using indefinite length.
					extra = offsetAdjust + 2;
					result.offsetAdjust = extra;
				} else {
					writeTagAndLength(data, tag, buffer.size());
				}
				data.write(buffer.toByteArray());
				if (extra != 0) {
					data.write(new byte[2]);
				}
				result.data = data.toByteArray();
			} catch(IOException ex) {
				throw new CryptoException2(ex);
			}
		} else {
			// An untagged codec passes its bytes and offsetAdjust through unchanged.
			result.data = buffer.toByteArray();
			result.offsetAdjust = offsetAdjust;
		}
		return result;
	}

	/*
	 * Returns true only for valid encoding
	 */
	public static boolean isValid(byte[] bytes) {
		return isValidEncoding(bytes, false);
	}

	/**
	 * Walks elements breadth-first: each constructed content and each run of following bytes is
	 * queued and must itself parse. Primitive content is not inspected. Any exception counts as
	 * invalid, including on empty input.
	 */
	public static boolean isValidEncoding(byte[] data, boolean disallowTrailingGarbage) {
		Vector contents = new Vector();
		boolean toplevel = true;
		contents.add(data);
		while(contents.size() > 0) {
			byte[] source = (byte[])contents.get(0);
			contents.removeElementAt(0);
			try {
				Asn1Codec decoder = new Asn1Codec(source);
				decoder.readHeader();
				int len = decoder.contentLength;
				byte[] content = null;
				byte[] rest = null;
				boolean end_of_content_found = false;
				if(decoder.indefinite) {
					int pos = decoder.offset;
					while(pos < decoder.limit-1 && (!end_of_content_found)) {
						byte t = decoder.data[pos];
						byte l = decoder.data[pos+1];
						end_of_content_found = ((t&(~0x20))==0 && (l&(~0x20))==0);
						if(end_of_content_found) {
							if((decoder.tagByte&0x20)==0x20 && pos>decoder.offset) {
								content = StringUtil.subArray(decoder.data, decoder.offset, pos-decoder.offset);
							}
							if(pos+2<decoder.limit) {
								rest = StringUtil.subArray(decoder.data, pos+2, decoder.limit-pos-2);
							}
						} else {
							pos++;
						}
					}
					if(!end_of_content_found) {
						return false;
					}
				} else {
					if((decoder.offset+len)>decoder.limit) {
						return false;
					} 
					if((decoder.tagByte&0x20)==0x20 && len>0) {
						content = StringUtil.subArray(decoder.data, decoder.offset, len);
					}
					if(decoder.offset+len<decoder.limit) {
						rest = StringUtil.subArray(decoder.data, decoder.offset+len, decoder.limit-decoder.offset-len);
					}
				}
				if(content!=null) {
					contents.add(content);
				}
				// The flag only affects bytes after the top-level element: when it is set, they
				// are not queued.
				if(rest!=null && (!toplevel || !disallowTrailingGarbage)) {
					contents.add(rest);
				}
			} catch(Exception ex) {
				return false;
			}
			toplevel = false;
		}
		return true;
	}

	/*
	 * Parses the element and, if it is constructed, its direct children
	 * Must be able to handle objects with indefinite length
	 * Note that local field limit is not adjusted
	 */
	public void parseChildren() {
		int[] tag = new int[] {0};
		int[] pd = new int[] {0};
		int[] pc = new int[] {0};
		int[] pfs = new int[] {0};
		int[] pfe = new int[] {0};

		if (!parseElementBounds(offset, limit, tag, pc, pd, pfs, pfe)) {
			throw new CryptoException2(446, /*ERR_DECODING*/
					"No more data.");			
		}
		// The element must end exactly at limit.
		if (!(pfe[0] == this.limit)) {
			throw new CryptoException2(446, /*ERR_DECODING*/
					"Too much data.");
		}

		this.tagByte = tag[0];
		if((this.tagByte&0x20)==0x20) {
			children = new Vector();
			int p = pc[0], l = pd[0];
			while (p < l) {
				if (!parseElementBounds(p, l, tag, pc, pd, pfs, pfe)) {
					throw new CryptoException2(446, /*ERR_DECODING*/
							"No more data.");
				}
				// Each child gets its own copy of its bytes, so its offsets start at zero.
				Asn1Codec child = new Asn1Codec(StringUtil.subArray(data, pfs[0], pfe[0]-pfs[0]));
				child.tagByte = tag[0];
				children.add(child);
				p = pfe[0];
			}
		}
	}

	public void parseAll() {
		parseChildren();
		for(int i=0;i<getChildCount();i++) {
			Asn1Codec child = getChild(i);
			child.parseAll();
		}
	}

	public int getChildCount() {
		return children == null ? 0 : children.size();
	}

	public Asn1Codec getChild(int index) {
		return (Asn1Codec)children.get(index);
	}

	private Vector children;

	/*
	 * Finds the bounds of the element at pos: its tag, the start and end of its
	 * content and the start and end of the whole element
	 */
	private boolean parseElementBounds(int pos, int limit, int[] tag, int[] pc, int[] pd, int[] pfs, int[] pfe) {
		// Results come back in one-element arrays: pfs and pfe bound the whole element, pc and pd
		// its content. false means the data ends before the element does.
		pfs[0] = pos;
		tag[0] = this.data[pos] & 0xFF;
		pos++;

		int len = this.data[pos] & 0xFF;
		pos++;

		// Tag 0 with length 0 is an end-of-contents marker with empty content.
		if((tag[0]==0) && (len==0)) {
			pc[0] = pos;
			pd[0] = pos;
			pfe[0] = pos;
			return true;
		}
		boolean indefinite = false;

		if ((len & 0x80) > 0) {
			// Long form or indefinite length
			byte intLen = (byte)(len & 0x7f);

			if (intLen > 4) {
				throw new CryptoException2(446 /* ERR_DECODING */,
						"Error decoding.");
			}		

			// Get the true length - long form
			len = 0;
			if (intLen == 0) {
				// Indefinite len - we will need to check separately later
				indefinite = true;				
			} else {			
				// Additional code for long form lengths
				for(int i=0; i<intLen; i++) {
					len = (len << 8) + (this.data[pos] & 0xFF);
					pos++;
				}
			}			
		}
		if(len<0) {
			throw new CryptoException2(446 /* ERR_DECODING */,
					"Error decoding.");
		}
		pc[0] = pos;
		if (indefinite) {
			if ((tag[0] & 0x20) == 0x20) {
				// Constructed type - look for the end of contents element
				int[] tag2 = new int[] {0};
				int[] pd2 = new int[] {0};
				int[] pc2 = new int[] {0};
				int[] pfs2 = new int[] {0};
				int[] pfe2 = new int[] {0};
				while (pos < limit) {
					if (!parseElementBounds(pos, limit, tag2, pc2, pd2, pfs2, pfe2)) {
						return false;
					}
					// A two-byte element with tag 0 is the marker; the content ends right before
					// it.
					if ((tag2[0] == 0) && ((pfe2[0] - pfs2[0]) == 2)) {
						pd[0] = pfe2[0] - 2;
						pfe[0] = pfe2[0];
						return true;
					}
					pos = pfe2[0];
				}				
			} else {
				// Primitive - so have to search for '00 00'
				while (pos < limit-1) {
					byte a = this.data[pos];
					byte b = this.data[pos + 1];
					if(((a&~0x20)==0) && ((b&~0x20)==0)) {
						pd[0] = pos;
						pfe[0] = pos + 2;
						return true;
					}
					pos++;
				}
			}
			return false;
		}
		else {
			int newpos = pos+len;
			if (newpos > limit) {
				return false;
			}
			pd[0] = pos+len;
			pfe[0] = pos+len;
			return true;
		}		
	}

	public void beginConstructed(int tag) {
		// Writes the tag and a 0x80 placeholder length; closeConstructed either fills it in or
		// keeps it and appends the marker.
		pushOffset(buffer.size());
		byte[] t = new byte[] { (byte) tag, (byte) 0x80 };
		try {
			buffer.write(t);
		} catch(Exception ex) {
			throw new CryptoException2(ex);
		}
	}

	public void endSequence() {
		closeConstructed(false);
	}

	public void closeConstructed(boolean byteRewrite) {
		int start = popOffset();
		if (byteRewrite) {
			try {
				// Keep the indefinite length and append the end of contents marker
				buffer.write(new byte[] { (byte) 0x0, (byte) 0x0 });
			} catch(Exception ex) {
				throw new CryptoException2(ex);
			}
		} else {
			// Counts the bytes after the two-byte header. Inserted bytes only follow start, so
			// offsets of still-open outer elements stay valid.
			int size = buffer.size() - start - 2;
			byte[] t = buffer.toByteArray();

			if (size < 128) {
				t[start + 1] = (byte) size;
			} else {
				// Long form: 300 content bytes turn the header into 30 82 01 2C, with the two
				// length bytes inserted after the placeholder.
				byte len[] = new byte[4];
				int i = 0;

				while (size > 0) {
					len[3 - i] = (byte) (size & 0xFF);
					size >>= 8;
					i++;
				}

				t[start + 1] = (byte) (0x80 | i);

				byte[] rt = new byte[t.length + i];

				System.arraycopy(t, 0, rt, 0, start + 2);
				System.arraycopy(len, 4 - i, rt, start + 2, i);
				System.arraycopy(t, start + 2, rt, start + 2 + i, t.length - start
						- 2);

				t = rt;
			}

			buffer.reset();

			try {
				buffer.write(t);
			} catch(Exception ex) {
				throw new CryptoException2(ex);
			}
		}
	}

	public void beginSequence() {
		beginConstructed(48); // BerTag::SEQUENCE
	}

	public void endSequenceWith(boolean bytesRewrite) {
		// false closes with a definite length, true with an end of contents marker
		closeConstructed(bytesRewrite);
	}

	public void endSequenceDefinite() {
		// Use to switch on definite length encoding
		endSequenceWith(false);
	}

	private void pushOffset(int offset) {
		stack.add(Integer.valueOf(offset));
	}

	private int popOffset() {
		// Closing more elements than were opened fails with error 445.
		if (stack.size() > 0) {
			int position = ((Integer) stack.lastElement()).intValue();
			stack.removeElementAt(stack.size() - 1);
			return position;
		} else {
			throw new CryptoException2(445 /* ERR_ENCODING */,
					"Asn encoding error.");
		}
	}
}
