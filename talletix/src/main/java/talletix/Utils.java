package talletix;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;

/**
 * A general utility class.
 */

public final class Utils {



 /**
   * True if and only if the array {@code a} is equal to {@code b}.
   * Two byte arrays are considered to be equal if and only if both
   * arrays have the same length and every pair of corresponding
   * bytes is equal.
   *
   * @param   a       the first byte array to be compared
   * @param   aOffset offset of {@code a} where the comparison
   *                  should start
   * @param   aLength length of the part of {@code a} that has to
   *                  be compared
   * @param   b       the second byte array to be compared
   * @param   bOffset offset of {@code b} where the comparison
   *                  should start
   * @param   bLength length of the part of {@code b} that has to
   *                  be compared
   * @return          true if the byte arrays a and b are
   *                  equal, false if they are not equal
   */
  public static boolean areEqual( byte[] a, int aOffset, int aLength,
                                  byte[] b, int bOffset, int bLength ) {
    if ((a == b) && (aOffset == bOffset) && (aLength == bLength))
    {
      return true;
    }

    if (aLength != bLength) {
      return false;
    }

    for (int i = 0; i < aLength; i++) {
      if (a[aOffset+i] != b[bOffset+i]) {
        return false;
      }
    }
    return true;
  }


  /**
   * @see #areEqual(byte[], int, int, byte[], int, int)
   * @param   a       the first byte array to be compared
   * @param   b       the second byte array to be compared
   * @return          true if the byte arrays a and b are
   *                  equal, false if they are not equal
   */
  public static boolean areEqual( byte[] a, byte[] b ) {
    if (a == b) {
      return true;
    }
    return areEqual(a, 0, a.length, b, 0, b.length );
  }


  /**
   * True if and only if the array {@code a} is equal to {@code b}.
   * Two int arrays are considered to be equal if and only if both
   * arrays have the same length and every pair of corresponding
   * integers is equal.
   *
   * @param   a       the first int array to be compared
   * @param   aOffset offset of {@code a} where the comparison
   *                  should start
   * @param   aLength length of the part of {@code a} that has to
   *                  be compared
   * @param   b       the second int array to be compared
   * @param   bOffset offset of {@code b} where the comparison
   *                  should start
   * @param   bLength length of the part of {@code b} that has to
   *                  be compared
   * @return          true if the int arrays a and b are
   *                  equal, false if they are not equal
   */
  public static boolean areEqual( int[] a, int aOffset, int aLength,
                                  int[] b, int bOffset, int bLength ) {
    if ((a == b) && (aOffset == bOffset) && (aLength == bLength))
    {
      return true;
    }

    if (aLength != bLength) {
      return false;
    }

    for (int i = 0; i < aLength; i++) {
      if (a[aOffset+i] != b[bOffset+i]) {
        return false;
      }
    }
    return true;
  }


    /**
   *  @see #areEqual(int[], int, int, int[], int, int)
   *  @param a first array to compare
   *  @param b second array to compare
   *  @return true if the arrays are equal */
  public static boolean areEqual( int[] a, int[] b ) {
    if (a == b) {
      return true;
    }
    return areEqual(a, 0, a.length, b, 0, b.length );
  }


  /**
   * Convert a Hex-string to a byte-array - e.g. "22885cc5f4" is
   * converted to { 0x22, 0x88, 0x5c, 0xc5, 0xf4 }.
   *
   * @param  s        A hex-string (an even length of [0-9a-fA-F]
   *                  characters).
   * @return          The equivalent byte array.
   */

  public static byte[] fromHexString( String s ) {

    byte[] result = new byte[s.length() / 2];
    for (int i = 0; i < s.length() / 2; i++) {
      result[i] = (byte) Integer.parseInt( s.substring( 2 * i, 2 * i + 2), 16);
    }

    return result;
  }


