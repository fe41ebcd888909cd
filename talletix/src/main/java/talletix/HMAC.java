package talletix;

/**
 * This class implements the HMAC keyed hash.
 */
public final class HMAC extends MessageDigest {
   /**
    * base key
    */
   private byte[] key;

   /**
    * key for inner hash
    */
   private byte[] ipad;

   /**
    * key for outer hash
    */
   private byte[] opad;

   /**
    * base key offset
    */
   private int keyOff;

   /**
    * base key lenght
    */
   private int keyLen;

   /**
    * Inner hash.
    */
   private MessageDigest iHash;

   /**
    * Outer hash.
    */
   private MessageDigest oHash;

   /**
    * Saved inside hash
    */
   private MDState iState;

   /**
    * Saved outside hash
    */
   private MDState oState;

   /**
    * Constant describing HMAC with MD5
    */
   public static final int MD5 = 1;

   /**
    * Constant describing HMAC with SHA
    */
   public static final int SHA = 2;

   /**
    * Creates a HMAC message digest object
    */
   public HMAC() {
   }

   /**
    * Creates a HMAC message digest object
    * 
    * @param alg
    *           int - Hash algorithm to use
    * @param base
    *           byte[] - Base key for HMAC
    */
   public HMAC(int alg, byte[] base) {
      this(alg, base, 0, base.length);
   }

   /**
    * Creates a HMAC message digest object
    * 
    * @param alg
    *           int - Hash algorithm to use
    * @param base
    *           byte[] - Base key for HMAC
    * @param offset
    *           int - Offset of base
    * @param length
    *           int - Length of base
    */
   public HMAC(int alg, byte[] base, int offset, int length) {
      /* Save for set key */
      key = base;
      keyOff = offset;
      keyLen = length;

      if (alg == MD5) {
         iHash = new MD5();
         oHash = new MD5();
      } else if (alg == SHA) {
         iHash = new SHA();
         oHash = new SHA();
      } else {
         throw new RuntimeException("Illegal hash");
      }

      initialize();
   }

   /**
    * Creates an empty HMAC message digest object
    * 
    * @param base
    *           byte[] - Base key for HMAC
    * @param offset
    *           int - Offset of base
    * @param length
    *           int - Length of base
    */
   private HMAC(byte[] base, int offset, int length) {
      /* Save for set key */
      key = base;
      keyOff = offset;
      keyLen = length;
   }

   /**
    * Gets the name of this algorithm, in the form "HMAC-" followed by the
    * name of the underlying hash.
    * 
    * @return the name of this algorithm
    */
   public String algName() {
      return "HMAC-" + oHash.algName();
   }

   /**
    * Gets the block size of this HMAC (valid after HMAC is created)
    */
   public int blockSize() {
      return iHash.blockSize();
   }

   /**
    * Gets a copy of this HMAC object
    * 
    * @return a copy of this object
    */
   public Object clone() {
      HMAC tmp = new HMAC(key, keyOff, keyLen);

      tmp.iHash = (MessageDigest) iHash.clone();
      tmp.oHash = (MessageDigest) oHash.clone();

      tmp.iState = (MDState) iState.clone();
      tmp.oState = (MDState) oState.clone();

      tmp.ipad = ipad.clone();
      tmp.opad = opad.clone();

      tmp.digestBits = digestBits.clone();
      tmp.digestValid = digestValid;

      return tmp;
   }

   /**
    * Compute the hash of the current data Note that this does not alter the state
    * of the digest -- computation only occurs in a copied area.
    */
   public void computeCurrent() {
      /* Save the state of the inside hash */
      MessageDigest iHashTmp = (MessageDigest) iHash.clone();

      /* Finish the inside computation */
      iHash.computeCurrent();

      /* Finish the outside hash */
      oHash.update(iHash.digestBits);
      oHash.computeCurrent();

      /* Return the digest bits */
      System.arraycopy(oHash.digestBits, 0, digestBits, 0,
                digestBits.length);
      digestValid = true;

      /* Restore the state of the inside hash */
      iHash = iHashTmp;

      /* Restore the outside hash */
      oHash.setState(oState);

   }

