/*
 * Ciphers that work byte by byte, reporting a block size of one.
 */
package talletix;

public abstract class StreamCipher extends SymmetricCipher {

    public int blockSize() {
        return 1;
    }
}
