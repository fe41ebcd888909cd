package talletix;

import talletix.ASN1.ASN1Header;
import talletix.ASN1.ASN1Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An object of this class is an implementation of the X.500
 * distinguishded name (DN), which is e.g. used as ``issuer'' and
 * ``holder'' in a X.509 certificate. What is done here,
 * forgives all the beauty X.509 certificates are supposed to add
 * to X.500 naming. There are a few fixed attributes to be read
 * from the x.500 name with this implementation.
 */

public final class X500Name {

  public String email;                  /* Email address, if any */
  public String commonName;             /* Common name, if any */
  public String organizationName;       /* Name of organization, if any */
  public String orgUnitName;            /* Org. unit name, if any */
  public String countryName;            /* Name of the country, if any */
  public String stateName;              /* Name of state/province, if any */
  public String localityName;           /* Name of locality, if any */


  private byte[] contents;              /* Raw data of the name */

  public X500Name( ) {
    // Currently our DN has no contents....
  }

  public X500Name( InputStream is ) throws IOException {
    input( is );
  }

  /**
   * <code>equals</code> returns true iff the two X500Name objects
   * have the same X500Name. In fact, this is true only if the
   * <code>toString()</code>-methods return equal strings.
   */
  public boolean equals( Object o ) {
    if (o != null && o instanceof X500Name) {
      return toString().equals( ((X500Name) o).toString() );
    }
    return false;
  }


  /**
   * <code>hashCode()</code> return a hash code for a DN.
   */
  public int hashCode( ) {
    return toString().hashCode();
  }


  public void input ( InputStream is )
    throws IOException {
    ASN1Header  header = new ASN1Header();

    header.input( is );
    byte[] allContents = header.headerAndBody( is );
    contents = allContents;

    // Input the contents of the x.500-name as a ``bag of attributes''
    InputStream allContentsIS =
      new ByteArrayInputStream( allContents );

    while ( allContentsIS.available() > 0 ) {
      // Get the next attribute!
      // Raw attribute data ...
      header.input( allContentsIS );
      // Attribute type ID ( as an array of integers ), tag OBJECT IDENTIFIER
      if ( header.tag == 6 ) {
        int[] attributeType = ASN1Utils.inputASN1ObjectID( header, allContentsIS );
        header.input( allContentsIS );
        // Attribute value: PrintableString, T61String or IA5String; the body of any other
        // string type is skipped
        if ( header.tag == 19 ||
             header.tag == 20 ||
             header.tag == 22 ) {
          String attributeValue =
            ASN1Utils.inputASN1String( header, allContentsIS );
          parseAttr( attributeType, attributeValue );
        }
        else
          header.skipBody( allContentsIS );
      }
    }
  }

  public int length( ) {
    return contents.length;
  }

  public void output ( OutputStream os )
    throws IOException {
    os.write( contents );
  }


  protected void parseAttr ( int[] id, String value ) {
    if (ASN1Utils.isPrefix( ASN1Utils.attrTypeID, id )) {
      switch ( id[ ASN1Utils.attrTypeID.length ] ) {
        case 6:
          countryName = value;
          break;
        case 8:
          stateName = value;
          break;
        case 7:
          localityName = value;
          break;
        case 10:
          organizationName = value;
          break;
        case 11:
          orgUnitName = value;
          break;
        case 3:
          commonName = value;
          break;
      }
    }
    else if (ASN1Utils.isPrefix( ASN1Utils.pkcsID, id )) {
      // PKCS #9 email address attribute
      switch ( id[ ASN1Utils.pkcsID.length ] ) {
        case 9:
          switch ( id[ ASN1Utils.pkcsID.length + 1 ] ) {
            case 1:
              email = value;
              break;
          }
          break;
      }
    }
  }

  /**
   * Return a dotted presentation of an X.500-name
   * @return String with dotted presentation of name.
   */
  public String toString( ) {
    StringBuffer sb = new StringBuffer();
    if (countryName != null) {
      sb.append( "C=" + countryName + " " );
    }
    if (stateName != null) {
      sb.append( "SP=" + stateName + " " );
    }
    if (localityName != null) {
      sb.append( "L=" + localityName + " " );
    }
    if (organizationName != null) {
      sb.append( "O=" + organizationName + " " );
    }
    if (orgUnitName != null) {
      sb.append( "OU=" + orgUnitName + " " );
    }
    if (commonName != null) {
      sb.append( "CN=" + commonName + " " );
    }
    if (email != null) {
      sb.append( "Email=" + email + " " );
    }

    return sb.toString();
  }

}

// END OF FILE