  /**
   * Input a 24 bit big endian number from an input stream.
   * @param is Input stream.
   * @return   The appropriate big endian 24-bit integer.
   */
  public static int input24bit( InputStream is )
  throws IOException {
    int b0 = is.read();
    int b1 = is.read();
    int b2 = is.read();

    if (b0 == -1 || b1 == -1 || b2 == -1) {
      throw new EOFException();
    }

    // This code also works for negative numbers!
    return ( (b0 & 0xff) << 16) |   //  2 byte shift
        ( (b1 & 0xff) << 8) |  //  1 byte shift
        (b2 & 0xff);       //  no shift
  }


  /**
   * Return a byte (read from the stream).
   * @param is Input stream.
   * @return Byte read from the stream.
   */
  public static byte inputByte( InputStream is )
      throws IOException {
    int i = is.read();
    if (i == -1) {
      throw new EOFException();
    }

    return(byte) i;
  }


  /**
   *  Read an array of bytes from a stream.
   *  @param buffer Where to store the bytes.
   *  @param offset Where to start storing bytes in the array.
   *  @param length The number of bytes to read.
   *  @param is     Input stream.
   */
  public static void inputByteArray( byte[] buffer, int offset, int length,
                                     InputStream is )
      throws IOException {
    int bytesRead, totalBytesRead = offset, saveOffset = offset;

    while (totalBytesRead < length + saveOffset) {
      bytesRead = is.read(buffer, totalBytesRead, length + saveOffset - totalBytesRead);
      if (bytesRead == -1) {
        throw new IOException("End of input");
      }
      totalBytesRead += bytesRead;
    }
  }


 /**
  *  Read an array of bytes from a stream.
  *  @param buffer Where to store the bytes.
  *  @param is     Input stream.
  *  @return       A reference to buffer.
  */
  public static byte[] inputByteArray( byte buffer[], InputStream is )
      throws IOException
  {
    Utils.inputByteArray( buffer, 0, buffer.length, is );
    return buffer;
  }


  /**
   * Return a short number (read from the stream).
   * @param is Input stream.
   * @return Short number read from the stream.
   */
  public static short inputShort( InputStream is )
    throws IOException {
    int b0 = is.read();
    int b1 = is.read();

    if (b0 == -1 || b1 == -1) {
      throw new EOFException();
    }

    // This code also works for negative numbers!
    return(short)(( (b0 & 0xff) << 8) |   //  1 byte shift
                  (b1 & 0xff));           //  no shift
  }


  /**
   * Determine the length of a BigInteger for input and output
   * routines.
   *
   * @param  a The integer to be measured.
   * @return   The length of this number in bytes.
   */
  public static int length( BigInteger a ) {
    int l = a.bitLength();

    if (l == 0) {
      return 1;
    }
    return(l - 1) / 8 + 1;
  }


  /**
   * Parse a date String.
   * @see #parseDate(String,boolean)
   * @param s String to be parsed.
   * @return Date object or null if s is null.
   */
  public static Date parseDate( String s ) {
    return parseDate( s, false );
  }


  /**
   * Parse a date String. A four-digit year is expected if the flag is
   * set or a time zone designator ('Z', '+' or '-') is found at
   * position 14; otherwise a two-digit year is expected.
   * @param s String to be parsed.
   * @param fourDigitYear Force parsing with a four-digit year.
   * @return Date object or null if s is null.
   */
  public static Date parseDate( String s, boolean fourDigitYear ) {
    if (s == null) {
      return null;
    }

    int year = 0, month, day, hour, min, sec = 0;

    int index = -2;
    if (fourDigitYear || s.indexOf( 'Z' ) == 14 ||
        s.indexOf( '+' ) == 14 || s.indexOf( '-' ) == 14) {
      index += 2;
      year = 100 * parseDateInt( s, index );
      index += 2;
      year += parseDateInt( s, index );
    }
    else {
      index += 2;
      year = 1900 + parseDateInt( s, index );
      if (year < 1970) {
        year += 100;
      }
    }
    index += 2;
    month = parseDateInt( s, index );
    index += 2;
    day = parseDateInt( s, index );
    index += 2;
    hour = parseDateInt( s, index );
    index += 2;
    min = parseDateInt( s, index );
    // seconds are optional
    if ('0' <= s.charAt( index + 2 ) && s.charAt( index + 2 ) <= '9') {
      index += 2;
      sec = parseDateInt( s, index );
    }
    int tzOffset = 0;
    index += 2;
    if (s.charAt( index ) != 'Z') {
      tzOffset = ( (parseDateInt( s, index + 1 ) * 60 +
                    parseDateInt( s, index + 3)) * 60) * 1000;
      if (s.charAt( index ) == '-') {
        tzOffset = -tzOffset;
      }
    }

    Calendar calendar =
        Calendar.getInstance( new SimpleTimeZone( tzOffset, "" ) );
    calendar.set( year, month - 1, day, hour, min, sec );
    calendar.set( Calendar.MILLISECOND, 0 );

    return calendar.getTime();
  }


