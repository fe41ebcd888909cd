/*
 * Produces pseudo-random bytes with MD5: each 16-byte output block is the digest of the pool
 * followed by an 8-byte counter that is incremented before every block. randomByte and randomBytes
 * hand out that block through current and index, so both draw from one stream. seed replaces the
 * pool with the digest of the old pool and the seed bytes.
 */
package talletix;

public final
class MD5RandomBitsSource
extends RandomBitsSource {
    private byte pool[] = new byte[16];
    private byte current[];
    private byte count[];
    private int index = 0;
    private MessageDigest md;


    public MD5RandomBitsSource()
    {
        count = new byte[8];
        talletix.Utils.setArray(count, (byte)0);

        // An empty block makes index equal current.length, so the first request generates a block.
        current = new byte[0];
        md = new MD5();
    }


    public MD5RandomBitsSource(boolean initialize)
    {
        this();
        if (initialize)
            seed();
    }

  
    public synchronized byte[]
    randomBytes(byte result[])
    {
        int toGo = result.length;
        int offset = 0;

        int avail = Math.min(current.length - index, result.length);

        System.arraycopy(current, index, result, offset, avail);
        index += avail;

        offset += avail;
        toGo -= avail;

        while (toGo > 0) {
            md.init();
            md.update(pool);

            // increment count
            for (int i = 0; i < 8; i++) {
                count[i]++;
                if (count[i] != 0)
                    break;
            }
            md.update(count);
            md.computeCurrent();

            current = md.digestBits;
            // index records how much of the new block was taken. For a 20-byte request with
            // nothing left over, the first block gives 16 bytes and the second gives 4, leaving 12
            // bytes for later calls.
            index = Math.min(current.length, result.length - offset);

            System.arraycopy(md.digestBits, 0, result, offset, index);
            offset += index;
            toGo -= index;
        }

        return result;
    } //randomBytes


    public synchronized void
    seed()
    {
        RandomBitsSource spinner = new SpinnerRandomBitsSource();
        byte initialBytes[] = new byte[DEFAULT_SEED_BYTES];
        spinner.randomBytes(initialBytes);

        seed(initialBytes);
    }

  
    public synchronized void
    seed(byte[] inputBytes)
    {
        if (md == null)
            return;

        md.init();
        md.update(pool);
        md.update(inputBytes);
        md.computeCurrent();

        pool = md.digestBits;
        index = 0;
        // Unused output from the old pool is dropped, so the next byte comes from the new pool.
        current = new byte[0];
    }


    public synchronized byte
    randomByte()
    {
        byte result;

        if (index == current.length) {
            md.init();
            md.update(pool);

            // increment count
            for (int i = 0; i < 8; i++) {
                count[i]++;
                if (count[i] != 0)
                    break;
            }

            md.update(count);
            md.computeCurrent();

            current = md.digestBits;
            index = 0;
        }

        result = current[index++];
        return result;
    }

    private static final int DEFAULT_SEED_BYTES = 160;
} //MD5RandomBitsSource
