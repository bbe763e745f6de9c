package bc138.crypto;

import bc138.asn1.ASN1EncodableVector;
import bc138.asn1.ASN1InputStream;
import bc138.asn1.ASN1OctetString;
import bc138.asn1.ASN1Sequence;
import bc138.asn1.ASN1Set;
import bc138.asn1.DERBitString;
import bc138.asn1.DERInteger;
import bc138.asn1.DERNull;
import bc138.asn1.DERObjectIdentifier;
import bc138.asn1.DEROctetString;
import bc138.asn1.DEROutputStream;
import bc138.asn1.DERSet;
import bc138.asn1.cms.EncryptedContentInfo;
import bc138.asn1.cms.EnvelopedData;
import bc138.asn1.cms.KeyTransRecipientInfo;
import bc138.asn1.cms.RecipientIdentifier;
import bc138.asn1.cms.RecipientInfo;
import bc138.asn1.oiw.OIWObjectIdentifiers;
import bc138.asn1.pkcs.Attribute;
import bc138.asn1.pkcs.CertificationRequest;
import bc138.asn1.pkcs.CertificationRequestInfo;
import bc138.asn1.pkcs.ContentInfo;
import bc138.asn1.pkcs.IssuerAndSerialNumber;
import bc138.asn1.pkcs.PKCSObjectIdentifiers;
import bc138.asn1.pkcs.RSAPrivateKeyStructure;
import bc138.asn1.pkcs.SignedData;
import bc138.asn1.pkcs.SignerInfo;
import bc138.asn1.x509.AlgorithmIdentifier;
import bc138.asn1.x509.BasicConstraints;
import bc138.asn1.x509.RSAPublicKeyStructure;
import bc138.asn1.x509.SubjectPublicKeyInfo;
import bc138.asn1.x509.Time;
import bc138.asn1.x509.X509CertificateStructure;
import bc138.asn1.x509.X509Extensions;
import bc138.asn1.x509.X509Name;
import bc138.crypto.digests.MD5Digest;
import bc138.crypto.digests.SHA1Digest;
import bc138.crypto.digests.SHA256Digest;
import bc138.crypto.digests.SHA512Digest;
import bc138.crypto.encodings.PKCS1Encoding;
import bc138.crypto.engines.DESEngine;
import bc138.crypto.engines.DESedeEngine;
import bc138.crypto.engines.RC4Engine;
import bc138.crypto.engines.RSAEngine;
import bc138.crypto.generators.RSAKeyPairGenerator;
import bc138.crypto.modes.CBCBlockCipher;
import bc138.crypto.params.DESParameters;
import bc138.crypto.params.DESedeParameters;
import bc138.crypto.params.KeyParameter;
import bc138.crypto.params.ParametersWithIV;
import bc138.crypto.params.RSAKeyGenerationParameters;
import bc138.crypto.params.RSAKeyParameters;
import bc138.crypto.params.RSAPrivateCrtKeyParameters;
import bc138.jce.X509CertificateObject;
import bc138.jce.X509SelfSignGenerator;
import bc138.security.ExecuteCommandLine;
import bc138.security.LocalFileAppendPrivilegedAction;
import bc138.security.LocalFileDeletePrivilegedAction;
import bc138.security.LocalFileExistPrivilegedAction;
import bc138.security.LocalFileIsDirectoryPrivilegedAction;
import bc138.security.LocalFileReadPrivilegedAction;
import bc138.security.LocalFileRenamePrivilegedAction;
import bc138.security.LocalFileSelectPrivilegedAction;
import bc138.security.LocalFileWritePrivilegedAction;
import bc138.security.LocalPathCreatePrivilegedAction;
import bc138.security.LocalPathSelectPrivilegedAction;
import bc138.security.LocalWorkingPathPrivilegedAction;
import bc138.util.encoders.Base64;
import bc138.util.encoders.Hex;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.AccessController;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * 加解密、簽章、憑證與本機檔案存取共用方法
 */
public class CryptoMethod {

	/**
	 * Hex編碼方法
	 * @param data
	 * @return
	 */
	public static String hexEncode(byte[] data) {
		return new String(Hex.encode(data));
	}

	/**
	 * Hex解碼方法
	 * @param data
	 * @return
	 */
	public static byte[] hexDecode(String data) {
		return Hex.decode(data);
	}

	/**
	 * base64編碼, 依 length 分列; length 為負數或非 4 的倍數時不分列
	 * @param data
	 * @param length, 每幾個字元要用 CRLF 分隔
	 * @return
	 */
	public static String base64Encode(byte[] data, int length) {
		String ret = "";
		String crlf = "\r\n";
		byte[] b64 = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		if (data != null) {
			if (data.length != 0) {
				b64 = Base64.encode(data);
				if (length < 0) {
					ret = new String(b64);
				} else if (length % 4 > 0) {
					ret = new String(b64);
				} else {
					for (int i = 0;; i += length) {
						if (length == 0 || i + length > b64.length) {
							baos.write(b64, i, b64.length - i);
							break;
						} else {
							baos.write(b64, i, length);
							baos.write(crlf.getBytes(), 0, crlf.length());
						}
					}
					ret = baos.toString();
				}
			}
		}
		return ret;
	}

	/**
	 * base64編碼,80字元分列
	 * @param data
	 * @return
	 */
	public static String base64Encode(byte[] data) {
		return base64Encode(data, 80);
	}

	/**
	 * base64解碼
	 * @param data
	 * @return
	 */
	public static byte[] base64Decode(String data) {
		byte[] ret = null;

		if (data != null) {
			if (data.length() != 0) {
				if (data.startsWith("-----")) {
					data = data.replaceAll("BEGIN ", "");
					data = data.replaceAll("END ", "");
					data = data.replaceAll("-----", "");
					data = data.replaceAll("CERTIFICATE", "");
				}
				data = data.replaceAll("\r", "");
				data = data.replaceAll("\n", "");
				data = data.replaceAll(" ", "");
				ret = Base64.decode(data);
			}
		}
		return ret;
	}

	/**
	 * 執行外部模組
	 * @param commandLine
	 * @return
	 */
	public static String ExecuteCommandLine(String commandLine) {
		ExecuteCommandLine local = new ExecuteCommandLine(commandLine);
		return (String) AccessController.doPrivileged(local);
	}

	/**
	 * 本機檔案存在
	 * @param fileName
	 * @return
	 */
	public static boolean localFileExist(String fileName) {
		LocalFileExistPrivilegedAction local = new LocalFileExistPrivilegedAction(fileName);
		return (Boolean) AccessController.doPrivileged(local);
	}

	/**
	 * 本機檔案或路徑是否是路徑
	 * @param fileName
	 * @return
	 */
	public static boolean localFileIsDirectory(String fileName) {
		LocalFileIsDirectoryPrivilegedAction local = new LocalFileIsDirectoryPrivilegedAction(fileName);
		return (Boolean) AccessController.doPrivileged(local);
	}

	/**
	 * 本機路徑存在
	 * @param pathName
	 * @return
	 */
	public static boolean localPathExist(String pathName) {
		LocalFileExistPrivilegedAction local = new LocalFileExistPrivilegedAction(pathName);
		return (Boolean) AccessController.doPrivileged(local);
	}

