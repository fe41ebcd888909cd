package talletix;

import talletix.ASN1.ASN1Header;
import talletix.ASN1.ASN1Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;

/**
 * Encapsulation of an ITU-TSS X.509 certificate<CITE>
 * (CCITT Draft Recommendation X.509, Information Processing -
 * Open Systems Interconnection - the Directory Authentication
 * Framework, 1988)</CITE>.
 * <P>
 * This class has a <CODE>verify</CODE>-method, based on the
 * public key of the issuer. In contrast to the ``real'' X.509
 * certificates, it is possible to specify the issuer's public
 * key for each certificate, rather than using the DAP.
 * <P>
 * Supported are public keys of the type RSA.
 *
 * @see talletix.PublicKey
 * @see talletix.RSAPublicKey
 * @see talletix.RSAMDSignature
 */


public final class X509 {

  /**
   * The object identifier for the rsa-key to detect the type of key
   */
  private static final int[] rsaKeyOID = { 1, 2, 840, 113549, 1, 1, 1 };

  /**
   * contents of the certificate
   */
  private byte[] contents;


  /**
   * X.500-name of the holder
   */
  private X500Name holder;

  /**
   * X.500-name of the issuer
   */
  private X500Name issuer;

  /**
   * First date, the certificate is valid
   */
  private Date notBeforeDate;

  /**
   * Last date, the certificate is valid
   */
  private Date notAfterDate;

  /**
   * Public key, included in the certificate
   */
  private PublicKey key;

  /**
   * The certificate of the issuer, needed for verrification
   */
  private X509 issuerCertificate;


  /**
   * This creates an empty X509-certificate object.
   */

  public X509( ) {
  }

  /**
   * This creates an X509 certificate by reading it from a file.
   * @param certFile the File that contains the certificate
   */
  public X509( File certFile ) throws IOException {
    InputStream is = new FileInputStream( certFile );
    input( is );
    is.close();
  }


  /**
   * This creates a certificate object by reading it in from a
   * stream.
   *
   * @param is   input stream
   *
   * @exception IOException
   */
  public X509( InputStream is ) throws IOException {
    input( is );
  }


  /**
   * This creates a certificate object by reading it in from
   * an URL
   *
   * @param url       URL of the certificate
   *
   * @exception IOException
   */
  public X509( URL url )  throws IOException {
    InputStream is = url.openStream();
    input( is );
    is.close();
  }

  /**
   * This creates a certificate object by reading it in from
   * an array of bytes.
   *
   * @param buf       Array of bytes, that contain the certificate
   *
   * @exception IOException
   */
  public X509( byte[] buf )  throws IOException {
    this( new ByteArrayInputStream( buf ) );
  }



  /**
   * This compares 2 X509 certificates, and evaluates to true, if the
   * contents are equal.
   * @see java.lang.Object#equals
   *
   * @param cert The certificate to which this certificate is
   *         compared.
   *
   */
  private boolean equals( X509 cert ) {
    return Utils.areEqual( contents, cert.toBytes() );
  }

  /**
   * This compares a certificate to an arbitrary object.
   * It evaluates to true, iff the following conditions are met:
   * The <CODE>obj</CODE> really is a certificate and the contents
   * are equal.
   * @see java.lang.Object#equals
   *
   * @param obj The object which this object is compared with
   * @return true, if and only if this object and  <CODE>obj</CODE>
   *         are equal
   */
  public boolean equals( Object obj ) {
    if (obj != null && obj instanceof X509) {
      return equals( (X509) obj);
    }
    return false;
  }


  /**
   * This returns a fingerprint of the certificate.
   * @return fingerprint of the certificate
   */

  public byte[] getFingerprint() {
    MD5 md5 = new MD5();
    md5.update( contents );
    md5.computeCurrent();
    return md5.digestBits;
  }



  /**
   * This returns the holder of this certificate.
   * @return a X.500-name that is the holder of this certificate
   */
  public X500Name getHolder() {
    return holder;
  }


  /**
   * This returns the issuer of this certificate.
   * @return a X.500-name that is the issuer of this certificate
   */
  public X500Name getIssuer() {
    return issuer;
  }


  /**
   * This returns the <CODE>Date</CODE> until which the
   * certificate is valid (the Certificate is not valid
   * after this date)
   * @return last date, the certificate is valid
   */
  public Date getNotAfterDate() {
    return notAfterDate;
  }


  /**
   * This returns the <CODE>Date</CODE> from which the
   * certificate is valid (the Certificate is not valid
   * before this date)
   * @return first date, the certificate is valid
   */
  public Date getNotBeforeDate() {
    return notBeforeDate;
  }


  /**
   * This returns the <CODE>PublicKey</CODE>, included in
   * the certificate.
   * @return the public key, included in the certificate
   *
   * @see talletix.PublicKey
   */
  public PublicKey getPublicKey() {
    return key;
  }



  /**
   * This returns the X.500-name of the subject of the
   * certificate
   * @return a X.500-name that is the subject of this key
   */
  public X500Name getSubject() {
    return holder;
  }



  /**
   * This computes and returns the hashcode of this
   * certificate (the hashcode of the certificate string).
   */
  public int hashCode() {
    return new String( contents ).hashCode();
  }


