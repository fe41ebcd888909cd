package talletix.SSL;

import java.io.Serializable;

/**
 * A version of the SSL/TLS protocol: SSL 3.0 or TLS 1.0 (SSL 3.1).
 */
public final class ProtocolVersion
    implements Serializable
{
    /** SSL version 3.0 */
    public static final ProtocolVersion SSL3 = new ProtocolVersion(3, 0);
    /** TLS version 1.0 (3.1 on the wire) */
    public static final ProtocolVersion TLS1 = new ProtocolVersion(3, 1);

    public int major;
    public int minor;

    public ProtocolVersion(int major, int minor) {
	this.major = major;
	this.minor = minor;
    }

    /** The highest of the allowed versions. */
    public ProtocolVersion(boolean allowSSL3, boolean allowTLS1) {
	this(3, allowTLS1 ? 1 : 0);
    }

    public boolean equals(Object o) {
	return o instanceof ProtocolVersion &&
	    ((ProtocolVersion)o).major == major && ((ProtocolVersion)o).minor == minor;
    }

    public int hashCode() {
	return major << 8 | minor;
    }

    public String toString() {
	return major + "." + minor;
    }
}
