/*
 * Reads and writes one object's identifier and length octets through the public fields. input must
 * come first and stops at the first body byte, so one of readBody, skipBody or headerAndBody
 * should follow to consume the length body bytes. headerAndBody rebuilds the header with output,
 * in minimal form.
 */
package talletix.ASN1;

import talletix.Utils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The identifier and length octets of one DER encoded object.
 */
public final class
ASN1Header
{
	/** tag number */
	public int tag;
	/** tag class: 0 universal, 1 application, 2 context-specific, 3 private */
	public int tagClass;
	/** true if the object is constructed */
	public boolean constructed;
	/** length of the body in bytes */
	public int length;


	public void
	input(InputStream is)
	throws IOException
	{
		int b = read(is);
		// For example, 0x30 gives class 0, constructed, tag 16, and 0xA0 gives class 2,
		// constructed, tag 0.
		tagClass = (b >> 6) & 3;
		constructed = (b & 0x20) != 0;
		tag = b & 0x1f;
		if (tag == 0x1f) {
			tag = 0;
			do {
				b = read(is);
				tag = (tag << 7) | (b & 0x7f);
			} while ((b & 0x80) != 0);
		}
		b = read(is);
		// The short form holds lengths below 128. Otherwise the low seven bits count the
		// big-endian length bytes, so 0x82 0x01 0x00 gives 256.
		if ((b & 0x80) == 0)
			length = b;
		else {
			length = 0;
			for (int n = b & 0x7f; n > 0; n--)
				length = (length << 8) | read(is);
		}
	}


	public void
	output(OutputStream os)
	throws IOException
	{
		int first = (tagClass << 6) | (constructed ? 0x20 : 0);
		if (tag < 0x1f)
			os.write(first | tag);
		else {
			os.write(first | 0x1f);
			for (int shift = 28; shift > 0; shift -= 7)
				if ((tag >> shift) != 0)
					os.write(0x80 | ((tag >> shift) & 0x7f));
			os.write(tag & 0x7f);
		}
		if (length < 0x80)
			os.write(length);
		else {
			// For example, 300 needs n = 2 and is written as 0x82 0x01 0x2C.
			int n = 0;
			for (int l = length; l != 0; l >>>= 8)
				n++;
			os.write(0x80 | n);
			for (int i = n - 1; i >= 0; i--)
				os.write(length >> (8 * i));
		}
	}


	public byte[]
	readBody(InputStream is)
	throws IOException
	{
		return Utils.inputByteArray(new byte[length], is);
	}


	public void
	skipBody(InputStream is)
	throws IOException
	{
		readBody(is);
	}


	public byte[]
	headerAndBody(InputStream is)
	throws IOException
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		output(os);
		os.write(readBody(is));
		return os.toByteArray();
	}


	private static int
	read(InputStream is)
	throws IOException
	{
		int b = is.read();
		if (b < 0)
			throw new EOFException();
		return b;
	}
} // ASN1Header
