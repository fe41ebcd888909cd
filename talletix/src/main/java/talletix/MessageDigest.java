/*
 * Base class for message digests: callers run init, then update any number of times, then
 * computeCurrent, after which digestBits holds the result. computeDigest runs that sequence for
 * one array and returns a copy of the bytes. The array update feeds bytes one at a time through
 * update(byte) unless a subclass overrides it. The constructor calls init before any subclass
 * fields are set.
 */
package talletix;

public abstract
class MessageDigest
implements Cloneable
{
    public byte digestBits[];
    public boolean digestValid;


    public
    MessageDigest()
    {
        init();
    }


    public abstract String
    algName();


    public abstract int
    blockSize();


    public abstract Object
    clone();

  
    public abstract void
    computeCurrent();


    public byte[]
    computeDigest(byte theInput[])
    {
        init();
        update(theInput);
        computeCurrent();
        return getDigestBits();
    }


    public byte[]
    getDigestBits()
    {
        return digestBits.clone();
    }


    public abstract int
    getDigestLength();


    protected abstract MDState
    getState();


    public abstract void
    init();


    protected abstract void
    setState(MDState state);


    public abstract void
    update(byte inputByte);


    public synchronized void
    update(byte[] input)
    {
        update(input, 0, input.length);
    }


    public synchronized void
    update(byte[] input, int offset, int len)
    {
        for (int i = offset; i < offset + len; i++)
            update(input[i]);
    }

  
    public
    abstract
    class MDState {
        public abstract Object
        clone();


        public abstract void
        copyTo(MDState theState);


        public abstract void
        init();
    }


} //MessageDigest
