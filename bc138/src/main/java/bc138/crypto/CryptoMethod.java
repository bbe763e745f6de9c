/*
 * Static helpers for a PKCS#7/CMS and RSA toolkit: hex and Base64 codecs, local file actions run
 * through AccessController.doPrivileged, RSA key generation, PKCS#1 signing and encryption, DES,
 * triple-DES and RC4 ciphers, hashing, certificate field extraction and date formatting.
 * pkcs7RsaSign and pkcs7RsaEnvelop assemble ASN.1 structures and return Base64 text, building on
 * the hash, rsaSign* and rsaEncrypt helpers. pkcs7RsaDeEnvelop reverses an envelope: it matches
 * the recipient serial number, RSA-decrypts the session key, then calls the DES or triple-DES CBC
 * decryptor. Every method is static and builds fresh engines per call, so no state is shared.
 */
package bc138.crypto;

import bc138.asn1.ASN1EncodableVector;
import bc138.asn1.ASN1InputStream;
import bc138.asn1.ASN1OctetString;
import bc138.asn1.ASN1Sequence;
import bc138.asn1.ASN1Set;
import bc138.asn1.DERBitString;
import bc138.asn1.DERIA5String;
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
import bc138.asn1.x509.AuthorityKeyIdentifier;
import bc138.asn1.x509.BasicConstraints;
import bc138.asn1.x509.CRLDistPoint;
import bc138.asn1.x509.DistributionPoint;
import bc138.asn1.x509.DistributionPointName;
import bc138.asn1.x509.GeneralName;
import bc138.asn1.x509.GeneralNames;
import bc138.asn1.x509.KeyUsage;
import bc138.asn1.x509.RSAPublicKeyStructure;
import bc138.asn1.x509.SubjectKeyIdentifier;
import bc138.asn1.x509.SubjectPublicKeyInfo;
import bc138.asn1.x509.TBSCertificateStructure;
import bc138.asn1.x509.Time;
import bc138.asn1.x509.X509CertificateStructure;
import bc138.asn1.x509.X509Extension;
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
import com.welnotix.util.PKCS1EncodingFixCard;
import com.welnotix.util.RSAEngineFixCard;
import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.AccessController;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;

public class CryptoMethod {
	public static String hexEncode(byte[] data) {
		return new String(Hex.encode(data));
	}

	public static byte[] hexDecode(String data) {
		return Hex.decode(data);
	}

	public static String hexDump(byte[] in) {
		return hexDump(in, in.length);
	}

	/**
	 * Formats rows of 32 bytes. Each row is a tab, uppercase hex pairs, " - " and an ASCII view in
	 * which bytes outside 32..126 show as ".". A len of zero or less dumps the whole array, and a
	 * len above in.length throws ArrayIndexOutOfBoundsException.
	 */
	public static String hexDump(byte[] in, int len) {
		char[] hexTable = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
		String retR = "";
		StringBuffer sb = new StringBuffer();
		int iLen = len;
		int step = 0;

		if (iLen <= 0)
			iLen = in.length;

		sb.append("\t");
		for (int i = 0; i < iLen; i++) {
			// A negative byte becomes a char at 0xFF80 or above. The nibble masks still pick out
			// the low byte, so byte -128 prints "80", and it fails the printable test.
			char ch = (char) in[i];
			sb.append(hexTable[((ch >> 4) & 0x0f)]);
			sb.append(hexTable[(ch & 0x0f)]);
			if ((ch >= 32) && (ch < 127))
				retR += Character.toString(ch);
			else
				retR += ".";

			step++;
			if ((step % 32) == 0) {
				sb.append(" - ");
				sb.append(retR);
				retR = "";
				sb.append("\n\t");
				step = 0;
			}
		}
		// A short final row is padded with two spaces per missing byte so its ASCII column lines
		// up: 40 bytes leave step 8 and 24 pads. Input that ends exactly on a 32-byte boundary has
		// no trailing row, and its output ends with a newline and a tab.
		if (step > 0) {
			for (int i = step; i < 32; i++)
				sb.append("  ");
			sb.append(" - ");
			sb.append(retR);
			sb.append("\n");
		}
		return sb.toString();
	}

	/**
	 * Returns one unbroken Base64 line when length is negative or not a multiple of 4; otherwise a
	 * CRLF follows each full chunk of length characters. Example: 100 characters with length 80
	 * give 80 characters, CRLF, then the last 20 with no CRLF. Exactly 160 characters give two
	 * chunks, each followed by CRLF.
	 */
	public static String base64Encode(byte[] data, int length) {
		String ret = "";
		String crlf = "\r\n";
		byte[] b64 = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// Null or empty input returns an empty string, not null.
		if ((data == null) || (data.length == 0))
			return ret;

		b64 = Base64.encode(data);
		if (length < 0) {
			ret = new String(b64);
			return ret;
		}
		if (length % 4 > 0) {
			ret = new String(b64);
			return ret;
		}
		for (int i = 0;; i = i + length) {
			if (i + length > b64.length) {
				baos.write(b64, i, b64.length - i);
				break;
			}
			baos.write(b64, i, length);
			baos.write(crlf.getBytes(), 0, crlf.length());
		}
		ret = baos.toString();
		return ret;
	}

	/**
	 * Wraps at 80 characters per line.
	 */
	public static String base64Encode(byte[] data) {
		return base64Encode(data, 80);
	}

	public static byte[] base64Decode(String data) {
		byte[] ret = null;

		// Null or empty input returns null.
		if ((data == null) || (data.length() == 0))
			return ret;

		// Strip the PEM header and footer markers
		if (data.startsWith("-----")) {
			// These four literals are removed only when the text starts with five dashes; none of
			// them contains a regular-expression special character.
			data = data.replaceAll("BEGIN ", "");
			data = data.replaceAll("END ", "");
			data = data.replaceAll("-----", "");
			data = data.replaceAll("CERTIFICATE", "");
		}

		// Line breaks and spaces are dropped so that wrapped output from base64Encode decodes
		// back.
		data = data.replaceAll("\r", "");
		data = data.replaceAll("\n", "");
		data = data.replaceAll(" ", "");
		ret = Base64.decode(data);
		return ret;
	}

	/**
	 * Runs the command action under AccessController.doPrivileged and returns its String result
	 * unchanged.
	 */
	public static String ExecuteCommandLine(String commandLine) {
		ExecuteCommandLine local = new ExecuteCommandLine(commandLine);
		return (String) AccessController.doPrivileged(local);
	}

	/**
	 * Each local* and path helper here wraps one action object and runs it through
	 * AccessController.doPrivileged, so the action runs with this class's own permissions rather
	 * than its callers'. Boolean results are unboxed, so an action returning null would throw
	 * NullPointerException.
	 */
	public static boolean localFileExist(String fileName) {
		LocalFileExistPrivilegedAction local = new LocalFileExistPrivilegedAction(fileName);
		return ((Boolean) AccessController.doPrivileged(local)).booleanValue();
	}

	/**
	 * Uses the same action class as localFileExist, passing the path name.
	 */
	public static boolean localPathExist(String pathName) {
		LocalFileExistPrivilegedAction local = new LocalFileExistPrivilegedAction(pathName);
		return ((Boolean) AccessController.doPrivileged(local)).booleanValue();
	}

	public static byte[] localFileRead(String fileName) {
		LocalFileReadPrivilegedAction local = new LocalFileReadPrivilegedAction(fileName);
		return (byte[]) AccessController.doPrivileged(local);
	}

	public static boolean localFileAppend(String fileName, byte[] data) {
		LocalFileAppendPrivilegedAction local = new LocalFileAppendPrivilegedAction(fileName, data);
		return ((Boolean) AccessController.doPrivileged(local)).booleanValue();
	}

