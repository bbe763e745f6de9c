/*
 * Runs the library end to end against the JDK: a socket server that changes a PFX password,
 * CertRule's rule lookup, certificate requests and self-signed certificates, PKCS#7 signing and
 * enveloping, hashes and RC4. One RSA key pair and its self-signed certificate are made once
 * before all tests and shared by them. pfx() wraps both in a PKCS#12 file as a caller would hold
 * it, and opens() checks whether a password still unlocks that file. Where possible, the library's
 * output is checked with JDK classes, so the two implementations must agree.
 */
package com.welnotix;

import static org.junit.Assert.*;

import bc138.asn1.ASN1InputStream;
import bc138.asn1.ASN1Sequence;
import bc138.asn1.pkcs.CertificationRequest;
import bc138.crypto.AsymmetricCipherKeyPair;
import bc138.crypto.CryptoMethod;
import bc138.crypto.params.RSAKeyParameters;
import bc138.crypto.params.RSAPrivateCrtKeyParameters;
import bc138.jce.X509CertificateObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Collection;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

public class PfxLibraryTest {

	/**
	 * Set once in makeKeys; every test reads these fields and none changes them.
	 */
	static AsymmetricCipherKeyPair keyPair;
	static X509CertificateObject selfSigned;

	@BeforeClass
	public static void makeKeys() {
		keyPair = CryptoMethod.genRsaKeyPair(1024);
		selfSigned = CryptoMethod.genSelfSign("PFX Owner", keyPair);
	}