  /**
   * Parse a number.
   * @param s String to be parsed.
   * @param index index of substring within s.
   * @return parsed number.
   */
  static int parseDateInt( String s, int index ) {
    return 10 * (s.charAt( index ) - '0') + (s.charAt( index + 1 ) - '0');
  }


  /**
   * Set a byte array to a fixed byte value.
   * @param a    Array of bytes to be filled.
   * @param value Value of each byte.
   */
  public static void setArray( byte[] a, byte value ) {
    if (a == null) {
      return;
    }
    for (int i = 0; i < a.length; i++) {
      a[i] = value;
    }
  }


  /**
   * Set a byte array slice to a fixed byte value.
   * @param a    Array of bytes to be filled.
   * @param offset Starting position in a.
   * @param length How many bytes to set.
   * @param value Value of each byte.
   */
  public static void setArray( byte[] a, int offset, int length, byte value ) {
    if (a == null) {
      return;
    }
    for (int i = offset; i < offset + length; i++) {
      a[i] = value;
    }
  }


  /**
   * Convert a positive number into a byte array. This works for
   * big and for small numbers.
   *
   * @param a A Big Integer.
   * @return  An array of bytes with the corresponding number as
   *          least significant bits.
   */
  public static byte[] toByteArray( BigInteger a ) {
    byte[] raw = a.toByteArray();
    if (raw[0] == (byte) 0x00) {
      // rawnumber must be positive!
      byte[] tmp = new byte[raw.length - 1];
      System.arraycopy( raw, 1, tmp, 0, tmp.length );
      raw = tmp;
    }
    return raw;
  }


  /**
   * Convert a positive number into a byte array of a given size.
   * This works for big and small numbers.
   *
   * @param a       A Big Integer.
   * @param result  Array receiving the number as least significant bits.
   * @param offset  Starting position in result.
   * @param length  The target size (the number of bytes written).
   * @exception ArithmeticException If the integer is too big to fit in
   *                                the target array.
   */
  public static void toByteArray( BigInteger a, byte[] result,
                                  int offset, int length )
    throws ArithmeticException
  {
    byte[] raw = toByteArray( a );
    if ( raw.length > length ) {
      throw new ArithmeticException( "The argument is too big to fit in the "+
                                     "destination buffer" );
    }
    for (int i = offset; i < offset + length; i++) {
      result[i] = 0;
    }
    System.arraycopy( raw, 0, result, offset + length - raw.length, raw.length );
  }


 /**
  * Convert an array of bytes into a string of hexadecimal digits
  * of twice the length.
  * @param a Array of bytes to convert.
  * @return  The hexadecimal representation of a.
  */
  public static String toHexString( byte[] a ) {
    if (a == null) {
      return("");
    }

    return toHexString( a, 0, a.length );
  }


 /**
  * Convert an array of bytes into a string of hexadecimal digits
  * of twice the length.
  * @param a      Array of bytes to convert.
  * @param offset Offset to start in a.
  * @param length Number of bytes to convert.
  * @return       The hexadecimal representation of a.
  */
  public static String toHexString( byte[] a, int offset, int length ) {
    String digits = "0123456789abcdef";
    StringBuffer buffer = new StringBuffer();

    for (int i = offset; i < offset + length; i++) {
      buffer.append( digits.charAt( (a[i] & 0xff) >> 4 ) ); // left digit
      buffer.append( digits.charAt( a[i] & 0x0f ) ); // right digit
    }

    return buffer.toString();
  }

}

// END OF FILE