   /**
    * Gets the length of the hash for this algorithm (valid after HMAC is created)
    */
   public int getDigestLength() {
      return (oHash.getDigestLength());
   }

   /**
    * Gets the state of the algorithm
    * 
    * @return always null, HMAC exposes no state
    */
   protected MDState getState() {
      return null;
   }

   /**
    * Initializes the HMAC digest. Note that the key is NOT cleared!
    */
   public void init() {
      if (iHash != null)
         iHash.setState(iState);

      if (oHash != null)
         oHash.setState(oState);

      digestValid = false;
   }

   /**
    * Initialize the HMAC given base information
    */
   private void initialize() {
      byte[] tmp;
      int i;
      int keyOffset;
      int iBSize;
      int oBSize;

      iBSize = iHash.blockSize();
      oBSize = oHash.getDigestLength();

      /*
       * if base is longer than the hash function block size reset to H(K0) else
       * construct tmp = K0
       */
      if (keyLen > iBSize) {

         /* ------ Compute the iHash ------ */
         iHash.init();
         iHash.update(key, keyOff, keyLen);
         iHash.computeCurrent();

         tmp = iHash.digestBits;

         iHash.init();

      } else {
         tmp = new byte[keyLen];
         System.arraycopy(key, keyOff, tmp, 0, keyLen);
      }

      digestBits = new byte[oBSize];
      ipad = new byte[iBSize];
      opad = new byte[iBSize];

      /*
       * Construct ipad and opad
       */
      Utils.setArray(ipad, (byte) 0x36);
      Utils.setArray(opad, (byte) 0x5C);

      for (i = 0, keyOffset = 0; i < tmp.length; i++, keyOffset++) {
         ipad[i] ^= tmp[keyOffset];
         opad[i] ^= tmp[keyOffset];
      }

      /* ------ Compute the iHash ------ */
      iHash.init();
      iHash.update(ipad);
      iHash.computeCurrent();

      /* ------ Compute the oHash ------ */
      oHash.init();
      oHash.update(opad);
      oHash.computeCurrent();

      iState = (MDState) iHash.getState().clone();
      oState = (MDState) oHash.getState().clone();

      /* Not valid */
      digestValid = false;
   }

   /**
    * Sets the key for HMAC authentication/validation. The inside and outside
    * hashing keys are set and the current HMAC computation will be reset.
    * 
    * @param base
    *           byte[] - Key
    */
   public void setKey(byte[] base) {
      setKey(base, 0, base.length);
   }

   /**
    * Sets the key for HMAC authentication/validation. The inside and outside
    * hashing keys are set and the current HMAC computation will be reset.
    * 
    * @param base
    *           byte[] - Key
    * @param offset
    *           int - Key start offset
    * @param length
    *           int - Key length
    */
   public void setKey(byte[] base, int offset, int length) {
      key = base;
      keyOff = offset;
      keyLen = length;

      initialize();
   }

   /**
    * Sets the state of the digest -- Invalid for HMAC class
    * 
    * @param state
    *           MDState - State for the digest
    */
   protected void setState(MDState state) {
      throw new RuntimeException("setState not valid for HMAC class");
   }

   /**
    * Updates the digest using the specified byte.
    * 
    * @param examinedByte
    *           byte - Byte to update the digest with
    */
   public void update(byte examinedByte) {
      iHash.update(examinedByte);
      digestValid = false;
   }

   /**
    * Updates the digest using the specified array of bytes, starting at the
    * specified offset.
    * 
    * @param examinedBlock
    *           byte[] - Array of bytes to use for updating the digest.
    * @param offset
    *           int - Offset of the first byte to use.
    * @param length
    *           int - Number of bytes to use.
    */
   public void update(byte[] examinedBlock, int offset, int length) {
      iHash.update(examinedBlock, offset, length);
      digestValid = false;
   }

}
