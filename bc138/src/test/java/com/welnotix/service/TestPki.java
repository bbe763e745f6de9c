/*
 * Builds test PKI material: RSA key pairs, self-signed or CA-issued X.509 v3 certificates,
 * certificates-only P7B and CRL encodings, PEM files, and a loopback HTTP server that serves such
 * bytes. cert is the core, and softCard and chainWithPartner chain keyPair and cert together. p7b
 * and crl use structure to turn a JCE certificate into the ASN.1 form their generators take. cert
 * and crl sign with the provider named "BC", which the static block registers at class load.
 */
package com.welnotix.service;

import bc138.asn1.ASN1EncodableVector;
import bc138.asn1.ASN1InputStream;
import bc138.asn1.BERSet;
import bc138.asn1.DERInteger;
import bc138.asn1.DERSet;
import bc138.asn1.pkcs.ContentInfo;
import bc138.asn1.pkcs.PKCSObjectIdentifiers;
import bc138.asn1.pkcs.SignedData;
import bc138.asn1.x509.BasicConstraints;
import bc138.asn1.x509.CRLDistPoint;
import bc138.asn1.x509.DistributionPoint;
import bc138.asn1.x509.DistributionPointName;
import bc138.asn1.x509.GeneralName;
import bc138.asn1.x509.GeneralNames;
import bc138.asn1.x509.KeyUsage;
import bc138.asn1.x509.X509CertificateStructure;
import bc138.asn1.x509.X509Extensions;
import bc138.asn1.x509.X509Name;
import bc138.jce.provider.BouncyCastleProvider;
import bc138.x509.X509V2CRLGenerator;
import bc138.x509.X509V3CertificateGenerator;
import bc138.x509.extension.AuthorityKeyIdentifierStructure;
import bc138.x509.extension.SubjectKeyIdentifierStructure;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

/**
 * Test data made by the tests themselves: RSA keys, a CA, end-entity certificates, P7B, CRL and PEM files.
 */
public class TestPki {
	static {
		// Registered once per JVM at class load, before any generate call looks up the provider by
		// the name "BC".
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * Starts at the load-time clock in milliseconds and is incremented by each cert call, so
	 * certificates made in sequence get increasing serials.
	 */
	static long serial = System.currentTimeMillis();

	public static KeyPair keyPair() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		return kpg.generateKeyPair();
	}

	/** A certificate for cn signed by the issuer (self-signed when issuer is null), valid for a year. */
	public static X509Certificate cert(String cn, KeyPair keys, X509Certificate issuerCert, KeyPair issuerKeys, boolean ca, String crlUrl) throws Exception {
		// Defaults the validity to 365 days.
		return cert(cn, keys, issuerCert, issuerKeys, ca, crlUrl, 365);
	}

