/*
 * Wraps a parsed X.509 certificate structure as a JCA certificate through the provider superclass,
 * and keeps the structure for direct ASN.1 access.
 */
package bc138.jce;

import bc138.asn1.ASN1InputStream;
import bc138.asn1.ASN1Sequence;
import bc138.asn1.x509.X509CertificateStructure;

import java.security.cert.CertificateParsingException;

/**
 * X509 憑證物件, 保留原始的 X509CertificateStructure.
 */
public class X509CertificateObject extends bc138.jce.provider.X509CertificateObject {
	private X509CertificateStructure c;

	public X509CertificateObject(X509CertificateStructure c) throws CertificateParsingException {
		super(c);
		this.c = c;
	}

	public static X509CertificateObject getInstance(byte[] der) throws Exception {
		ASN1InputStream ais = new ASN1InputStream(der);
		try {
			// The DER bytes must hold a certificate SEQUENCE as their first object, because any
			// other type fails the cast.
			return new X509CertificateObject(X509CertificateStructure.getInstance((ASN1Sequence) ais.readObject()));
		} finally {
			ais.close();
		}
	}

	public X509CertificateStructure getX509CertificateStructure() {
		return c;
	}
}
