/*
 * Raises a value to the key's exponent modulo the key's modulus.
 */
package talletix;

import java.math.BigInteger;

public final class
RSA
{
  private RSAPublicKey key;


	public
	RSA(RSAPublicKey key)
	{
		this.key = key;
	}


	public BigInteger
	performOp(BigInteger c)
	{
		return c.modPow(key.exponent, key.modulus);
	}
} // RSA
