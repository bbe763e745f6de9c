/*
 * Wraps a parsed X.509 certificate structure and reads its name, serial, validity, key identifier
 * and key usage values once, in the constructor, through CryptoMethod helpers. Later getters
 * return those stored values without reparsing, and getEncoded re-encodes the held structure. The
 * serial is kept twice: as the helper's string and as a BigInteger taken straight from the TBS
 * certificate.
 */
package com.welnotix.controller;

import bc138.asn1.DERBitString;
import bc138.asn1.x509.X509CertificateStructure;
import bc138.crypto.CryptoMethod;

import java.io.IOException;
import java.math.BigInteger;

/** 
 *
 * This class holds the parsed fields of an X.509 certificate.
 * 
 *
 */
public class X509CertSet {

  String cn;
  String subject;
  String issuer;
  String serial;
  BigInteger serialInt;
  String notBefore;
  String notAfter;
  String ski;
  String aki;

  DERBitString keyUsage;
  X509CertificateStructure x509;
    
  public X509CertSet(X509CertificateStructure x509) {
	// The structure is kept so getX509 and getEncoded can reach the full certificate after
	// construction.
	this.x509 = x509;
	cn = CryptoMethod.getX509CN(x509);
	subject = CryptoMethod.getX509Subject(x509);
	issuer = CryptoMethod.getX509Issuer(x509);
	serial = CryptoMethod.getX509Serial(x509);
	// Read directly from the TBS serial number, independent of the string form stored in serial.
	serialInt  = x509.getTBSCertificate().getSerialNumber().getValue();
	notBefore = CryptoMethod.getX509NotBefore(x509);
	notAfter = CryptoMethod.getX509NotAfter(x509);
	// SKI and AKI both come from the same TBS extensions block.
	ski = CryptoMethod.getExtensionsSubjectKeyIdentifier(x509.getTBSCertificate().getExtensions());
	aki = CryptoMethod.getExtensionsAuthorityKeyIdentifier(x509.getTBSCertificate().getExtensions());
	keyUsage = CryptoMethod.getX509KeyUsage(x509);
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
	return notBefore; 
  }

  public String getNotAfter() {
	return notAfter; 
  }

  public String getSKI() {
	return ski; 
  }

  public String getAKI() {
	return aki; 
  }

  public DERBitString getKeyUsage() {
	return keyUsage;
  }

  public X509CertificateStructure getX509() {
	return x509;
  }

  public byte [] getEncoded() throws IOException {
	// Encodes from the stored structure on each call instead of caching bytes, and passes any
	// IOException to the caller.
	return x509.getEncoded();
  }

}
