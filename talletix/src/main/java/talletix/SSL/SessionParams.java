package talletix.SSL;

import talletix.Utils;

import java.io.Serializable;

/**
 * The SessionParams class is used by the
 * {@link talletix.SSL.SSLParams SSLParams} to carry a SSL Session's
 * parameters.
 * 
 * <em>Important! Make sure you nullify masterSecret (or that
 * you don't use it) before your Virtual Machine's garbage collector
 * has a chance to do so for you.  The masterSecret may stay on the
 * heap for a long time.</em>
 * <p>
 *
 * The SessionParams also provides a method that will reset its
 * masterSecret before it is garbage collected.
 *
 */

public final class SessionParams
    implements Serializable  
{
    /** Identifies the session. */
    public byte[] sessionID;

    /** The version of the SSL protocol that was negotiated for the session. */
    public ProtocolVersion protocolVersion;

    /** The certificate under which the peer was identified. */
    public SSLCertificate peerCertificate;

    /** The ciphersuite used for the session. */
    public short cipherSuite;

    /** The master secret of the session. */
    public byte[] masterSecret;

    /** Handles deletion of the master key cleanly. */
    public void finalize(){
	Utils.setArray( masterSecret, (byte)0 );
	masterSecret = null;
    }

    /** Returns a String representation of this SessionParams object. */
    public String toString() {
	return "sessionID = " + Utils.toHexString( sessionID ) +
	    ", protocolVersion = " + protocolVersion +
	    ", peerCertificate = " + peerCertificate +
	    ", cipherSuite = " + Integer.toString( cipherSuite, 16 ) +
	    ", masterSecret = " + ( masterSecret == null ? "none" : "hidden" );
    }
}
