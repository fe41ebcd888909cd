/*
 * Computes SHA-1. update buffers bytes into a 64-byte block, transform mixes a full block into the
 * five-word chaining value, and computeCurrent pads, appends the bit length and writes the 20-byte
 * result to digestBits. computeCurrent works on the live state and then swaps the saved unpadded
 * copy back in, so more bytes can follow and a later digest covers the whole stream.
 */
package talletix;

public final
class SHA
extends MessageDigest {
    //ctor calls init which requires state to be set
    private SHAState        state;
    /**
     * Receives the unpadded copy in computeCurrent and afterwards holds the padded leftover, so
     * its content is only scratch.
     */
    private SHAState        old;

    public
    SHA()
    {
        state = new SHAState();
        old = new SHAState();
        init();

        digestBits = new byte[20];
    }


    public
    String algName()
    {
        return "SHA";
    }


    public
    int blockSize()
    {
        return 64;
    }


    public
    Object clone()
    {
        SHA sha = new SHA();
        // old is not copied because computeCurrent overwrites it before any use.
        sha.state = (SHAState)state.clone();
        System.arraycopy(digestBits, 0, sha.digestBits, 0, 20);
        sha.digestValid = digestValid;
        return sha;
    }


    public synchronized void
    computeCurrent()
    {
        state.copyTo(old);

        pad();
        // Uses old.length because pad() has already added its bytes to state.length. For example,
        // a 3-byte message appends 24 as eight big-endian bytes.
        for (int i = 56; i >= 0; i -= 8)
            update((byte)(old.length >> i));

        // The length bytes bring count to 64, and update would transform that block only when
        // another byte arrives, so the transform is done here.
        transform();
        for (int i = 0; i < 5; i++) {
            digestBits[4*i]   = (byte)(state.D[i] >> 24);
            digestBits[4*i+1] = (byte)(state.D[i] >> 16);
            digestBits[4*i+2] = (byte)(state.D[i] >> 8);
            digestBits[4*i+3] = (byte)(state.D[i]);
        }
        digestValid = true;

        SHAState temp = state;
        state = old;
        old = temp;
    }


    public int
    getDigestLength()
    {
        return 20;
    }


    protected MDState
    getState()
    {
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
        // From count 55, the 0x80 brings it to 56 and no zeros follow. From 60, zeros run to 64,
        // the next update transforms that block, and the zeros continue in a new block up to 56.
        update((byte)0x80);
        while (state.count != 56)
            update ((byte)0x00);
    }


    private final static int
    rotl(int x, int n)
    {
        return ((x << n) | (x >>> (32 - n)));
    }


    protected void setState(MDState state)
    {
        state.copyTo(this.state);
        digestValid = false;
    }


    private void transform()
    {
        int[] W = state.W;
        byte[] buf = state.buf;
        for (int i = 0; i < 16; i++)
            W[i] = ((buf[4*i]&0xFF) << 24) | ((buf[4*i+1]&0xFF) << 16)
                | ((buf[4*i+2]&0xFF) << 8) | (buf[4*i+3]&0xFF);
        for (int i = 16; i < 80; i++)
            W[i] = rotl(W[i-3] ^ W[i-8] ^ W[i-14] ^ W[i-16], 1);

        int a = state.D[0];
        int b = state.D[1];
        int c = state.D[2];
        int d = state.D[3];
        int e = state.D[4];

        // Runs four groups of 20 rounds, each group with its own function and constant. int
        // addition wraps modulo 2^32, as SHA-1 needs.
        for (int i = 0; i < 80; i++) {
            int f;
            if (i < 20)
                f = ((b & c) | ((~b) & d)) + 0x5a827999;
            else if (i < 40)
                f = (b ^ c ^ d) + 0x6ed9eba1;
            else if (i < 60)
                f = ((b & c) | (b & d) | (c & d)) + 0x8f1bbcdc;
            else
                f = (b ^ c ^ d) + 0xca62c1d6;
            int t = rotl(a, 5) + f + e + W[i];
            e = d;
            d = c;
            c = rotl(b, 30);
            b = a;
            a = t;
        }

        state.D[0] += a;
        state.D[1] += b;
        state.D[2] += c;
        state.D[3] += d;
        state.D[4] += e;
    }


    public synchronized void
    update(byte inputByte)
    {
        // A full block waits here until one more byte arrives.
        if (state.count == 64) {
            transform();
            state.count = 0;
        }

        state.buf[state.count++] = inputByte;
        state.length += 8;
    }


    final class SHAState
    extends MDState
    {
        long length;
        int count; 	       			// number of bytes in buffer.
        byte buf[];		   		// input buffer.
        int W[];				// working buffer.
        int D[];				// SHA-1 digest.

        SHAState()
        {
            buf = new byte[64];
            W   = new int[80];
            D   = new int[5];
            init();
        }


        public  Object
        clone()
        {
            SHAState s = new SHAState();
            copyTo(s);
            return s;
        }


        public  void
        copyTo(MDState s)
        {
            // Only another SHAState can be copied into. W is left out because transform rebuilds
            // it from buf.
            if (getClass() == s.getClass()) {
                SHAState ss = (SHAState)s;
                ss.length = length;
                ss.count  = count;
                System.arraycopy(buf, 0, ss.buf, 0, 64);
                System.arraycopy(D, 0, ss.D, 0, 5);
                return;
            }
            throw new IllegalArgumentException("SHAState required");
        }


        public void
        init()
        {
            D[0] = 0x67452301;
            D[1] = 0xefcdab89;
            D[2] = 0x98badcfe;
            D[3] = 0x10325476;
            D[4] = 0xc3d2e1f0;

            count = 0;
            length = 0;
        }
    } //class SHAState
} //class SHA
