/*
 * Declares mode codes and abstract mode and IV access for block ciphers.
 */
package talletix;

public abstract class BlockCipher extends SymmetricCipher {
   public static final int ECB = 0;
   public static final int CBC = 1;
   
   public abstract int getMode();    
   public abstract void setIV(byte[] iv);
}
