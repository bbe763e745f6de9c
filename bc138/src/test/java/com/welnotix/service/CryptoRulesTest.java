/*
 * Checks CryptoMethod's certificate readers, its local file and command helpers, triple-DES CBC
 * and the DEROutputStream length helpers, using certificates from TestPki and bc138's own ASN.1
 * parsing as the reference. Each test builds its own inputs. readsCertificateFields changes the
 * JVM default time zone and restores it in a finally block.
 */
package com.welnotix.service;

import static org.junit.Assert.*;

import bc138.asn1.ASN1InputStream;
import bc138.asn1.DEROctetString;
import bc138.asn1.DERObject;
import bc138.asn1.DEROutputStream;
import bc138.asn1.DERSequence;
import bc138.asn1.x509.X509CertificateStructure;
import bc138.crypto.CryptoMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.TimeZone;

import org.junit.Test;

public class CryptoRulesTest {

	@Test
	public void readsCertificateFields() throws Exception {
		KeyPair caKeys = TestPki.keyPair();
		X509Certificate ca = TestPki.cert("Test CA", caKeys, null, null, true, null);
		X509Certificate ee = TestPki.cert("Partner A", TestPki.keyPair(), ca, caKeys, false, "http://127.0.0.1:1/ca.crl");

		// getX509Cert gets the Base64 text of the leaf here and raw DER for the CA next, so both
		// input forms are covered.
		X509CertificateStructure x509 = CryptoMethod.getX509Cert(CryptoMethod.base64Encode(ee.getEncoded()).getBytes());
		X509CertificateStructure caX509 = CryptoMethod.getX509Cert(ca.getEncoded());
		assertEquals("Partner A", CryptoMethod.getX509CN(x509));
		// The serial is expected as upper-case hex, and getX509Serial_10 below as decimal: 255
		// would be FF here and 255 there.
		assertEquals(ee.getSerialNumber().toString(16).toUpperCase(), CryptoMethod.getX509Serial(x509));
		// The leaf's authority key identifier must equal the CA's subject key identifier.
		assertEquals(CryptoMethod.getX509SubjectKeyIdentifier(caX509), CryptoMethod.getX509AuthorityKeyIdentifier(x509));
		assertEquals("http://127.0.0.1:1/ca.crl", CryptoMethod.getX509CrlDistributionPoint(x509));
		assertTrue(CryptoMethod.checkIsCACert(caX509));
		assertFalse(CryptoMethod.checkIsCACert(x509));
		assertTrue(CryptoMethod.verifyCert(x509, caX509));
		// Reversed arguments must fail, because the CA certificate was not signed with the leaf's
		// key.
		assertFalse(CryptoMethod.verifyCert(caX509, x509));
		assertEquals(ee.getSerialNumber().toString(), CryptoMethod.getX509Serial_10(x509));

		// the certificate's UTC time is shown in GMT+8 whatever the host's time zone
		SimpleDateFormat gmt8 = new SimpleDateFormat("yyyyMMddHHmmss");
		gmt8.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		TimeZone host = TimeZone.getDefault();
		// With a default zone far from GMT+8, the assertion fails if getX509NotAfter formats in
		// the host's zone.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			assertEquals(gmt8.format(ee.getNotAfter()), CryptoMethod.getX509NotAfter(x509));
		} finally {
			TimeZone.setDefault(host);
		}
	}

	/**
	 * The timeout turns a hang in ExecuteCommandLine into a test failure.
	 */
	@Test(timeout = 60000)
	public void localFilesAndCommands() throws Exception {
		File dir = Files.createTempDirectory("rules").toFile();
		// a path that exists but cannot be read as a file
		assertNull(CryptoMethod.localFileRead(dir.getPath()));

		// a command that writes much to its error stream still ends
		File script = new File(dir, "noisy.sh");
		// 300000 bytes on stderr is more than an OS pipe buffer usually holds, so a caller that
		// left stderr unread would block. Only the stdout line is expected back.
		Files.write(script.toPath(), "#!/bin/sh\nhead -c 300000 /dev/zero >&2\necho done\n".getBytes());
		script.setExecutable(true);
		assertEquals("done\n", CryptoMethod.ExecuteCommandLine(script.getPath()));
	}

	@Test
	public void tripleDesRoundTrip() throws Exception {
		byte[] key = CryptoMethod.genSessionKey(24);
		byte[] iv = CryptoMethod.genSessionKey(8);
		byte[] data = "0123456789abcdefXYZ".getBytes();
		byte[] enc = CryptoMethod.desEdeCbcEncrypt(data, key, iv);
		// 19 bytes of plaintext pad up to 24, the next multiple of the 8-byte DES block.
		assertEquals(24, enc.length);
		assertArrayEquals(data, CryptoMethod.desEdeCbcDecrypt(enc, key, iv));
		// Flipping bit 1 really changes the key, whereas bit 0 of each DES key byte is a parity
		// bit.
		key[0] ^= 0x02;
		assertFalse(Arrays.equals(data, safeDecrypt(enc, key, iv)));
	}

	/**
	 * Decrypting under a wrong key may throw on bad padding or return garbage. Either way the
	 * result is not the original, so a throw maps to null.
	 */
	private static byte[] safeDecrypt(byte[] enc, byte[] key, byte[] iv) {
		try {
			return CryptoMethod.desEdeCbcDecrypt(enc, key, iv);
		} catch (Exception e) {
			return null;
		}
	}

	@Test
	public void streamedLengthsNestIntoDer() throws Exception {
		// The sizes straddle the DER length forms: 0 and 127 use one byte, 128 and 255 use 0x81
		// plus one byte, 256 uses 0x82 plus two, and 70000 uses 0x83 plus three.
		int[] sizes = { 0, 127, 128, 255, 256, 70000 };
		for (int size : sizes) {
			byte[] content = new byte[size];
			Arrays.fill(content, (byte) 0x5a);
			// an OCTET STRING inside a SEQUENCE, written the way TaskSend streams it
			long octetLen = DEROutputStream.calcWriteLength(0x04, size);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bos.write(0x30);
			bos.write(DEROutputStream.writeLength(octetLen));
			bos.write(0x04);
			bos.write(DEROutputStream.writeLength(size));
			bos.write(content);
			byte[] der = bos.toByteArray();
			assertEquals(DEROutputStream.calcWriteLength(0x30, octetLen), der.length);

			// Re-encoding the parsed object with bc138 checks the hand-written header bytes
			// against its own DER of the same structure.
			DERObject read = new ASN1InputStream(der).readObject();
			assertArrayEquals(new DERSequence(new DEROctetString(content)).getDEREncoded(), read.getDEREncoded());
		}
	}
}