	/**
	 * 讀取本機檔案
	 * @param fileName
	 * @return
	 */
	public static byte[] localFileRead(String fileName) {
		LocalFileReadPrivilegedAction local = new LocalFileReadPrivilegedAction(fileName);
		return (byte[]) AccessController.doPrivileged(local);
	}

	/**
	 * 寫入bytes到本機檔案尾
	 * @param fileName
	 * @param data
	 * @return
	 */
	public static boolean localFileAppend(String fileName, byte[] data) {
		LocalFileAppendPrivilegedAction local = new LocalFileAppendPrivilegedAction(fileName, data);
		return (Boolean) AccessController.doPrivileged(local);
	}

	/**
	 * 寫入bytes到本機檔案
	 * @param fileName
	 * @param data
	 * @return
	 */
	public static boolean localFileWrite(String fileName, byte[] data) {
		LocalFileWritePrivilegedAction local = new LocalFileWritePrivilegedAction(fileName, data);
		return (Boolean) AccessController.doPrivileged(local);
	}

	/**
	 * 刪除本機檔案
	 * @param fileName
	 * @return
	 */
	public static boolean localFileDelete(String fileName) {
		LocalFileDeletePrivilegedAction local = new LocalFileDeletePrivilegedAction(fileName);
		return (Boolean) AccessController.doPrivileged(local);
	}

	/**
	 * 本機檔案換名
	 * @param oldFileName
	 * @param newFileName
	 * @return
	 */
	public static boolean localFileRename(String oldFileName, String newFileName) {
		LocalFileRenamePrivilegedAction local = new LocalFileRenamePrivilegedAction(oldFileName, newFileName);
		return (Boolean) AccessController.doPrivileged(local);
	}

	/**
	 * 選擇檔案, 回原檔名字串
	 * @param parent
	 * @param title
	 * @param currentDir
	 * @return
	 */
	public static String localFileSelect(Frame parent, String title, String currentDir) {
		LocalFileSelectPrivilegedAction local = new LocalFileSelectPrivilegedAction(parent, title, currentDir);
		return (String) AccessController.doPrivileged(local);
	}

	/**
	 * 產生路徑
	 * @param pathName
	 * @return
	 */
	public static boolean localPathCreate(String pathName) {
		LocalPathCreatePrivilegedAction local = new LocalPathCreatePrivilegedAction(pathName);
		return (Boolean) AccessController.doPrivileged(local);
	}

	/**
	 * 選擇路徑
	 * @param parent
	 * @param title
	 * @param currentDir
	 * @return
	 */
	public static String localPathSelect(Frame parent, String title, String currentDir) {
		LocalPathSelectPrivilegedAction local = new LocalPathSelectPrivilegedAction(parent, title, currentDir);
		return (String) AccessController.doPrivileged(local);
	}

	/**
	 * 取得現在執行路徑
	 * @return
	 */
	public static String getCurrentPath() {
		LocalWorkingPathPrivilegedAction local = new LocalWorkingPathPrivilegedAction();
		return (String) AccessController.doPrivileged(local);
	}

	/**
	 * 把 SignedData 內的 X509CertificateObject 取出, [0] 為使用者憑證, 其後為 CA 憑證
	 * @param chain
	 * @return
	 */
	public static X509CertificateObject[] getX509CertificateObjectsFromPkcs7(byte[] chain) {
		X509CertificateObject[] ret = null;
		ContentInfo p7Info = null;
		SignedData p7 = null;
		ASN1InputStream ais = new ASN1InputStream(chain);
		X509CertificateObject x509 = null;
		int certCount = 0;
		int bc;
		boolean isCA;
		int caStep;

		try {
			p7Info = new ContentInfo((ASN1Sequence) ais.readObject());
			if (!p7Info.getContentType().equals(PKCSObjectIdentifiers.signedData)) {
				return ret;
			}
			p7 = SignedData.getInstance(p7Info.getContent());
		} catch (Exception e) {
			return ret;
		}

		certCount = p7.getCertificates().size();
		ret = new X509CertificateObject[certCount];
		caStep = 1;
		for (int i = 0; i < certCount; i++) {
			isCA = false;
			try {
				x509 = new X509CertificateObject(X509CertificateStructure.getInstance(p7.getCertificates().getObjectAt(i)));
			} catch (Exception e) {
				return null;
			}
			bc = x509.getBasicConstraints();
			if (bc >= 0) {
				isCA = true;
			} else {
				if (x509.getIssuerDN().equals(x509.getSubjectDN())) {
					isCA = true;
				}
			}
			try {
				if (isCA) {
					ret[caStep] = new X509CertificateObject(X509CertificateStructure.getInstance(p7.getCertificates().getObjectAt(i)));
					caStep++;
				} else {
					ret[0] = new X509CertificateObject(X509CertificateStructure.getInstance(p7.getCertificates().getObjectAt(i)));
				}
			} catch (Exception e) { 
				return null; 
			}
		}
		return ret;
	}

	/**
	 * 產生 RSA 金錀對
	 * 
	 * @param keybits
	 * @return
	 */
	public static AsymmetricCipherKeyPair genRsaKeyPair(int keybits) {
		AsymmetricCipherKeyPair ret = null;
		SecureRandom sr = new SecureRandom();
		RSAKeyGenerationParameters rsaKeyParam = new RSAKeyGenerationParameters(new BigInteger("10001", 16), sr, keybits, 20);
		RSAKeyPairGenerator rsaKeyGen = new RSAKeyPairGenerator();
		rsaKeyGen.init(rsaKeyParam);
		ret = rsaKeyGen.generateKeyPair();
		return ret;
	}

