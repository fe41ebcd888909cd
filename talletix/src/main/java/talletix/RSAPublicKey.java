package talletix;

import talletix.ASN1.ASN1Header;
import talletix.ASN1.ASN1Utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * Describes a public key for the RSA algorithm.
 */
public final class
RSAPublicKey
implements PublicKey
{
  public BigInteger modulus;
  public BigInteger exponent;


	public
	RSAPublicKey()
	{
	}


	/**
	 * Constructs a RSA public key from DER.
	 */
	public
	RSAPublicKey(InputStream is)
	throws IOException
	{
		input(is);
	}


	public
	RSAPublicKey(BigInteger modulus, BigInteger exponent)
	{
		this.modulus = modulus;
		this.exponent = exponent;
	}


	public void
	input(InputStream is)
	throws IOException
	{
		ASN1Header header = new ASN1Header();

		// read out the sequence
		header.input(is);

		// read out the modulus
		header.input(is);
		modulus = ASN1Utils.inputASN1Integer(header, is);

		// read out the exponent
		header.input(is);
		exponent = ASN1Utils.inputASN1Integer(header, is);
	}


	public String
	toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("modulus = ");
		sb.append(modulus);
		sb.append(", exponent = ");
		sb.append(exponent);
		return sb.toString();
	}
} // RSAPublicKey
