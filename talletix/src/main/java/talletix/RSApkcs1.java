package talletix;

import java.math.BigInteger;

public final class
RSApkcs1 {
    public RSAPublicKey encryptionKey;
    public RSAPublicKey decryptionKey;
    public RandomBitsSource rbs;
  
	public byte[]
	decrypt(byte[] b)
	{
		RSAPublicKey publicKey = decryptionKey;
		int keylen = Utils.length(publicKey.modulus);

		// check length of b
		if (b.length != keylen)
			return null;

		BigInteger C = new BigInteger(1, b);

		// check range of b
		if (C.compareTo(publicKey.modulus) >= 0)
			return null;

		RSA r = new RSA(publicKey);
		BigInteger M = r.performOp(C);
		byte[] bytesM = Utils.toByteArray(M);

		// apply pkcs#1 padding algorithm

		byte[] padded = new byte[keylen];

		// Zero Padding
		for (int i = 0; i < keylen - bytesM.length; i++) {
			padded[i] = (byte)0x00;
		}
		System.arraycopy(bytesM, 0, padded,
				keylen - bytesM.length, bytesM.length);

		// padded[0] == 0x00
		if (padded[0] != (byte)0x00)
			return null;

		// padded[1] == 0x01
		if (padded[1] != (byte)0x01)
			return null;

		// step forward to first non-0xFF byte
		int i = 2;
		while (i < keylen && (padded[i]&0xFF) == 0xFF)
			i++;

		// at least eight 0xFF padding bytes
		if (i >= keylen || i - 2 < 8)
			return null;

		// padded[i] == 0x00
		if (padded[i] != 0x00)
			return null;

		// set result
		byte[] fin = new byte[keylen - (i + 1)];
		System.arraycopy(padded, i + 1, fin, 0, fin.length);
		return fin;
	}


	public byte[]
	encrypt(byte[] b)
	{
		RSAPublicKey publicKey = encryptionKey;
		int keylen = Utils.length(publicKey.modulus);

		if (b.length > keylen - 11)
			return null;

		// apply pkcs#1 padding algorithm

		byte[] padded = new byte[keylen];

		//padded[0] = 0x00
		padded[0] = 0x00;

		//padded[1] = 0x02
		padded[1] = 0x02;

		//random non zero padding
		for (int i = 2; i < (keylen - 1 - b.length); i++) {
			byte rand = rbs.randomByte();
			while (rand == 0x00)
				rand = rbs.randomByte();

			padded[i] = rand;
		}

		// separation byte
		padded[keylen - 1 - b.length] = 0x00;

		// scoot b into last bytes
		System.arraycopy(b, 0, padded, keylen - b.length, b.length);

		BigInteger M = new BigInteger(1, padded);
		RSA r = new RSA(publicKey);
		BigInteger C = r.performOp(M);
		byte[] bytesC = Utils.toByteArray(C);

		byte[] fin = new byte[keylen];

		// Zero Padding
		for (int i = 0; i < keylen - bytesC.length; i++) {
			fin[i] = (byte)0x00;
		}
		System.arraycopy(bytesC, 0, fin,
				keylen - bytesC.length, bytesC.length);

		return fin;
	}

} // RSApkcs1
