/*
 * Decrypts and verifies one received SignedAndEnvelopedData file for a receive job, then delivers
 * the plaintext to the job's OUT folder. The constructor moves the input file into the backup
 * folder under a random suffix. run() takes it from there and calls doDeEnvelopAndVerify, which
 * decrypts into a temporary ".plain" file while hashing. run() then unzips or renames that file
 * into OUT, renames the original to a timestamped backup and may start an external command. DER is
 * parsed by hand with readHeader and readObject, so the encrypted content is streamed in chunks
 * and never held in memory whole.
 */
package com.welnotix.service;

import bc138.asn1.ASN1InputStream;
import bc138.asn1.ASN1Sequence;
import bc138.asn1.ASN1Set;
import bc138.asn1.ASN1TaggedObject;
import bc138.asn1.DERObject;
import bc138.asn1.DEROctetString;
import bc138.asn1.DEROutputStream;
import bc138.asn1.cms.KeyTransRecipientInfo;
import bc138.asn1.cms.RecipientInfo;
import bc138.asn1.nist.NISTObjectIdentifiers;
import bc138.asn1.pkcs.IssuerAndSerialNumber;
import bc138.asn1.pkcs.PKCSObjectIdentifiers;
import bc138.asn1.pkcs.SignerInfo;
import bc138.asn1.x509.AlgorithmIdentifier;
import bc138.asn1.x509.DigestInfo;
import bc138.asn1.x509.RSAPublicKeyStructure;
import bc138.asn1.x509.X509CertificateStructure;
import bc138.crypto.CryptoMethod;
import bc138.crypto.digests.SHA256Digest;
import bc138.crypto.engines.DESedeEngine;
import bc138.crypto.modes.CBCBlockCipher;
import bc138.crypto.paddings.PaddedBufferedBlockCipher;
import bc138.crypto.params.DESedeParameters;
import bc138.crypto.params.ParametersWithIV;
import bc138.crypto.params.RSAKeyParameters;

import com.meltavel.rao.Fao;
import com.meltavel.rao.Fosao;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;
import java.util.UUID;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.apache.log4j.Logger;

/**
 * 收件流程, TaskSend 的反向: p7 --> 解密 --> 驗章 --> (unzip) --> OUT
 *
 * Session Key 由 IC 卡解開: onCardService(false, null, encryptedKey, certSN), 其中 encryptedKey 為
 * RecipientInfo 中以卡片憑證公鑰加密的 3DES Key, certSN 為卡片憑證序號.
 */
public class TaskRecv implements Runnable {

	static final String className = TaskRecv.class.getSimpleName();

	Logger logger = null;

	JCICSecurityServiceIntf mainProgram = null;
	/**
	 * Size in bytes of the read and decrypt buffers; the constructor replaces this default with
	 * the main program's setting in kilobytes times 1024.
	 */
	int fileBuferSize = 5 * 1024;

	// 設定隨機亂碼
	String randNum = UUID.randomUUID().toString();

	SecuritySet jobSet = null;
	String inputFile = "";
	String taskFile = "";
	/**
	 * Name of the working copy in the backup folder: the input name, ".", and a random UUID, so
	 * each task's copy has its own name.
	 */
	String randFileName = "";

	String execRecvCommand = "";
	String recvNode = "";

	boolean useHardwareDecrypt = true;

	public TaskRecv(JCICSecurityServiceIntf main, SecuritySet set,
			String inputFile) throws Exception {
		mainProgram = main;
		logger = main.getLogger();
		fileBuferSize = main.getFileBufferSize() * 1024;
		jobSet = set;
		this.inputFile = inputFile;
		// taskFile is the path in the input folder; afterwards it appears only in log messages.
		taskFile = takeFileName(jobSet.getInputDir(), inputFile);
		randFileName = inputFile + "." + randNum;

		Fao file = new Fao(taskFile);

		try {
			if (!file.exists())
				throw new Exception("檔案不存在 : " + taskFile);
		}
		catch (Exception e) {
			logger.error(e);
		}

		// A failed existence check or move is only logged; run() then finds no working copy, logs
		// that, and finishes.
		Fao bakFile = new Fao(takeFileName(jobSet.getBakDir(), randFileName));

		try {
			if (!file.renameTo(bakFile))
				throw new Exception("檔案尚未備妥" + taskFile);
		}
		catch (Exception e) {
			logger.error(e);
		}

		useHardwareDecrypt = main.getHardwareDecrypt();
	}

