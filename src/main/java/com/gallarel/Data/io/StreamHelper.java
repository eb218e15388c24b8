/*
 * Converts primitives and UTF-8 strings to and from big-endian bytes. It writes them through a
 * caller-owned ByteBuffer that batches output to a FileChannel or OutputStream. Each typed write
 * overload turns its value into bytes and hands them to the byte[] overload for its target. That
 * overload flushes the buffer only when it fills, so pending bytes must be pushed out with
 * writeBufferCommit after the last write. Strings carry either a 4-byte length, read back by
 * ReadString, or a 1-byte offset length, read back by ReadLimitString. The InputStream readers
 * throw IOException when the stream ends before a value is complete.
 */
package com.gallarel.Data.io;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class StreamHelper {
	/**
	 * b must hold at least 4 bytes, read big-endian from index 0, which is ByteBuffer's default
	 * order. Extra bytes are ignored; fewer throw BufferUnderflowException.
	 */
	public static int byteArrayToInt(byte[] b) {
		return java.nio.ByteBuffer.wrap(b).getInt();
	}

	public static double byteArraytoDouble(byte[] bytes) {
		return java.nio.ByteBuffer.wrap(bytes).getDouble();
	}

	public static long byteArraytoLong(byte[] bytes) {
		return java.nio.ByteBuffer.wrap(bytes).getLong();
	}

	public static String byteArraytoString(byte[] bytes) {
		return new String(bytes, java.nio.charset.Charset.forName("UTF-8"));
	}

	public static String ReadString(java.nio.ByteBuffer buffer) {
		// Reads the 4-byte length written by writeBuffer(..., String), then that many UTF-8 bytes.
		// A negative length, or one larger than what remains, throws BufferUnderflowException
		// before anything is allocated.
		int len = buffer.getInt();
		if (len < 0 || len > buffer.remaining()) {
			throw new java.nio.BufferUnderflowException();
		}
		byte[] bytes = new byte[len];

		buffer.get(bytes);

		return byteArraytoString(bytes);
	}

	public static String ReadLimitString(java.nio.ByteBuffer buffer) {
		// The length byte is signed, so adding 128 maps -128..127 to 0..255. For example,
		// writeBufferTextLimitByte stores a 10-byte string's length as -118, and this reads it
		// back as -118 + 128 = 10.
		int len = buffer.get() + 128;
		byte[] bytes = new byte[len];

		buffer.get(bytes);

		return byteArraytoString(bytes);
	}

	public static byte[] toByteArray(double value) {
		byte[] bytes = new byte[SIZE_DBL];
		java.nio.ByteBuffer.wrap(bytes).putDouble(value);
		return bytes;
	}

	public static byte[] toByteArray(int value) {
		byte[] bytes = new byte[SIZE_INT];
		java.nio.ByteBuffer.wrap(bytes).putInt(value);
		return bytes;
	}

	public static byte[] toByteArray(short value) {
		byte[] bytes = new byte[SIZE_SHORT];
		java.nio.ByteBuffer.wrap(bytes).putShort(value);
		return bytes;
	}

	public static byte[] toByteArray(byte value) {
		byte[] bytes = new byte[SIZE_BYTE];
		java.nio.ByteBuffer.wrap(bytes).put(value);
		return bytes;
	}

	public static byte[] toByteArray(String value) throws UnsupportedEncodingException {
		// A null string is encoded the same as an empty one, so a reader gets back "" rather than
		// null.
		if (value == null)
			value = "";

		return value.getBytes("UTF-8");
	}

	public static byte[] toByteArray(long value) {
		byte[] bytes = new byte[SIZE_LONG];
		java.nio.ByteBuffer.wrap(bytes).putLong(value);
		return bytes;
	}

	/**
	 * Byte widths of the encoded primitives; BUFFER_SIZE is the chunk size ReadString(InputStream)
	 * uses.
	 */
	public static final int SIZE_BYTE = 1;
	public static final int SIZE_SHORT = 2;
	public static final int SIZE_INT = 4;
	public static final int SIZE_LONG = 8;
	public static final int SIZE_DBL = 8;
	public static final int BUFFER_SIZE = 2048;

	/**
	 * Appends data to buffer; each time buffer fills, it is flipped, written to channel and
	 * cleared. Bytes that do not fill the buffer stay pending for the next call or for
	 * writeBufferCommit. Example with capacity 8 and 3 bytes pending: 6 new bytes do not fit the 5
	 * free, so 5 are put, all 8 are written, and the last 1 stays buffered. Returns data.length,
	 * not the count written to channel.
	 */
	public static int writeBuffer(FileChannel channel, ByteBuffer buffer, byte[] data) throws IOException {
		int remain = 0;
		int pos = 0;
		final int dataLen = data.length;
		int size = 0;

		while (true) {
			remain = buffer.remaining();
			if (dataLen <= remain) {
				if (pos < dataLen) {
					buffer.put(data, pos, dataLen - pos);
				}
				break;
			}

			size = Math.min(dataLen - pos, remain);
			if (size <= 0)
				break;

			buffer.put(data, pos, size);
			pos = pos + size;

			buffer.flip();
			channel.write(buffer);
			buffer.clear();
		}

		remain = buffer.remaining();

		// A buffer filled exactly by the last put is flushed now, so no call leaves a full buffer
		// behind.
		if (remain == 0) {
			buffer.flip();
			channel.write(buffer);
			buffer.clear();
		}

		return data.length;

	}

	/**
	 * Writes a 4-byte big-endian length, then the UTF-8 bytes, which is the layout both ReadString
	 * methods expect; returns 4 plus the byte count.
	 */
	public static int writeBuffer(FileChannel channel, ByteBuffer buffer, String text) throws IOException {
		byte[] databuffer = toByteArray(text);
		byte[] sizebuffer = toByteArray(databuffer.length);
		writeBuffer(channel, buffer, sizebuffer);
		writeBuffer(channel, buffer, databuffer);

		return sizebuffer.length + databuffer.length;
	}

	/**
	 * Writes the UTF-8 bytes with no length, so the reader must learn the size some other way.
	 */
	public static int writeString(FileChannel channel, ByteBuffer buffer, String text) throws IOException {
		byte[] databuffer = toByteArray(text);
		writeBuffer(channel, buffer, databuffer);

		return databuffer.length;
	}

	/**
	 * Stores length minus 128 in one byte, for ReadLimitString. Text over 255 UTF-8 bytes is cut
	 * to its first 255 bytes and stored as 127, since 127 + 128 = 255. Example: a 300-byte text
	 * writes 1 + 255 bytes, and the method returns 256.
	 */
	public static int writeBufferTextLimitByte(FileChannel channel, ByteBuffer buffer, String text) throws IOException {
		byte[] databuffer = toByteArray(text);
		int len = databuffer.length - 128;

		if (databuffer.length > 255) {
			len = 127;
			databuffer = java.util.Arrays.copyOf(databuffer, 255);
		}

		byte[] sizebuffer = toByteArray((byte) len);

		writeBuffer(channel, buffer, sizebuffer);
		writeBuffer(channel, buffer, databuffer);

		return sizebuffer.length + databuffer.length;
	}

	public static int writeBuffer(FileChannel channel, ByteBuffer buffer, int val) throws IOException {
		byte[] databuffer = toByteArray(val);
		writeBuffer(channel, buffer, databuffer);

		return databuffer.length;
	}

	public static int writeBuffer(FileChannel channel, ByteBuffer buffer, double val) throws IOException {
		byte[] databuffer = toByteArray(val);
		writeBuffer(channel, buffer, databuffer);

		return databuffer.length;
	}

	public static int writeBuffer(FileChannel channel, ByteBuffer buffer, long val) throws IOException {
		byte[] databuffer = toByteArray(val);
		writeBuffer(channel, buffer, databuffer);

		return databuffer.length;
	}

	public static int writeBuffer(FileChannel channel, ByteBuffer buffer, boolean val) throws IOException {
		// A boolean is one byte: 1 for true, 0 for false.
		byte[] databuffer = new byte[1];
		if (val) {
			databuffer[0] = (byte) 0x01;
		} else {
			databuffer[0] = (byte) 0x00;
		}
		writeBuffer(channel, buffer, databuffer);

		return databuffer.length;
	}

	/**
	 * Pushes out whatever is pending and must follow the last write, or up to capacity minus 1
	 * bytes stay in the buffer. On an empty buffer it writes nothing.
	 */
	public static void writeBufferCommit(FileChannel channel, ByteBuffer buffer) throws IOException {
		buffer.flip();
		channel.write(buffer);
		buffer.clear();
	}

	public static int writeBuffer(FileChannel channel, ByteBuffer buffer, short val) throws IOException {
		byte[] databuffer = toByteArray(val);
		writeBuffer(channel, buffer, databuffer);

		return databuffer.length;
	}

	public static int writeBuffer(FileChannel channel, ByteBuffer buffer, byte val) throws IOException {
		byte[] databuffer = toByteArray(val);
		writeBuffer(channel, buffer, databuffer);

		return databuffer.length;
	}

	public static String ReadString(java.io.InputStream stream) throws IOException {
		byte[] bytes = new byte[SIZE_INT];

		// Reads continue until all 4 bytes arrive; end of stream before that is treated as an
		// error here.
		if (readFully(stream, bytes) < 0) {
			throw new IOException("read String error stream is EOF");
		}
		int intLen = byteArrayToInt(bytes);
		if (intLen < 0) {
			throw new IOException("read String error invalid length " + intLen);
		}

		// Initial capacity is capped at BUFFER_SIZE, so a large or corrupt length does not
		// allocate memory up front. Bytes are gathered chunk by chunk until intLen of them have
		// arrived.
		java.io.ByteArrayOutputStream collected = new java.io.ByteArrayOutputStream(Math.min(intLen, BUFFER_SIZE));
		byte[] chunk = new byte[BUFFER_SIZE];
		int remain = intLen;
		while (remain > 0) {
			int read = stream.read(chunk, 0, Math.min(remain, chunk.length));
			if (read < 0) {
				throw new IOException("read String error stream is EOF");
			}
			collected.write(chunk, 0, read);
			remain -= read;
		}
		return byteArraytoString(collected.toByteArray());
	}

	/**
	 * Returns -1 if the stream ends before bytes is full, even when some bytes were read, so
	 * callers cannot tell a partial value from none.
	 */
	private static int readFully(java.io.InputStream stream, byte[] bytes) throws IOException {
		int total = 0;
		while (total < bytes.length) {
			int read = stream.read(bytes, total, bytes.length - total);
			if (read < 0)
				return -1;
			total += read;
		}
		return total;
	}

	public static int ReadInteger(java.io.InputStream stream) throws IOException {
		byte[] bytes = new byte[SIZE_INT];
		if (readFully(stream, bytes) < 0) {
			throw new IOException("read int error stream is EOF");
		}

		return byteArrayToInt(bytes);
	}

	public static double ReadDouble(java.io.InputStream stream) throws IOException {
		byte[] bytes = new byte[SIZE_DBL];

		if (readFully(stream, bytes) < 0) {
			throw new IOException("read Double error stream is EOF");
		}

		return byteArraytoDouble(bytes);
	}

	public static byte ReadByte(java.io.InputStream stream) throws IOException {
		byte[] bytes = new byte[1];

		// A one-byte read blocks until a byte arrives or the stream ends, so no loop is needed.
		if (stream.read(bytes) < 0) {
			throw new IOException("read Byte error stream is EOF");
		}

		return bytes[0];
	}

	/***
	 * 바이트버퍼 이용
	 */
	public static int writeBuffer(java.io.OutputStream stream, ByteBuffer buffer, byte[] data) throws IOException {
		// Uses the same batching as the FileChannel overload. Because OutputStream takes arrays,
		// the pending bytes (buffer.position() of them) are copied out before each write.
		int remain = 0;
		int pos = 0;
		final int dataLen = data.length;
		int size = 0;

		while (true) {
			remain = buffer.remaining();
			if (dataLen <= remain) {
				if (pos < dataLen) {
					buffer.put(data, pos, dataLen - pos);
				}
				break;
			}

			size = Math.min(dataLen - pos, remain);
			if (size <= 0)
				break;

			buffer.put(data, pos, size);
			pos = pos + size;
			byte[] bytes = new byte[buffer.position()];
			buffer.flip();
			buffer.get(bytes);
			stream.write(bytes);
			buffer.clear();
		}

		remain = buffer.remaining();

		if (remain == 0) {
			byte[] bytes = new byte[buffer.position()];
			buffer.flip();
			buffer.get(bytes);
			stream.write(bytes);
			buffer.clear();
		}

		return data.length;

	}

	public static int writeBuffer(java.io.OutputStream stream, ByteBuffer buffer, String text) throws IOException {
		byte[] databuffer = toByteArray(text);
		byte[] sizebuffer = toByteArray(databuffer.length);
		writeBuffer(stream, buffer, sizebuffer);
		writeBuffer(stream, buffer, databuffer);

		return sizebuffer.length + databuffer.length;
	}

	public static int writeBuffer(java.io.OutputStream stream, ByteBuffer buffer, double val) throws IOException {
		byte[] databuffer = toByteArray(val);
		writeBuffer(stream, buffer, databuffer);

		return databuffer.length;
	}

	public static int writeBuffer(java.io.OutputStream stream, ByteBuffer buffer, int val) throws IOException {
		byte[] databuffer = toByteArray(val);
		writeBuffer(stream, buffer, databuffer);

		return databuffer.length;
	}

	public static void writeBufferCommit(java.io.OutputStream stream, ByteBuffer buffer) throws IOException {
		// position() is read before flip, because flip resets it to 0 and moves the byte count
		// into limit().
		byte[] bytes = new byte[buffer.position()];
		buffer.flip();
		buffer.get(bytes);
		stream.write(bytes);
		buffer.clear();
	}

	public static int writeBuffer(java.io.OutputStream stream, ByteBuffer buffer, byte val) throws IOException {
		byte[] databuffer = toByteArray(val);
		writeBuffer(stream, buffer, databuffer);

		return databuffer.length;
	}
}
