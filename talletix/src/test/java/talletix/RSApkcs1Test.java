/*
 * Checks RSApkcs1 against the JDK's RSA cipher with the same 1024-bit key pair: its public-key
 * encryption must decrypt under the JDK, and its public-key decryption must recover a block the
 * JDK padded with the private key.
 */
package talletix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

import org.junit.Test;

/** PKCS#1 padding against the JDK's RSA. */
public class RSApkcs1Test {
	@Test
	public void roundTripAndBadPadding() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		KeyPair kp = kpg.generateKeyPair();
		RSAPublicKey pub = (RSAPublicKey) kp.getPublic();
		RSApkcs1 rsa = new RSApkcs1();
		rsa.encryptionKey = new talletix.RSAPublicKey(pub.getModulus(), pub.getPublicExponent());
		// Only the public key is given, so decrypt works as signature recovery with the same
		// modulus and exponent as encrypt.
		rsa.decryptionKey = rsa.encryptionKey;
		rsa.rbs = new MD5RandomBitsSource();
		byte[] secret = "pre-master secret".getBytes();

		Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		jdk.init(Cipher.DECRYPT_MODE, kp.getPrivate());
		assertArrayEquals(secret, jdk.doFinal(rsa.encrypt(secret)));

		// Encrypting with the private key makes the JDK pad the block as for a signature, which
		// rsa.decrypt must accept.
		jdk.init(Cipher.ENCRYPT_MODE, kp.getPrivate());
		byte[] signed = jdk.doFinal(secret);
		assertArrayEquals(secret, rsa.decrypt(signed));

		// One flipped ciphertext bit scrambles the whole recovered block, so its padding no longer
		// checks and decrypt gives null.
		signed[signed.length - 1] ^= 1;
		assertNull(rsa.decrypt(signed));
	}
}
