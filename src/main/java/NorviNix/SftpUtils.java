/*
 * Helpers for the SFTP client: status text, path joining, file hashing, byte-pattern replacement
 * and building open, read and write request packets. createPacket writes the common header every
 * builder starts from. buildOpenRequest uses the path helpers, and buildWriteRequest uses the
 * replacement helpers. insertOrdered keeps a Vector of pending packets sorted by the value each
 * packet's getInt(1) returns.
 */
package NorviNix;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class SftpUtils {
	/**
	 * A non-empty timeZone is passed to format and takes priority over dateTimeFormat; a null
	 * timeZone throws NullPointerException. With neither given, a time earlier than f's gets the
	 * year pattern and any other time gets the hour-minute pattern.
	 */
	static String formatModifiedTime(long timestamp, String timeZone, String dateTimeFormat) {
		DateFormatter f = new DateFormatter();
		DateFormatter df = (new DateFormatter("1970-01-01 00:00:00Z")).setTime(timestamp);
		if (timeZone.length() > 0) {
			return df.format(timeZone);
		}
		if ((dateTimeFormat != null) && (dateTimeFormat.length() > 0)) {
			return df.format(dateTimeFormat);
		}
		return (df.getTime() < f.getTime()) ? df.format("MMM dd  yyyy") : df.format("MMM dd HH:mm");
	}

	static byte[] computeFileHash(String fileName, long startOffset, long length, String algorithm) throws Exception {
		HashCalculator hash = new HashCalculator(algorithm);
		FileInputStream file = new FileInputStream(fileName);
		byte[] b = new byte[4096];
		file.skip(startOffset);
		// Each call reads at most the remaining length, so the loop ends when length reaches 0 or
		// the file ends. For example, a length of 10000 is read as 4096, 4096 and 1808.
		for (int n; (n = file.read(b, 0, (int) Math.min(length, b.length))) > 0;) {
			hash.update(b, 0, n);
			length -= n;
		}
		file.close();
		// A positive remainder means the file ended before startOffset + length, which is reported
		// as error 305.
		if (length > 0L)
			throw new CryptoException2(305, "Failed to calculator hash.");
		return hash.digest();
	}

	/**
	 * Codes not listed, including 4 and anything above 31, map to "Server error."
	 */
	public static String getStatusMessage(int statusCode) {
		switch (statusCode) {
		case 0:
			return "OK";
		case 1:
			return "End of file reached.";
		case 2:
			return "File does not exist.";
		case 3:
			return "Permission denied.";
		case 5:
			return "Bad message received.";
		case 6:
			return "No connection.";
		case 7:
			return "Connection lost";
		case 8:
			return "Operation not supported.";
		case 9:
			return "The handle value was invalid.";
		case 10:
			return "The file path does not exist or is invalid.";
		case 11:
			return "File already exists.";
		case 12:
			return "The file is on read-only media, or the media is write protected.";
		case 13:
			return "The requested operation cannot be completed because there is no"
					+ "media available in the drive.";
		case 14:
			return "Out of space.";
		case 15:
			return "Quota exceeded.";
		case 16:
			return "The principal specified is unknown.";
		case 17:
			return "The file could not be opened because it is locked by another process.";
		case 18:
			return "The directory is not empty.";
		case 19:
			return "The specified file is not a directory.";
		case 20:
			return "The filename is not valid.";
		case 21:
			return "Too many symbolic links.";
		case 22:
			return "The file cannot be deleted.";
		case 23:
			return "One of the parameters was invalid.";
		case 24:
			return "The specified file is a directory.";
		case 25:
		case 26:
			return "The byte range could not be locked.";
		case 27:
			return "An operation was attempted on a file for which a delete operation is pending.";
		case 28:
			return "File is corrupt.";
		case 29:
			return "The specified owner is not valid.";
		case 30:
			return "The specified group is not valid.";
		case 31:
			return "The byte range lock could not be obtained.";

		}
		return "Server error.";
	}

	public static String normalizePath(boolean isUnixServerOS, String s) {
		if ((isUnixServerOS) && (s.equals("\\"))) {
			s = "/";
		}
		return s;
	}

	public static String joinPath(boolean isUnixServerOS, String parent, String child) {
		if (isUnixServerOS) {
			if (parent == null) {
				parent = "";
			}
			if (child == null) {
				child = "";
			}
			// On Unix servers, null parts count as empty and an absolute child ignores the parent.
			// Otherwise a slash is inserted only when needed, so "/home" with "a" and "/home/"
			// with "a" both give "/home/a".
			if (child.startsWith("/")) {
				return child;
			}
			return ((parent.length() > 0) && (!parent.endsWith("/"))) ? parent + "/" + child : parent + child;
		}
		String dir = ArrayUtil.concat(parent, child);
		// On other servers the parts are concatenated and each backslash is replaced with
		// KexAlgorithms.separator.
		return dir.replaceAll("\\\\", KexAlgorithms.separator);
	}

	public static boolean isDistinctNonEmpty(byte[] first, byte[] second) {
		return (first != null) && (first.length > 0) && (second != null) && (second.length > 0)
				&& (!StringUtil.areEqual(first, second));
	}

	public static void writeReplacing(OutputStream out, byte[] buffer, byte[] search, byte[] replace)
			throws IOException {
		int offset = 0;
		// search must be non-empty, because an empty pattern matches at every offset without
		// advancing; after a match the scan resumes past it, so matches never overlap.
		while (offset < buffer.length) {
			boolean match = (offset + search.length <= buffer.length);
			for (int j = 0; match && (j < search.length); j++) {
				match = (buffer[(offset + j)] == search[j]);
			}
			if (match) {
				out.write(replace);
				offset += search.length;
			} else {
				out.write(buffer, offset++, 1);
			}
		}
	}

	public static byte[] replaceBytes(byte[] buffer, byte[] search, byte[] replace, int bytesRead) throws IOException {
		ByteBuilder out = new ByteBuilder();
		int offset = 0;
		int sizeDelta = 0;
		while (offset < bytesRead) {
			boolean match = (offset + search.length <= bytesRead);
			for (int j = 0; match && (j < search.length); j++) {
				match = (buffer[(offset + j)] == search[j]);
			}
			if (match) {
				for (int i = 0; i < replace.length; i++) {
					out.append(replace[i]);
				}
				sizeDelta += replace.length - search.length;
				offset += search.length;
			} else {
				out.append(buffer[offset]);
				offset++;
			}
		}
		// newLength equals the number of bytes appended. For "a\nb" with search "\n", replace
		// "\r\n" and bytesRead 3, sizeDelta is 1 and the result has 4 bytes.
		int newLength = bytesRead + sizeDelta;
		byte[] result = new byte[newLength];
		System.arraycopy(out.toByteArray(), 0, result, 0, newLength);
		return result;
	}

	public static void insertOrdered(PacketBuffer packet, Vector pending) {
		// A packet is appended when the list is empty, when its key is 2, or when its key exceeds
		// the last entry's. Otherwise the list is scanned backward and the packet goes after the
		// nearest entry with a smaller key, or at the front.
		if (pending.size() == 0) {
			pending.add(packet);
			return;
		}
		int id = packet.getInt(1);
		if (id == 2) {
			pending.add(packet);
			return;
		}
		PacketBuffer last = (PacketBuffer) pending.lastElement();
		if (last.getInt(1) < id) {
			pending.add(packet);
			return;
		}
		for (int i = pending.size() - 2; i >= 0; i--) {
			PacketBuffer pb = (PacketBuffer) pending.get(i);
			if (pb.getInt(1) < id) {
				pending.insertElementAt(packet, i + 1);
				return;
			}
		}
		pending.insertElementAt(packet, 0);
	}

	public static PacketBuffer createPacket(byte type) {
		PacketBuffer newPacket = new PacketBuffer();
		// Every packet starts with an int 0 and the type byte, and every type except 1 gets a
		// second int 0 after it.
		newPacket.appendInt(0);
		newPacket.appendByte(type);
		if (type != 1) {
			newPacket.appendInt(0);
		}
		return newPacket;
	}

	public static PacketBuffer buildOpenRequest(String cd, String pathName, int openType, long size, int version,
			int disposition, boolean hasAttrs, boolean isUnix, String homePath, String charter) {
		// Paths that do not start with the normalized home path are resolved against cd.
		if (!pathName.startsWith(normalizePath(isUnix, homePath))) {
			pathName = joinPath(isUnix, cd, pathName);
		}
		PacketBuffer p = createPacket((byte) 3);
		p.appendEncodedString(pathName, charter);
		// Each case below sets v3flags from openType and version. For example, openType 4 with
		// version 3, size 0 and no attributes gives 2 | 40 = 42.
		int v3flags;
		// from protocol version 5 on, an access mask precedes the open flags
		switch (openType) {
		case 5:
			if (version >= 5) {
				p.appendInt(262);
			}
			if (version <= 4) {
				v3flags = 14;
			} else {
				v3flags = 11;
			}
			break;
		case 12:
			if (version >= 5) {
				p.appendInt(258);
			}
			v3flags = 2;
			break;
		case 4:
		case 14:
		case 18:
			if (version >= 5) {
				p.appendInt((size <= 0L) ? 258 : 262);
			}
			if (version <= 4) {
				v3flags = 2;
				if (size == 0L) {
					if (hasAttrs) {
						v3flags |= 24;
					} else {
						v3flags |= 40;
					}
				}
			} else {
				v3flags = 0;
				if (hasAttrs) {
					v3flags |= 1;
				}
			}
			break;
		case 3:
		case 17:
			if (version >= 5) {
				p.appendInt(129);
			}
			if (version <= 4) {
				v3flags = 1;
			} else {
				v3flags = 2;
			}
			break;
		case 15:
			v3flags = 1;
			break;
		default:
			v3flags = 0;
		}
		// Disposition 1 adds one more flag from version 4 on, using a different bit for version 4
		// than for later versions.
		if ((disposition == 1) && (version >= 4)) {
			if (version == 4) {
				v3flags |= 64;
			} else {
				v3flags |= 32;
			}
		}
		p.appendInt(v3flags);

		// Every open request ends with an attribute block of type 1 and flags 0, encoded for the
		// given version.
		SftpFileAttributes attrs = new SftpFileAttributes();
		attrs.setType(1);
		attrs.setFlags(0);
		attrs.encode(p, version);
		return p;
	}

	public static PacketBuffer buildReadRequest(byte[] handle, long offset, int maxPacket) {
		PacketBuffer p = createPacket((byte) 5);
		p.appendBlock(handle);
		p.appendLong8(offset);
		p.appendInt(maxPacket);
		return p;
	}

	public static PacketBuffer buildWriteRequest(byte[] handle, long offset, byte[] value, int startOffset,
			int valueLen, int replaceMode, byte[] lineBreak, byte[] newLine) throws IOException {
		PacketBuffer p = createPacket((byte) 6);
		p.appendBlock(handle);
		p.appendLong8(offset);
		// Replacement applies only in replace mode 1 with distinct non-empty patterns, and the
		// appended block can then be longer or shorter than valueLen.
		if ((replaceMode == 1) && (isDistinctNonEmpty(lineBreak, newLine))) {
			byte[] src = new byte[valueLen];
			System.arraycopy(value, startOffset, src, 0, valueLen);
			byte[] nval = replaceBytes(src, lineBreak, newLine, valueLen);
			p.appendBlockRange(nval, 0, nval.length);
		} else {
			p.appendBlockRange(value, startOffset, valueLen);
			byte[] temp = new byte[valueLen];
			System.arraycopy(value, startOffset, temp, 0, valueLen);
		}
		return p;
	}
}
