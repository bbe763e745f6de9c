/*
 * Builds one signed-and-enveloped PKCS#7 file from one input file and hands it off for sending.
 * The constructor claims the input by moving it into the backup directory under a random name,
 * then prepares the fixed ASN.1 parts. run() works on that claimed copy in a fixed order:
 * optionally zip it, find the recipient certificate, encrypt the session key, and stream the DER
 * structure. It then moves the .p7 into the output directory, renames the claimed copy to a
 * timestamped backup, and may start an external send command. The session key, IV, random suffix
 * and prepared ASN.1 fields are per-instance state shared by these steps, so each TaskSend handles
 * exactly one file.
 */
package com.welnotix.service;

import bc138.asn1.ASN1EncodableVector;
import bc138.asn1.ASN1OctetString;
import bc138.asn1.ASN1Set;
import bc138.asn1.DERInteger;
import bc138.asn1.DERNull;
import bc138.asn1.DERObjectIdentifier;
import bc138.asn1.DEROctetString;
import bc138.asn1.DEROutputStream;
import bc138.asn1.DERSet;
import bc138.asn1.DERTaggedObject;
import bc138.asn1.cms.KeyTransRecipientInfo;
import bc138.asn1.cms.RecipientIdentifier;
import bc138.asn1.cms.RecipientInfo;
import bc138.asn1.nist.NISTObjectIdentifiers;
import bc138.asn1.pkcs.IssuerAndSerialNumber;
import bc138.asn1.pkcs.PKCSObjectIdentifiers;
import bc138.asn1.pkcs.SignerInfo;
import bc138.asn1.x509.AlgorithmIdentifier;
import bc138.asn1.x509.RSAPublicKeyStructure;
import bc138.asn1.x509.X509CertificateStructure;
import bc138.crypto.BufferedBlockCipher;
import bc138.crypto.CryptoMethod;
import bc138.crypto.digests.SHA256Digest;
import bc138.crypto.engines.DESedeEngine;
import bc138.crypto.modes.CBCBlockCipher;
import bc138.crypto.params.DESedeParameters;
import bc138.crypto.params.ParametersWithIV;
import bc138.crypto.params.RSAKeyParameters;

import com.meltavel.rao.Fao;
import com.meltavel.rao.Fosao;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.Vector;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipOutputStream;
import net.lingala.zip4j.model.ZipModel;
import net.lingala.zip4j.model.ZipParameters;

import org.apache.log4j.Logger;

/**
 * Runnable worker for one file; a caller can poll isFinished() to see when run() has returned.
 */
public class TaskSend implements Runnable {

	/**
	 * Prefix used to build the per-method labels in log lines.
	 */
	static final String className = TaskSend.class.getSimpleName();
	
	Logger logger = null;
	
	/**
	 * Supplies the logger, buffer size, hardware flags, certificates, card service and send
	 * command used throughout.
	 */
	JCICSecurityServiceIntf mainProgram = null;
	/**
	 * Read and encryption chunk size in bytes; the constructor overwrites this with the configured
	 * value times 1024.
	 */
	int fileBufferSize = 5* 1024;
	
	// 交易加密金鑰, 使用 3DES 加密
	byte[] sessionKey = CryptoMethod.genSessionKey(24); 
	// 交易 IV
	byte[] sessionIV = CryptoMethod.genSessionKey(8);  
	// 設定隨機亂碼
	String randNum = UUID.randomUUID().toString();
	
	/**
	 * Job settings giving the input, backup and output directories, the recipient CN and the send
	 * node.
	 */
	SecuritySet jobSet = null;
	String inputFile = "";
	String taskFile = "";
	/**
	 * Set to inputFile plus "." plus the UUID, so the claimed copy in the backup directory does
	 * not clash with other tasks on the same name.
	 */
	String randFileName = "";
	
	/**
	 * Both are filled in by run() only after processing and are used to build the external send
	 * command.
	 */
	String execSendCommand = "";
	String sendNode = "";
	
	/**
	 * Both are overwritten from the main program in the constructor; the sign flag decides whether
	 * the card produces the signature.
	 */
	boolean useHardwareSign = true;
	boolean useHardwareDecrypt = true;
	
	/**
	 * Failures in the existence check, the rename and the delete are only logged, so the object is
	 * still built; run() later finds out whether the claimed copy exists.
	 */
	public TaskSend(JCICSecurityServiceIntf main, SecuritySet set, 
			String inputFile) throws Exception {
		mainProgram = main;
		logger = main.getLogger();
		// For example, a configured value of 5 gives a 5120-byte buffer; this must be set before
		// doSignAndEnvelop allocates its buffers.
		fileBufferSize = main.getFileBufferSize() * 1024;
		jobSet = set;
		this.inputFile = inputFile;
		taskFile = takeFileName( jobSet.getInputDir(), inputFile );
		randFileName = inputFile + "." + randNum;

		// Full path of the file as it sits in the input directory.
		Fao file = new Fao(taskFile);

		try {
			if( !file.exists() )
				throw new Exception("檔案不存在 : " + taskFile);
		}
		catch(Exception e) {
			logger.error(e);
		}

		// Moving the file out of the input directory claims it, and run() reads it back only by
		// this randomized backup name.
		Fao bakFile = new Fao( takeFileName( jobSet.getBakDir(), randFileName) );

		try {
			if( !file.renameTo(bakFile) )
				throw new Exception("檔案尚未備妥" + taskFile);
		}
		catch(Exception e) {
			logger.error(e);
		}

		// Removes any leftover .p7 with the same base name in the input directory before
		// processing starts.
		Fao outFile = new Fao(takeFileName( jobSet.getInputDir(), inputFile) + ".p7");
		try {
			if( outFile.exists() )
				outFile.delete();
		}
		catch(Exception e) {
			logger.error(e);
		}

		useHardwareSign	= main.getHardwareSign();
		useHardwareDecrypt = main.getHardwareDecrypt();
		
		if( !useHardwareDecrypt ) {
			for(int i=0; i< sessionKey.length; i++)
				sessionKey[i] = (byte) 0x00;
		}
		
		// Fixed header values reused by every doSignAndEnvelop call: the outer content-type OID,
		// version 0, and a one-element digest algorithm set holding SHA-256 with NULL parameters.
		pkcs7ContentType 	= PKCSObjectIdentifiers.signedAndEnvelopedData;
		version = new DERInteger(0);
		{
			AlgorithmIdentifier algIdn = null;
			algIdn = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, new DERNull() );
			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(algIdn);
			digestAlgorithms = new DERSet(v);
		}
		
