/*
 * Builds and signs an X.509 v3 certificate with RSA. The setters fill a TBS certificate generator
 * and record extensions. generateX509Certificate then encodes the TBS part, signs it with the
 * given private key, and wraps the TBS part, the algorithm and the signature into a certificate.
 * setSignatureAlgorithm must run before generation, because the same identifier is placed in the
 * TBS part and is read there to choose the digest.
 */
package bc138.jce;

import bc138.asn1.ASN1EncodableVector;
import bc138.asn1.DEREncodable;
import bc138.asn1.DERBitString;
import bc138.asn1.DERInteger;
import bc138.asn1.DERNull;
import bc138.asn1.DERObjectIdentifier;
import bc138.asn1.DERSequence;
import bc138.asn1.pkcs.PKCSObjectIdentifiers;
import bc138.asn1.x509.AlgorithmIdentifier;
import bc138.asn1.x509.TBSCertificateStructure;
import bc138.asn1.x509.Time;
import bc138.asn1.x509.V3TBSCertificateGenerator;
import bc138.asn1.x509.X509CertificateStructure;
import bc138.asn1.x509.X509Extension;
import bc138.asn1.x509.X509Extensions;
import bc138.asn1.x509.X509Name;
import bc138.crypto.CryptoMethod;
import bc138.crypto.params.RSAKeyParameters;

import java.math.BigInteger;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 以 RSA 私鑰簽發 X509 v3 憑證 (自簽章).
 */
public class X509SelfSignGenerator {
	private V3TBSCertificateGenerator tbsGen = new V3TBSCertificateGenerator();
	private AlgorithmIdentifier sigAlgId = null;
	/**
	 * Keeps extension OIDs in insertion order while the hashtable maps each OID to its extension,
	 * so adding an OID twice lists it twice but keeps only the last value.
	 */
	private Vector extOrdering = new Vector();
	private Hashtable extensions = new Hashtable();

	public void setSerialNumber(BigInteger serialNumber) {
		tbsGen.setSerialNumber(new DERInteger(serialNumber));
	}

	/**
	 * SHA1WithRSA, SHA256WithRSA 或 MD5WithRSA
	 */
	public void setSignatureAlgorithm(String signatureAlgorithm) {
		String name = signatureAlgorithm.toUpperCase();
		// Any name not starting with SHA256 or MD5, such as SHA1WithRSA, yields SHA-1 with RSA.
		DERObjectIdentifier oid = PKCSObjectIdentifiers.sha1WithRSAEncryption;
		if (name.startsWith("SHA256")) {
			oid = PKCSObjectIdentifiers.sha256WithRSAEncryption;
		} else if (name.startsWith("MD5")) {
			oid = PKCSObjectIdentifiers.md5WithRSAEncryption;
		}
		sigAlgId = new AlgorithmIdentifier(oid, new DERNull());
		tbsGen.setSignature(sigAlgId);
	}

	public void setIssuerDN(X509Name issuer) {
		tbsGen.setIssuer(issuer);
	}

	public void setNotBefore(Date date) {
		tbsGen.setStartDate(new Time(date));
	}

	public void setNotAfter(Date date) {
		tbsGen.setEndDate(new Time(date));
	}

	public void setSubjectDN(X509Name subject) {
		tbsGen.setSubject(subject);
	}

	public void setPublicKey(RSAKeyParameters key) {
		try {
			tbsGen.setSubjectPublicKeyInfo(PublicKeyInfoFactory.CreateSubjectPublicKeyInfo(key));
		} catch (Exception e) {
			throw new IllegalArgumentException("unable to process key - " + e.getMessage());
		}
	}

	public void addExtension(DERObjectIdentifier oid, boolean critical, DEREncodable value) {
		extOrdering.add(oid);
		// The value is wrapped in an OCTET STRING, the form an X.509 extension value takes.
		extensions.put(oid, new X509Extension(critical, new bc138.asn1.DEROctetString(value)));
	}

	/**
	 * 以 issuer 的 RSA 私鑰簽章, 產生憑證
	 */
	public X509CertificateObject generateX509Certificate(RSAKeyParameters issuerKey) throws Exception {
		// The extensions field is set only when at least one extension was added, so a certificate
		// without any has no extensions field.
		if (!extOrdering.isEmpty()) {
			tbsGen.setExtensions(new X509Extensions(extOrdering, extensions));
		}
		TBSCertificateStructure tbsCert = tbsGen.generateTBSCertificate();
		byte[] toSign = tbsCert.getDEREncoded();
		byte[] signature;
		if (sigAlgId.getObjectId().equals(PKCSObjectIdentifiers.sha256WithRSAEncryption)) {
			signature = CryptoMethod.rsaSignSha256(toSign, issuerKey);
		} else if (sigAlgId.getObjectId().equals(PKCSObjectIdentifiers.md5WithRSAEncryption)) {
			signature = CryptoMethod.rsaSignMd5(toSign, issuerKey);
		} else {
			signature = CryptoMethod.rsaSignSha1(toSign, issuerKey);
		}
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(tbsCert);
		v.add(sigAlgId);
		// A certificate is the SEQUENCE of the TBS part, the signature algorithm and the signature
		// as a BIT STRING, in that order.
		v.add(new DERBitString(signature));
		return new X509CertificateObject(new X509CertificateStructure(new DERSequence(v)));
	}
}
