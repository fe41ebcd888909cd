/*
 * Declares what a keyed cipher supplies: setKey, erase, and encrypt or decrypt of length bytes
 * from input at inOffset into output at outOffset.
 */
package talletix;

public abstract class SymmetricCipher {

    public SymmetricCipher() {
    }

    public abstract void decrypt(byte input[], int inOffset, int length, byte output[], int outOffset);

    public abstract void encrypt(byte input[], int inOffset, int length, byte output[], int outOffset);

    public abstract void erase();

    public abstract void setKey(byte key[]);
}