	public static boolean localFileWrite(String fileName, byte[] data) {
		LocalFileWritePrivilegedAction local = new LocalFileWritePrivilegedAction(fileName, data);
		return ((Boolean) AccessController.doPrivileged(local)).booleanValue();
	}

	public static boolean localFileDelete(String fileName) {
		LocalFileDeletePrivilegedAction local = new LocalFileDeletePrivilegedAction(fileName);
		return ((Boolean) AccessController.doPrivileged(local)).booleanValue();
	}

	public static boolean localFileRename(String oldFileName, String newFileName) {
		LocalFileRenamePrivilegedAction local = new LocalFileRenamePrivilegedAction(oldFileName, newFileName);
		return ((Boolean) AccessController.doPrivileged(local)).booleanValue();
	}

	public static String localFileSelect(Frame parent, String title) {
		LocalFileSelectPrivilegedAction local = new LocalFileSelectPrivilegedAction(parent, title);
		return (String) AccessController.doPrivileged(local);
	}

	public static boolean localPathCreate(String pathName) {
		LocalPathCreatePrivilegedAction local = new LocalPathCreatePrivilegedAction(pathName);
		return ((Boolean) AccessController.doPrivileged(local)).booleanValue();
	}

	public static String localPathSelect(Frame parent, String title, String currentDir) {
		LocalPathSelectPrivilegedAction local = new LocalPathSelectPrivilegedAction(parent, title, currentDir);
		return (String) AccessController.doPrivileged(local);
	}

	public static String getCurrentPath() {
		LocalWorkingPathPrivilegedAction local = new LocalWorkingPathPrivilegedAction();
		return (String) AccessController.doPrivileged(local);
	}