	/** A PFX holding the key pair and its self-signed certificate, as a caller of the library has it. */
	static byte[] pfx(char[] password) throws Exception {
		// The JDK cannot take the library's key object, so its CRT components are copied one by
		// one into an RSAPrivateCrtKeySpec.
		RSAPrivateCrtKeyParameters k = (RSAPrivateCrtKeyParameters) keyPair.getPrivate();
		PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(k.getModulus(), k.getPublicExponent(),
				k.getExponent(), k.getP(), k.getQ(), k.getDP(), k.getDQ(), k.getQInv()));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// Loading with nulls gives an empty store, which setKeyEntry needs first.
		ks.load(null, null);
		// The same password protects both the key entry and the whole store.
		ks.setKeyEntry("owner", key, password, new Certificate[] { selfSigned });
		File f = File.createTempFile("owner", ".pfx");
		try (java.io.FileOutputStream fos = new java.io.FileOutputStream(f)) {
			// The store is written to a temp file and read back, so the caller gets the PKCS#12
			// bytes.
			ks.store(fos, password);
		}
		return Files.readAllBytes(f.toPath());
	}

	static boolean opens(File file, String password) {
		try (FileInputStream fis = new FileInputStream(file)) {
			KeyStore.getInstance("PKCS12").load(fis, password.toCharArray());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void socketServerChangesPfxPasswordAndRefusesWrongOne() throws Exception {
		File dir = Files.createTempDirectory("pfx").toFile();
		File pfxFile = new File(dir, "owner.pfx");
		Files.write(pfxFile.toPath(), pfx("oldpass1".toCharArray()));
		int port;
		// Binding port 0 lets the OS pick a free port; the socket closes at once so that
		// SocketServer can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Thread server = new Thread(new SocketServer(port, dir.getPath(), pfxFile.getPath(), "stored"));
		// A daemon thread, so the endless server loop does not keep the JVM alive after the tests.
		server.setDaemon(true);
		server.start();

		// Command 0 answers with the folder, the PFX path, the stored text and the port, joined by
		// "||".
		assertEquals(dir.getPath() + "||" + pfxFile.getPath() + "||stored||" + port, new SocketClient(port).communicate("0"));

		// Command 1 carries the folder, the PFX path, then the new password before the old one,
		// each passed through PfxExample.protocolPassword; here the old one is wrong.
		String wrong = new SocketClient(port).communicate("1||" + dir.getPath() + "||" + pfxFile.getPath() + "||"
				+ PfxExample.protocolPassword("newpass2") + "||" + PfxExample.protocolPassword("notthis1"));
		assertTrue(wrong, wrong.startsWith("5208||"));
		// The refused change must leave the file under its old password.
		assertTrue(opens(pfxFile, "oldpass1"));

		String newPass = PfxExample.protocolPassword("newpass2");
		String done = new SocketClient(port).communicate("1||" + dir.getPath() + "||" + pfxFile.getPath() + "||"
				+ newPass + "||" + PfxExample.protocolPassword("oldpass1"));
		// On success the reply starts with 0 and echoes the encoded new password and the port.
		assertEquals("0||" + dir.getPath() + "||" + pfxFile.getPath() + "||" + newPass + "||" + port, done);
		assertTrue(opens(pfxFile, "newpass2"));
		assertFalse(opens(pfxFile, "oldpass1"));
	}

	@Test
	public void certRuleFindsPfxByRule() throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		// Two rules, each with RA, KU and a PATH template; %USERPROFILE% becomes the home passed
		// in and %ID% becomes the ID, so the JCIC rule points at <home>\certs\A123.pfx.
		String rules = "//RA=JCIC,KU=digitalSignature,PATH=%USERPROFILE%\\certs\\%ID%.pfx//RA=OTHER,KU=keyEncipherment,PATH=%USERPROFILE%\\none\\%ID%.p12//\n";
		// the caller hands the rules encrypted under the key CertRule reads them with
		byte[] key = MessageDigest.getInstance("SHA-256").digest("RULE_PASSWORD_PLACEHOLDER".getBytes());
		Cipher des = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		// The 3DES key is the first 24 of the 32 digest bytes, and the IV is eight zero bytes.
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(java.util.Arrays.copyOf(key, 24), "DESede"), new IvParameterSpec(new byte[8]));
		String b64 = CryptoMethod.base64Encode(des.doFinal(rules.getBytes("utf-8")));
		// the rules carry Windows paths: here the backslashes are part of the file name
		String userHome = home.getPath();

		// Expected rule list: each rule reduced to its RA, with S_CN set to the ID.
		String all = "//RA=JCIC,S_CN=A123//RA=OTHER,S_CN=A123//";
		// No file exists yet, so the path and file-name parts are empty, which leaves four bars at
		// the end.
		assertEquals(all + "||||", new CertRule().getPfxInfo("A123", b64, userHome));

		// Only the first rule's file is created; the second rule's .p12 path stays absent.
		Files.write(new File(home.getPath() + "\\certs\\A123.pfx").toPath(), new byte[] { 1 });
		// The found file is split after its last backslash: first the folder with its trailing
		// backslash, then A123.pfx.
		assertEquals(all + "||" + home.getPath() + "\\certs\\||A123.pfx", new CertRule().getPfxInfo("A123", b64, userHome));
	}

	@Test
	public void certificateRequestAndSelfSignedCertificate() throws Exception {
		// Re-parsing the encoded certificate with the JDK checks that it is standard DER;
		// verifying it with its own key shows it is self-signed.
		X509Certificate jdk = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(selfSigned.getEncoded()));
		assertEquals("CN=PFX Owner", jdk.getSubjectX500Principal().getName());
		jdk.verify(jdk.getPublicKey());

		// genCertRequest returns base64; once decoded it is a DER CertificationRequest.
		CertificationRequest req = new CertificationRequest((ASN1Sequence) new ASN1InputStream(CryptoMethod.base64Decode(CryptoMethod.genCertRequest("Req CN", keyPair))).readObject());
		assertEquals("CN=Req CN", req.getCertificationRequestInfo().getSubject().toString());
		byte[] sig = req.getSignature().getBytes();
		// The request is signed SHA1withRSA with the same key pair, so the certificate's public
		// key verifies it over the DER request info.
		java.security.Signature v = java.security.Signature.getInstance("SHA1withRSA");
		v.initVerify(jdk.getPublicKey());
		v.update(req.getCertificationRequestInfo().getDEREncoded());
		assertTrue(v.verify(sig));
	}

	@Test
	public void pkcs7SignVerifiesWithTheJdk() throws Exception {
		byte[] data = "to be signed".getBytes();
		// 0x2000: with signed attributes; 0x1000: MD5 in place of SHA-1
		for (int flags : new int[] { 0x2000, 0x3000 }) {
			byte[] p7 = CryptoMethod.base64Decode(CryptoMethod.pkcs7RsaSign(data, (RSAKeyParameters) keyPair.getPrivate(), selfSigned, flags));
			Collection certs = CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(p7));
			// The signed data carries exactly one certificate, the signer's.
			assertEquals(1, certs.size());
			// the JDK checks the RSA signature over the signed attributes, which carry the hash of the content
			bc138.asn1.pkcs.SignedData sd = bc138.asn1.pkcs.SignedData.getInstance(
					new bc138.asn1.pkcs.ContentInfo((ASN1Sequence) new ASN1InputStream(p7).readObject()).getContent());
			bc138.asn1.pkcs.SignerInfo si = bc138.asn1.pkcs.SignerInfo.getInstance(sd.getSignerInfos().getObjectAt(0));
			java.security.Signature v = java.security.Signature.getInstance(flags == 0x2000 ? "SHA1withRSA" : "MD5withRSA");
			v.initVerify(selfSigned.getPublicKey());
			v.update(si.getAuthenticatedAttributes().getDEREncoded());
			assertTrue(v.verify(si.getEncryptedDigest().getOctets()));
			byte[] hash = flags == 0x2000 ? CryptoMethod.sha1Hash(data) : CryptoMethod.md5Hash(data);
			// A plain substring check that the content hash appears inside the encoded attributes.
			assertTrue(CryptoMethod.hexEncode(si.getAuthenticatedAttributes().getDEREncoded()).contains(CryptoMethod.hexEncode(hash)));
		}
	}

	@Test
	public void envelopeRoundTripAndHashes() throws Exception {
		// 24 key bytes and 8 IV bytes match DESede in CBC mode.
		byte[] key = CryptoMethod.genSessionKey(24);
		byte[] iv = CryptoMethod.genSessionKey(8);
		byte[] plain = "secret content".getBytes();
		// The content is encrypted first, then enveloped for the listed certificates;
		// de-enveloping with the matching private key must return the plain text.
		String env = CryptoMethod.pkcs7RsaEnvelop(new X509CertificateObject[] { selfSigned }, key, iv, CryptoMethod.desEdeCbcEncrypt(plain, key, iv), 3);
		assertArrayEquals(plain, CryptoMethod.pkcs7RsaDeEnvelop(CryptoMethod.base64Decode(env), selfSigned, (RSAKeyParameters) keyPair.getPrivate()));

		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(plain), CryptoMethod.sha256Hash(plain));
		assertArrayEquals(MessageDigest.getInstance("SHA-512").digest(plain), CryptoMethod.sha512Hash(plain));
		byte[] rc4Key = "rc4key".getBytes();
		byte[] rc4 = CryptoMethod.rc4Encrypt(plain, rc4Key);
		// RC4 is symmetric, so the same key both encrypts and decrypts.
		assertFalse(java.util.Arrays.equals(plain, rc4));
		assertArrayEquals(plain, CryptoMethod.rc4Decrypt(rc4, rc4Key));
	}

	@Test
	public void certificatesFromP7bWithoutEndEntity() throws Exception {
		// Flags 0 sets neither of the bits used in the signing test.
		byte[] p7 = CryptoMethod.base64Decode(CryptoMethod.pkcs7RsaSign("x".getBytes(), (RSAKeyParameters) keyPair.getPrivate(), selfSigned, 0));
		X509CertificateObject[] certs = CryptoMethod.getX509CertificateObjectsFromPkcs7(p7);
		// Slot 0 of the result stays null and the signer's self-signed certificate lands in slot
		// 1.
		assertNull(certs[0]);
		assertEquals(selfSigned, certs[1]);
	}
}