	/**
	 * Adds the platform separator only when the folder lacks one: with "/" as separator, "bak" and
	 * "x.p7" give "bak/x.p7", and "bak/" gives the same result.
	 */
	private String takeFileName(String path, String name) {
		String ret = path;

		if (!ret.endsWith(java.io.File.separator)) {
			ret = ret + java.io.File.separator;
		}
		ret = ret + name;

		return ret;
	}

	/**
	 * 讀取 DER 的 tag 及長度, tag 不符時丟出 IOException
	 */
	private static long readHeader(DataInputStream dis, int tag, long maxLen) throws IOException {
		int thisTag = dis.readUnsignedByte();
		if (thisTag != tag) {
			throw new IOException("DER 格式錯誤, tag : 0x" + Integer.toHexString(thisTag));
		}
		int b = dis.readUnsignedByte();
		long len = b;
		// Long form: the low seven bits count the length bytes that follow, so 0x82 0x01 0x00
		// gives size 2 and length 256. Size 0 (indefinite length) and more than 8 bytes are
		// refused.
		if (b > 0x7f) {
			int size = b & 0x7f;
			if (size == 0 || size > 8) {
				throw new IOException("DER 長度格式錯誤");
			}
			len = 0L;
			for (int i = 0; i < size; i++) {
				len = (len << 8) | dis.readUnsignedByte();
			}
		}
		// maxLen, here the file length, rejects any length the file could not hold. Eight length
		// bytes can shift into the sign bit, which len < 0 catches.
		if (len < 0 || len > maxLen) {
			throw new IOException("DER 長度超過檔案長度 : " + len);
		}
		return len;
	}

	/**
	 * 讀取一個完整的 DER 物件
	 */
	private static DERObject readObject(DataInputStream dis, int tag, long maxLen) throws IOException {
		// Puts tag, length and content back together so that ASN1InputStream can parse the whole
		// object. The object is loaded into memory, so this is used for every part except the
		// outer wrappers and the encrypted content.
		long len = readHeader(dis, tag, maxLen);
		byte[] content = new byte[(int) len];
		dis.readFully(content);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(tag);
		bos.write(DEROutputStream.writeLength(len));
		bos.write(content);
		return new ASN1InputStream(bos.toByteArray()).readObject();
	}