	/**
	 * 產生Base64+PEM憑證申請單
	 * 
	 * @param cn
	 * @param keyPair
	 * @return
	 */
	public static String genCertRequest(String cn, AsymmetricCipherKeyPair keyPair) {
		String ret = "";
		Hashtable attrs = new Hashtable();
		X509Name subject = null;
		RSAKeyParameters rsaPriParam = null;
		AlgorithmIdentifier RSAWITHSHA1_ALG = new AlgorithmIdentifier(new DERObjectIdentifier("1.2.840.113549.1.1.5"), null);
		AlgorithmIdentifier RSAWITHSHA256_ALG = new AlgorithmIdentifier(new DERObjectIdentifier("1.2.840.113549.1.1.11"), null);
		AlgorithmIdentifier RSA_ALG = new AlgorithmIdentifier(new DERObjectIdentifier("1.2.840.113549.1.1.1"), null);
		RSAPublicKeyStructure key = null;
		RSAKeyParameters pubKey = null;
		DERBitString sigBits = null;
		DERSet set = new DERSet();
		CertificationRequestInfo reqInfo = null;
		CertificationRequest certReq = null;
		ByteArrayOutputStream bOut = null;
		DEROutputStream dOut = null;

		rsaPriParam = (RSAKeyParameters) keyPair.getPrivate();
		pubKey = (RSAKeyParameters) keyPair.getPublic();
		key = new RSAPublicKeyStructure(pubKey.getModulus(), pubKey.getExponent());

		attrs.put(X509Name.CN, cn);
		subject = new X509Name(attrs);
		reqInfo = new CertificationRequestInfo(subject, new SubjectPublicKeyInfo(RSA_ALG, key.toASN1Object()), set);

		try {
			bOut = new ByteArrayOutputStream();
			dOut = new DEROutputStream(bOut);
			dOut.writeObject(reqInfo);
			sigBits = new DERBitString(rsaSignSha1(bOut.toByteArray(), rsaPriParam));
			certReq = new CertificationRequest(reqInfo, RSAWITHSHA1_ALG, sigBits);
		} catch (Exception e) {
		}

		try {
			ret = base64Encode(certReq.getEncoded());
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * 產生自簽章憑證
	 * 
	 * @param cn
	 * @param keyPair, 私鑰用於簽章, 公鑰放入憑證
	 * @return
	 */
	public static X509CertificateObject genSelfSign(String cn, AsymmetricCipherKeyPair keyPair) {
		X509CertificateObject ret = null;
		Hashtable attrs = new Hashtable();
		X509Name subject = null;
		RSAKeyParameters issuerPrikey = null;
		RSAKeyParameters subjectPubKey = null;
		X509SelfSignGenerator certSelfSign = null;

		issuerPrikey = (RSAKeyParameters) keyPair.getPrivate();
		subjectPubKey = (RSAKeyParameters) keyPair.getPublic();

		attrs.put(X509Name.CN, cn);
		subject = new X509Name(attrs);
		certSelfSign = new X509SelfSignGenerator();
		certSelfSign.setSerialNumber(BigInteger.ONE);
		certSelfSign.setSignatureAlgorithm("SHA1WithRSA");
		certSelfSign.setIssuerDN(subject);
		long ctm = System.currentTimeMillis();
		certSelfSign.setNotBefore(new Date(ctm));
		certSelfSign.setNotAfter(new Date(ctm));
		certSelfSign.setSubjectDN(subject);
		certSelfSign.setPublicKey(subjectPubKey);
		certSelfSign.addExtension(X509Extensions.BasicConstraints, false, new BasicConstraints(false));

		try {
			ret = (X509CertificateObject) certSelfSign.generateX509Certificate(issuerPrikey);
		} catch (Exception e) {
			System.out.println("Self Sign cause Exception. - " + e.getMessage());
		}
		return ret;
	}

	/**
	 * PKCS7 內容 SIGNED DATA 簽章, 回傳 base64 字串
	 * @param plainText
	 * @param rsaPriKey
	 * @param cert
	 * @param flags, 0x8000 : 用簽章演算法 OID, 0x2000 : 含 signedAttr, 0x1000 : MD5 (否則 SHA1), 0x0400 : 不內含原文
	 * @return
	 */
	public static String pkcs7RsaSign(byte[] plainText, RSAKeyParameters rsaPriKey, X509CertificateObject cert, int flags) {
		String ret = null;
		byte[] togeSignBytes = null;

		if (plainText != null) {
			if (plainText.length != 0) {
				DERInteger version = new DERInteger(1);
				ASN1EncodableVector v = new ASN1EncodableVector();
				X509CertificateStructure x509 = null;
				ASN1Set certificates = null;
				ASN1Set crls = null;
				ASN1Set signerInfos = null;

				/** << SignedData 的 digestAlgorithms 欄位資料 */
				AlgorithmIdentifier algIdn = null;
				if ((flags & 0x8000) == 0x8000) {
					// 用簽章演算法
					if ((flags & 0x1000) == 0x1000) {
						algIdn = new AlgorithmIdentifier(PKCSObjectIdentifiers.md5WithRSAEncryption, new DERNull());
					} else {
						algIdn = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption, new DERNull());
					}
				} else {
					// 用digest演算法
					if ((flags & 0x1000) == 0x1000) {
						algIdn = new AlgorithmIdentifier(PKCSObjectIdentifiers.md5, new DERNull());
					} else {
						algIdn = new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, new DERNull());
					}
				}
				v.add(algIdn);
				ASN1Set digestAlgs = new DERSet(v);
				/** 結束 SignedData 的 digestAlgorithms 欄位資料 >> */

				/** << SignedData 的 encapContentInfo 欄位資料 */
				// 此欄位的意思其實是原文內容，演算法算出的雜湊值會存入signedAttr內
				DEROctetString octContent = null;
				if ((flags & 0x0400) == 0x0400) {
					// 不內含簽章原文
					octContent = null;
				} else {
					// 內含簽章原文
					octContent = new DEROctetString(plainText);
				}
				ContentInfo cInfo = new ContentInfo(PKCSObjectIdentifiers.data, octContent);
				/** 結束 SignedData 的 encapContentInfo 欄位資料 */

				/** << SignedData 的 certificates 欄位資料 */
				v = new ASN1EncodableVector();
				x509 = cert.getX509CertificateStructure();
				v.add(x509);
				certificates = new DERSet(v);
				/** 結束 SignedData 的 certificates 欄位資料 */

				/** << SignedData 的 signerInfo - signerIdentifier 欄位資料 */
				DERInteger version2 = new DERInteger(1);
				IssuerAndSerialNumber isurAndSrlNum = new IssuerAndSerialNumber(x509.getIssuer(), x509.getSerialNumber());
				/** 結束 SignedData 的 signerInfo - signerIdentifier 欄位資料 */

				/** << SignedData 的 signerInfo - digestAlgorithm 欄位資料 */
				AlgorithmIdentifier digAlgorithm = null;
				if ((flags & 0x8000) == 0x8000) {
					// 用簽章演算法
					if ((flags & 0x1000) == 0x1000) {
						digAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.md5WithRSAEncryption, new DERNull());
					} else {
						digAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption, new DERNull());
					}
				} else {
					// 用digest演算法
					if ((flags & 0x1000) == 0x1000) {
						digAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.md5, new DERNull());
					} else {
						digAlgorithm = new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, new DERNull());
					}
				}
				/** 結束 SignedData 的 signerInfo - digestAlgorithm 欄位資料 */

				/** << SignedData 的 signerInfo - signedAttr 欄位資料 */
				// signedAttr 順序為 contentType -> signingTime -> messageDigest
				// messageDigest為對原文做hash後產生的digest
				// 含 signedAttr 時, encryptedDigest的原文是DER encoded SET of ATTRIBUTE
				ASN1EncodableVector atts = new ASN1EncodableVector();
				atts.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_contentType, new DERSet(PKCSObjectIdentifiers.data)));
				atts.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_signingTime, new DERSet(new Time(Calendar.getInstance().getTime()))));
				try {
					Thread.sleep(8);
				} catch (Exception e) {}
				byte[] msgHash = null;
				if ((flags & 0x1000) == 0x1000) {
					msgHash = md5Hash(plainText);
				} else {
					msgHash = sha1Hash(plainText);
				}
				atts.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_messageDigest, new DERSet(new DEROctetString(msgHash))));
				DERSet pkcs9 = null;
				// 需要內含 attribute 時, 必須把 attribute 也拿去簽, 而非原文.
				byte[] p9Bytes = null;
				if ((flags & 0x2000) == 0x2000) {
					pkcs9 = new DERSet(atts);
					p9Bytes = pkcs9.getDEREncoded();
				} else {
					p9Bytes = plainText;
				}
				/** 結束 SignedData 的 signerInfo - signedAttr 欄位資料 */

				/** << SignedData 的 signerInfo - digestEncryptionAlgorithm 欄位資料 */
				AlgorithmIdentifier digEncryptionAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, new DERNull());
				/** 結束 SignedData 的 signerInfo - digestEncryptionAlgorithm 欄位資料 */

				/** << SignedData 的 signerInfo - encryptedDigest 欄位資料 */
				// 有signedAttr時, 用signedAttr二進位資料, 無signedAttr則用原文
				try {
					Thread.sleep(8);
				} catch (Exception e) {}
				byte[] signed = null;
				if ((flags & 0x1000) == 0x1000) {
					signed = rsaSignMd5(p9Bytes, rsaPriKey);
				} else {
					signed = rsaSignSha1(p9Bytes, rsaPriKey);
				}
				if (signed != null && signed.length != 0) {
					ASN1OctetString encryptedDigest = new DEROctetString(signed);
					SignerInfo signerInfo = new SignerInfo(version2, isurAndSrlNum, digAlgorithm, pkcs9, digEncryptionAlgorithm, encryptedDigest, null);
					/** 結束 SignedData 的 signerInfo - encryptedDigest 欄位資料 */

					/** << SignedData 的 signerInfo 欄位資料 */
					v = new ASN1EncodableVector();
					v.add(signerInfo);
					signerInfos = new DERSet(v);
					/** 結束 SignedData 的 signerInfo 欄位資料 */

					/** 資料拼湊  >> */
					SignedData signedData = new SignedData(version, digestAlgs, cInfo, certificates, crls, signerInfos);
					ContentInfo cInfo2 = new ContentInfo(PKCSObjectIdentifiers.signedData, signedData);
					try {
						Thread.sleep(8);
					} catch (Exception e) {}
					ret = base64Encode(cInfo2.getDEREncoded(), -1);
				}
			}
		}
		return ret;

	}

	/**
	 * 把原文先以SHA256填入中間, 高壓後ENCRYPTED DIGEST
	 * @param plainText
	 * @param rsaKey
	 * @return
	 */
	public static byte[] rsaSignSha256(byte[] plainText, RSAKeyParameters rsaKey) {
		byte[] sha256Tag = { 0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05,
				0x00, 0x04, 0x20 };
		byte[] result = null;

		byte[] hashed = sha256Hash(plainText);
		byte[] padding = new byte[hashed.length + sha256Tag.length];
		System.arraycopy(sha256Tag, 0, padding, 0, sha256Tag.length);
		System.arraycopy(hashed, 0, padding, sha256Tag.length, hashed.length);

		try {
			result = rsaEncrypt(rsaKey, padding);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * 把原文先以SHA1填入中間, 高壓後ENCRYPTED DIGEST
	 * @param plainText
	 * @param rsaKey
	 * @return
	 */
	public static byte[] rsaSignSha1(byte[] plainText, RSAKeyParameters rsaKey) {
		byte[] sha1Tag = { 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14 };
		byte[] result = null;

		byte[] hashed = sha1Hash(plainText);
		byte[] padding = new byte[hashed.length + sha1Tag.length];
		System.arraycopy(sha1Tag, 0, padding, 0, sha1Tag.length);
		System.arraycopy(hashed, 0, padding, sha1Tag.length, hashed.length);

		try {
			result = rsaEncrypt(rsaKey, padding);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * 把原文先以MD5填入中間, 高壓後ENCRYPTED DIGEST
	 * @param plainText
	 * @param rsaKey
	 * @return
	 */
	public static byte[] rsaSignMd5(byte[] plainText, RSAKeyParameters rsaKey) {
		byte[] md5Tag = { 0x30, 0x20, 0x30, 0x0c, 0x06, 0x08, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x02, 0x05,
				0x05, 0x00, 0x04, 0x10 };
		byte[] result = null;

		byte[] hashed = md5Hash(plainText);
		byte[] padding = new byte[hashed.length + md5Tag.length];
		System.arraycopy(md5Tag, 0, padding, 0, md5Tag.length);
		System.arraycopy(hashed, 0, padding, md5Tag.length, hashed.length);

		try {
			result = rsaEncrypt(rsaKey, padding);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * 以RSA製作PKCS1數位簽章
	 * @param plainText
	 * @param rsaPriKey
	 * @param flags, 1 : sha1, 2 : 先 md5 再以 sha1 簽, 其他 : md5
	 * @return
	 */
	public static byte[] pkcs1SignRsaBytes(byte[] plainText, RSAKeyParameters rsaPriKey, int flags) {
		byte[] ret = null;

		switch (flags) {
			case 1:
				ret = rsaSignSha1(plainText, rsaPriKey);
				break;
			case 2:
				byte[] hashed = md5Hash(plainText);
				ret = rsaSignSha1(hashed, rsaPriKey);
				break;
			default:
				ret = rsaSignMd5(plainText, rsaPriKey);
		}
		return ret;
	}

	/**
	 * 以RSA製作PKCS1數位簽章, 回傳base64字串
	 * @param plainText
	 * @param rsaPriKey
	 * @param flags, 1 : sha1, 2 : 先 md5 再以 sha1 簽, 其他 : md5
	 * @return
	 */
	public static String pkcs1SignRsa(byte[] plainText, RSAKeyParameters rsaPriKey, int flags) {
		String ret = "";
		byte[] bytes = null;

		switch (flags) {
			case 1:
				bytes = rsaSignSha1(plainText, rsaPriKey);
				break;
			case 2:
				byte[] hashed = md5Hash(plainText);
				bytes = rsaSignSha1(hashed, rsaPriKey);
				break;
			default:
				bytes = rsaSignMd5(plainText, rsaPriKey);
		}
		ret = base64Encode(bytes, -1); // 不分列
		return ret;
	}

	/**
	 * SHA1 雜湊, 20 bytes
	 * @param toHash
	 * @return
	 */
	public static byte[] sha1Hash(byte[] toHash) {
		SHA1Digest digest = new SHA1Digest();
		digest.reset();
		digest.update(toHash, 0, toHash.length);
		byte[] hash = new byte[digest.getDigestSize()];
		digest.doFinal(hash, 0);
		return hash;
	}

	/**
	 * SHA256 雜湊, 32 bytes
	 * @param toHash
	 * @return
	 */
	public static byte[] sha256Hash(byte[] toHash) {
		SHA256Digest digest = new SHA256Digest();
		digest.reset();
		digest.update(toHash, 0, toHash.length);
		byte[] hash = new byte[digest.getDigestSize()];
		digest.doFinal(hash, 0);
		return hash;
	}

	/**
	 * SHA512 雜湊, 64 bytes
	 * @param toHash
	 * @return
	 */
	public static byte[] sha512Hash(byte[] toHash) {
		SHA512Digest digest = new SHA512Digest();
		digest.reset();
		digest.update(toHash, 0, toHash.length);
		byte[] hash = new byte[digest.getDigestSize()];
		digest.doFinal(hash, 0);
		return hash;
	}

	/**
	 * MD5 雜湊, 16 bytes
	 * @param toHash
	 * @return
	 */
	public static byte[] md5Hash(byte[] toHash) {
		MD5Digest digest = new MD5Digest();
		digest.reset();
		digest.update(toHash, 0, toHash.length);
		byte[] hash = new byte[digest.getDigestSize()];
		digest.doFinal(hash, 0);
		return hash;
	}

	/**
	 * 把 String 轉成 byte[24]
	 * @param str
	 * @return
	 */
	public static byte[] hashTo24(String str) {
		return hashTo24(str.getBytes());
	}

	/**
	 * 把 byte[] 轉成 byte[24]
	 * @param data
	 * @return
	 */
	public static byte[] hashTo24(byte[] data) {
		byte[] ret = null;
		byte[] hashed = null;

		if (data != null) {
			if (data.length != 0) {
				ret = new byte[24];
				hashed = sha1Hash(data);
				System.arraycopy(hashed, 4, ret, 0, 12);
				hashed = sha1Hash(hashed);
				System.arraycopy(hashed, 4, ret, 12, 12);
				return ret;
			}
		}
		return null;
	}

	/**
	 * RC4 encrypt
	 * @param data
	 * @param key
	 * @return
	 */
	public static byte[] rc4Encrypt(byte[] data, byte[] key) throws Exception {
		byte[] ret = null;
		StreamCipher rc4 = null;
		CipherParameters param = null;

		if (data != null && key != null) {
			ret = new byte[data.length];
			if (ret != null) {
				rc4 = new RC4Engine();
				param = new KeyParameter(key);
				rc4.init(true, param);
				rc4.processBytes(data, 0, data.length, ret, 0);
			}
		}
		return ret;
	}

	/**
	 * RC4 decrypt
	 * @param data
	 * @param key
	 * @return
	 */
	public static byte[] rc4Decrypt(byte[] data, byte[] key) throws Exception {
		byte[] ret = null;
		StreamCipher rc4 = null;
		CipherParameters param = null;

		if (data != null && key != null) {
			ret = new byte[data.length];
			if (ret != null) {
				rc4 = new RC4Engine();
				param = new KeyParameter(key);
				rc4.init(false, param);
				rc4.processBytes(data, 0, data.length, ret, 0);
			}
		}
		return ret;
	}

	/**
	 * DES-CBC encrypt
	 * @param data, byte[] to encrypt
	 * @param key, byte[8] key
	 * @return byte[] encrypted
	 */
	public static byte[] desCbcEncrypt(byte[] data, byte[] key) throws Exception {
		return desCbcEncrypt(data, key, null);
	}

	/**
	 * DES-CBC encrypt
	 * @param data, byte[] to encrypt
	 * @param key, byte[8] key
	 * @return byte[] encrypted
	 */
	public static byte[] desCbcEncrypt(byte[] data, byte[] key, byte[] iv) throws Exception {
		byte[] ret = null;
		byte[] IV = new byte[8];
		byte[] lastBlock = new byte[8];
		ParametersWithIV desIV = null;
		BufferedBlockCipher des = null;
		int len;

		if (data != null) {
			int j;
			int lastLen = 8 - (data.length % 8);
			for (j = 0; j < lastLen; j++) {
				lastBlock[j] = (byte) (lastLen);
			}

			if (iv == null) {
				for (j = 0; j < 8; j++) {
					IV[j] = 0x00;
				}
			} else {
				for (j = 0; j < 8; j++) {
					IV[j] = iv[j];
				}
			}
			desIV = new ParametersWithIV(new DESParameters(key), IV);
			des = new BufferedBlockCipher(new CBCBlockCipher(new DESEngine()));
			des.init(true, desIV);
			ret = new byte[data.length + lastLen];
			len = des.processBytes(data, 0, data.length, ret, 0);
			len = des.processBytes(lastBlock, 0, lastLen, ret, len);
			des.doFinal(ret, len);
		}
		return ret;
	}

	/**
	 * DES-CBC decrypt
	 * @param data, byte[] to decrypt
	 * @param key, byte[8] key
	 * @return byte[] decrypted
	 */
	public static byte[] desCbcDecrypt(byte[] data, byte[] key) throws Exception {
		return desCbcDecrypt(data, key, null);
	}

	/**
	 * DES-CBC decrypt
	 * @param data, byte[] to decrypt
	 * @param key, byte[8] key
	 * @return byte[] decrypted
	 */
	public static byte[] desCbcDecrypt(byte[] data, byte[] key, byte[] iv) throws Exception {
		byte[] ret = null;
		byte[] IV = new byte[8];
		ParametersWithIV desIV = null;
		BufferedBlockCipher des = null;
		byte[] deced = null;
		int len;

		if (data != null) {
			int j;
			int last;
			if (iv == null) {
				for (j = 0; j < 8; j++) {
					IV[j] = 0x00;
				}
			} else {
				for (j = 0; j < 8; j++) {
					IV[j] = iv[j];
				}
			}
			desIV = new ParametersWithIV(new DESParameters(key), IV);
			des = new BufferedBlockCipher(new CBCBlockCipher(new DESEngine()));
			des.init(false, desIV);
			deced = new byte[des.getOutputSize(data.length)];
			len = des.processBytes(data, 0, data.length, deced, 0);
			len = des.doFinal(deced, len);
			last = (int) deced[deced.length - 1];
			if (last <= 8 && last != 0) {
				ret = new byte[deced.length - last];
				System.arraycopy(deced, 0, ret, 0, deced.length - last);
			}
		}
		return ret;
	}

	/**
	 * 3DES-CBC encrypt
	 * @param data, byte[] to encrypt
	 * @param key, byte[16] or byte[24] key
	 * @return byte[] encrypted
	 */
	public static byte[] desEdeCbcEncrypt(byte[] data, byte[] key) throws Exception {
		return desEdeCbcEncrypt(data, key, null);
	}

	/**
	 * 3DES-CBC encrypt
	 * @param data, byte[] to encrypt
	 * @param key, byte[16] or byte[24] key
	 * @return byte[] encrypted
	 */
	public static byte[] desEdeCbcEncrypt(byte[] data, byte[] key, byte[] iv) throws Exception {
		byte[] ret = null;
		byte[] IV = new byte[8];
		byte[] lastBlock = new byte[8];
		ParametersWithIV desIV = null;
		BufferedBlockCipher des = null;
		int len;

		if (data != null) {
			int j;
			int lastLen = 8 - (data.length % 8);
			for (j = 0; j < lastLen; j++) {
				lastBlock[j] = (byte) (lastLen);
			}

			if (iv == null) {
				for (j = 0; j < 8; j++) {
					IV[j] = 0x00;
				}
			} else {
				for (j = 0; j < 8; j++) {
					IV[j] = iv[j];
				}
			}
			desIV = new ParametersWithIV(new DESedeParameters(key), IV);
			des = new BufferedBlockCipher(new CBCBlockCipher(new DESedeEngine()));
			des.init(true, desIV);
			ret = new byte[data.length + lastLen];
			len = des.processBytes(data, 0, data.length, ret, 0);
			len = des.processBytes(lastBlock, 0, lastLen, ret, len);
			des.doFinal(ret, len);
		}
		return ret;
	}

	/**
	 * 3DES-CBC decrypt
	 * @param data, byte[] to decrypt
	 * @param key, byte[16] or byte[24] key
	 * @return byte[] decrypted
	 */
	public static byte[] desEdeCbcDecrypt(byte[] data, byte[] key) throws Exception {
		return desEdeCbcDecrypt(data, key, null);
	}

	/**
	 * 3DES-CBC decrypt
	 * @param data, byte[] to decrypt
	 * @param key, byte[16] or byte[24] key
	 * @return byte[] decrypted
	 */
	public static byte[] desEdeCbcDecrypt(byte[] data, byte[] key, byte[] iv) throws Exception {
		byte[] ret = null;
		byte[] IV = new byte[8];
		ParametersWithIV desIV = null;
		BufferedBlockCipher des = null;
		byte[] deced = null;
		int len;

		if (data != null) {
			int j;
			int last;
			if (iv == null) {
				for (j = 0; j < 8; j++) {
					IV[j] = 0x00;
				}
			} else {
				for (j = 0; j < 8; j++) {
					IV[j] = iv[j];
				}
			}
			desIV = new ParametersWithIV(new DESedeParameters(key), IV);
			des = new BufferedBlockCipher(new CBCBlockCipher(new DESedeEngine()));
			des.init(false, desIV);
			deced = new byte[des.getOutputSize(data.length)];
			len = des.processBytes(data, 0, data.length, deced, 0);
			len = des.doFinal(deced, len);
			last = (int) deced[deced.length - 1];
			if (last <= 8 && last != 0) {
				ret = new byte[deced.length - last];
				System.arraycopy(deced, 0, ret, 0, deced.length - last);
			}
		}
		return ret;
	}

	/**
	 * RSA encrypt with PKCS1 padding
	 * 
	 * @param rsaKey, rsaKey是RSAKeyParameters, 公鑰或私鑰
	 * @param toEnc, toEnc可以是已組好的PKCS1 DigestInfo結構, 或是原文
	 * @return
	 * @throws Exception
	 */
	public static byte[] rsaEncrypt(RSAKeyParameters rsaKey, byte[] toEnc) throws Exception {
		byte[] ret = null;
		PKCS1Encoding eng = new PKCS1Encoding(new RSAEngine());

		eng.init(true, rsaKey); // true : encrypt, false : decrypt
		ret = eng.processBlock(toEnc, 0, toEnc.length);
		return ret;
	}

	/**
	 * RSA decrypt with PKCS1 padding
	 * 
	 * @param rsaKey, rsaKey是RSAKeyParameters, 公鑰或私鑰
	 * @param toDec, 要解密的資料
	 * @return
	 * @throws Exception
	 */
	public static byte[] rsaDecrypt(RSAKeyParameters rsaKey, byte[] toDec) throws Exception {
		byte[] ret = null;
		PKCS1Encoding eng = new PKCS1Encoding(new RSAEngine());

		eng.init(false, rsaKey); // true : encrypt, false : decrypt
		ret = eng.processBlock(toDec, 0, toDec.length);
		return ret;
	}

	/**
	 * Generate a session key for DES/3DES
	 * @return byte[24], session key
	 */
	public static byte[] genSessionKey() {
		byte[] newKey = new byte[24];
		SecureRandom rand = new SecureRandom();
		do {
			rand.nextBytes(newKey);
			DESedeParameters.setOddParity(newKey);
		} while (DESedeParameters.isWeakKey(newKey, 0, newKey.length));
		return newKey;
	}

	/**
	 * 解開 DER 編碼的 RSA Public key
	 * @param data
	 * @return RSAKeyParameters, 公鑰
	 * @throws Exception 
	 */
	public static RSAKeyParameters getRSAPubKey(byte[] data) throws Exception {
		RSAKeyParameters ret = null;
		ASN1InputStream ais = new ASN1InputStream(data);
		RSAPublicKeyStructure pubKS = new RSAPublicKeyStructure((ASN1Sequence) ais.readObject());
		return new RSAKeyParameters(false, pubKS.getModulus(), pubKS.getPublicExponent());
	}

	/**
	 * 解開 DER 編碼的 RSA Private key
	 * @param data
	 * @return
	 * @throws Exception
	 */
	public static RSAKeyParameters getRSAPriKey(byte[] data) throws Exception {
		RSAKeyParameters ret = null;
		ASN1InputStream ais = new ASN1InputStream(data);
		RSAPrivateKeyStructure priKS = new RSAPrivateKeyStructure((ASN1Sequence) ais.readObject());
		return new RSAPrivateCrtKeyParameters(priKS.getModulus(), priKS.getPublicExponent(), priKS.getPrivateExponent(), priKS
				.getPrime1(), priKS.getPrime2(), priKS.getExponent1(), priKS.getExponent2(), priKS.getCoefficient());
	}

	/**
	 * 把物件RSA Public Key轉為DER編碼資料
	 * @param rsaKey
	 * @return
	 * @throws Exception
	 */
	public static byte[] getRSAPubKey(RSAKeyParameters rsaKey) throws Exception {
		RSAPublicKeyStructure pubKS = null;

		if (rsaKey.isPrivate()) {
			pubKS = new RSAPublicKeyStructure(rsaKey.getModulus(), ((RSAPrivateCrtKeyParameters) rsaKey).getPublicExponent());
		} else {
			pubKS = new RSAPublicKeyStructure(rsaKey.getModulus(), rsaKey.getExponent());
		}
		return pubKS.getEncoded();
	}

	/**
	 * 把物件RSA Private Key轉為DER編碼資料
	 * @param rsaKey
	 * @return
	 * @throws Exception
	 */
	public static byte[] getRSAPriKey(RSAKeyParameters rsaKey) throws Exception {
		byte[] ret = null;
		RSAPrivateKeyStructure priKS = null;
		RSAPrivateCrtKeyParameters rsaPri = null;

		if (rsaKey.isPrivate()) {
			rsaPri = (RSAPrivateCrtKeyParameters) rsaKey;
			priKS = new RSAPrivateKeyStructure(rsaPri.getModulus(), rsaPri.getPublicExponent(), rsaPri.getExponent(), rsaPri.getP(),
					rsaPri.getQ(), rsaPri.getDP(), rsaPri.getDQ(), rsaPri.getQInv());
			ret = priKS.getEncoded();
		}
		return ret;
	}

	/** << Base Function */
	/**
	 * 1 -> 01, 12 -> 12
	 * @param i
	 * @return
	 */
	private static String getDT(int i) {
		String ret = "0";
		String out = Integer.toString(i);
		if (out.length() == 1) {
			ret += out;
		} else {
			ret = out;
		}
		return ret;
	}

	/**
	 * 格式化輸出訊息使用
	 * 
	 * @param msg
	 */
	public static void showDateTimeMessage(String msg) {
		System.out.println(getCurrentDateTime() + " - " + msg);
	}

	/**
	 * 目前時間
	 * @return
	 */
	public static String getCurrentDateTime() {
		String ret = null;
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
		return getDateTimeStr(now);
	}

	/**
	 * 指定日期 yyyyMMdd
	 * @param dt
	 * @return
	 */
	public static String getDateTimeYYYYMMDD(Calendar dt) {
		String ret = getDT(dt.get(Calendar.YEAR));
		ret += getDT(dt.get(Calendar.MONTH) + 1);
		ret += getDT(dt.get(Calendar.DAY_OF_MONTH));
		return ret;
	}

	/**
	 * 指定時間, HHNNSS
	 * @param dt
	 * @return
	 */
	public static String getDateTimeHHNNSS(Calendar dt) {
		String ret = getDT(dt.get(Calendar.HOUR_OF_DAY));
		ret += getDT(dt.get(Calendar.MINUTE));
		ret += getDT(dt.get(Calendar.SECOND));
		return ret;
	}

	/**
	 * 指定日期時間yyyyMMddHHnnss
	 * @param dt
	 * @return
	 */
	public static String getDateTimeStr(Calendar dt) {
		String ret = getDT(dt.get(Calendar.YEAR));
		ret += getDT(dt.get(Calendar.MONTH) + 1);
		ret += getDT(dt.get(Calendar.DAY_OF_MONTH));
		ret += getDT(dt.get(Calendar.HOUR_OF_DAY));
		ret += getDT(dt.get(Calendar.MINUTE));
		ret += getDT(dt.get(Calendar.SECOND));
		return ret;
	}

	/**
	 * 憑證的時間轉yyyyMMddHHnnss
	 * @param certDate
	 * @return
	 */
	public static String certDateToGMT8(Date certDate) {
		Calendar cc = Calendar.getInstance();
		cc.setTime(certDate);
		return getDateTimeStr(cc);
	}

	/**
	 * 把DER編碼的X.509轉為X509CertificateStructure
	 * @param x509der
	 * @return X509CertificateStructure
	 * @throws Exception
	 */
	public static X509CertificateStructure getX509Cert(byte[] x509der) throws Exception {
		X509CertificateStructure ret = null;
		ASN1InputStream ais = null;

		ais = new ASN1InputStream(x509der);
		ret = new X509CertificateStructure((ASN1Sequence) ais.readObject());
		return ret;
	}

	/**
	 * 取得憑證序號
	 * @param x509Cert
	 * @return
	 */
	public static String getX509Serial(X509CertificateStructure x509Cert) {
		return x509Cert.getTBSCertificate().getSerialNumber().getPositiveValue().toString(16).toUpperCase();
	}

	/**
	 * 取得憑證主體之 CN
	 * @param x509Cert
	 * @return
	 */
	public static String getX509CN(X509CertificateStructure x509Cert) {
		String ret = null;
		ret = x509Cert.getSubject().getValues(X509Name.CN).toString();
		if (ret.startsWith("[")) {
			ret = ret.substring(1, ret.length() - 1);
		}
		return ret;
	}

	/**
	 * 取得憑證主體
	 * @param x509Cert
	 * @return
	 */
	public static String getX509Subject(X509CertificateStructure x509Cert) {
		return x509Cert.getSubject().toString();
	}

	/**
	 * 取得憑證發行者
	 * @param x509Cert
	 * @return
	 */
	public static String getX509Issuer(X509CertificateStructure x509Cert) {
		return x509Cert.getIssuer().toString();
	}

	/**
	 * 取得憑證有效起日
	 * @param x509Cert
	 * @return
	 */
	public static String getX509NotBefore(X509CertificateStructure x509Cert) {
		return certDateToGMT8(x509Cert.getStartDate().getDate());
	}

	/**
	 * 取得憑證有效迄日
	 * @param x509Cert
	 * @return
	 */
	public static String getX509NotAfter(X509CertificateStructure x509Cert) {
		return certDateToGMT8(x509Cert.getEndDate().getDate());
	}

	/**
	 * 取得憑證 SHA1 指紋, 大寫 Hex 字串
	 * @param x509Cert
	 * @return
	 */
	public static String getX509Finger(X509CertificateStructure x509Cert) {
		String ret = null;
		byte[] x509 = null;
		try {
			x509 = x509Cert.getEncoded();
			ret = new String(Hex.encode(sha1Hash(x509))).toUpperCase();
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * 取得 X509CertificateStructure 內之 RSA 公鑰值
	 * @param x509Cert
	 * @return RSAPublicKeyStructure, 得到Modules與指數
	 */
	public static RSAPublicKeyStructure getX509PublicKey(X509CertificateStructure x509Cert) {
		RSAPublicKeyStructure ret = null;
		try {
			ret = new RSAPublicKeyStructure((ASN1Sequence) x509Cert.getSubjectPublicKeyInfo().getPublicKey());
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * 以RSA Envelop包進DES/3DES Session Key, 目前預設為 3DES Algorithm
	 * @param certs
	 * @param desKey, 有key parity的des key字串byte[]
	 * @param iv, 8 bytes 的 iv
	 * @param cipherBytes, 要被包入的密文
	 * @param iAlgorithm, 0 : RSA+3DES, 1 : RSA+DES, 2 : RSA+3DES
	 * @return base64's pkcs7 string
	 */
	public static String pkcs7RsaEnvelop(X509CertificateObject[] certs, byte[] desKey, byte[] iv, byte[] cipherBytes, int iAlgorithm) {
		String ret = null;
		X509CertificateStructure x509 = null;
		RSAPublicKeyStructure pubKey = null;
		RSAKeyParameters rsaKey = null;
		IssuerAndSerialNumber issuerAndSerialNumber = null;
		RecipientIdentifier recipientIdentifier = null;
		AlgorithmIdentifier keyEncryptionAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, new DERNull());
		byte[] enced = null;
		KeyTransRecipientInfo keyRecipientInfo = null;
		RecipientInfo recipientInfo = null;
		ASN1Set recipientInfos = null;
		EncryptedContentInfo encryptedContentInfo = null;
		AlgorithmIdentifier contentEncryptionAlgorithm = null;
		EnvelopedData envelopedData = null;
		ContentInfo contentInfo = null;
		ASN1EncodableVector v = null;
		boolean hasError = false;
		int i;

		if (cipherBytes != null && cipherBytes.length != 0) {
			if (certs != null && certs.length != 0) {
				if (iv.length == 8) {
					v = new ASN1EncodableVector();
					// 1) Encrypt Session Key with RSA at every recipient
					for (i = 0; i < certs.length; i++) {
						// 1.1) X509 certificate declare
						x509 = certs[i].getX509CertificateStructure();
						// 1.2) X509 public key declare
						pubKey = getX509PublicKey(x509);
						rsaKey = new RSAKeyParameters(false, pubKey.getModulus(), pubKey.getPublicExponent());
						// 1.3) IssuerAndSerialNumber
						issuerAndSerialNumber = new IssuerAndSerialNumber(x509.getIssuer(), x509.getSerialNumber());
						// 1.4) RecipientIdentifier in RecipientInfo
						recipientIdentifier = new RecipientIdentifier(issuerAndSerialNumber);
						// 1.5) RSA Encrypt Session Key
						try {
							enced = CryptoMethod.rsaEncrypt(rsaKey, desKey);
						} catch (Exception e) {
							hasError = true;
							System.out.println("rsaEncrypt() : Exception - " + e.getMessage());
							break;
						}
						// 1.6) RecipientInfo with a RecipientIdentifier and a KeyEncryptionAlgorithmIdentifier and a encrypted session key
						keyRecipientInfo = new KeyTransRecipientInfo(recipientIdentifier, keyEncryptionAlgorithm, new DEROctetString(enced));
						// 1.7) RecipientInfo
						recipientInfo = new RecipientInfo(keyRecipientInfo);
						v.add(recipientInfo);
					}
					if (!hasError) {
						// 2) Assembly All RecipientInfos
						recipientInfos = new DERSet(v);
						// 3) Assembly Content Encryption Algorithm Identifier
						int algor = (iAlgorithm & 0x03);
						switch (algor) {
							case 1:
								contentEncryptionAlgorithm = new AlgorithmIdentifier(OIWObjectIdentifiers.desCBC, new DEROctetString(iv));
								break;
							default:
								contentEncryptionAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.des_EDE3_CBC, new DEROctetString(
										iv));
						}
						// 4) Assembly EncryptedContentInfo
						encryptedContentInfo = new EncryptedContentInfo(PKCSObjectIdentifiers.data, contentEncryptionAlgorithm,
								new DEROctetString(cipherBytes));
						// 5) create envelopedData
						envelopedData = new EnvelopedData(null, recipientInfos, encryptedContentInfo, null);
						// 6) create contentInfo
						contentInfo = new ContentInfo(PKCSObjectIdentifiers.envelopedData, envelopedData);
						// 7) return base64's pkcs7 string
						ret = CryptoMethod.base64Encode(contentInfo.getDEREncoded());
					}
				}
			}
		}
		return ret;
	}

	/**
	 * 以RSA PrivateKeyStructure 得到之RSA Private Key 脫開PKCS7包
	 * @param cipherBytes
	 * @param decryptCert
	 * @param decryptKey
	 * @return byte[], 明文
	 */
	public static byte[] pkcs7RsaDeEnvelop(byte[] cipherBytes, X509CertificateObject decryptCert, RSAKeyParameters decryptKey) {
		byte[] ret = null;
		byte[] encryptedKey = null;
		ASN1InputStream ais = null;
		ContentInfo p7Info = null;
		DEROctetString ocsString = null;
		DEROctetString ivString = null;
		DEROctetString encryptedContent = null;
		EnvelopedData envelopedData = null;
		X509CertificateStructure decryptCertX509 = null;
		IssuerAndSerialNumber decryptCertIAS = null;
		IssuerAndSerialNumber thisIAS = null;
		ASN1Set recipientInfos = null;
		KeyTransRecipientInfo keyRecipientInfo = null;
		RecipientIdentifier recipientIdentifier = null;
		RecipientInfo ri;
		boolean hasError = false;
		boolean done;
		int i;
		int recipientSize;
		byte[] encryptedBytes = null;
		byte[] desKey = null;
		byte[] IV = null;
		AlgorithmIdentifier contentEncryptionAlgorithm = null;

		if (cipherBytes != null && cipherBytes.length != 0 && decryptCert != null && decryptKey != null) {
			ais = new ASN1InputStream(cipherBytes);
			try {
				p7Info = new ContentInfo((ASN1Sequence) ais.readObject());
			} catch (Exception e) {
				System.out.println("ASN1InputStream.readObject() : Exception - " + e.getMessage());
				return ret;
			}

			if (!p7Info.getContentType().equals(PKCSObjectIdentifiers.envelopedData)) {
				System.out.println("解密失敗 - ContentType 不支援非 PKCSObjectIdentifiers.envelopedData 的內容");
			} else {
				envelopedData = EnvelopedData.getInstance(p7Info.getContent());
				recipientInfos = envelopedData.getRecipientInfos();
				recipientSize = recipientInfos.size();
				if (recipientSize == 0) {
					System.out.println("解密失敗 - 沒有 recipientInfo");
				} else {
					decryptCertX509 = decryptCert.getX509CertificateStructure();
					decryptCertIAS = new IssuerAndSerialNumber(decryptCertX509.getIssuer(), decryptCertX509.getSerialNumber());
					System.out.println("所選憑證序號 : 0x" + decryptCertIAS.getCertificateSerialNumber().getValue().toString(16));
					done = false;
					for (i = 0; i < recipientSize; i++) {
						ri = RecipientInfo.getInstance(recipientInfos.getObjectAt(i));
						keyRecipientInfo = (KeyTransRecipientInfo) ri.getInfo();
						recipientIdentifier = keyRecipientInfo.getRecipientIdentifier();
						thisIAS = (IssuerAndSerialNumber) recipientIdentifier.getId();
						System.out.println("PKCS7內容憑證序號 : 0x" + thisIAS.getCertificateSerialNumber().getValue().toString(16));
						if (decryptCertIAS.getCertificateSerialNumber().getValue().compareTo(thisIAS.getCertificateSerialNumber().getValue()) == 0) {
							System.out.println("IssuerAndSerialNumber相符, 執行 Session Key 解密");
							// Found
							ocsString = (DEROctetString) keyRecipientInfo.getEncryptedKey();
							encryptedKey = ocsString.getOctets();
							System.out.println("encryptedKey : " + CryptoMethod.hexEncode(encryptedKey));
							try {
								// RSA DeCrypt
								desKey = rsaDecrypt(decryptKey, encryptedKey);
								System.out.println("RSA解密正確");
								done = true;
								break;
							} catch (Exception e) {
								System.out.println("RSA解密錯誤");
							}
						} else {
							System.out.println("IssuerAndSerialNumber不符, 不是解密憑證");
						}
					}
					// error and then return
					if (!done) {
						return ret;
					}
					// Get Encrypted Bytes
					encryptedContent = (DEROctetString) envelopedData.getEncryptedContentInfo().getEncryptedContent();
					encryptedBytes = encryptedContent.getOctets();
					System.out.println("encryptedBytes : " + CryptoMethod.hexEncode(encryptedBytes));
					// Get IV
					ivString = (DEROctetString) envelopedData.getEncryptedContentInfo().getContentEncryptionAlgorithm().getParameters();
					IV = ivString.getOctets();
					System.out.println("IV : " + CryptoMethod.hexEncode(IV));
					// Check Content Encryption Algorithm
					contentEncryptionAlgorithm = envelopedData.getEncryptedContentInfo().getContentEncryptionAlgorithm();
					if (contentEncryptionAlgorithm.getObjectId().getId().compareTo(OIWObjectIdentifiers.desCBC.getId()) == 0) {
						// DES decrypt
						if (desKey.length != 8) {
							System.out.println("解密失敗 - EncryptedContentInfo 不支援的加解密演算法 : "
									+ contentEncryptionAlgorithm.getObjectId().getId());
							return ret;
						} else {
							try {
								ret = desCbcDecrypt(encryptedBytes, desKey, IV);
							} catch (Exception ex) {
								System.out.println("解密失敗 - CryptoMethod.desCbcDecrypt Exception : " + ex.getMessage());
								return ret;
							}
						}
					} else if (contentEncryptionAlgorithm.getObjectId().getId().compareTo(PKCSObjectIdentifiers.des_EDE3_CBC.getId()) == 0) {
						// 3DES decrypt
						if (desKey.length == 16 || desKey.length == 24) {
							try {
								ret = desEdeCbcDecrypt(encryptedBytes, desKey, IV);
							} catch (Exception ex) {
								System.out.println("解密失敗 - CryptoMethod.desCbcDecrypt Exception : " + ex.getMessage());
								return ret;
							}
						} else {
							System.out.println("解密失敗 - EncryptedContentInfo 不支援的加解密演算法 : "
									+ contentEncryptionAlgorithm.getObjectId().getId());
							return ret;
						}
					} else {
						System.out.println("解密失敗 - EncryptedContentInfo 不支援的加解密演算法 : "
								+ contentEncryptionAlgorithm.getObjectId().getId());
						return ret;
					}
					// only the length of the plaintext is logged
					System.out.println("ret length : " + (ret == null ? 0 : ret.length));
					return ret;
				}
			}
		}
		return ret;
	}
}
