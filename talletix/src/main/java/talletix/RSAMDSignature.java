package talletix;

import talletix.ASN1.ASN1Header;
import talletix.ASN1.ASN1Utils;

import java.io.ByteArrayInputStream;

public final class
RSAMDSignature
{
	public byte[] sigBytes;
	public byte[] doc;
    private RSApkcs1 cipher = new RSApkcs1();

	// algorithm ids
	private static final int[] shaOID = new int[]{1,3,14,3,2,26};
	private static final int[] md5OID = new int[]{1,2,840,113549,2,5};

	// ASN.1 tag class and tag numbers
	private static final int CLASS_UNIVERSAL = 0;
	private static final int TAG_OCTETSTRING = 4;
	private static final int TAG_NULL = 5;
	private static final int TAG_OBJECTID = 6;
	private static final int TAG_SEQUENCE = 16;


	/**
	 * Constructs a RSA signature object.
	 */
	public
	RSAMDSignature(RSAPublicKey key, byte[] sigBytes, byte[] doc)
	{
		cipher.decryptionKey = key;
		this.sigBytes = sigBytes;
		this.doc = doc;
	}


	/**
	 * Returns true if the signature on doc was made with the owner of key.
	 */
	public boolean
	verify()
	{
		try {
			byte[] digestInfo = cipher.decrypt(sigBytes);
			if (digestInfo == null)
				return false;

			ByteArrayInputStream bais = new ByteArrayInputStream(digestInfo);
			ASN1Header header = new ASN1Header();

			// start sequence
			header.input(bais);
			if (header.tagClass != CLASS_UNIVERSAL || header.tag != TAG_SEQUENCE)
				return false;

			// start sequence
			header.input(bais);
			if (header.tagClass != CLASS_UNIVERSAL || header.tag != TAG_SEQUENCE)
				return false;

			// algorithm identifier
			header.input(bais);
			if (header.tagClass != CLASS_UNIVERSAL || header.tag != TAG_OBJECTID)
				return false;

			int[] algOID = ASN1Utils.inputASN1ObjectID(header, bais);

			// NULL
			header.input(bais);
			if (header.tagClass != CLASS_UNIVERSAL || header.tag != TAG_NULL)
				return false;

			// octet string
			header.input(bais);
			if (header.tagClass != CLASS_UNIVERSAL || header.tag != TAG_OCTETSTRING)
				return false;
			
			byte[] digest = header.readBody(bais);

			// nothing may follow the digest
			if (bais.available() != 0)
				return false;

			// check OID
			MessageDigest md;
			if (talletix.Utils.areEqual(algOID, shaOID))
				md = new SHA();
			else if (talletix.Utils.areEqual(algOID, md5OID))
				md = new MD5();
			else
				return false;

			// compute digest
			md.update(doc);
			md.computeCurrent();
			if (digest == null || digest.length != md.digestBits.length)
				return false;
			return talletix.Utils.areEqual(md.digestBits, digest);

		} catch (Exception e) {
			return false;
		}

	}

} // RSAMDSignature
