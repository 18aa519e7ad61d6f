/*
 * Writes and reads integer values of a given byte size at a buffer offset by delegating to
 * StringUtil conversions.
 */
package NorviNix;

class BigEndianWordAccess extends BufferCodec {
	@Override
	public void writeValue(long value, byte[] buffer, int offset, int size) {
		StringUtil.longToBytes(value, buffer, offset, size);
	}

	@Override
	public long readValue(byte[] bytes, int offset, int size) {
		return StringUtil.bytesToLong(bytes, offset, size);
	}
}
