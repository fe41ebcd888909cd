package talletix;

/**
 * Describes a generic public key. 
 * @see RSAPublicKey
 */
public
interface PublicKey {
}
