/*
 * Declares everything a service host must supply to its helpers: logging and working paths,
 * property reload, partner certificates, IC card loading and crypto operations, signer certificate
 * checks, CRL and certificate-chain download settings and storage, and send and receive commands.
 */
package com.welnotix.service;

import bc138.asn1.x509.X509CertificateStructure;

import java.util.Vector;

import org.apache.log4j.Logger;

public interface JCICSecurityServiceIntf {
	public Logger getLogger();
	public String getLogFilePath();
	public String getWorkingPath();
	public boolean getEnableZip();
	public boolean onReloadProperty();
	public boolean onQueryPropertyLoaded();
	public Vector getPartnerCerts();
	public int getFileBufferSize();
	public boolean getHardwareSign();
	public boolean getHardwareDecrypt();
	public int onLoadIcCard(String dllPath , String pinCode);
	public String getIcCardErrorMsg();
	public byte[] onCardService(boolean isDecrypt , byte[] in , byte[] iv , byte[] bKey);
	public boolean onQueryIcCardReady();
	public X509CertificateStructure getSignerCertX509();
	public int onVerifyCertChainAndCRL(X509CertificateStructure x509Struc);
	/**
	 * DownloadCrlService splits this value on '|' into separate URLs.
	 */
	public String getCdpURL();
	/**
	 * Holds "HH:MM" strings, which DownloadCrlService parses into daily download times.
	 */
	public Vector getCrlDownloadList();
	public void storeAndReloadCRL(byte[] crl , boolean isDown);
	public Vector getCertChainDownloadList();
	public void storeCertChainByService(String acct , byte[] bytes);
	public String getExecSendCommand();
	public String getExecRecvCommand();
	
}