	public static X509Certificate cert(String cn, KeyPair keys, X509Certificate issuerCert, KeyPair issuerKeys, boolean ca, String crlUrl, int days) throws Exception {
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(BigInteger.valueOf(serial++));
		gen.setSubjectDN(new X509Name("C=TW,O=Test,CN=" + cn));
		// For a self-signed certificate the issuer DN is built the same way as the subject;
		// otherwise it is copied from the issuer certificate's parsed subject, so the two names
		// match.
		gen.setIssuerDN(issuerCert == null ? new X509Name("C=TW,O=Test,CN=" + cn) : structure(issuerCert).getSubject());
		// notBefore is one day (86400000 ms) in the past, so the certificate is already valid
		// under small clock differences.
		gen.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
		// days is widened to long by the long literal, so large values do not overflow int; 365
		// gives 31536000000 ms.
		gen.setNotAfter(new Date(System.currentTimeMillis() + days * 86400000L));
		gen.setPublicKey(keys.getPublic());
		gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
		gen.addExtension(X509Extensions.SubjectKeyIdentifier, false, new SubjectKeyIdentifierStructure(keys.getPublic()));
		// Uses the issuer's public key, or the certificate's own key when self-signed, so the AKI
		// matches the signer's SKI.
		gen.addExtension(X509Extensions.AuthorityKeyIdentifier, false, new AuthorityKeyIdentifierStructure(issuerCert == null ? keys.getPublic() : issuerCert.getPublicKey()));
		if (ca) {
			// A CA gets critical basicConstraints cA=true plus keyCertSign and cRLSign; an end
			// entity gets digitalSignature and keyEncipherment and no basicConstraints.
			gen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
			gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		} else {
			gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
		}
		// The distribution point is added only for a non-null URL, as one full-name URI.
		if (crlUrl != null) {
			GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl));
			gen.addExtension(X509Extensions.CRLDistributionPoints, false,
					new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(new DistributionPointName(DistributionPointName.FULL_NAME, names), null, null) }));
		}
		// Signs with issuerKeys, or with the certificate's own key when issuerKeys is null;
		// self-signing needs both issuerCert and issuerKeys null.
		return gen.generate((issuerKeys == null ? keys : issuerKeys).getPrivate(), "BC");
	}

	public static X509CertificateStructure structure(X509Certificate cert) throws Exception {
		// Re-reads the DER encoding as a BC structure, which the generators and SignedData accept.
		return X509CertificateStructure.getInstance(new ASN1InputStream(cert.getEncoded()).readObject());
	}

	/** A certificates-only PKCS#7 (P7B) in DER. */
	public static byte[] p7b(X509Certificate... certs) throws Exception {
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (X509Certificate c : certs) {
			v.add(structure(c));
		}
		// the certificates in the order given (a DER set would sort them)
		SignedData sd = new SignedData(new DERInteger(1), new DERSet(), new ContentInfo(PKCSObjectIdentifiers.data, null), new BERSet(v), null, new DERSet());
		// The SignedData has version 1, no digest algorithms, data content with no payload, no
		// CRLs and no signer infos, so it carries only certificates.
		return new ContentInfo(PKCSObjectIdentifiers.signedData, sd).getDEREncoded();
	}

	/** A CRL of the CA revoking the given serials, in DER. */
	public static byte[] crl(X509Certificate caCert, KeyPair caKeys, BigInteger... revoked) throws Exception {
		X509V2CRLGenerator gen = new X509V2CRLGenerator();
		gen.setIssuerDN(structure(caCert).getSubject());
		// thisUpdate is one minute back and nextUpdate one day ahead.
		gen.setThisUpdate(new Date(System.currentTimeMillis() - 60000L));
		gen.setNextUpdate(new Date(System.currentTimeMillis() + 86400000L));
		gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
		gen.addExtension(X509Extensions.AuthorityKeyIdentifier, false, new AuthorityKeyIdentifierStructure(caCert));
		for (BigInteger s : revoked) {
			// Each serial is revoked as of now with reason code 0.
			gen.addCRLEntry(s, new Date(), 0);
		}
		return gen.generate(caKeys.getPrivate(), "BC").getEncoded();
	}

	/** A software card for this JVM's card stand-in: a certificate for cn, its key and the PINs 1111 and 2222. */
	public static X509Certificate softCard(File dir, String cn) throws Exception {
		KeyPair caKeys = keyPair(), cardKeys = keyPair();
		// The issuing CA certificate is built inline and not returned; only the card certificate
		// comes back.
		X509Certificate card = cert(cn, cardKeys, cert("Test UCA", caKeys, null, null, true, null), caKeys, false, null);
		writePem(new File(dir, "card.key"), "PRIVATE KEY", cardKeys.getPrivate().getEncoded());
		writePem(new File(dir, "card.pem"), "CERTIFICATE", card.getEncoded());
		// These system properties are JVM-wide, so later code in the same JVM sees this card until
		// they are overwritten.
		System.setProperty("jcic.card.key", new File(dir, "card.key").getPath());
		System.setProperty("jcic.card.cert", new File(dir, "card.pem").getPath());
		System.setProperty("jcic.card.pin1", "1111");
		System.setProperty("jcic.card.pin2", "2222");
		return card;
	}

	/** A root, an issuing CA under it and a partner's encryption certificate from that CA. */
	public static X509Certificate[] chainWithPartner(String partnerCN, String crlUrl) throws Exception {
		KeyPair rootKeys = keyPair(), caKeys = keyPair();
		X509Certificate root = cert("Test Root", rootKeys, null, null, true, null);
		X509Certificate ca = cert("Test UCA", caKeys, root, rootKeys, true, null);
		// Order is root, CA, partner; the partner's key pair is not kept.
		return new X509Certificate[] { root, ca, cert(partnerCN, keyPair(), ca, caKeys, false, crlUrl) };
	}

	/**
	 * A web server on 127.0.0.1 that serves the bytes the map holds for a path (looked up at each request),
	 * gzip-compressed when the request accepts it.
	 */
	public static com.sun.net.httpserver.HttpServer serve(java.util.Map<String, byte[]> files) throws Exception {
		// Port 0 lets the system pick a free port, which the caller reads from the returned
		// server's address.
		com.sun.net.httpserver.HttpServer http = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			byte[] body = files.get(ex.getRequestURI().getPath());
			String accepted = ex.getRequestHeaders().getFirst("Accept-Encoding");
			// The header check uses contains, so any value including "gzip" matches.
			if (body != null && accepted != null && accepted.contains("gzip")) {
				java.io.ByteArrayOutputStream zipped = new java.io.ByteArrayOutputStream();
				try (java.util.zip.GZIPOutputStream gz = new java.util.zip.GZIPOutputStream(zipped)) {
					gz.write(body);
				}
				body = zipped.toByteArray();
				ex.getResponseHeaders().set("Content-Encoding", "gzip");
			}
			// An unknown path gets 404 with length -1, meaning no response body.
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				ex.getResponseBody().write(body);
			}
			ex.close();
		});
		http.start();
		// The server is already started; the caller must stop it.
		return http;
	}

	public static void writePem(File file, String type, byte[] der) throws Exception {
		// MIME encoding wraps the Base64 at 64 characters per line with LF separators.
		String body = Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der);
		Files.write(file.toPath(), ("-----BEGIN " + type + "-----\n" + body + "\n-----END " + type + "-----\n").getBytes(StandardCharsets.US_ASCII));
	}
}
