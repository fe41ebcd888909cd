/*
 * Turns the body of one DER object into a Java value once ASN1Header.input has read its header,
 * consuming header.length bytes through readBody. isPrefix checks identifiers against arc arrays
 * such as pkcsID.
 */
package talletix.ASN1;

import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Date;

/**
 * Reads the bodies of simple DER objects whose header has been read.
 */
public final class
ASN1Utils
{
	/** X.520 attribute types */
	public static final int[] attrTypeID = { 2, 5, 4 };
	/** PKCS */
	public static final int[] pkcsID = { 1, 2, 840, 113549, 1 };


	public static BigInteger
	inputASN1Integer(ASN1Header header, InputStream is)
	throws IOException
	{
		return new BigInteger(header.readBody(is));
	}


	public static int[]
	inputASN1ObjectID(ASN1Header header, InputStream is)
	throws IOException
	{
		byte[] body = header.readBody(is);
		// Each arc takes at least one byte and only the first byte can yield two arcs, so
		// body.length + 1 slots are enough. For example, 2A 86 48 86 F7 0D 01 gives 42, split into
		// 1 and 2, then 840, 113549 and 1, which is pkcsID.
		int[] tmp = new int[body.length + 1];
		int n = 0;
		int value = 0;
		for (int i = 0; i < body.length; i++) {
			value = (value << 7) | (body[i] & 0x7f);
			if ((body[i] & 0x80) == 0) {
				if (n == 0) {
					int first = Math.min(value / 40, 2);
					tmp[n++] = first;
					tmp[n++] = value - 40 * first;
				} else
					tmp[n++] = value;
				value = 0;
			}
		}
		int[] id = new int[n];
		System.arraycopy(tmp, 0, id, 0, n);
		return id;
	}


	public static String
	inputASN1String(ASN1Header header, InputStream is)
	throws IOException
	{
		return new String(header.readBody(is), "ISO-8859-1");
	}


	public static Date
	inputASN1Date(ASN1Header header, InputStream is)
	throws IOException
	{
		// GeneralizedTime (24) has a four-digit year, UTCTime (23) two
		return Utils.parseDate(inputASN1String(header, is), header.tag == 24);
	}


	public static byte[]
	inputASN1BitString(ASN1Header header, InputStream is)
	throws IOException
	{
		byte[] body = header.readBody(is);
		// Drops the first body byte, the count of unused bits, without masking the last byte.
		byte[] bits = new byte[body.length - 1];
		System.arraycopy(body, 1, bits, 0, bits.length);
		return bits;
	}


	public static boolean
	isPrefix(int[] prefix, int[] id)
	{
		// Only a strict prefix matches, so an identifier equal to prefix gives false.
		return id.length > prefix.length &&
			Utils.areEqual(prefix, 0, prefix.length, id, 0, prefix.length);
	}
} // ASN1Utils
