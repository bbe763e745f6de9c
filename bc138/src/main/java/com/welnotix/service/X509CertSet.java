/*
 * Reads the certificate's names, serial, validity, key identifiers and key usage once in the
 * constructor, using CryptoMethod helpers. Its getters return these cached values, and getEncoded
 * re-encodes the wrapped structure.
 */
package com.welnotix.service;

import bc138.asn1.DERBitString;
import bc138.asn1.x509.X509CertificateStructure;
import bc138.crypto.CryptoMethod;

import java.io.IOException;
import java.math.BigInteger;

public class X509CertSet {

	String cn;
	String subject;
	String issuer;
	String serial;
	/**
	 * Raw serial integer taken directly from the TBS structure, kept next to the helper's string
	 * form.
	 */
	BigInteger serialInt;
	String notBefore;
	String notAfter;
	String ski;
	String aki;
	DERBitString keyUsage;

	X509CertificateStructure x509 = null;

	/**
	 * The x509 argument must not be null, because the constructor dereferences it to reach the TBS
	 * certificate.
	 */
	public X509CertSet(X509CertificateStructure x509) {
		this.x509 = x509;
		this.cn = CryptoMethod.getX509CN(x509);
		this.subject = CryptoMethod.getX509Subject(x509);
		this.issuer = CryptoMethod.getX509Issuer(x509);
		this.serial = CryptoMethod.getX509Serial(x509);
		this.serialInt = x509.getTBSCertificate().getSerialNumber().getValue();
		this.notBefore = CryptoMethod.getX509NotBefore(x509);
		this.notAfter = CryptoMethod.getX509NotAfter(x509);
		// SKI and AKI both come from the TBS extensions block.
		this.ski = CryptoMethod.getExtensionsSubjectKeyIdentifier(x509.getTBSCertificate().getExtensions());
		this.aki = CryptoMethod.getExtensionsAuthorityKeyIdentifier(x509.getTBSCertificate().getExtensions());
		this.keyUsage = CryptoMethod.getX509KeyUsage(x509);
	}

	public String getCN() {
		return cn;
	}

	public String getSubject() {
		return subject;
	}

	public String getIssuer() {
		return issuer;
	}

	public String getSerial() {
		return serial;
	}

	public BigInteger getSerialInt() {
		return serialInt;
	}

	public String getNotBefore() {
		return this.notBefore;
	}

	public String getNotAfter() {
		return this.notAfter;
	}

	public String getSKI() {
		return this.ski;
	}

	public String getAKI() {
		return this.aki;
	}

	public DERBitString getKeyUsage() {
		return this.keyUsage;
	}

	public X509CertificateStructure getX509() {
		return this.x509;
	}

	/**
	 * Any IOException from encoding reaches the caller.
	 */
	public byte[] getEncoded() throws IOException {
		return this.x509.getEncoded();
	}
}
