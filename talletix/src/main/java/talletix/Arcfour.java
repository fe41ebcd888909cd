package talletix;

/**
 * This class implements ArcFour - a compatible implementation of RC4.
 */
public class Arcfour extends StreamCipher {
   
   /**
    * Cipher state vector, computed at runtime
    */
   private int state[];

   private int x;
   private int y;

   /**
    * Cipher decrypt function, ArcFour is symmetric
    * 
    * @param inbuf - ciphertext
    * @param inOffset - Starting point
    * @param len - The number of bytes to decrypt
    * @param out - plaintext output
    * @param outOffset - Output starting point
    */
   public void decrypt(byte[] inbuf, int inOffset, int len, byte[] out,
                       int outOffset) {
      encrypt(inbuf, inOffset, len, out, outOffset);
   }

   /**
    * Cipher decrypt - ArcFour is symmetric
    * 
    * @param inbuf - ciphertext
    * @param inOffset - Starting point
    * @param out - plaintext output
    * @param outOffset - Output starting point
    */
   public void decryptOp(byte[] inbuf, int inOffset, byte[] out, int outOffset) {
      encryptOp(inbuf, inOffset, out, outOffset);
   }
   
   /**
    * Cipher encrypt function
    * 
    * @param inbuf - plaintext
    * @param inOffset - Starting point
    * @param len - The number of bytes to encrypt
    * @param out - ciphertext output
    * @param outOffset - Output starting point
    */
   public void encrypt(byte[] inbuf, int inOffset, int len, byte[] out,
                       int outOffset) {
      int index = outOffset;
      int xorIndex = 0;
      int state_x, state_y;
      xorIndex = inOffset;
      while (xorIndex < (inOffset + len)) {
         x++;
         x &= 0xff;
         
         state_x = state[x];
         
         y += state_x;
         y &= 0xff;
         
         state_y = state[y];
         
         state[x] = state_y;
         state[y] = state_x;
         out[index] = (byte)(state[state_x + state_y & 0xff] ^ inbuf[xorIndex]);
         xorIndex++;
         index++;
      }
   }

   /**
    * Cipher encrypt function
    * 
    * @param inbuf - plaintext
    * @param inOffset - Starting point
    * @param out - ciphertext output
    * @param outOffset - Output starting point
    */
   public void encryptOp(byte[] inbuf, int inOffset, byte[] out, int outOffset) {
      int state_x, state_y;
      x++;
      x &= 0xff;
      
      state_x = state[x];
      
      y += state_x;
      y &= 0xff;
      
      state_y = state[y];
      
      state[x] = state_y;
      state[y] = state_x;
      
      out[outOffset] = (byte)(state[state_x + state_y & 0xff] ^ inbuf[inOffset]);
   }
   
   /**
    * Clean up
    */
   public void erase() {
      for (int i = 0; i < state.length; i++) {
         state[i] = 0;
      }
      
      y = 0;
      x = 0;
   }
   
   public void initialize() {
      // Initialize state vector
      state = new int[256];
      y = 0;
      x = 0;

      for (int i = 0; i < 256; i++) {
         state[i] = i;
      }
   }

   /**
    * Set the key for Stream cipher
    * 
    * @param key - Key
    */
   public void setKey(byte[] key) {
      int y = 0;
      int keyIndex = 0;
      
      initialize();
      
      for (int i = 0; i < 256; i++) {
         y = ((key[keyIndex] & 0xff) + state[i] + y) & 0xff;
         int temp = state[i];
         state[i] = state[y];
         state[y] = temp;
         keyIndex++;
         keyIndex %= key.length;
      }
   }
}