	/**
	 * <pre>
	 * Description : 解開 SignedAndEnvelopedData, 解密內容寫入 outFile 並驗證簽章
	 * return		 1  : 處理成功
	 *               -1 : 處理錯誤
	 * </pre>
	 */
	private int doDeEnvelopAndVerify(Fao inFile, Fao outFile) {

		String func = className + " - doDeEnvelopAndVerify() ";

		// The file length is the ceiling passed to every header read below.
		long inFileLen = inFile.length();
		DataInputStream dis = null;
		Fosao fos = null;
		// Hash of the decrypted plaintext, updated chunk by chunk as it is written, and compared
		// at the end with the digest inside the signature.
		SHA256Digest sha2Digest = new SHA256Digest();
		byte[] hashed = new byte[sha2Digest.getDigestSize()];

		try {
			try {
				dis = new DataInputStream(new BufferedInputStream(new FileInputStream(inFile), fileBuferSize));
				fos = new Fosao(outFile.getAbsolutePath());
			}
			catch (Exception e) {
				logger.error(func + "開啟檔案 Exception", e);
				return -1;
			}

			// Only the header of each enclosing structure is read, so the stream then sits at its
			// first child. The order is the ContentInfo SEQUENCE, then the contentType OID, which
			// must be signedAndEnvelopedData.
			readHeader(dis, 0x30, inFileLen);
			DERObject pkcs7ContentType = readObject(dis, 0x06, inFileLen);
			if (!PKCSObjectIdentifiers.signedAndEnvelopedData.equals(pkcs7ContentType)) {
				logger.error(func + "不是 SignedAndEnvelopedData : " + pkcs7ContentType);
				return -1;
			}
			// Next come the [0] explicit wrapper, the SignedAndEnvelopedData SEQUENCE and its
			// version INTEGER, which is skipped.
			readHeader(dis, 0xa0, inFileLen);
			readHeader(dis, 0x30, inFileLen);
			readObject(dis, 0x02, inFileLen);
			// recipientInfos is kept; the SET after it, digestAlgorithms, is read and discarded.
			ASN1Set recipientInfos = (ASN1Set) readObject(dis, 0x31, inFileLen);
			readObject(dis, 0x31, inFileLen);
			// EncryptedContentInfo: its SEQUENCE header, its content type OID (skipped), then the
			// algorithm, whose parameters are cast to an OCTET STRING holding the CBC IV.
			readHeader(dis, 0x30, inFileLen);
			readObject(dis, 0x06, inFileLen);
			AlgorithmIdentifier contentEncryptionAlgorithm = AlgorithmIdentifier.getInstance(readObject(dis, 0x30, inFileLen));
			if (!PKCSObjectIdentifiers.des_EDE3_CBC.equals(contentEncryptionAlgorithm.getObjectId())) {
				logger.error(func + "不支援的加解密演算法 : " + contentEncryptionAlgorithm.getObjectId().getId());
				return -1;
			}
			byte[] sessionIV = ((DEROctetString) contentEncryptionAlgorithm.getParameters()).getOctets();
			// The encryptedContent is [0] implicit primitive. Only its length is read here, and
			// the bytes that follow are decrypted in chunks below.
			long encedLen = readHeader(dis, 0x80, inFileLen);

			logger.debug(func + "加密內容長度 : " + encedLen);

			// 1. 以 IC 卡解開 3DES Key
			byte[] sessionKey = null;
			// Recipients are matched only on the card certificate's serial number. The first
			// match's encrypted key goes to the card together with the serial's two's-complement
			// bytes from toByteArray. A recipient that is not a KeyTransRecipientInfo makes the
			// cast throw, which the outer catch turns into -1.
			if (useHardwareDecrypt) {
				X509CertificateStructure cardCert = mainProgram.getSignerCertX509();
				BigInteger cardSerial = cardCert.getSerialNumber().getValue();
				for (int i = 0; i < recipientInfos.size(); i++) {
					KeyTransRecipientInfo keyRecipientInfo = (KeyTransRecipientInfo) RecipientInfo.getInstance(recipientInfos.getObjectAt(i)).getInfo();
					IssuerAndSerialNumber thisIAS = IssuerAndSerialNumber.getInstance(keyRecipientInfo.getRecipientIdentifier().getId().getDERObject());
					if (cardSerial.compareTo(thisIAS.getCertificateSerialNumber().getValue()) == 0) {
						sessionKey = mainProgram.onCardService(false, null, keyRecipientInfo.getEncryptedKey().getOctets(), cardSerial.toByteArray());
						break;
					}
				}
				if (sessionKey == null) {
					logger.error(func + "IC 卡無法解開 3DES Key (收方憑證序號 : 0x" + cardSerial.toString(16).toUpperCase() + ")");
					return -1;
				}
			} else {
				sessionKey = new byte[24];
			}

			// 2. 3DES/CBC/PKCS7 解密內容
			PaddedBufferedBlockCipher des3 = new PaddedBufferedBlockCipher(new CBCBlockCipher(new DESedeEngine()));
			// false selects decryption; doFinal strips the PKCS7 padding.
			des3.init(false, new ParametersWithIV(new DESedeParameters(sessionKey), sessionIV));

			byte[] decIn = new byte[fileBuferSize];
			// The padded cipher holds back one 8-byte block on each call and releases it on the
			// next, so the output buffer needs more room than one input chunk; 16 extra bytes
			// cover that.
			byte[] decOut = new byte[fileBuferSize + 16];
			long remain = encedLen;

			logger.debug(func + "來源內容開始解密");

			// Exactly encedLen bytes are read, in chunks of at most fileBuferSize. For example,
			// 12,000 bytes with a 5,120-byte buffer are read as 5,120, 5,120 and 1,760. readFully
			// throws EOFException if the file ends early.
			while (remain > 0) {
				int readLen = (int) Math.min(remain, (long) fileBuferSize);
				dis.readFully(decIn, 0, readLen);
				remain -= readLen;
				int outLen = des3.processBytes(decIn, 0, readLen, decOut, 0);
				sha2Digest.update(decOut, 0, outLen);
				fos.write(decOut, 0, outLen);
			}
			// doFinal decrypts the held-back block and removes the padding; those bytes must be
			// hashed and written before the digest is finished.
			int outLen = des3.doFinal(decOut, 0);
			sha2Digest.update(decOut, 0, outLen);
			fos.write(decOut, 0, outLen);
			sha2Digest.doFinal(hashed, 0);

			// 3. 簽章憑證及簽章值
			ASN1Set certificates = ASN1Set.getInstance((ASN1TaggedObject) readObject(dis, 0xa0, inFileLen), false);
			ASN1Set signerInfos = (ASN1Set) readObject(dis, 0x31, inFileLen);
			SignerInfo signerInfo = SignerInfo.getInstance(signerInfos.getObjectAt(0));
			BigInteger signerSerial = signerInfo.getIssuerAndSerialNumber().getCertificateSerialNumber().getValue();

			X509CertificateStructure signerCert = null;
			// The signer certificate is chosen by serial number alone, and the first match is
			// used.
			for (int i = 0; i < certificates.size(); i++) {
				X509CertificateStructure thisCert = X509CertificateStructure.getInstance(certificates.getObjectAt(i));
				if (thisCert.getSerialNumber().getValue().compareTo(signerSerial) == 0) {
					signerCert = thisCert;
					break;
				}
			}

			if (signerCert == null) {
				logger.error(func + "找不到簽章憑證");
				return -1;
			}

			String signerCN = CryptoMethod.getX509CN(signerCert);
			logger.debug(func + "簽章憑證 CN : " + signerCN);

			// Any nonzero result from the main program's chain and CRL check counts as a failure.
			if (mainProgram.onVerifyCertChainAndCRL(signerCert) != 0) {
				logger.error(func + "簽章憑證(" + signerCN + ") 憑證鏈或 CRL 驗證失敗");
				return -1;
			}

			// compareTo is exact and case-sensitive, so the CN must match the job's configured
			// sender CN character for character.
			if (signerCN.compareTo(jobSet.getCertCN()) != 0) {
				logger.error(func + "簽章憑證 CN(" + signerCN + ") 與 設定之送件方 CN(" + jobSet.getCertCN() + ") 不符");
				return -1;
			}

			RSAPublicKeyStructure pubKey = CryptoMethod.getX509PublicKey(signerCert);
			RSAKeyParameters rsaKey = new RSAKeyParameters(false, pubKey.getModulus(), pubKey.getPublicExponent());
			DigestInfo digestInfo = null;
			try {
				// The DigestInfo is recovered from the signature with the signer's public key. Any
				// error while decrypting or parsing it gives -1.
				byte[] decoded = CryptoMethod.rsaDecryptFixCard(rsaKey, signerInfo.getEncryptedDigest().getOctets());
				digestInfo = new DigestInfo((ASN1Sequence) new ASN1InputStream(decoded).readObject());
			}
			catch (Exception e) {
				logger.error(func + "簽章值無法解開", e);
				return -1;
			}

			// Both checks must pass: the DigestInfo must name SHA-256, and its digest must equal
			// the hash of the decrypted content.
			if (!NISTObjectIdentifiers.id_sha256.equals(digestInfo.getAlgorithmId().getObjectId())
					|| !Arrays.equals(digestInfo.getDigest(), hashed)) {
				logger.error(func + "驗章失敗, 內容雜湊值不符");
				return -1;
			}

			logger.info(func + "驗章成功, 簽章憑證 CN : " + signerCN);
			return 1;
		}
		catch (Exception e) {
			logger.error(func + "解密驗章 Exception", e);
			return -1;
		}
		finally {
			// finally runs on every return and closes both files. After a failure the partly
			// written output is left for run() to delete.
			safeClose(dis);
			try {
				if (fos != null)
					fos.close();
			}
			catch (Exception e) {
				logger.error(func + "fos.close!", e);
			}
		}
	}

