/*
 * Computes MD5 digests. Bytes collect in a 64-byte buffer in MD5State, and each full buffer is
 * unpacked into sixteen little-endian words that transform mixes into the four-word chaining value
 * D. computeCurrent pads the tail, appends the 64-bit bit count and writes D out as the 16-byte
 * digestBits. Before padding, computeCurrent copies the running state into old and swaps the two
 * afterwards, so callers can keep calling update and later get the digest of a longer input. init
 * is also reached from the superclass constructor before state exists, so it tolerates a null
 * state.
 */
package talletix;

public final
class MD5
extends MessageDigest {
    //ctor calls init which requires state to be set
    private MD5State        state;
    /**
     * Spare state: computeCurrent copies the live state here before padding, then swaps it back
     * in, so padding never disturbs the running hash.
     */
    private MD5State        old;

    public
    MD5()
    {
        // state is created here because the superclass constructor's call to init ran while it was
        // still null.
        state = new MD5State();
        old = new MD5State();
        init();

        // Output buffer that computeCurrent overwrites in place: 16 bytes for the four 32-bit
        // words of D.
        digestBits = new byte[16];
    }

    /**
     * Round-one step: takes bits of c where b is 1 and of d where b is 0, adds a, message word
     * x[k] and constant t, rotates left by s and adds b; every sum wraps modulo 2^32 through int
     * overflow.
     */
    private final static int
    FF(int a, int b, int c, int d, int x[], int k, int s, int t)
    {
        return
            b + rotl(a + 
                     ((b&c) | ((~b)&d)) +
                     x[k] + t, s);
    }


    /**
     * Round-two step: same shape as FF, but takes bits of b where d is 1 and of c where d is 0.
     */
    private final static int
    GG(int a, int b, int c, int d, int x[], int k, int s, int t)
    {
        return
            b + rotl(a + 
                     ((b&d) | (c&(~d))) +
                     x[k] + t, s);
    }


    /**
     * Round-three step, using the parity b ^ c ^ d.
     */
    private final static int
    HH(int a, int b, int c, int d, int x[], int k, int s, int t)
    {
        return
            b + rotl(a + 
                     (b ^ c ^ d) +
                     x[k] + t, s);
    }


    /**
     * Round-four step, using c ^ (b | ~d).
     */
    private final static int
    II(int a, int b, int c, int d, int x[], int k, int s, int t)
    {
        return
            b + rotl(a + 
                     (c ^ (b | (~d))) +
                     x[k] + t, s);
    }


    public
    String algName()
    {
        return "MD5";
    }


    public
    int blockSize()
    {
        // Matches the 64-byte buf that update fills before each transform.
        return 64;
    }


    private
    int bytesToWord(byte char1, byte char2, byte char3, byte char4)
    {
        return
          (char1&0xFF) |
            ((char2&0xFF) << 8) |
            ((char3&0xFF) << 16) |
            ((char4&0xFF) << 24);
    }


    /**
     * Packs bytes little-endian, four per word, until M is full; M has 16 words, so 64 bytes of
     * block are read. For example, bytes 01 02 03 04 become 0x04030201. The &0xFF stops negative
     * bytes from sign-extending over the higher bytes.
     */
    private
    void bytesToWords(byte block[], int M[])
    {
        int iB = 0;

        for (int i = 0; i < M.length; i++) {
            M[i] =
                (block[iB++]&0xFF) |
                    ((block[iB++]&0xFF) << 8) |
                    ((block[iB++]&0xFF) << 16) |
                    ((block[iB++]&0xFF) << 24);
        } 
    }


    public
    Object clone()
    {
        // The fresh MD5 gets its own copies of the running state and of the last digest bytes, so
        // it can continue hashing from the same point separately.
        MD5 md5 = new MD5();
        md5.state = (MD5State)state.clone();
        md5.digestBits = new byte[16];
        System.arraycopy(digestBits, 0, md5.digestBits, 0, 16);
        return md5;
    }


    public synchronized void
    computeCurrent()
    {
        // old keeps the pre-padding length, which is the length appended below, because the pad
        // bytes also raise state.length.
        state.copyTo(old);

        byte[] buf = state.buf;
        int[] M = state.M;

        // After pad, count is exactly 56, leaving room for the eight length bytes.
        pad();
        // Appends the bit count as eight little-endian bytes. For example, a 3-byte message has
        // length 24, giving 18 00 00 00 00 00 00 00; the eighth byte fills the buffer to 64.
        update((byte)old.length);
        update((byte)(old.length >> 8));
        update((byte)(old.length >> 16));
        update((byte)(old.length >> 24));
        update((byte)(old.length >> 32));
        update((byte)(old.length >> 40));
        update((byte)(old.length >> 48));
        update((byte)(old.length >> 56));

        // update only flushes when a further byte arrives, so the now-full last block is
        // transformed here.
        bytesToWords(buf, M);
        transform();
        wordsToBytes(state.D, digestBits);
        digestValid = true;

        // The padded state becomes the spare and the pre-padding snapshot becomes live again, so
        // later updates continue the unpadded message.
        MD5State temp = state;
        state = old;
        old = temp;
    }

    public int
    getDigestLength()
    {
        return 16;
    }


    protected MDState
    getState()
    {
        // Returns the live state object, not a copy, so changes made through it affect this
        // digest.
        return state;
    }


    public void
    init()
    {
        if (state != null)
            state.init();
        digestValid = false;
    }

    private void
    pad()
    {
        update((byte)0x80);
        // If 56 or more bytes were already buffered, the zeros run to 64, update flushes that
        // block when the next zero arrives, and padding continues in a new block up to 56. For
        // example, count 60 puts 0x80 at 60 and zeros at 61 to 63, then 56 more zeros follow.
        while (state.count != 56)
            update ((byte)0x00);
    }


    private final static int
    rotl(int x, int n)
    {
        // The >>> shift brings in zeros, so the bits pushed out at the top reappear at the bottom;
        // the steps here use n from 4 to 23.
        return ((x << n) | (x >>> (32 - n)));
    }


    protected void setState(MDState state)
    {
        // MD5State.copyTo throws IllegalArgumentException for any other state type; any earlier
        // digest is marked stale.
        state.copyTo(this.state);
        digestValid = false;
    }


    /**
     * Runs 64 steps in four rounds of sixteen, each step updating one of a, b, c, d in turn with
     * the round's shift amounts and a per-step constant written as a signed int.
     */
    private void transform()
    {
        int S11 = 7;
        int S12 = 12;
        int S13 = 17;
        int S14 = 22;
        int S21 = 5;
        int S22 = 9;
        int S23 = 14;
        int S24 = 20;
        int S31 = 4;
        int S32 = 11;
        int S33 = 16;
        int S34 = 23;
        int S41 = 6;
        int S42 = 10;
        int S43 = 15;
        int S44 = 21;

        int a = state.D[0];
        int b = state.D[1];
        int c = state.D[2];
        int d = state.D[3];

        int M[] = state.M;

        /* Round 1 */
        a = FF (a, b, c, d, M, 0, S11, -680876936); /* 1 */ 
        d = FF (d, a, b, c, M, 1, S12, -389564586); /* 2 */ 
        c = FF (c, d, a, b, M, 2, S13,  606105819); /* 3 */ 
        b = FF (b, c, d, a, M, 3, S14, -1044525330); /* 4 */ 
        a = FF (a, b, c, d, M, 4, S11, -176418897); /* 5 */ 
        d = FF (d, a, b, c, M, 5, S12,  1200080426); /* 6 */ 
        c = FF (c, d, a, b, M, 6, S13, -1473231341); /* 7 */ 
        b = FF (b, c, d, a, M, 7, S14, -45705983); /* 8 */ 
        a = FF (a, b, c, d, M, 8, S11,  1770035416); /* 9 */ 
        d = FF (d, a, b, c, M, 9, S12, -1958414417); /* 10 */ 
        c = FF (c, d, a, b, M, 10, S13, -42063); /* 11 */ 
        b = FF (b, c, d, a, M, 11, S14, -1990404162); /* 12 */ 
        a = FF (a, b, c, d, M, 12, S11,  1804603682); /* 13 */ 
        d = FF (d, a, b, c, M, 13, S12, -40341101); /* 14 */ 
        c = FF (c, d, a, b, M, 14, S13, -1502002290); /* 15 */ 
        b = FF (b, c, d, a, M, 15, S14,  1236535329); /* 16 */ 

        /* Round 2 */
        a = GG (a, b, c, d, M, 1, S21, -165796510); /* 17 */ 
        d = GG (d, a, b, c, M, 6, S22, -1069501632); /* 18 */ 
        c = GG (c, d, a, b, M, 11, S23,  643717713); /* 19 */ 
        b = GG (b, c, d, a, M, 0, S24, -373897302); /* 20 */ 
        a = GG (a, b, c, d, M, 5, S21, -701558691); /* 21 */ 
        d = GG (d, a, b, c, M, 10, S22,  38016083); /* 22 */ 
        c = GG (c, d, a, b, M, 15, S23, -660478335); /* 23 */ 
        b = GG (b, c, d, a, M, 4, S24, -405537848); /* 24 */ 
        a = GG (a, b, c, d, M, 9, S21,  568446438); /* 25 */ 
        d = GG (d, a, b, c, M, 14, S22, -1019803690); /* 26 */ 
        c = GG (c, d, a, b, M, 3, S23, -187363961); /* 27 */ 
        b = GG (b, c, d, a, M, 8, S24,  1163531501); /* 28 */ 
        a = GG (a, b, c, d, M, 13, S21, -1444681467); /* 29 */ 
        d = GG (d, a, b, c, M, 2, S22, -51403784); /* 30 */ 
        c = GG (c, d, a, b, M, 7, S23,  1735328473); /* 31 */ 
        b = GG (b, c, d, a, M, 12, S24, -1926607734); /* 32 */ 

        /* Round 3 */
        a = HH (a, b, c, d, M, 5, S31, -378558); /* 33 */ 
        d = HH (d, a, b, c, M, 8, S32, -2022574463); /* 34 */ 
        c = HH (c, d, a, b, M, 11, S33,  1839030562); /* 35 */ 
        b = HH (b, c, d, a, M, 14, S34, -35309556); /* 36 */ 
        a = HH (a, b, c, d, M, 1, S31, -1530992060); /* 37 */ 
        d = HH (d, a, b, c, M, 4, S32,  1272893353); /* 38 */ 
        c = HH (c, d, a, b, M, 7, S33, -155497632); /* 39 */ 
        b = HH (b, c, d, a, M, 10, S34, -1094730640); /* 40 */ 
        a = HH (a, b, c, d, M, 13, S31,  681279174); /* 41 */ 
        d = HH (d, a, b, c, M, 0, S32, -358537222); /* 42 */ 
        c = HH (c, d, a, b, M, 3, S33, -722521979); /* 43 */ 
        b = HH (b, c, d, a, M, 6, S34,  76029189); /* 44 */ 
        a = HH (a, b, c, d, M, 9, S31, -640364487); /* 45 */ 
        d = HH (d, a, b, c, M, 12, S32, -421815835); /* 46 */ 
        c = HH (c, d, a, b, M, 15, S33,  530742520); /* 47 */ 
        b = HH (b, c, d, a, M, 2, S34, -995338651); /* 48 */ 

        /* Round 4 */
        a = II (a, b, c, d, M, 0, S41, -198630844); /* 49 */ 
        d = II (d, a, b, c, M, 7, S42,  1126891415); /* 50 */ 
        c = II (c, d, a, b, M, 14, S43, -1416354905); /* 51 */ 
        b = II (b, c, d, a, M, 5, S44, -57434055); /* 52 */ 
        a = II (a, b, c, d, M, 12, S41,  1700485571); /* 53 */ 
        d = II (d, a, b, c, M, 3, S42, -1894986606); /* 54 */ 
        c = II (c, d, a, b, M, 10, S43, -1051523); /* 55 */ 
        b = II (b, c, d, a, M, 1, S44, -2054922799); /* 56 */ 
        a = II (a, b, c, d, M, 8, S41,  1873313359); /* 57 */ 
        d = II (d, a, b, c, M, 15, S42, -30611744); /* 58 */ 
        c = II (c, d, a, b, M, 6, S43, -1560198380); /* 59 */ 
        b = II (b, c, d, a, M, 13, S44,  1309151649); /* 60 */ 
        a = II (a, b, c, d, M, 4, S41, -145523070); /* 61 */ 
        d = II (d, a, b, c, M, 11, S42, -1120210379); /* 62 */ 
        c = II (c, d, a, b, M, 2, S43,  718787259); /* 63 */ 
        b = II (b, c, d, a, M, 9, S44, -343485551); /* 64 */ 

        // Adding instead of replacing chains each block into the next; the sums wrap modulo 2^32.
        state.D[0] += a;
        state.D[1] += b;
        state.D[2] += c;
        state.D[3] += d;
    }


    public synchronized void
    update(byte inputByte)
    {
        byte buf[] = state.buf;
        int M[] = state.M;

        // Flushing waits until a byte arrives for a full buffer, so count can be 64 after this
        // method returns; pad and the array update handle that case.
        if (state.count == 64) {
            bytesToWords(buf, M);
            transform();
            state.count = 0;
        }

        buf[state.count++] = inputByte;
        state.length += 8;
    }


    public synchronized void
    update(byte[] input, int offset, int len)
    {
        byte buf[] = state.buf;
        int M[] = state.M;

        // The whole len is added up front, counted in bits.
        state.length += (len << 3);

        while (len > 0) {
            // avail is 0 when a single-byte update left the buffer full; the else branch then
            // copies nothing and flushes.
            int avail = 64 - state.count;

            // Only a strictly shorter tail stays buffered; an exact fit takes the else branch and
            // is transformed at once.
            if (len < avail) {
                System.arraycopy(input, offset, buf, state.count, len);
                state.count += len;
                len = 0;
            } else {
                System.arraycopy(input, offset, buf, state.count, avail);
                len -= avail;
                offset += avail;
                bytesToWords(buf, M);
                transform();
                state.count = 0;
            } //if
        } //while

    } //update


    /**
     * Inverse of bytesToWords: writes each word least significant byte first, so bytes needs 4 *
     * words.length entries, which is 16 for D.
     */
    private void
    wordsToBytes(int[] words, byte[] bytes)
    {
        int i,k;

        i = 0;
        for (k = 0; k < words.length; k++) {
            bytes[i++] = (byte)(words[k]);
            bytes[i++] = (byte)(words[k] >> 8);
            bytes[i++] = (byte)(words[k] >> 16);
            bytes[i++] = (byte)(words[k] >> 24);
        } 
    }


    /**
     * Holds what is needed to resume hashing: the length in bits, the count of buffered bytes, the
     * buffer and the chaining value D. M is scratch that is refilled from buf before every
     * transform, so copyTo does not carry it.
     */
    final class MD5State
    extends MDState
    {
        long length;
        int count; 	       			// number of bytes in buffer.
        byte buf[];		   		// input buffer.
        int M[];				// working buffer.
        int D[];				// MD5 digest.

        MD5State()
        {
            buf = new byte[64];
            M   = new int[16];
            D   = new int[4];
            init();
        }


        public  Object
        clone()
        {
            MD5State s = new MD5State();
            copyTo(s);
            return s;
        }


        public  void
        copyTo(MDState s)
        {
            // Arrays are copied into the target's own arrays, so the two states share no storage.
            if (getClass() == s.getClass()) {
                MD5State ms = (MD5State)s;
                ms.length = length;
                ms.count  = count;
                System.arraycopy(buf, 0, ms.buf, 0, 64);
                System.arraycopy(D, 0, ms.D, 0, 4);
                return;
            }
            throw new IllegalArgumentException("MD5State required");
        }


        public void
        init()
        {
            // Load magic initialization constants.
            D[0] = 0x67452301;
            D[1] = 0xefcdab89;
            D[2] = 0x98badcfe;
            D[3] = 0x10325476;

            // buf is not cleared; count alone marks how much of it holds data.
            count = 0;
            length = 0;
        }


    } //class MD5State
} //class MD5