		// The signer certificate is used twice: it is written into the certificates field, and its
		// issuer, serial and modulus feed the SignerInfo.
		signerCert = main.getSignerCertX509();
		
	}

	/**
	 * Joins a directory and a name, adding the platform separator only when the path lacks one.
	 * For example, "/data/in" and "a.txt" give "/data/in/a.txt" on a Unix system, and "/data/in/"
	 * gives the same result.
	 */
	private String takeFileName(String path, String name){
		String ret = path;

		if( !ret.endsWith(java.io.File.separator) ){
			ret = ret + java.io.File.separator;
		}
		ret = ret + name;

		return ret;
	}

	/**
	 * PKCS7 的 Type OID
	 */
	DERObjectIdentifier pkcs7ContentType;
	
	/**
	 * PKCS7 的 version, 固定為 0
	 */
	DERInteger version;
	
	/**
	 * Set by setRecipient; doSignAndEnvelop reads it, so setRecipient must succeed first.
	 */
	ASN1Set recipientInfos;
	ASN1Set digestAlgorithms;
	X509CertificateStructure signerCert;
	
	/**
	 * Setup recipientInfo
	 */
	private boolean setRecipient(X509CertificateStructure x509) {
		String func = className + " - setRecipient() ";
		
		ASN1EncodableVector v = new ASN1EncodableVector();
		boolean ret = false;
		byte [] encedHSM = null;
		
		// A null certificate leaves recipientInfos unchanged and returns false, and run() then
		// skips signing.
		if( x509 != null ) {

			// 設定加解密演算法
			AlgorithmIdentifier keyEncryptionAlgorithm = new AlgorithmIdentifier(
					PKCSObjectIdentifiers.rsaEncryption, new DERNull());
			
			// 取出 cert 的 RSA public key
			RSAPublicKeyStructure pubKey = CryptoMethod.getX509PublicKey(x509);
			
			// 使用 BouncyCastle 的 RSA engine 進行加解密
	        RSAKeyParameters rsaKey = new RSAKeyParameters(false, pubKey.getModulus(), pubKey.getPublicExponent());
		
	        // 設定收方憑證序號
			bc138.asn1.cms.IssuerAndSerialNumber issuerAndSerialNumber = new bc138.asn1.cms.IssuerAndSerialNumber(
					x509.getIssuer(), x509.getSerialNumber());
			
			// The recipient is identified by issuer plus serial number, so the receiving side must
			// hold the certificate with exactly this pair.
			RecipientIdentifier recipientIdentifier = new RecipientIdentifier(
					issuerAndSerialNumber);
			
			pubKey.getModulus();
			// The serial is logged as upper-case hex of its two's-complement bytes.
			logger.debug(func + "加密 RSA Key 憑證序號 : 0x" + CryptoMethod.hexEncode(x509.getSerialNumber().getValue().toByteArray()).toUpperCase() );
			logger.debug(func + "加密前 3DES Key 長度 : " + sessionKey.length );
			
			// 以收方 RSA 公鑰加密 3DES Key
	        try {
				encedHSM = CryptoMethod.rsaEncrypt(rsaKey, sessionKey);
			}
	        catch(Exception e) {
	        	logger.error(func + "RSA 加密錯誤", e);
	        	return ret;
			}

			logger.debug(func + "加密後  3DES Key(1) : " + CryptoMethod.hexEncode(encedHSM).toUpperCase() );
			// Wraps the RSA-encrypted 3DES key as a key-transport recipient; the set built below
			// holds this single recipient.
			KeyTransRecipientInfo keyRecipientInfoHSM = new KeyTransRecipientInfo(
					recipientIdentifier, keyEncryptionAlgorithm, new DEROctetString(
							encedHSM));

			RecipientInfo recipientInfoHSM = new RecipientInfo(
					keyRecipientInfoHSM);

			v.add(recipientInfoHSM);
			
			// 設定 recipientInfos
			recipientInfos = new DERSet(v);	
			// True only when the key was encrypted and recipientInfos was replaced.
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * <pre>
	 * Description : 壓縮檔案, 簽章檔案使用壓縮後的可使傳輸時間較短
	 * Fao			- inFile   :  原始檔案
	 * Fao			- zipFile  :  目的地
	 * String 		- zipPass  :  壓縮密碼
	 * 
	 *                壓縮演算法 :  deflate
	 *                壓縮密碼  :  標準 zip 加密
	 * boolean		- 成功      : true
	 *                      失敗  : false
	 * </pre>
	 */
	private boolean doZipFile(Fao inFile, Fao zipFile, String zipPass) {
		
		// Returns true only after every byte has been written and the zip entry and archive were
		// finished.
		boolean ret = false;
	
		// ========================
		//   設定壓縮參數, 加密參數
		// ========================
		ZipParameters parameters = new ZipParameters();
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		ZipOutputStream zos = null;
		
		final int BUFFER = 5 * 1024;
		
		// 8 : deflate, 5 : 一般壓縮等級
		parameters.setCompressionMethod(8);
		// Level 5 sits in the middle of deflate's range; the entry is named after the original
		// input name, not the randomized backup name.
		parameters.setCompressionLevel(5);
		parameters.setFileNameInZip(inputFile);
		// The entry data comes from the stream written below rather than from zip4j reading the
		// file itself.
		parameters.setSourceExternalStream(true);
		
		// 如果沒有設定 zip password, 就不做加密
		parameters.setEncryptFiles(false);
		
		// A null or empty password leaves the archive unencrypted; run() always passes null.
		if( zipPass != null && zipPass.length() > 0 ) {
			parameters.setEncryptFiles(true);
			// 0 : 標準 zip 加密
			parameters.setEncryptionMethod(0);
			parameters.setPassword(zipPass);
		}
		
		// =============================
		//  檢查原始檔案
		// =============================
		try {
			// On each early return the streams opened so far are closed first.
			fis = new FileInputStream(inFile);
		} catch (FileNotFoundException e1) {
			logger.error(e1);
			return ret;
		}
		
		bis = new BufferedInputStream(fis, BUFFER);
		
		// =========================
		//    檢查壓縮目的地
		// =========================
		Fosao fos = null;
		
		try {
			// Opens the destination at its absolute path.
			fos = new Fosao(zipFile.getAbsolutePath() );
		} catch (FileNotFoundException e) {
			logger.error(e);
			safeClose(bis);
			return ret;
		} catch (IOException e) {
			logger.error(e);
			safeClose(bis);
			return ret;
		}
		
		// =======================
		//    開始壓縮檔案
		// =======================
		boolean error = false;
		
		try {
			// File names inside the archive are stored as UTF-8.
			ZipModel zipModel = new ZipModel();
			zipModel.setFileNameCharset("UTF-8");
			zos = new ZipOutputStream(fos, zipModel);
			zos.putNextEntry(inFile, parameters);
		}
		catch(ZipException e) {
			logger.error(e);
			safeClose(bis);
			safeClose(zos);
			return ret;
		}
		
		try {
			byte data[] = new byte[BUFFER];

			boolean isAdmin = true;
			if( isAdmin ) {
				int count;
				// Copies until read returns -1, skipping zero-length reads.
				while ((count = bis.read(data, 0, BUFFER)) >= 0) {
				    if (count > 0 && isAdmin) {
				    	zos.write(data, 0, count);
					}
				}
			}

			// Closes the entry and writes the archive's central directory; any failure here or in
			// the copy marks the result as failed.
			zos.closeEntry();
			zos.finish();
		}
		catch(IOException e) {
			error = true;
			logger.error(e);
		}
		catch(ZipException e) {
			error = true;
			logger.error(e);
		}
		finally {
			// The output stream is closed in every case; on error the input is closed too and the
			// method returns false from within finally.
			safeClose(zos);
			if( error ) {
				safeClose(bis);
				return ret;
			}
		}
		
		// Reached only when the copy loop and finish() raised no exception.
		ret = true;
		
		// =======================
		//        關閉檔案
		// =======================
		safeClose(bis);
		safeClose(zos);
		
		return ret;
	}
	
	/**
	 * <pre>
	 * Description : 安全的關閉輸入串流
	 * InputStream	- is    : 輸入串流物件
	 *                 異常  : 將呼叫 Logger.error 記錄錯誤
	 * </pre>
	 */
	private void safeClose(InputStream is) {
		// A null stream is ignored, and a failing close is only logged, never rethrown.
		if( is != null ) {
			try {
				is.close();
			} catch (IOException e) {
				logger.error(e);
			}
		}
	}

	/**
	 * <pre>
	 * Description : 安全的關閉輸出串流
	 * OutputStream	- os   :  輸出串流物件
	 *                 異常  : 將呼叫 Logger.error 記錄錯誤
	 * </pre>
	 */
	private void safeClose(OutputStream os) {
		// Same handling as the input version: nulls are ignored and close failures are logged.
		if( os != null ) {
			try {
				os.close();
			} catch (IOException e) {
				logger.error(e);
			}
		}
	}
	
	/**
	 * <pre>
	 * Description : 這是 run 中呼叫的函式, 它負責進行 SignedAndEnvelopeData
	 * File  		- inFile : 原始檔案
	 * File			- outFile: 目的地檔案
	 * return		 0  : 處理失敗
	 *          		1  : 處理成功
	 *               -1 : 處理錯誤
	 * </pre>
	 */
	private int doSignAndEnvelop(Fao inFile, Fao outFile) {
		// 輸入檔案可能為 zip 後的壓縮檔
		
		String func = className + " - doSignAndEnvelop() ";
		// Returns -1 for a null or empty file or a write failure, 0 when the files cannot be
		// opened, and 1 when every part was written; run() uses 0 to skip the backup rename.
		int ret = 0;
		
		FileInputStream fis = null;
		Fosao fos = null;
		
		// 原始檔案
		long inFileLen = 0L;
		SHA256Digest sha2Digest = null;
		byte[] hashed = null;
		long totalDerLen = 0L;
		long calcEncedLen = 0L;
		ASN1EncodableVector v = new ASN1EncodableVector();
		
		// run() passes a null input when zipping failed, which lands here as -1.
		if(inFile == null || outFile == null )
			return -1;
		
		// 檢查檔案大小, 不可為 0
		inFileLen = inFile.length();
		// An empty input gives -1 before any output file is created.
		if( inFileLen == 0L )
			return -1;
		
		logger.debug(func + "原始檔案長度 : " + inFileLen );
		
		// 先行計算原始資料加密之後的資料長度, 以利計算 DERLength
		calcEncedLen = inFileLen + (8  - (inFileLen % 8) );
		
		// The predicted length always adds a full padding block of 1 to 8 bytes, matching the
		// padding written below. For example, 13 bytes give 13 + 3 = 16, and 16 bytes give 16 + 8
		// = 24.
		logger.debug(func + "預測內容加密後, 共計長度 : " + calcEncedLen );
		
		try {
			try {
				fis = new FileInputStream(inFile);
				fos = new Fosao(outFile.getAbsolutePath());
			    sha2Digest = new SHA256Digest();
			    hashed  = new byte[sha2Digest.getDigestSize()];
			}
			catch(Exception e) {
				logger.error(func + "開啟檔案 Exception", e);
				return 0;
			}
			
			// 開始建立檔案結構
			// <pkcs7> 
			//   <contentInfo>  ( Signed AndEnvelop Data)
			//     <version> DER值
			//     <recipientInfos> DER值
			//     <digestAlgorithms> DER值
			//     <encryptedContentInfo>
			//       <PKCS7 type=1.2.840.113549.1.7.1>
			//       <content>  加密後的內容
			//     <certificates> DER值, 簽章憑證
			//     <signerInfos> DER值
			//   </contentInfo>
			//</pkcs7>
			
			DERObjectIdentifier encryptedContentType;
			AlgorithmIdentifier contentEncryptionAlgorithm;
			long signedAndEnvelopedDataLen = 0L;
			long pkcs7ContentLen = 0L;
			long pkcs7Len = 0L;
			
			// The file is written as a stream, so every enclosing DER length must be known before
			// the encrypted content exists. Each fixed part is therefore encoded now, and only its
			// size is used until it is written.
			byte[] derVersion = version.getDEREncoded();
			
			logger.debug(func + "version DER 長度 : " + derVersion.length  );
			
			// signedAndEnvelopeData 內容如下
			// 相關定義如下
			//		SignedAndEnvelopedData ::= SEQUENCE {
			//			    version CMSVersion,
			//			    recipientInfos RecipientInfos,      // 收方資訊
			//			    digestAlgorithms DigestAlgorithmIdentifiers,
			//			    encryptedContentInfo EncryptedContentInfo,			// 內容加密資訊
			//			    certificates [0] IMPLICIT ExtendedCertificatesAndCertificates
			//			             OPTIONAL,
			//			    crls [1] IMPLICIT CertificateRevocationLists OPTIONAL,
			//			    signerInfos SignerInfos }
			//
			//			EncryptedContentInfo ::= SEQUENCE { 
			//			    contentType ContentType, 
			//			    contentEncryptionAlgorithm ContentEncryptionAlgorithmIdentifier, 
			//			    encryptedContent [0] IMPLICIT EncryptedContent OPTIONAL }
			
			byte[] derRecipientInfos 	= recipientInfos.getDEREncoded();
			
			logger.debug(func + "recipientInfos DER 長度 : " + derRecipientInfos.length  );
			
			// Digest algorithms are written exactly as the constructor built them.
			byte[] derDigestAlgorithms	= digestAlgorithms.getDEREncoded();
			logger.debug(func + "digestAlgorithms DER 長度 : " + derDigestAlgorithms.length  );

			encryptedContentType 		= PKCSObjectIdentifiers.data;
			byte[] derEncryptedContentType = encryptedContentType.getDEREncoded();
			
			logger.debug(func + "encryptedContentType DER 長度 : " + derEncryptedContentType.length  );
			// The content is 3DES-CBC, with the 8-byte session IV carried as the algorithm
			// parameter.
			contentEncryptionAlgorithm 	= new AlgorithmIdentifier(PKCSObjectIdentifiers.des_EDE3_CBC, new DEROctetString(sessionIV));
			byte[] derContentEncryptionAlgorithm = contentEncryptionAlgorithm.getDEREncoded();
			
	        logger.debug(func + "contentEncryptionAlgorithm DER 長度 : " + derContentEncryptionAlgorithm.length  );
	        
			// DER 協定處理長度
			long encryptedContentLen = DEROutputStream.calcWriteLength(0x80, calcEncedLen);
			// The encryptedContent is written with implicit tag 0x80 around calcEncedLen bytes;
			// calcWriteLength is used here to get the encoded size of such an element, and its
			// result is added to the two fixed fields.
			long encryptedContentInfoLen = derEncryptedContentType.length + derContentEncryptionAlgorithm.length + encryptedContentLen;
			logger.debug(func + "預測 encryptedContentInfo 共計長度 : " + encryptedContentInfoLen);

			ASN1Set certificates = null;
			// 憑證資訊
			DERTaggedObject certsTag = null;
			byte[] derCertificates = null;

			{
				{
					// The certificates field holds only the signer certificate, under implicit
					// context tag [0].
					v = new ASN1EncodableVector();
					v.add(signerCert);
					certificates = new DERSet(v);
				}

				certsTag = new DERTaggedObject(false, 0, certificates); 
				derCertificates = certsTag.getDEREncoded();
			}
			logger.debug(func + "certificates DER 長度 : " + derCertificates.length  );
			
			DERInteger signerInfosVersion;
			IssuerAndSerialNumber signerInfosIssuerAndSerialNumber;
			AlgorithmIdentifier signerInfosDigAlgorithm;
			ASN1Set signerInfosAuthenticatedAttributes = null;
			AlgorithmIdentifier signerInfosDigEncryptionAlgorithm;
			ASN1OctetString encryptedDigest;
			SignerInfo signerInfo;
			ASN1Set signerInfos;
			BigInteger bi;
			byte[] signedBuffer;
			
			// SignerInfo 欄位
			{
				// SignerInfo version 1, identified by the signer certificate's issuer and serial,
				// with SHA-256 and rsaEncryption and no authenticated attributes.
				signerInfosVersion 	= new DERInteger(0x01);
				signerInfosIssuerAndSerialNumber = new IssuerAndSerialNumber (signerCert.getIssuer(), signerCert.getSerialNumber());
				signerInfosDigAlgorithm = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, new DERNull());
				
				signerInfosDigEncryptionAlgorithm = new AlgorithmIdentifier (PKCSObjectIdentifiers.rsaEncryption, new DERNull());
				{
					// 先以全零的簽章值預估長度
					RSAPublicKeyStructure signerPubKey ;
					signerPubKey = CryptoMethod.getX509PublicKey(signerCert);
					bi = signerPubKey.getModulus();
					// The placeholder signature is as many bytes as the modulus bit length divided
					// by 8, for example 256 bytes for a 2048-bit key. signerInfos is written last
					// with the real signature, so that signature must have this same length for
					// the predicted lengths to hold.
					signedBuffer = new byte[ bi.bitLength() / 8 ];
					for(int i=0; i< signedBuffer.length; i++)
						signedBuffer[i] = (byte) 0x00;
					encryptedDigest = new DEROctetString (signedBuffer);
				}
				
				// This first SignerInfo exists only to measure its DER length; it is rebuilt after
				// hashing.
				signerInfo = new SignerInfo(signerInfosVersion, signerInfosIssuerAndSerialNumber, signerInfosDigAlgorithm, 
						signerInfosAuthenticatedAttributes, 
						signerInfosDigEncryptionAlgorithm, encryptedDigest, null);
				
				v = new ASN1EncodableVector();
				v.add(signerInfo);
				signerInfos = new DERSet(v);
			}

			byte[] derSignerInfos = signerInfos.getDEREncoded();
			
			logger.debug(func + "signerInfos DER 長度 : " + derSignerInfos.length );
			
			// The inner SEQUENCE content is the sum of the six encoded fields, with the
			// encryptedContentInfo counted including its own 0x30 header.
			signedAndEnvelopedDataLen = derVersion.length + derRecipientInfos.length + derDigestAlgorithms.length + 
					DEROutputStream.calcWriteLength(0x30, encryptedContentInfoLen) + derCertificates.length + derSignerInfos.length;
			
			logger.debug(func + "signedAndEnvelopedData DER 長度 : " + signedAndEnvelopedDataLen  );
			
			byte[] derPkcs7ContentType = pkcs7ContentType.getDEREncoded();
			
			// The outer nesting is a SEQUENCE holding the content-type OID and an [0] explicit
			// wrapper, and that wrapper holds the SignedAndEnvelopedData SEQUENCE.
			pkcs7ContentLen = DEROutputStream.calcWriteLength(0x30, signedAndEnvelopedDataLen);

			// pkcs7Len is the content length of the outermost SEQUENCE.
			pkcs7Len = derPkcs7ContentType.length + DEROutputStream.calcWriteLength(0xa0, pkcs7ContentLen);
			
			logger.debug(func + "pkcs7 DER 內容長度 : " + pkcs7Len  );
			
			byte [] derBytes;
			 
			try {
				// The outermost SEQUENCE tag and length come first; totalDerLen counts every byte
				// written.
				fos.write(0x30);
				totalDerLen += 1;
				derBytes = DEROutputStream.writeLength(pkcs7Len) ;
				fos.write(derBytes);
				 
			}
			catch(Exception e) {
				logger.error(func + "Fao I/O Exception", e);
				ret = -1;
				return ret;
			}
			
			totalDerLen += derBytes.length;

			// The total adds one tag byte and the length bytes to the content length, and is used
			// only for logging.
			long calcPkcs7Len = pkcs7Len + derBytes.length + 1L;
			
			logger.debug(func + "pkcs7 總長度 : " + calcPkcs7Len  );

			try {
				fos.write(derPkcs7ContentType);
				totalDerLen += derPkcs7ContentType.length;
			}
			catch(Exception e) {
				logger.error(func + "Fao I/O Exception", e);
				ret = -1;
				return ret;
			}
			
			try {
				// The explicit [0] wrapper around the content.
				fos.write(0xa0);
				totalDerLen += 1;
				derBytes = DEROutputStream.writeLength(pkcs7ContentLen) ;
				fos.write(derBytes);
				totalDerLen += derBytes.length;
			}
			catch(Exception e) {
				logger.error(func + "Fao I/O Exception", e);
				ret = -1;
				return ret;
			}
			
			try {
				// The SignedAndEnvelopedData SEQUENCE header, followed by the fields in the order
				// the structure requires.
				fos.write(0x30);
				totalDerLen += 1;
				derBytes = DEROutputStream.writeLength(signedAndEnvelopedDataLen) ;
				fos.write(derBytes);
				totalDerLen += derBytes.length;
			}
			catch(Exception e) {
				logger.error(func + "Fao I/O Exception", e);
				ret = -1;
				return ret;
			}
			
			try {
				fos.write(derVersion);
				totalDerLen += derVersion.length;
			}
			catch(Exception e) {
				logger.error(func + "Fao I/O Exception", e);
				ret = -1;
				return ret;
			}
			
			try {
				fos.write(derRecipientInfos);
				totalDerLen += derRecipientInfos.length;
			}
			catch(Exception e) {
				logger.error(func + "Fao I/O Exception", e);
				ret = -1;
				return ret;
			}		
			
			try {
				fos.write(derDigestAlgorithms);
				totalDerLen += derDigestAlgorithms.length;
			}
			catch(Exception e) {
				logger.error(func + "Fao I/O Exception", e);
				ret = -1;
				return ret;
			}
			
			// 開始串接 ContentInfo
			try {
				// The EncryptedContentInfo SEQUENCE header uses the predicted length, because its
				// content is not yet encrypted.
				fos.write(0x30);
				totalDerLen += 1;
				derBytes = DEROutputStream.writeLength(encryptedContentInfoLen) ;
				fos.write(derBytes);
				totalDerLen += derBytes.length;
			}
			catch(Exception e) {
				logger.error(func + "Fao I/O Exception", e);
				ret = -1;
				return ret;
			}
			
			try {
				fos.write(derEncryptedContentType);
				totalDerLen += derEncryptedContentType.length;
			}
			catch(Exception e) {
				logger.error(func + "Fao I/O Exception", e);
				ret = -1;
				return ret;
			}
			
			try {
				fos.write(derContentEncryptionAlgorithm);
				totalDerLen += derContentEncryptionAlgorithm.length;
			}
			catch(Exception e) {
				logger.error(func + "Fao I/O Exception", e);
				ret = -1;
				return ret;
			}
			
			try {
				// The implicit [0] primitive header for the encrypted bytes; its length is the
				// predicted padded size.
				fos.write(0x80);
				totalDerLen += 1;
				derBytes = DEROutputStream.writeLength(calcEncedLen) ;
				fos.write(derBytes);
				totalDerLen += derBytes.length;
			}
			catch(Exception e) {
				logger.error(func + "Fao I/O Exception", e);
				ret = -1;
				return ret;
			}
			
			// ======================
			//  將原始資料檔案
			//  進行 3DES/CBC/PKCS7 加密
			// ======================
			
			ParametersWithIV desIV = new ParametersWithIV(new DESedeParameters(sessionKey), sessionIV);  
			// 3DES in CBC mode with the session key and IV; padding is added by hand below rather
			// than by the cipher wrapper.
			BufferedBlockCipher des3 = new BufferedBlockCipher( new CBCBlockCipher(new DESedeEngine()) );
			
		    // Both buffers are fileBufferSize long, and because that is a multiple of 1024, a
		    // short final read plus its padding still fits in encIn.
		    byte[] encIn = new byte[fileBufferSize];
		    byte[] encOut = new byte[fileBufferSize];
		    
			// The digest is reset so the SHA-256 covers only the plaintext read in this loop.
			des3.init(true, desIV);
			
		    sha2Digest.reset();
			
			int readLen = 0;
			int totalReadLen = 0;
			int retryCount = 0;
			boolean done = false;
			int totalEncedLen = 0;		// 加密後的長度
			
			logger.debug(func + "來源內容開始加密");
			
			try {
				// A full-buffer read is hashed and encrypted as a middle chunk. A shorter positive
				// read is treated as the last chunk, which is padded, finishes the hash and sets
				// done. A read of -1 ends the loop.
				while (true) {
					boolean isAdmin = true;
					if( isAdmin )
						readLen = fis.read(encIn);
					
					logger.debug(func + "讀取來源檔案, 長度 : " + readLen );
			        if( readLen < 0 )
			            break;
			            
		            // Full chunks are encrypted without padding; fileBufferSize is a multiple of
		            // 8, so they stay aligned with the 3DES block size.
		            if( readLen == fileBufferSize ) {
		            	// 讀取長度到達 buffer 上限
		            	totalReadLen += readLen;

		        		sha2Digest.update(encIn, 0, readLen);
		        		
		        		des3.processBytes(encIn, 0, encIn.length, encOut, 0);

		        		fos.write(encOut);
		        		totalEncedLen += encOut.length;
		        		totalDerLen += encOut.length;
		        		
		        		logger.debug(func + "已經讀取檔案長度 : " + totalReadLen);
		        	}
		            else {
		            	if( readLen > 0 ) {
		            		// Padding Length
		            		totalReadLen += readLen;
		            		logger.debug(func + "已經讀取檔案長度 : " + totalReadLen);
		            		
		            		int tmpEncLen = readLen;
		            		// PKCS#7-style padding: each pad byte holds the pad count, so 13 bytes
		            		// read gives 3 bytes of value 3, and 16 bytes gives 8 bytes of value
		            		// 8.
		            		int padBytes = 8 - (tmpEncLen % 8);
	         		   
		            		sha2Digest.update(encIn, 0, readLen);
		            		sha2Digest.doFinal(hashed, 0);
		            		
		            		for (int i = 0; i < padBytes; i++) {
		            			encIn[readLen+i] = (byte) padBytes;
		            		}
		            		
		            		des3.processBytes(encIn, 0, readLen + padBytes, encOut, 0);
		            		fos.write(encOut, 0, readLen+padBytes);
		            		totalEncedLen += readLen+padBytes;
		            		totalDerLen += readLen+padBytes;
		            		done = true;
		            	}
		            	else {
		            		// 讀不到內容
		            		if( totalReadLen < inFileLen ) {
		            			// A zero-byte read before inFileLen bytes have been seen is
		            			// retried up to five times with a one-second wait each time, and
		            			// then fails with -1.
		            			if( retryCount >= 5 ) {
		            				// 超過 retry 次數
		            				throw new Exception("檔案讀取有誤(已經 Retry 5 次), 無法繼續執行");
		            			}
		            			
		            			retryCount++;
		            			
		            			logger.warn(func + "讀取檔案長度不足, 進入 retry 階段(" + retryCount + "/5), 等待 1 秒後繼續讀取");
		            			try {
		            				Thread.sleep(1000);
		            			}
		            			catch(Exception e) {
		            				logger.error(e);
		            			}
		            		}
		            		else {
		            			logger.debug(func + "已經讀取檔案長度 : " + totalReadLen + " 大於等於 原始檔案長度 : " + inFileLen );
		            			break;
		            		}
		            	}
		            }
			    }
				
				// This happens when the file length is an exact multiple of fileBufferSize: the
				// loop ended on -1 without a short chunk, so the hash is finished here and one
				// block of eight 8s is appended, as calcEncedLen expects.
				if( !done ) {
					// 前面沒有處理 Padding
					
					sha2Digest.doFinal(hashed, 0); 
					
					for (int i = 0; i < 8; i++) {
						encIn[i] = (byte) 8;
					}
					des3.processBytes(encIn, 0, 8, encOut, 0);
	                fos.write(encOut, 0, 8);
	                totalEncedLen += 8;
	                totalDerLen += 8;
				}

				logger.debug(func + "來源內容加密後, 共計寫入長度 : " + totalEncedLen );
		        
			}
			catch(Exception e) {
				logger.error(func + "Fao I/O Exception", e);
				ret = -1;
				return ret;
			}
			
			try {
				fos.write(derCertificates);
				totalDerLen += derCertificates.length;
			}
			catch(Exception e) {
				logger.error(func + "Fao I/O Exception", e);
				ret = -1;
				return ret;
			}
			
			byte[] signedRet = null;
			
			// The card signs the finished SHA-256 hash; a null result fails the whole file with
			// -1.
			if( useHardwareSign ) {
				signedRet = mainProgram.onCardService(true, hashed, null, null);
				
				if( signedRet == null ) {
					logger.error(func + "IC 卡簽章失敗");
					ret = -1;
					return ret;
				}
				
				encryptedDigest = new DEROctetString (signedRet);
			}
			else {
				encryptedDigest = new DEROctetString (signedBuffer);
			}
			
			// 重設 encryptedDigest
			signerInfo = new SignerInfo(signerInfosVersion, signerInfosIssuerAndSerialNumber, signerInfosDigAlgorithm, 
					signerInfosAuthenticatedAttributes, 
					signerInfosDigEncryptionAlgorithm, encryptedDigest, null);
			
			// The SignerInfo is rebuilt with the real encryptedDigest and written as the last
			// field of the structure.
			v = new ASN1EncodableVector();
			v.add(signerInfo);
			signerInfos = new DERSet(v);
			
			derSignerInfos = signerInfos.getDEREncoded();
			
			try {
				fos.write(derSignerInfos);
			}
			catch(Exception e) {
				logger.error(func + "Fao I/O Exception", e);
				ret = -1;
				return ret;
			}
			
			totalDerLen += derSignerInfos.length;
			
			// Success is set only after signerInfos is written; every earlier failure returns
			// before this point.
			ret = 1;
		}
		finally {
			// 關閉檔案
			try {
				// Both files are closed on every exit path, including the early returns above, and
				// close failures are only logged.
				if( fis != null )
					fis.close();
			}
			catch(Exception e) {
				logger.error(func + "fis.close!", e);
			}
			
			try {
				if( fos != null )
					fos.close();
			}
			catch(Exception e) {
				logger.error(func + "fos.close!", e);
			}
		}
		
		return ret;
	}
	

	/**
	 * Set at the end of run(), and also on the early return when the claimed file is missing.
	 */
	boolean finished = false;
	
	public boolean isFinished() {
		return finished;
	}
	
	/**
	 * Used only to name the worker thread in hex; for example, 26 gives the name suffix "1a".
	 */
	int threadIndex = 0;
	
	public void setThreadIndex(int index) {
		threadIndex = index;
	}
	
	/**
	 * 送件流程
	 * 1. inFile --> zip --> p7
	 * 2. inFile --> p7
	 */
	@Override
	public void run() {

		// Each backup name gets a yyyyMMddHHmmss timestamp taken from when run() starts.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String func = className + " - run() ";
		String sendFileBak = null;
		Calendar now = Calendar.getInstance();
		// The state starts as -1, so a failed zip or a missing recipient counts as a failure.
		int state = -1;
		Fao tobeSignFile = null;
		
	    Thread.currentThread().setName("簽章加密-" + BigInteger.valueOf(threadIndex).toString(16));
		
		// Nothing is processed unless the card service reports ready; otherwise only an error is
		// logged.
		if( mainProgram.onQueryIcCardReady() ) {
			
			// Reads the copy that the constructor moved into the backup directory.
			String inFileName = takeFileName( jobSet.getBakDir(), randFileName );
			logger.debug(func + "簽章加密-開始執行檔案 : " + inFileName);
			Fao inFile = new Fao( inFileName );
			try {
				if( !inFile.exists() ) {
					logger.error(func + "檔案 : " + inFileName + ", 檔案已經不存在");
					finished = true;
					return;
				}
			}
			catch(Exception e) {
				logger.error(e);
			}
	
			// The zip and .p7 files are created in the backup directory, named from the original
			// input name.
			String zipFileName = takeFileName( jobSet.getBakDir(), inputFile + ".zip" );

			// 要進行壓縮Zip 及加密
			if( mainProgram.getEnableZip() ) {
				Fao zipFile = new Fao( zipFileName );
				
                try {
					if( zipFile.exists() ) {
						// 移除 ZIP 檔案
						zipFile.delete();
					}
					
					// On zip failure tobeSignFile stays null, so doSignAndEnvelop later returns -1
					// and the file is treated as failed.
					if( doZipFile(inFile, zipFile, null) ) {
						// 成功
						tobeSignFile = zipFile;
					}
                    else {
 						logger.error(func + "檔案(" + inFileName + "), 壓縮失敗" );
                        state = -1;
                    }
				} catch (Exception e) {
					logger.error(e);
				}
				
			}
            else {
            	// 直接處理原始檔
            	tobeSignFile = inFile;
            }
			
            // A .p7 left from an earlier run with the same input name is deleted first.
            String p7FileName = takeFileName( jobSet.getBakDir(), inputFile + ".p7" );
            Fao outFile = new Fao(p7FileName);
			
			// 1. 移除前一次處理過的檔案
			try {
				if( outFile.exists() ) {
					outFile.delete();
				}
			}
	        catch(Exception e) {
	            logger.error(e);
	        }

			// 2. 設定收方憑證
			Vector partnerCerts = mainProgram.getPartnerCerts();
			// Takes the first partner certificate whose CN is exactly equal to the job's CN; with
			// no match, recipientX509 stays null and setRecipient fails.
			X509CertificateStructure recipientX509 = null;
			
			for(int i=0; i< partnerCerts.size(); i++) {
				X509CertSet thisSet = (X509CertSet) partnerCerts.get(i);
				X509CertificateStructure thisCert = thisSet.getX509();
				String thisCN = thisSet.getCN();
				
				if( thisCN.compareTo(jobSet.getCertCN()) == 0 ) {
					recipientX509 = thisCert;
					break;
				}
			}
			
			// 判斷收方憑證有沒有找到
			if( !setRecipient(recipientX509) ){
				logger.error(func + "收方憑證不存在!");
			}
			else {
				// 收方憑證存在
				try {
					// This depends on setRecipient having just filled recipientInfos with the key
					// encrypted for this recipient.
					state = doSignAndEnvelop(tobeSignFile, outFile);
					
                    // On success the temporary zip is deleted. Without zipping, an output shorter
                    // than the input is treated as a failure.
                    if( state == 1 ) {
                    	// 檢查輸出長度
                    	if( mainProgram.getEnableZip() ) {
                    		// 進行壓縮, 可以移除
                    		tobeSignFile.delete();
                    	}
                    	else {
                    		long oFileLen = outFile.length();
                    		logger.debug(func + "輸出檔案長度 : " + oFileLen );
                    		// 沒有執行壓縮
                    		if( oFileLen < inFile.length() ) {
                    			logger.error(func + "輸出檔案長度小於輸入檔案長度(" + inFile.length() + "), 加密失敗");
                    			state = -1;
                    		}
                    	}
                    }
				}
		        catch(Exception e) {
		        	
		        	state = -1;
		        	
		            logger.error(func + "處理加密簽章Exception!", e);
		        }
			
				// 3. 收取檔案
	            String sendFileOut = null;

	            // Only state 1 moves the .p7 into the output directory; any other state deletes
	            // it.
	            switch(state) {
	                case 1:	// 成功
	                	sendFileOut = takeFileName( jobSet.getOutDir(), inputFile + ".p7" );
	                    Fao fileOut = new Fao( sendFileOut );
	                    
	                    try {
	    					if( fileOut.exists() ) {
	    						// Remove Fao
	    						fileOut.delete();
	    					}
	    					
	                        // If the move fails, the state becomes -1, so the backup below is
	                        // marked as an error and no send command runs.
	                        if( outFile.renameTo( fileOut ) == false ) {
	                        	// 移動檔案
	                            // not OK
	                            state = -1;
	                        }
	                        else {
	                            logger.info(func + "處理檔案 : " + taskFile + " - 加密簽章完成");
	                            logger.info(func + "檔案 : " + taskFile + " 已經搬到 : " + sendFileOut);
	                        }
	    				} catch (Exception e) {
	    					logger.error(e);
	    				}
	                    break;
	                // Here the state is 0 or -1.
	                default:
	                    // 其它失敗
	                    try {
	    					if( outFile.exists() ) {
	    						// Remove p7 file
	    						outFile.delete();
	    					}

	                    }
	                    catch(Exception e) {
	                        logger.error(e);
	                    }
	                    logger.error(func + "處理檔案 : " + taskFile + " - 加密簽章失敗, 原檔案進行備份, 不再執行加密簽章");
	                    break;
	            }
	
	            // 處理結果不為 0 時, 備份原始檔案
	            if( state != 0 ){
	
	                // A state of 0 skips this block, so the claimed copy stays under its random
	                // name in the backup directory.
	                sendFileBak = takeFileName( jobSet.getBakDir(), inputFile + "." + sdf.format(now.getTime()) );
	
	                // A failure adds an ".error" suffix to the backup name, so failed inputs can
	                // be told apart from sent ones.
	                if(state < 0) {
	                    // 處理失敗
	                    sendFileBak = sendFileBak + ".error";
	                }

	                Fao bakFile = new Fao(sendFileBak);

	                logger.debug(func + "檔案 : " + taskFile + " - 儲存備份至 " + sendFileBak);
	
	                try {
	                    // The claimed copy is renamed to the timestamped backup name whether or
	                    // not processing succeeded.
	                    if( inFile.renameTo(bakFile) == false ) {
	                        logger.error(func + "處理檔案 : " + taskFile + " - 輸入檔案備份失敗");
	                    }
	                }
	                catch(Exception e) {
	                    logger.error(e);
	                }

	                // 執行命令
	                execSendCommand = mainProgram.getExecSendCommand();
	                // The command and the node both come from configuration, and both must be
	                // non-empty for anything to run.
	                sendNode = jobSet.getNode();
	
	                if( (state == 1) && (execSendCommand.length() > 0) 
	                        && (sendNode.length() > 0) ) {
	                	// 可以執行 shell 命令
						Runtime rt = Runtime.getRuntime();
						
	                    // This joined string is only logged; the process is started from the array
	                    // built below.
	                    String cmd = execSendCommand + " " + sendNode + " " + inputFile + ".p7" ;

	                    logger.debug(func + "執行外部指令 : " + cmd);

	                    try {
	                    	// 檔名作為單一參數傳入, 不再被空白切開
	                    	StringTokenizer st = new StringTokenizer(execSendCommand + " " + sendNode);
	                    	// The command and node are split on whitespace, and the .p7 name is
	                    	// appended as one final argument. For example, "send.sh -v" with node
	                    	// "N1" gives send.sh, -v, N1, a.txt.p7.
	                    	if( st.countTokens() == 0 )
	                    		throw new IllegalArgumentException("Empty command");
	                    	String[] cmdArray = new String[st.countTokens() + 1];
	                    	int n = 0;
	                    	while( st.hasMoreTokens() )
	                    		cmdArray[n++] = st.nextToken();
	                    	cmdArray[n] = inputFile + ".p7";
							// The process is started without waiting for it or reading its output.
							rt.exec(cmdArray);
						}
	                    catch(Exception e) {
	                    	logger.error(func + "執行外部指令 Exception", e);
	                    }
			        }
				}
	        }
		}
		else {
			logger.error(func + "IC 卡服務已經中斷, 請重新啟動服務");
		}
			
		// Reached on every path except the early return for a missing file, which also sets the
		// flag itself.
		finished = true;
	}

}