	private void safeClose(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				logger.error(e);
			}
		}
	}

	/**
	 * 解開 zip 至 OUT, 回傳檔名
	 */
	private String doUnzipFile(Fao zipFile) throws Exception {
		// Extracts every entry that is not a folder into the job's OUT folder, under the name
		// returned by FixUtil.sanitizePathTraversal, and returns the first such name. It returns
		// null when the archive has no files, which run() treats as an error.
		String ret = null;
		ZipFile zip = new ZipFile(zipFile);
		List headers = zip.getFileHeaders();
		for (int i = 0; i < headers.size(); i++) {
			FileHeader header = (FileHeader) headers.get(i);
			if (header.isDirectory())
				continue;
			String name = FixUtil.sanitizePathTraversal(header.getFileName());
			zip.extractFile(header, jobSet.getOutDir(), null, name);
			if (ret == null)
				ret = name;
		}
		return ret;
	}

	/**
	 * Set true when run() ends on any path, including the early exit when the working copy has
	 * gone.
	 */
	boolean finished = false;

	public boolean isFinished() {
		return finished;
	}

	int threadIndex = 0;

	public void setThreadIndex(int index) {
		threadIndex = index;
	}

	/**
	 * 收件流程
	 * 1. p7 --> zip --> outFile
	 * 2. p7 --> outFile
	 */
	@Override
	public void run() {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String func = className + " - run() ";
		Calendar now = Calendar.getInstance();
		int state = -1;

		// The thread index is shown in hex: index 26 gives "解密驗章-1a".
		Thread.currentThread().setName("解密驗章-" + BigInteger.valueOf(threadIndex).toString(16));

		// When the card service is not ready, no file is touched; the working copy stays in the
		// backup folder and only an error is logged.
		if (mainProgram.onQueryIcCardReady()) {

			String inFileName = takeFileName(jobSet.getBakDir(), randFileName);
			logger.debug(func + "解密驗章-開始執行檔案 : " + inFileName);
			Fao inFile = new Fao(inFileName);
			if (!inFile.exists()) {
				logger.error(func + "檔案 : " + inFileName + ", 檔案已經不存在");
				finished = true;
				return;
			}

			// A trailing ".p7" is removed in any case, so "DATA.P7" becomes "DATA"; other names
			// are kept as they are.
			String outName = inputFile;
			if (outName.toLowerCase().endsWith(".p7")) {
				outName = outName.substring(0, outName.length() - 3);
			}

			Fao plainFile = new Fao(takeFileName(jobSet.getBakDir(), randFileName + ".plain"));

			// 1 means success and -1 any failure; the output step below can still turn a 1 into
			// -1.
			state = doDeEnvelopAndVerify(inFile, plainFile);

			if (state == 1) {
				try {
					if (mainProgram.getEnableZip()) {
						outName = doUnzipFile(plainFile);
						if (outName == null)
							throw new Exception("壓縮檔沒有內容");
					} else {
						// An existing output file with the same name is deleted first, because
						// File.renameTo may fail when the target exists.
						Fao fileOut = new Fao(takeFileName(jobSet.getOutDir(), FixUtil.sanitizePathTraversal(outName)));
						if (fileOut.exists()) {
							fileOut.delete();
						}
						if (!plainFile.renameTo(fileOut))
							throw new Exception("檔案無法搬到 : " + fileOut.getPath());
					}
					logger.info(func + "處理檔案 : " + taskFile + " - 解密驗章完成");
					logger.info(func + "檔案 : " + taskFile + " 已經搬到 : " + jobSet.getOutDir() + " (" + outName + ")");
				}
				catch (Exception e) {
					state = -1;
					logger.error(func + "處理檔案 : " + taskFile + " - 輸出檔案失敗", e);
				}
			} else {
				logger.error(func + "處理檔案 : " + taskFile + " - 解密驗章失敗, 原檔案進行備份, 不再執行解密驗章");
			}

			// After a successful rename the plain file no longer exists; after an unzip or a
			// failure it is removed here.
			if (plainFile.exists()) {
				plainFile.delete();
			}

			// 備份原始檔案
			String recvFileBak = takeFileName(jobSet.getBakDir(), inputFile + "." + sdf.format(now.getTime()));
			if (state < 0) {
				recvFileBak = recvFileBak + ".error";
			}

			logger.debug(func + "檔案 : " + taskFile + " - 儲存備份至 " + recvFileBak);

			if (inFile.renameTo(new Fao(recvFileBak)) == false) {
				logger.error(func + "處理檔案 : " + taskFile + " - 輸入檔案備份失敗");
			}

			// 執行命令
			execRecvCommand = mainProgram.getExecRecvCommand();
			recvNode = jobSet.getNode();

			// The command runs only for a successful file, and only when both the command and the
			// job's node are set.
			if ((state == 1) && (execRecvCommand.length() > 0)
					&& (recvNode.length() > 0)) {

				String cmd = execRecvCommand + " " + recvNode + " " + outName;

				logger.debug(func + "執行外部指令 : " + cmd);

				try {
					// 檔名作為單一參數傳入, 不再被空白切開
					StringTokenizer st = new StringTokenizer(execRecvCommand + " " + recvNode);
					String[] cmdArray = new String[st.countTokens() + 1];
					int n = 0;
					while (st.hasMoreTokens())
						cmdArray[n++] = st.nextToken();
					cmdArray[n] = outName;
					Runtime.getRuntime().exec(cmdArray);
				}
				catch (Exception e) {
					logger.error(func + "執行外部指令 Exception", e);
				}
			}
		}
		else {
			logger.error(func + "IC 卡服務已經中斷, 請重新啟動服務");
		}

		finished = true;
	}
}