  /**
   * This reads the certificate from an input stream
   * @param is       The input stream
   *
   * @exception IOException
   *
   * @see #input
   * @see #output
   */
  public void input( InputStream is ) throws IOException {
    ASN1Header header = new ASN1Header();
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    header.input( is );
    header.output( os );
    os.write( header.readBody( is ) );
    contents = os.toByteArray();

    InputStream tmpIS =
        new ByteArrayInputStream( contents );
    // Go to the subObjects of the certificate
    header.input( tmpIS );
    header.input( tmpIS );
    header.input( tmpIS );
    header.skipBody( tmpIS );
    // Optional version is present?
    if (header.tag == 0) {
      header.input( tmpIS );
      header.skipBody( tmpIS );
    }
    // Certificate serial number
    header.input( tmpIS );
    header.skipBody( tmpIS );

    // The issuer X.500 name
    issuer = new X500Name( );
    issuer.input( tmpIS );

    // Time stamps ...
    header.input( tmpIS );
    // notBefore and notAfter
    header.input( tmpIS );
    notBeforeDate = ASN1Utils.inputASN1Date( header, tmpIS );
    header.input( tmpIS );
    notAfterDate = ASN1Utils.inputASN1Date( header, tmpIS );

    // The holder X.500 name
    holder = new X500Name();
    holder.input( tmpIS );


    // Input the public key of the certificate
    byte[] keyBuffer;

    // Get the complete object of the subject's public key ...
    header.input( tmpIS );
    keyBuffer = header.headerAndBody( tmpIS );
    tmpIS = new ByteArrayInputStream( keyBuffer );

    // The first two subObjects of the key::
    header.input( tmpIS );
    header.input( tmpIS );
    // The first subObject of the AlgorithmIdentifier
    header.input( tmpIS );
    // we scan for the object identifier
    // The key will be interpreted depending on this id
    if (Utils.areEqual( ASN1Utils.inputASN1ObjectID( header, tmpIS ),
                        rsaKeyOID ))
    {
      // If rsa-key is detected, cast an RSASubjectPublicKey around
      // the bit string
      header.input( tmpIS );
      header.skipBody( tmpIS );
      header.input( tmpIS );
      key = new RSAPublicKey(
            new ByteArrayInputStream( ASN1Utils.inputASN1BitString( header, tmpIS ) ) );
    }
    else {
      throw new IOException( "Unknown key type" );
    }

  }


  /**
   * This returns the length of the certificate
   * @return the length of the certificate
   */
  public int length() {
    return contents.length;
  }


  /**
   * This writes the certificate to an output stream
   * @param os       The output stream
   *
   * @exception IOException
   *
   * @see #input
   * @see #output
   */
  public void output( OutputStream os ) throws IOException {
    os.write( contents );
  }



  /**
   * This sets the holder of this certificate
   *
   * @param h X.500-name that shall be the holde of this
   *          certificate
   */
  public void setHolder( X500Name h ) {
    holder = h;
  }



  /**
   * This sets the issuer of this certificate
   *
   * @param i X.500-name that shall be the issuer of this
   *          certificate
   */
  public void setIssuer( X500Name i ) {
    issuer = i;
  }



  /**
   * This sets the issuer certificate, which is
   * needed to verify the certificate
   *
   * @param c the issuer certificate
   */
  public void setIssuerCertificate( X509 c ) {
    issuerCertificate = c;
  }



  /**
   * This returns the certificate as an array of bytes
   * @return the certificate as an array of bytes
   */
  public byte[] toBytes() {
    return contents;
  }


  /**
   * This returns the certificate as a string
   * @return the certificate as a string
   */
  public String toString() {
    String result = "";

    result += "{ fingerprint = " + Utils.toHexString( getFingerprint() );
    result += ", not before = " + notBeforeDate;
    result += ", not after = " + notAfterDate;
    result += ", holder = " + holder;
    result += ", issuer = " + issuer;
    result += ", key = { " + key + " } }";

    return result;
  }


  /**
   * This verifies the certificate by checking this date and by
   * checking the signature
   */
  public boolean verify() {

    // check the validity period
    if (!verifyCertDate()) {
      return false;
    }
    // signatures can only be checked if an issuer certificate has been set
    if (issuerCertificate == null) {
      return false;
    }
    // Does the issuer recorded in the certificate equal the issuer
    // certificate's subject?
    if (! issuer.equals( issuerCertificate.getSubject() ))
      return(false);

    // signature has to be checked
    if (!verifyCertSignature()) {
      return false;
    }
    return true;
  }


  /**
   * This verifies the certificate by checking this date
   */
  public boolean verifyCertDate() {
    Date date = new Date();
    if (date.before( notBeforeDate ) || date.after( notAfterDate )) {
      return false;
    }
    return true;
  }


  /**
   * This verifies the certificate by checking the signature
   */
  public boolean verifyCertSignature() {
    try {
      ASN1Header header = new ASN1Header();
      byte[] alg_sig, tbsCert;
      InputStream tmpIS =
          new ByteArrayInputStream( contents );
      // first to the TBSCertificate
      header.input( tmpIS );
      header.input( tmpIS );
      tbsCert = header.headerAndBody( tmpIS );
      // now the SignatureAlgorithm
      header.input( tmpIS );
      header.skipBody( tmpIS );
      // the signature is a BIT STRING
      header.input( tmpIS );
      alg_sig = ASN1Utils.inputASN1BitString( header, tmpIS );


      if (issuerCertificate.getPublicKey() instanceof RSAPublicKey) {
        RSAPublicKey pk = (RSAPublicKey) issuerCertificate.getPublicKey();
        RSAMDSignature sig = new RSAMDSignature( pk, alg_sig, tbsCert );
        if (!sig.verify()) {
          return false;
        }
      }
      else {
        return false;
      }
    }
    catch (IOException e1) {
      return false;
    }

    return true;
  }
}

// END OF FILE
