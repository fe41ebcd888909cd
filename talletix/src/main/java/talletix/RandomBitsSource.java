/*
 * Extends java.util.Random so that its derived methods draw from randomBytes through the
 * overridden next. Subclasses supply randomByte and seed. getDefault creates a seeded
 * MD5RandomBitsSource whenever no default is set.
 */
package talletix;

import java.util.Random;

public abstract
class RandomBitsSource extends Random {
    private static RandomBitsSource defaultRBS = null;
    private static final Object lock = new Object();


    protected RandomBitsSource() {
    }


    public static RandomBitsSource
    getDefault()
    {
        synchronized (lock) {
            if (defaultRBS == null)
                defaultRBS = new MD5RandomBitsSource(true);
        }
        return defaultRBS;
    }


    public synchronized int
    next(int nrOfBits)
    {
        byte[] obr = new byte[4];
        randomBytes(obr);
        // Joins four bytes big-endian; the shift keeps the top nrOfBits bits, so nrOfBits 8 gives
        // obr[0] as a value from 0 to 255.
        int result = ((obr[0]&0xFF) << 24)
                | ((obr[1]&0xFF) << 16)
                | ((obr[2]&0xFF) << 8)
                | (obr[3]&0xFF);

        return result >>> (32 - nrOfBits);
    }


    public abstract byte
    randomByte();


    public synchronized byte[]
    randomBytes(byte[] result)
    {
        for (int i = 0; i < result.length; i++)
            result[i] = randomByte();

        return result;
    } //randomBytes

  
    public synchronized void
    randomBytes(byte[] result, int offset, int length)
    {
        // Filled through randomBytes(byte[]), so a subclass override of that method is also used
        // here.
        byte[] tmp = new byte[length];
        randomBytes(tmp);
        System.arraycopy(tmp, 0, result, offset, length);
    }

  
    public abstract void
    seed(byte[] seedBytes);


    public static void
    setDefault(RandomBitsSource rbs)
    {
        synchronized (lock) {
            defaultRBS = rbs;
        }
    }
} //RandomBitsSource