	/**
	 * Generates an RSA key pair of keybits bits with public exponent 0x10001 (65537) and prime
	 * certainty 20, using a new SecureRandom per call.
	 */
	public static AsymmetricCipherKeyPair genRsaKeyPair(int keybits) {
		AsymmetricCipherKeyPair ret = null;
		RSAKeyGenerationParameters rsaKeyParam = null;
		RSAKeyPairGenerator rsaKeyGen = null;
		SecureRandom sr = new SecureRandom();

		rsaKeyParam = new RSAKeyGenerationParameters(new BigInteger("10001", 16), sr, keybits, 20);
		rsaKeyGen = new RSAKeyPairGenerator();
		rsaKeyGen.init(rsaKeyParam);
		ret = rsaKeyGen.generateKeyPair();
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
		// Returns null when plainText is null or empty, or when signing yields nothing. Otherwise
		// returns single-line Base64 of a DER ContentInfo of type signedData holding one digest
		// algorithm, the signer certificate, no CRLs and one SignerInfo. Example: flags 0x3000
		// picks MD5 digest OIDs, signs the DER attribute set and embeds the plaintext.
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
				// Bit 0x8000 stores signature-algorithm OIDs instead of plain digest OIDs, and bit
				// 0x1000 selects MD5 over SHA-1. The same choice is repeated for the SignerInfo
				// digestAlgorithm below, so both fields agree.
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
				// With 0x0400 the ContentInfo carries only the data type and no octet string,
				// giving a detached signature. The hash and the signature still cover plainText.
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
				// The signer certificate's structure fills the certificates set and also supplies
				// the issuer and serial number that identify the signer.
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
				// The attributes are always built and hashed, even when bit 0x2000 is off and they
				// are left out of the SignerInfo.
				atts.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_contentType, new DERSet(PKCSObjectIdentifiers.data)));
				// signingTime is the current time taken from the default Calendar.
				atts.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_signingTime, new DERSet(new Time(Calendar.getInstance().getTime()))));
				// Pauses 8 ms; an interruption is ignored.
				try {
					Thread.sleep(8);
				} catch (Exception e) {}
				byte[] msgHash = null;
				// messageDigest hashes plainText with the algorithm that bit 0x1000 also selects
				// for the signature.
				if ((flags & 0x1000) == 0x1000) {
					msgHash = md5Hash(plainText);
				} else {
					msgHash = sha1Hash(plainText);
				}
				atts.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_messageDigest, new DERSet(new DEROctetString(msgHash))));
				DERSet pkcs9 = null;
				// 需要內含 attribute 時, 必須把 attribute 也拿去簽, 而非原文.
				byte[] p9Bytes = null;
				// With 0x2000, the signature input is the DER of the whole attribute SET and pkcs9
				// goes into the SignerInfo. Without it, pkcs9 stays null, no signed attributes are
				// written and the raw plainText is signed.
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
				// rsaSignMd5 and rsaSignSha1 hash p9Bytes themselves. With attributes, the
				// signature therefore covers the hash of their DER, and the messageDigest
				// attribute ties that hash to plainText.
				if ((flags & 0x1000) == 0x1000) {
					signed = rsaSignMd5(p9Bytes, rsaPriKey);
				} else {
					signed = rsaSignSha1(p9Bytes, rsaPriKey);
				}
				// A null or empty signature from the helpers leaves ret null.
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
					// A length of -1 makes base64Encode return one line with no CRLF.
					ret = base64Encode(cInfo2.getDEREncoded(), -1);
				}
			}
		}
		return ret;

	}

	/**
	 * Hashes plainText with SHA-1, prepends the fixed 15-byte prefix to the 20-byte hash, and
	 * passes the 35-byte block to rsaEncrypt, whose PKCS#1 encoding pads it to the key size.
	 * pkcs7RsaSign passes the private key here. Any exception is printed and null is returned.
	 */
	public static byte[] rsaSignSha1(byte[] plainText, RSAKeyParameters rsaKey) {
		byte[] sha1Tag = { 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, (byte) 0x2B, (byte) 0x0E, (byte) 0x03, (byte) 0x02, (byte) 0x1A, 0x05, 0x00, 0x04, 0x14 };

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
	 * Same steps as rsaSignSha1 but with MD5: an 18-byte prefix plus the 16-byte hash gives a
	 * 34-byte block before RSA. Errors are printed and null is returned.
	 */
	public static byte[] rsaSignMd5(byte[] plainText, RSAKeyParameters rsaKey) {
		byte[] md5Tag = { 0x30, 0x20, 0x30, 0x0C, 0x06, 0x08, (byte) 0x2A, (byte) 0x86, (byte) 0x48, (byte) 0x86, (byte) 0xF7, (byte) 0x0D, 0x02, 0x05, 0x05, 0x00, 0x04, 0x10 };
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

	public static String pkcs7RsaEnvelop(X509CertificateObject[] certs, byte[] desKey, byte[] iv, byte[] cipherBytes, int iAlgorithm) {
		// Builds Base64 DER of a ContentInfo of type envelopedData, wrapped at 80 columns. Returns
		// null when cipherBytes or certs is null or empty, when iv is not 8 bytes, or when
		// encrypting desKey for any recipient throws. cipherBytes is stored as the encrypted
		// content exactly as given, so the caller encrypts it beforehand with desKey and iv under
		// the algorithm that iAlgorithm selects; pkcs7RsaDeEnvelop reverses this.
		String ret = null;
		byte[] enced = null;
		boolean hasError = false;
		if ((cipherBytes == null) || (cipherBytes.length == 0) || (certs == null) || (certs.length == 0))
			return ret;
		if (iv.length != 8) {
			return ret;
		}

		ASN1EncodableVector v = new ASN1EncodableVector();
		AlgorithmIdentifier keyEncryptionAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, new DERNull());
		// Each certificate becomes one key-transport recipient: its RSA public key encrypts the
		// same desKey, and its issuer and serial number identify it.
		for (int i = 0; i < certs.length; i++) {
			X509CertificateStructure x509 = certs[i].getX509CertificateStructure();

			RSAPublicKeyStructure pubKey = getX509PublicKey(x509);
			RSAKeyParameters rsaKey = new RSAKeyParameters(false, pubKey.getModulus(), pubKey.getPublicExponent());

			bc138.asn1.cms.IssuerAndSerialNumber issuerAndSerialNumber = new bc138.asn1.cms.IssuerAndSerialNumber(x509.getIssuer(), x509.getSerialNumber());
			RecipientIdentifier recipientIdentifier = new RecipientIdentifier(issuerAndSerialNumber);
			try {
				enced = rsaEncrypt(rsaKey, desKey);
			} catch (Exception e) {
				// The first failure stops the loop and the method returns null, so no partial
				// envelope is produced.
				hasError = true;
				System.out.println("rsaEncrypt() : Exception - " + e.getMessage());
				break;
			}
			KeyTransRecipientInfo keyRecipientInfo = new KeyTransRecipientInfo(recipientIdentifier, keyEncryptionAlgorithm, new DEROctetString(enced));
			RecipientInfo recipientInfo = new RecipientInfo(keyRecipientInfo);

			v.add(recipientInfo);
		}

		if (hasError) {
			return ret;
		}
		ASN1Set recipientInfos = new DERSet(v);

		EncryptedContentInfo encryptedContentInfo = null;
		AlgorithmIdentifier contentEncryptionAlgorithm = null;

		// Only the low two bits of iAlgorithm count. 1 selects DES-CBC, while 0, 2 and 3 select
		// triple-DES CBC: 5 & 3 = 1 gives DES, and 6 & 3 = 2 gives triple DES. The IV is stored as
		// the algorithm parameters.
		int algor = iAlgorithm & 0x3;
		switch (algor) {
		case 1:
			contentEncryptionAlgorithm = new AlgorithmIdentifier(OIWObjectIdentifiers.desCBC, new DEROctetString(iv));
			break;
		case 2:
		case 3:
		default:
			contentEncryptionAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.des_EDE3_CBC, new DEROctetString(iv));
		}

		encryptedContentInfo = new EncryptedContentInfo(PKCSObjectIdentifiers.data, contentEncryptionAlgorithm, new DEROctetString(cipherBytes));
		EnvelopedData envelopedData = new EnvelopedData(null, recipientInfos, encryptedContentInfo, null);
		ContentInfo contentInfo = new ContentInfo(PKCSObjectIdentifiers.envelopedData, envelopedData);
		// Wrapped at 80 characters with CRLF, unlike the single line that pkcs7RsaSign returns.
		ret = base64Encode(contentInfo.getDEREncoded());

		return ret;
	}

	public static byte[] pkcs7RsaDeEnvelop(byte[] cipherBytes, X509CertificateObject decryptCert, RSAKeyParameters decryptKey) {
		// Expects raw DER bytes, not Base64. Returns null on missing input, parse errors, a
		// content type other than envelopedData, no recipients, no recipient whose key decrypts,
		// or an unsupported algorithm or key length. Progress messages and hex of the keys and
		// plaintext are printed to standard output.
		byte[] ret = null;
		ASN1InputStream ais = null;
		ContentInfo p7Info = null;
		EnvelopedData envelopedData = null;
		boolean hasError = false;
		byte[] desKey = null;
		DEROctetString ocsString = null;

		if ((cipherBytes == null) || (cipherBytes.length == 0) || (decryptCert == null) || (decryptKey == null)) {
			return ret;
		}

		ais = new ASN1InputStream(cipherBytes);
		try {
			// A top-level object that is not a sequence, or unreadable input, ends here with null.
			p7Info = new ContentInfo((ASN1Sequence) ais.readObject());
		} catch (Exception e) {
			System.out.println("ASN1InputStream.readObject() : Exception - " + e.getMessage());
			return ret;
		}
		if (!p7Info.getContentType().equals(PKCSObjectIdentifiers.envelopedData)) {
			System.out.println("解密失敗 - ContentType 不支援非 PKCSObjectIdentifiers.envelopedData 的內容");
			return ret;
		}
		envelopedData = EnvelopedData.getInstance(p7Info.getContent());
		ASN1Set recipientInfos = envelopedData.getRecipientInfos();
		int recipientSize = recipientInfos.size();
		if (recipientSize == 0) {
			System.out.println("解密失敗 - 沒有 recipientInfo");
			return ret;
		}

		X509CertificateStructure decryptCertX509 = decryptCert.getX509CertificateStructure();
		IssuerAndSerialNumber decryptCertIAS = new IssuerAndSerialNumber(decryptCertX509.getIssuer(), decryptCertX509.getSerialNumber());
		System.out.println("所選憑證序號 : 0x" + decryptCertIAS.getCertificateSerialNumber().getValue().toString(16));
		boolean done = false;
		// Recipients are tried in order. Each is taken as a key-transport recipient identified by
		// issuer and serial number.
		for (int i = 0; i < recipientSize; i++) {
			RecipientInfo ri = RecipientInfo.getInstance(recipientInfos.getObjectAt(i));
			KeyTransRecipientInfo keyRecipientInfo = (KeyTransRecipientInfo) ri.getInfo();
			RecipientIdentifier recipientIdentifier = keyRecipientInfo.getRecipientIdentifier();
			IssuerAndSerialNumber thisIAS = IssuerAndSerialNumber.getInstance(recipientIdentifier.getId().getDERObject());
			System.out.println("PKCS7內容憑證序號 : 0x" + thisIAS.getCertificateSerialNumber().getValue().toString(16));
			// Only serial numbers are compared, not issuers. If RSA decryption throws for a match,
			// the loop moves on to the next recipient; the first success stops the search.
			if (decryptCertIAS.getCertificateSerialNumber().getValue().compareTo(thisIAS.getCertificateSerialNumber().getValue()) == 0) {
				System.out.println("IssuerAndSerialNumber相符, 執行 Session Key 解密");
				ocsString = (DEROctetString) keyRecipientInfo.getEncryptedKey();
				byte[] encryptedKey = ocsString.getOctets();
				System.out.println("encryptedKey : " + hexEncode(encryptedKey));
				try {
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

		if (!done) {
			return ret;
		}
		DEROctetString encryptedContent = (DEROctetString) envelopedData.getEncryptedContentInfo().getEncryptedContent();
		byte[] encryptedBytes = encryptedContent.getOctets();
		System.out.println("encryptedBytes : " + hexEncode(encryptedBytes));
		// The IV is read from the content algorithm's parameters as an octet string, matching what
		// pkcs7RsaEnvelop stores there.
		DEROctetString ivOct = (DEROctetString) envelopedData.getEncryptedContentInfo().getContentEncryptionAlgorithm().getParameters();
		byte[] IV = ivOct.getOctets();
		System.out.println("IV : " + hexEncode(IV));
		AlgorithmIdentifier contentEncryptionAlgorithm = envelopedData.getEncryptedContentInfo().getContentEncryptionAlgorithm();
		// Algorithms are compared by dotted OID string. DES-CBC needs an 8-byte session key and
		// triple-DES CBC a 16- or 24-byte one; any other key length or OID returns null.
		if (contentEncryptionAlgorithm.getObjectId().getId().compareTo(OIWObjectIdentifiers.desCBC.getId()) == 0) {
			if (desKey.length != 8) {
				System.out.println("解密失敗 - EncryptedContentInfo 不支援的加解密演算法 : " + contentEncryptionAlgorithm.getObjectId().getId());
				return ret;
			}
			try {
				ret = desCbcDecrypt(encryptedBytes, desKey, IV);
			} catch (Exception e) {
				System.out.println("解密失敗 - CryptoMethod.desCbcDecrypt Exception : " + e.getMessage());
				return ret;
			}
		} else if (contentEncryptionAlgorithm.getObjectId().getId().compareTo(PKCSObjectIdentifiers.des_EDE3_CBC.getId()) == 0) {
			if ((desKey.length != 16) && (desKey.length != 24)) {
				System.out.println("解密失敗 - EncryptedContentInfo 不支援的加解密演算法 : " + contentEncryptionAlgorithm.getObjectId().getId());
				return ret;
			}
			try {
				ret = desEdeCbcDecrypt(encryptedBytes, desKey, IV);
			} catch (Exception e) {
				System.out.println("解密失敗 - CryptoMethod.desCbcDecrypt Exception : " + e.getMessage());
				return ret;
			}
		} else {
			System.out.println("解密失敗 - EncryptedContentInfo 不支援的加解密演算法 : " + contentEncryptionAlgorithm.getObjectId().getId());
			return ret;
		}

		System.out.println("ret : " + hexEncode(ret));
		return ret;
	}

	public static byte[] pkcs1SignRsaBytes(byte[] plainText, RSAKeyParameters rsaPriKey, int flags) {
		byte[] ret = null;
		// flags 1 signs with SHA-1. flags 2 first takes the 16-byte MD5 of plainText and signs
		// that digest with rsaSignSha1, so the signature covers SHA-1 of the MD5 value. Every
		// other value, including 3, signs with MD5.
		switch (flags) {
		case 1:
			ret = rsaSignSha1(plainText, rsaPriKey);
			break;
		case 2:
			byte[] hashed = md5Hash(plainText);
			ret = rsaSignSha1(hashed, rsaPriKey);
			break;
		case 3:
		default:
			ret = rsaSignMd5(plainText, rsaPriKey);
		}
		return ret;
	}

	public static String pkcs1SignRsa(byte[] plainText, RSAKeyParameters rsaPriKey, int flags) {
		String ret = "";
		byte[] bytes = null;
		// Same flag mapping as pkcs1SignRsaBytes. The signature comes back as one Base64 line, or
		// as an empty string when signing returns null.
		switch (flags) {
		case 1:
			bytes = rsaSignSha1(plainText, rsaPriKey);
			break;
		case 2:
			byte[] hashed = md5Hash(plainText);
			bytes = rsaSignSha1(hashed, rsaPriKey);
			break;
		case 3:
		default:
			bytes = rsaSignMd5(plainText, rsaPriKey);
		}
		ret = base64Encode(bytes, -1);
		return ret;
	}

	/**
	 * Returns a new 20-byte SHA-1 digest; md5Hash below does the same with a 16-byte MD5 digest.
	 */
	public static byte[] sha1Hash(byte[] toHash) {
		Digest digest = new SHA1Digest();
		digest.reset();
		digest.update(toHash, 0, toHash.length);
		byte[] hash = new byte[digest.getDigestSize()];
		digest.doFinal(hash, 0);
		return hash;
	}

	public static byte[] md5Hash(byte[] toHash) {
		Digest digest = new MD5Digest();
		digest.reset();
		digest.update(toHash, 0, toHash.length);
		byte[] hash = new byte[digest.getDigestSize()];
		digest.doFinal(hash, 0);
		return hash;
	}

	/**
	 * A null IV means eight zero bytes.
	 */
	public static byte[] desCbcEncrypt(byte[] data, byte[] key)
			throws Exception {
		return desCbcEncrypt(data, key, null);
	}

	public static byte[] desCbcEncrypt(byte[] data, byte[] key, byte[] iv)
			throws Exception {
		// Encrypts with DES in CBC mode after appending 1 to 8 padding bytes, each holding the pad
		// count. The output is always a multiple of 8 and at least one byte longer than data. Null
		// data returns null.
		byte[] ret = null;
		byte[] IV = new byte[8];
		byte[] lastBlock = new byte[8];

		if (data == null) {
			return ret;
		}

		// 13 bytes give 8 - 5 = 3 pad bytes 03 03 03 and 16 bytes out. 16 bytes give a full extra
		// block of eight 08 bytes and 24 bytes out.
		int lastLen = 8 - data.length % 8;
		for (int j = 0; j < lastLen; j++) {
			lastBlock[j] = (byte) lastLen;
		}

		if (iv == null) {
			for (int j = 0; j < 8; j++) {
				IV[j] = 0;
			}
		} else {
			// Only the first 8 bytes of iv are used; a shorter iv throws
			// ArrayIndexOutOfBoundsException.
			for (int j = 0; j < 8; j++) {
				IV[j] = iv[j];
			}
		}

		ParametersWithIV desIV = new ParametersWithIV(new DESParameters(key), IV);
		// A plain BufferedBlockCipher adds no padding of its own. The data and the manual pad are
		// fed in sequence, and doFinal only flushes any block the cipher still holds.
		BufferedBlockCipher des = new BufferedBlockCipher(new CBCBlockCipher(new DESEngine()));

		des.init(true, desIV);
		ret = new byte[data.length + lastLen];
		int len = des.processBytes(data, 0, data.length, ret, 0);
		len += des.processBytes(lastBlock, 0, lastLen, ret, len);
		des.doFinal(ret, len);

		return ret;
	}

	public static byte[] desCbcDecrypt(byte[] data, byte[] key)
			throws Exception {
		return desCbcDecrypt(data, key, null);
	}

	public static byte[] desCbcDecrypt(byte[] data, byte[] key, byte[] iv)
			throws Exception {
		// Decrypts DES-CBC (zero IV when iv is null) and strips the trailing pad, whose count is
		// the last byte: a last byte of 3 drops three bytes, so 16 decrypted bytes return 13. A
		// last byte of 0 or above 8 returns null. data must be a multiple of 8 bytes, or the
		// cipher throws.
		byte[] ret = null;
		byte[] IV = new byte[8];
		byte[] deced = null;

		if (data == null) {
			return ret;
		}
		if (iv == null) {
			for (int j = 0; j < 8; j++) {
				IV[j] = 0;
			}
		} else {
			for (int j = 0; j < 8; j++) {
				IV[j] = iv[j];
			}
		}

		ParametersWithIV desIV = new ParametersWithIV(new DESParameters(key), IV);
		BufferedBlockCipher des = new BufferedBlockCipher(new CBCBlockCipher(new DESEngine()));
		des.init(false, desIV);
		// With no cipher padding, the output size equals the input length.
		deced = new byte[des.getOutputSize(data.length)];
		int len = des.processBytes(data, 0, data.length, deced, 0);
		des.doFinal(deced, len);
		int last = deced[(deced.length - 1)];
		if (last > 8) {
			return ret;
		}
		if (last == 0) {
			return ret;
		}
		ret = new byte[deced.length - last];
		System.arraycopy(deced, 0, ret, 0, deced.length - last);
		return ret;
	}

	public static byte[] desEdeCbcEncrypt(byte[] data, byte[] key)
			throws Exception {
		return desEdeCbcEncrypt(data, key, null);
	}

	public static byte[] desEdeCbcEncrypt(byte[] data, byte[] key, byte[] iv)
			throws Exception {
		// Same padding, IV handling and buffering as desCbcEncrypt, but with triple DES keyed
		// through DESedeParameters; pkcs7RsaDeEnvelop only passes 16- or 24-byte keys to the
		// decrypting counterpart.
		byte[] ret = null;
		byte[] IV = new byte[8];
		byte[] lastBlock = new byte[8];

		if (data == null) {
			return ret;
		}

		int lastLen = 8 - data.length % 8;
		for (int j = 0; j < lastLen; j++) {
			lastBlock[j] = (byte) lastLen;
		}

		if (iv == null) {
			for (int j = 0; j < 8; j++) {
				IV[j] = 0;
			}
		} else {
			for (int j = 0; j < 8; j++) {
				IV[j] = iv[j];
			}
		}

		ParametersWithIV desIV = new ParametersWithIV(new DESedeParameters(key), IV);
		BufferedBlockCipher des = new BufferedBlockCipher(new CBCBlockCipher(new DESedeEngine()));

		des.init(true, desIV);
		ret = new byte[data.length + lastLen];
		int len = des.processBytes(data, 0, data.length, ret, 0);
		len += des.processBytes(lastBlock, 0, lastLen, ret, len);
		des.doFinal(ret, len);

		return ret;
	}

	public static byte[] desEdeCbcDecrypt(byte[] data, byte[] key)
			throws Exception {
		return desEdeCbcDecrypt(data, key, null);
	}

	public static byte[] desEdeCbcDecrypt(byte[] data, byte[] key, byte[] iv)
			throws Exception {
		// Same pad stripping and null cases as desCbcDecrypt, using triple DES.
		byte[] ret = null;
		byte[] IV = new byte[8];
		byte[] deced = null;

		if (data == null) {
			return ret;
		}
		if (iv == null) {
			for (int j = 0; j < 8; j++) {
				IV[j] = 0;
			}
		} else {
			for (int j = 0; j < 8; j++) {
				IV[j] = iv[j];
			}
		}

		ParametersWithIV desIV = new ParametersWithIV(new DESedeParameters(key), IV);
		BufferedBlockCipher des = new BufferedBlockCipher(new CBCBlockCipher(new DESedeEngine()));
		des.init(false, desIV);
		deced = new byte[des.getOutputSize(data.length)];
		int len = des.processBytes(data, 0, data.length, deced, 0);
		des.doFinal(deced, len);
		int last = deced[(deced.length - 1)];
		if (last > 8) {
			return ret;
		}
		if (last == 0) {
			return ret;
		}
		ret = new byte[deced.length - last];
		System.arraycopy(deced, 0, ret, 0, deced.length - last);
		return ret;
	}

	public static byte[] rsaEncrypt(RSAKeyParameters rsaKey, byte[] toEnc)
			throws Exception {
		// PKCS#1 encoding pads toEnc before the raw RSA operation, so toEnc must be at most the
		// modulus length minus 11 bytes: 117 bytes for a 1024-bit key. pkcs7RsaEnvelop calls this
		// with a public key, and the rsaSign* helpers call it with the private key.
		byte[] ret = null;

		// 這邊需要使用 PKCS1Encoding 的 RSA 加密
		PKCS1Encoding eng = new PKCS1Encoding(new RSAEngine());

		eng.init(true, rsaKey);
		ret = eng.processBlock(toEnc, 0, toEnc.length);
		return ret;
	}

	public static byte[] rsaEncryptFixCard(RSAKeyParameters rsaKey, byte[] toEnc)
			throws Exception {
		// Same flow as rsaEncrypt, but with the FixCard encoding and engine classes in place of
		// PKCS1Encoding and RSAEngine.
		byte[] ret = null;
		PKCS1EncodingFixCard eng = new PKCS1EncodingFixCard(new RSAEngineFixCard());
		eng.init(true, rsaKey);
		ret = eng.processBlock(toEnc, 0, toEnc.length);
		return ret;
	}

	public static byte[] rsaDecrypt(RSAKeyParameters rsaKey, byte[] toDec)
			throws Exception {
		// Reverses rsaEncrypt: the private key decrypts, and the PKCS#1 padding is checked and
		// removed. A block whose padding does not decode throws, which pkcs7RsaDeEnvelop treats as
		// a failed recipient.
		byte[] ret = null;
		PKCS1Encoding eng = new PKCS1Encoding(new RSAEngine());
		eng.init(false, rsaKey);
		ret = eng.processBlock(toDec, 0, toDec.length);
		return ret;
	}

	public static byte[] rsaDecryptFixCard(RSAKeyParameters rsaKey, byte[] toDec)
			throws Exception {
		// Decryption counterpart of rsaEncryptFixCard.
		byte[] ret = null;
		PKCS1EncodingFixCard eng = new PKCS1EncodingFixCard(new RSAEngineFixCard());
		eng.init(false, rsaKey);
		ret = eng.processBlock(toDec, 0, toDec.length);
		return ret;
	}

	public static byte[] genSessionKey() {
		// Draws 24 random bytes, sets odd parity on every byte, and redraws while DESedeParameters
		// reports a weak key. The length matches a three-part triple-DES key.
		byte[] newKey = new byte[24];
		SecureRandom rand = new SecureRandom();
		do {
			rand.nextBytes(newKey);
			DESedeParameters.setOddParity(newKey);
		} while (DESedeParameters.isWeakKey(newKey, 0, newKey.length));

		return newKey;
	}

	/**
	 * Same as genSessionKey(), with a caller-chosen length that is used as given.
	 */
	public static byte[] genSessionKey(int length) {
		byte[] newKey = new byte[length];
		SecureRandom rand = new SecureRandom();
		do {
			rand.nextBytes(newKey);
			DESedeParameters.setOddParity(newKey);
		} while (DESedeParameters.isWeakKey(newKey, 0, newKey.length));

		return newKey;
	}

	public static RSAKeyParameters getRSAPubKey(byte[] data)
			throws Exception {
		// Parses DER of an RSA public key sequence (modulus, exponent) into public
		// RSAKeyParameters. Input that is not a sequence throws ClassCastException.
		RSAKeyParameters ret = null;
		ASN1InputStream ais = new ASN1InputStream(data);
		RSAPublicKeyStructure pubKS = new RSAPublicKeyStructure((ASN1Sequence) ais.readObject());
		return new RSAKeyParameters(false, pubKS.getModulus(), pubKS.getPublicExponent());
	}

	public static RSAKeyParameters getRSAPriKey(byte[] data)
			throws Exception {
		// Parses a DER RSA private key structure and returns CRT parameters, so the result also
		// carries the public exponent that getRSAPubKey(RSAKeyParameters) reads.
		RSAKeyParameters ret = null;
		ASN1InputStream ais = new ASN1InputStream(data);
		RSAPrivateKeyStructure priKS = new RSAPrivateKeyStructure((ASN1Sequence) ais.readObject());
		return new RSAPrivateCrtKeyParameters(priKS.getModulus(), priKS.getPublicExponent(), priKS.getPrivateExponent(), priKS.getPrime1(), priKS.getPrime2(), priKS.getExponent1(), priKS.getExponent2(), priKS.getCoefficient());
	}

	public static byte[] getRSAPubKey(RSAKeyParameters rsaKey)
			throws Exception {
		// For a private key, the public exponent is read through RSAPrivateCrtKeyParameters, so a
		// private key that is not CRT throws ClassCastException. A public key uses its own
		// exponent. The result is DER.
		RSAPublicKeyStructure pubKS = null;
		if (rsaKey.isPrivate()) {
			pubKS = new RSAPublicKeyStructure(rsaKey.getModulus(), ((RSAPrivateCrtKeyParameters) rsaKey).getPublicExponent());
		} else {
			pubKS = new RSAPublicKeyStructure(rsaKey.getModulus(), rsaKey.getExponent());
		}
		return pubKS.getEncoded();
	}

	public static byte[] getRSAPriKey(RSAKeyParameters rsaKey)
			throws Exception {
		// Returns DER of the private key structure for a private CRT key, and null for a public
		// key.
		byte[] ret = null;
		RSAPrivateKeyStructure priKS = null;
		if (rsaKey.isPrivate()) {
			RSAPrivateCrtKeyParameters rsaPri = (RSAPrivateCrtKeyParameters) rsaKey;
			priKS = new RSAPrivateKeyStructure(rsaPri.getModulus(), rsaPri.getPublicExponent(), rsaPri.getExponent(), rsaPri.getP(), rsaPri.getQ(), rsaPri.getDP(), rsaPri.getDQ(), rsaPri.getQInv());
			ret = priKS.getEncoded();
		}
		return ret;
	}

	private static String getDT(int i) {
		// Left-pads one-digit numbers with a zero: 7 gives "07", 12 stays "12", and a four-digit
		// year passes through.
		String ret = "0";
		String out = Integer.toString(i);
		if (out.length() == 1) {
			ret = ret + out;
		} else {
			ret = out;
		}
		return ret;
	}

	public static void showDateTimeMessage(String msg) {
		System.out.println(getCurrentDateTime() + " - " + msg);
	}

	public static String getCurrentDateTime() {
		// Current time in the GMT+8 zone as 14 digits, yyyyMMddHHmmss.
		String ret = null;
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
		return getDateTimeStr(now);
	}

	/**
	 * Calendar field numbers 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH. MONTH counts from 0,
	 * hence the +1, so January gives "01".
	 */
	public static String getDateTimeYYYYMMDD(Calendar dt) {
		String ret = getDT(dt.get(1));
		ret = ret + getDT(dt.get(2) + 1);
		ret = ret + getDT(dt.get(5));
		return ret;
	}

	/**
	 * Fields 11, 12 and 13 are HOUR_OF_DAY, MINUTE and SECOND, so 9 p.m. gives "21".
	 */
	public static String getDateTimeHHNNSS(Calendar dt) {
		String ret = getDT(dt.get(11));
		ret = ret + getDT(dt.get(12));
		ret = ret + getDT(dt.get(13));
		return ret;
	}

	/**
	 * Concatenates the two forms above into yyyyMMddHHmmss in the Calendar's own time zone.
	 */
	public static String getDateTimeStr(Calendar dt) {
		String ret = getDT(dt.get(1));
		ret = ret + getDT(dt.get(2) + 1);
		ret = ret + getDT(dt.get(5));
		ret = ret + getDT(dt.get(11));
		ret = ret + getDT(dt.get(12));
		ret = ret + getDT(dt.get(13));
		return ret;
	}

	public static String certDateToGMT8(String certDate) {
		// 憑證時間為 UTC
		Calendar cc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Reads yyyyMMddHHmmss from the string. substring(12) takes everything after the minutes,
		// so trailing characters beyond the seconds make parseInt throw. Milliseconds keep their
		// current value.
		cc.set(1, Integer.parseInt(certDate.substring(0, 4)));
		cc.set(2, Integer.parseInt(certDate.substring(4, 6)) - 1);
		cc.set(5, Integer.parseInt(certDate.substring(6, 8)));
		cc.set(11, Integer.parseInt(certDate.substring(8, 10)));
		cc.set(12, Integer.parseInt(certDate.substring(10, 12)));
		cc.set(13, Integer.parseInt(certDate.substring(12)));

		// 小時也做一下時區轉換的動作
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
		// The same instant is read again in GMT+8: UTC hour 20 prints as hour 04 of the next day.
		now.setTime(cc.getTime());
		return getDateTimeStr(now);
	}

	public static Calendar getCertCalendar(String certDate) {
		// Parses the same 14-digit form as certDateToGMT8 but in the JVM default time zone, with
		// no conversion. Milliseconds stay at their current value.
		Calendar cc = Calendar.getInstance();
		cc.set(1, Integer.parseInt(certDate.substring(0, 4)));
		cc.set(2, Integer.parseInt(certDate.substring(4, 6)) - 1);
		cc.set(5, Integer.parseInt(certDate.substring(6, 8)));
		cc.set(11, Integer.parseInt(certDate.substring(8, 10)));
		cc.set(12, Integer.parseInt(certDate.substring(10, 12)));
		cc.set(13, Integer.parseInt(certDate.substring(12)));
		return cc;
	}

	public static long calculateDays(Calendar dateEarly, Calendar dateLater) {
		// Divides the millisecond difference by one day using integer division, which truncates
		// toward zero: 36 hours gives 1, and a dateLater before dateEarly gives a negative count.
		return (dateLater.getTimeInMillis() - dateEarly.getTimeInMillis()) / 86400000L;
	}

	/**
	 * Same truncating division, here by an hour; the next two methods divide by a minute and a
	 * second.
	 */
	public static long calculateHours(Calendar dateEarly, Calendar dateLater) {
		return (dateLater.getTimeInMillis() - dateEarly.getTimeInMillis()) / 3600000L;
	}

	public static long calculateMinutes(Calendar dateEarly, Calendar dateLater) {
		return (dateLater.getTimeInMillis() - dateEarly.getTimeInMillis()) / 60000L;
	}

	public static long calculateSeconds(Calendar dateEarly, Calendar dateLater) {
		return (dateLater.getTimeInMillis() - dateEarly.getTimeInMillis()) / 1000L;
	}

	public static X509CertificateStructure[] getP7bCerts(byte[] p7bDer)
			throws Exception {
		// Accepts DER or Base64 text. A first byte of 48 (0x30, the DER SEQUENCE tag) is parsed
		// directly; anything else goes through base64Decode first, which also strips PEM markers.
		// Returns null for null input or for content that is not signedData; otherwise every
		// certificate in the set, in stored order.
		X509CertificateStructure[] ret = null;
		if (p7bDer == null)
			return ret;

		ASN1InputStream ais = null;
		if (p7bDer[0] == 48)
			ais = new ASN1InputStream(p7bDer);
		else {
			ais = new ASN1InputStream(base64Decode(new String(p7bDer)));
		}
		ContentInfo p7bContent = new ContentInfo((ASN1Sequence) ais.readObject());
		if (!p7bContent.getContentType().equals(PKCSObjectIdentifiers.signedData)) {
			return ret;
		}
		SignedData p7b = SignedData.getInstance(p7bContent.getContent());
		int certs = p7b.getCertificates().size();
		ret = new X509CertificateStructure[certs];
		for (int i = 0; i < certs; i++) {
			ret[i] = X509CertificateStructure.getInstance(p7b.getCertificates().getObjectAt(i));
		}

		return ret;
	}

	public static X509CertificateStructure getX509Cert(byte[] x509der)
			throws Exception {
		// Same DER-or-Base64 detection as getP7bCerts; null input returns null.
		X509CertificateStructure ret = null;
		ASN1InputStream ais = null;
		if (x509der == null)
			return ret;
		if (x509der[0] == 48) {
			ais = new ASN1InputStream(x509der);
		} else {
			byte[] der = base64Decode(new String(x509der));
			ais = new ASN1InputStream(der);
		}
		return new X509CertificateStructure((ASN1Sequence) ais.readObject());
	}

	public static String getX509Serial(X509CertificateStructure x509Cert) {
		// Uppercase hex of the positive serial with no leading zeros; getX509Serial_10 gives the
		// decimal form.
		return x509Cert.getTBSCertificate().getSerialNumber().getPositiveValue().toString(16).toUpperCase();
	}

	public static String getX509Serial_10(X509CertificateStructure x509Cert) {
		return x509Cert.getTBSCertificate().getSerialNumber().getPositiveValue().toString(10);
	}

	public static String getX509CN(X509CertificateStructure x509Cert) {
		String ret = null;
		// getValues returns a Vector whose toString is bracketed, so the brackets are removed.
		// Several CNs come out comma-separated, and none gives an empty string.
		ret = x509Cert.getSubject().getValues(X509Name.CN).toString();
		if (ret.startsWith("["))
			ret = ret.substring(1, ret.length() - 1);
		return ret;
	}

	public static String getX509Subject(X509CertificateStructure x509Cert) {
		return x509Cert.getSubject().toString();
	}

	public static String getX509Issuer(X509CertificateStructure x509Cert) {
		return x509Cert.getIssuer().toString();
	}

	public static String getX509NotBefore(X509CertificateStructure x509Cert) {
		// Takes the first 14 characters of the certificate time and converts them from UTC to
		// GMT+8 as yyyyMMddHHmmss.
		return certDateToGMT8(x509Cert.getStartDate().getTime().substring(0, 14));
	}

	public static String getX509NotAfter(X509CertificateStructure x509Cert) {
		return certDateToGMT8(x509Cert.getEndDate().getTime().substring(0, 14));
	}

	public static String getX509Finger(X509CertificateStructure x509Cert) {
		// SHA-1 of the full DER certificate as 40 uppercase hex characters; null if encoding
		// throws.
		String ret = null;
		try {
			byte[] x509 = x509Cert.getEncoded();
			ret = new String(Hex.encode(sha1Hash(x509))).toUpperCase();
		} catch (Exception e) {
		}
		return ret;
	}

	public static DERBitString getX509KeyUsage(X509CertificateStructure x509Cert) {
		// Only version 3 certificates are searched. Every extension value is opened as a stream
		// but only the KeyUsage one is parsed; a parse failure or an absent extension leaves null.
		DERBitString ret = null;
		TBSCertificateStructure tbsCert = x509Cert.getTBSCertificate();
		if (tbsCert.getVersion() == 3) {
			X509Extensions ext = tbsCert.getExtensions();
			if (ext != null) {
				Enumeration en = ext.oids();
				while (en.hasMoreElements()) {
					DERObjectIdentifier oid = (DERObjectIdentifier) en.nextElement();
					X509Extension extVal = ext.getExtension(oid);
					ASN1OctetString oct = extVal.getValue();
					ASN1InputStream extIn = new ASN1InputStream(new ByteArrayInputStream(oct.getOctets()));
					if (oid.equals(X509Extensions.KeyUsage))
						try {
							ret = KeyUsage.getInstance(extIn.readObject());
						} catch (Exception e) {
						}
				}
				return ret;
			}

		}

		return ret;
	}

	/**
	 * Raw bytes of the key usage bit string, or null when it is absent.
	 */
	public static byte[] getX509KeyUsageBytes(X509CertificateStructure x509Cert) {
		byte[] ret = null;
		DERBitString bitstr = getX509KeyUsage(x509Cert);
		if (bitstr != null) {
			ret = bitstr.getBytes();
		}
		return ret;
	}

	public static byte[] getX509KeyModulus(X509CertificateStructure cert) {
		// BigInteger.toByteArray prepends a zero sign byte when the modulus's top bit is set. A
		// 1024-bit modulus gives 129 bytes, and 129 % 64 = 1, so the zero is dropped to leave 128.
		// An array whose length is already a multiple of 64 is kept as is.
		byte[] ret = null;
		byte[] tmp = null;
		RSAPublicKeyStructure pubKey = getX509PublicKey(cert);
		ret = pubKey.getModulus().toByteArray();
		if ((ret[0] == 0) && ((ret.length % 64) > 0)) {
			int len = ret.length;
			tmp = new byte[len];
			System.arraycopy(ret, 0, tmp, 0, len);
			ret = new byte[len - 1];
			System.arraycopy(tmp, 1, ret, 0, len - 1);
		}
		return ret;
	}

	public static String getExtensionsCrlDistributionPoint(X509Extensions exts) {
		// Returns the first name of the first distribution point in the first CRL distribution
		// points extension, or an empty string. GeneralName tags 1, 2 and 6 are read as IA5
		// strings, tag 4 as an X509Name, and any other tag through toString. Parse errors are
		// printed and leave the empty string; the search ends after that extension.
		String ret = "";
		CRLDistPoint dp = null;
		DistributionPoint[] dps = null;
		DistributionPointName dpn = null;
		GeneralNames names = null;
		GeneralName[] name = null;

		if (exts != null) {
			Enumeration en = exts.oids();
			while (en.hasMoreElements()) {
				DERObjectIdentifier oid = (DERObjectIdentifier) en.nextElement();
				X509Extension extVal = exts.getExtension(oid);
				ASN1OctetString oct = extVal.getValue();
				ASN1InputStream extIn = new ASN1InputStream(new ByteArrayInputStream(oct.getOctets()));
				if (oid.equals(X509Extensions.CRLDistributionPoints)) {
					try {
						dp = CRLDistPoint.getInstance(extIn.readObject());

						dps = dp.getDistributionPoints();
						dpn = dps[0].getDistributionPoint();
						names = GeneralNames.getInstance(dpn.getName());
						name = names.getNames();
						switch (name[0].getTagNo()) {
						case 1:
						case 2:
						case 6:
							ret = DERIA5String.getInstance(name[0].getName()).getString();
							break;
						case 4:
							ret = X509Name.getInstance(name[0].getName()).toString();
							break;
						case 3:
						case 5:
						default:
							ret = name[0].getName().toString();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
			}
		}
		return ret;
	}

	public static String getX509CrlDistributionPoint(
			X509CertificateStructure x509Cert) {
		// Only version 3 certificates are searched; others give an empty string.
		String ret = "";
		TBSCertificateStructure tbsCert = x509Cert.getTBSCertificate();
		if (tbsCert.getVersion() == 3) {
			ret = getExtensionsCrlDistributionPoint(tbsCert.getExtensions());
		}
		return ret;
	}

	public static String getExtensionsAuthorityKeyIdentifier(X509Extensions exts) {
		// Uppercase hex of the authority key identifier, or an empty string when exts is null, the
		// extension is absent or parsing fails.
		String ret = "";
		if (exts != null) {
			Enumeration en = exts.oids();
			while (en.hasMoreElements()) {
				DERObjectIdentifier oid = (DERObjectIdentifier) en.nextElement();
				X509Extension extVal = exts.getExtension(oid);
				ASN1OctetString oct = extVal.getValue();
				ASN1InputStream extIn = new ASN1InputStream(new ByteArrayInputStream(oct.getOctets()));
				if (oid.equals(X509Extensions.AuthorityKeyIdentifier))
					try {
						AuthorityKeyIdentifier aki = AuthorityKeyIdentifier.getInstance(extIn.readObject());
						ret = hexEncode(aki.getKeyIdentifier()).toUpperCase();
					} catch (Exception e) {
					}
			}
			return ret;
		}

		return ret;
	}

	public static String getExtensionsSubjectKeyIdentifier(X509Extensions exts) {
		// Same as getExtensionsAuthorityKeyIdentifier, for the subject key identifier extension.
		String ret = "";
		if (exts != null) {
			Enumeration en = exts.oids();
			while (en.hasMoreElements()) {
				DERObjectIdentifier oid = (DERObjectIdentifier) en.nextElement();
				X509Extension extVal = exts.getExtension(oid);
				ASN1OctetString oct = extVal.getValue();
				ASN1InputStream extIn = new ASN1InputStream(new ByteArrayInputStream(oct.getOctets()));
				if (oid.equals(X509Extensions.SubjectKeyIdentifier))
					try {
						SubjectKeyIdentifier ski = SubjectKeyIdentifier.getInstance(extIn.readObject());
						ret = hexEncode(ski.getKeyIdentifier()).toUpperCase();
					} catch (Exception e) {
					}
			}
			return ret;
		}

		return ret;
	}

	public static String getX509SubjectKeyIdentifier(
			X509CertificateStructure x509Cert) {
		// Certificates below version 3 give an empty string, as in getX509AuthorityKeyIdentifier.
		String ret = "";
		TBSCertificateStructure tbsCert = x509Cert.getTBSCertificate();
		if (tbsCert.getVersion() == 3)
			ret = getExtensionsSubjectKeyIdentifier(tbsCert.getExtensions());
		return ret;
	}

	public static String getX509AuthorityKeyIdentifier(
			X509CertificateStructure x509Cert) {
		String ret = "";
		TBSCertificateStructure tbsCert = x509Cert.getTBSCertificate();
		if (tbsCert.getVersion() == 3) {
			ret = getExtensionsAuthorityKeyIdentifier(tbsCert.getExtensions());
		}
		return ret;
	}

	public static RSAPublicKeyStructure getX509PublicKey(
			X509CertificateStructure x509Cert) {
		// Reads the subject public key as an RSA modulus-and-exponent sequence; a non-RSA key or a
		// parse error gives null.
		RSAPublicKeyStructure ret = null;
		try {
			ret = new RSAPublicKeyStructure((ASN1Sequence) x509Cert.getSubjectPublicKeyInfo().getPublicKey());
		} catch (Exception e) {
		}
		return ret;
	}

	public static PublicKey getJcePublicKey(X509CertificateStructure x509Cert) {
		// Encodes the structure again and parses it into a JCE certificate object to obtain a
		// java.security.PublicKey; null on any error.
		PublicKey ret = null;
		X509CertificateObject x509 = null;
		try {
			x509 = X509CertificateObject.getInstance(x509Cert.getEncoded());
			ret = x509.getPublicKey();
		} catch (Exception e) {
		}
		return ret;
	}

	public static boolean checkIsRootCert(X509CertificateStructure cert) {
		// Treats a certificate as a root when its issuer and subject names print as the same
		// string; no signature is checked.
		boolean ret = false;
		if (cert == null)
			return ret;
		if (cert.getIssuer().toString()
				.compareTo(cert.getSubject().toString()) == 0) {
			ret = true;
		}
		return ret;
	}

	public static boolean checkIsCACert(X509CertificateStructure cert) {
		// True for a self-issued certificate; otherwise true when key usage sets bit 5
		// (keyCertSign) or bit 6 (cRLSign) in the JCE boolean array. Basic constraints are not
		// consulted, and a certificate without key usage is false. Null or unparsable input gives
		// false.
		boolean ret = false;
		boolean[] ku = null;
		X509Certificate x509 = null;
		if (cert == null) {
			return ret;
		}
		try {
			x509 = new X509CertificateObject(cert);
		} catch (CertificateParsingException e) {
			return ret;
		}
		if (cert.getIssuer().toString()
				.compareTo(cert.getSubject().toString()) == 0) {
			ret = true;
		} else {
			ku = x509.getKeyUsage();
			if ((ku != null) && (ku[5] || ku[6])) {
				ret = true;
			}
		}
		return ret;
	}

	public static boolean verifyCert(X509CertificateStructure x509Cert, X509CertificateStructure caCert) {
		// True only when x509Cert's signature verifies under caCert's public key. Any exception,
		// including a signature mismatch, gives false. Validity dates are not checked.
		boolean ret = false;
		PublicKey caKey = null;
		X509CertificateObject ca = null;
		X509CertificateObject x509 = null;
		try {
			ca = X509CertificateObject.getInstance(caCert.getEncoded());
			caKey = ca.getPublicKey();
			x509 = X509CertificateObject.getInstance(x509Cert.getEncoded());
			x509.verify(caKey);
			ret = true;
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * 以發行 CA 憑證驗證 CRL 簽章
	 */
	public static boolean verifyCrl(byte[] crlData, X509CertificateStructure caCert) {
		// Parses crlData with the JCA X.509 CertificateFactory and verifies it with caCert's
		// public key; any failure gives false.
		boolean ret = false;
		try {
			PublicKey caKey = X509CertificateObject.getInstance(caCert.getEncoded()).getPublicKey();
			((java.security.cert.X509CRL) java.security.cert.CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(crlData))).verify(caKey);
			ret = true;
		} catch (Exception e) {
		}
		return ret;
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
	 * 把 SignedData 內的 X509CertificateObject 取出, [0] 為使用者憑證, 其後為 CA 憑證
	 * @param chain
	 * @return
	 */
	public static X509CertificateObject[] getX509CertificateObjectsFromPkcs7(byte[] chain) {
		// Parse or content-type failures return null. Each certificate is then sorted by whether
		// it looks like a CA.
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
			// getBasicConstraints returns -1 for a non-CA certificate, so any value of 0 or more
			// marks a CA. Failing that, a self-issued certificate also counts as a CA.
			bc = x509.getBasicConstraints();
			if (bc >= 0) {
				isCA = true;
			} else {
				if (x509.getIssuerDN().equals(x509.getSubjectDN())) {
					isCA = true;
				}
			}
			try {
				// CAs fill slots 1 upward in set order, and any other certificate overwrites slot
				// 0, so the last non-CA wins. Three certificates with one end entity give [EE, CA,
				// CA]. Three CAs grow the array to four with slot 0 null. Two end entities and one
				// CA give [EE2, CA, null].
				if (isCA) {
					// ret[0] 保留給 EE 憑證, 沒有 EE 憑證時陣列多留一格
					if (caStep == ret.length)
						ret = java.util.Arrays.copyOf(ret, caStep + 1);
					ret[caStep] = new X509CertificateObject(X509CertificateStructure.getInstance(p7.getCertificates().getObjectAt(i)));
					caStep++;
				} else {
					ret[0] = new X509CertificateObject(X509CertificateStructure.getInstance(p7.getCertificates().getObjectAt(i)));
				}
			} catch (Exception e) { 
				// Any parse failure discards the whole result.
				return null; 
			}
		}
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
		// Builds a PKCS#10 request with a CN-only subject, the public key as an RSA
		// SubjectPublicKeyInfo and an empty attribute set. The DER of the request info is signed
		// with rsaSignSha1. The request is returned as Base64 wrapped at 80 columns, with no
		// header lines; any failure yields an empty string.
		String ret = "";
		Hashtable attrs = new Hashtable();
		X509Name subject = null;
		RSAKeyParameters rsaPriParam = null;
		// The algorithm identifiers are built from dotted OID strings with null parameters. The
		// request uses RSA_ALG for the key and RSAWITHSHA1_ALG for the signature.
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
			// DEROutputStream.writeObject encodes reqInfo, and exactly those bytes are what
			// rsaSignSha1 signs.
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
		// Issues a certificate whose issuer and subject are the same CN, with serial 1 and
		// SHA1WithRSA. notBefore and notAfter are both set to the current instant, and a
		// non-critical basic constraints extension marks it as not a CA. If generation throws, the
		// message is printed and null is returned.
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
			ret = certSelfSign.generateX509Certificate(issuerPrikey);
		} catch (Exception e) {
			System.out.println("Self Sign cause Exception. - " + e.getMessage());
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
		// Same pattern as rsaSignSha1 with SHA-256: a 19-byte prefix and the 32-byte hash form a
		// 51-byte block for rsaEncrypt. Errors are printed and null is returned.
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
	 * 把 String 轉成 byte[24]
	 * @param str
	 * @return
	 */
	public static byte[] hashTo24(String str) {
		// The string is turned into bytes with the platform default charset.
		return hashTo24(str.getBytes());
	}

	/**
	 * 把 byte[] 轉成 byte[24]
	 * @param data
	 * @return
	 */
	public static byte[] hashTo24(byte[] data) {
		// Builds 24 bytes from two chained SHA-1 digests. Bytes 4 to 15 of SHA-1(data) fill
		// ret[0..11], then bytes 4 to 15 of SHA-1 of that digest fill ret[12..23]. Null or empty
		// data returns null.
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
		// The output has the same length as data; null data or key returns null. RC4 XORs a
		// keystream, so rc4Decrypt with the same key restores the input.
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
	 * 憑證的時間轉yyyyMMddHHnnss
	 * @param certDate
	 * @return
	 */
	public static String certDateToGMT8(Date certDate) {
		// Formats the instant in the JVM default time zone as yyyyMMddHHmmss, unlike the String
		// overload, which converts to GMT+8.
		Calendar cc = Calendar.getInstance();
		cc.setTime(certDate);
		return getDateTimeStr(cc);
	}}
