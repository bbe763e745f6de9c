/*
 * Builds a throwaway PKI, a folder tree, an HTTP server for a CRL and a certificate chain, and an
 * INI file, then starts the service once before all tests and kills it after. Tests talk to it
 * through exchange: it reads a hex key and IV, sends each name=value with the value triple-DES
 * encrypted, then a MAC taken from the last four bytes of the encrypted concatenation, and keeps
 * the last reply before bye. Other tests drop files into the in folders and poll the out and bak
 * folders. The methods share static state and run in name order, because later ones rely on
 * goodP7, the card login, and INI and served content that earlier ones change.
 */
package com.welnotix.service;

import static org.junit.Assert.*;

import bc138.asn1.ASN1InputStream;
import bc138.asn1.ASN1Sequence;
import bc138.asn1.ASN1Set;
import bc138.asn1.cms.EncryptedContentInfo;
import bc138.asn1.cms.IssuerAndSerialNumber;
import bc138.asn1.cms.KeyTransRecipientInfo;
import bc138.asn1.cms.RecipientInfo;
import bc138.asn1.pkcs.ContentInfo;
import bc138.asn1.pkcs.PKCSObjectIdentifiers;
import bc138.asn1.pkcs.SignerInfo;
import bc138.asn1.DEROctetString;
import bc138.crypto.CryptoMethod;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Runs JCICSecurityService2 from its main, in its own JVM, with the IC-card stand-in, and drives it over its
 * socket the way ServiceForm speaks, and through its folders. The card's certificate is also the partner's,
 * so what the service sends it can receive again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServiceJobsTest {

	static File base;
	static File ini;
	/**
	 * The INI as first written. writeIni appends to it, so each rewrite starts from this base and
	 * extras from earlier rewrites drop away.
	 */
	static String iniText;
	static Process service;
	static HttpServer http;
	/**
	 * Maps each path to the bytes the HTTP server returns for it. Tests replace entries while the
	 * service runs, so the next download picks up the new content.
	 */
	static Map<String, byte[]> served = new ConcurrentHashMap<>();
	static KeyPair caKeys, cardKeys, uca2Keys;
	static X509Certificate root, ca, uca2, card, partnerC;
	/**
	 * A free port found by binding port 0. It is written into the INI, and launch waits for the
	 * service to listen on it.
	 */
	static int port;
	/**
	 * The last .p7 written by b_ and its plaintext, reused by the receive tests after it; both are
	 * null if b_ has not run.
	 */
	static byte[] goodP7;
	static byte[] goodPlain;

	@BeforeClass
	public static void startService() throws Exception {
		base = Files.createTempDirectory("jcicsvc").toFile();
		KeyPair rootKeys = TestPki.keyPair();
		caKeys = TestPki.keyPair();
		cardKeys = TestPki.keyPair();
		root = TestPki.cert("Test Root", rootKeys, null, null, true, null);
		ca = TestPki.cert("Test UCA", caKeys, root, rootKeys, true, null);
		card = TestPki.cert("Card Owner", cardKeys, ca, caKeys, false, null);
		uca2Keys = TestPki.keyPair();
		uca2 = TestPki.cert("Test UCA 2", uca2Keys, root, rootKeys, true, null);
		// Partner C is issued under a second CA that appears only in the downloaded chain, not in
		// uca/JCIC.P7B.
		partnerC = TestPki.cert("Partner C", TestPki.keyPair(), uca2, uca2Keys, false, null);

		http = TestPki.serve(served);
		String url = "http://127.0.0.1:" + http.getAddress().getPort();
		// the service reads a CRL with at least one entry
		served.put("/ca.crl", TestPki.crl(ca, caKeys, BigInteger.valueOf(7)));
		// The chain named by ExecMode0Url. e_ expects the partner certificate in it to land in the
		// partner folder.
		served.put("/chain.p7b", TestPki.p7b(root, uca2, partnerC));

		// Each AddSend and AddRecv entry below points at one in/out/bak triple made here.
		for (String dir : new String[] { "uca", "partner", "crl", "LOG", "send/in", "send/out", "send/bak", "recv/in", "recv/out", "recv/bak", "recvB/in", "recvB/out", "recvB/bak", "sendC/in", "sendC/out", "sendC/bak", "svc dir" }) {
			new File(base, dir).mkdirs();
		}
		Files.write(new File(base, "uca/JCIC.P7B").toPath(), TestPki.p7b(root, ca));
		Files.write(new File(base, "partner/card.cer").toPath(), card.getEncoded());
		TestPki.writePem(new File(base, "card.key"), "PRIVATE KEY", cardKeys.getPrivate().getEncoded());
		TestPki.writePem(new File(base, "card.pem"), "CERTIFICATE", card.getEncoded());
		File exec = new File(base, "exec.sh");
		// exec.sh appends its arguments to exec.log, so b_ can check which node name and file each
		// send and receive passed to the command.
		Files.write(exec.toPath(), ("#!/bin/sh\necho \"$@\" >> " + base + "/exec.log\n").getBytes());
		exec.setExecutable(true);

		// the service finds its INI beside its classes, here in a folder whose name has a space
		File classes = new File(base, "svc dir/classes");
		copyTree(new File("target/classes"), classes);
		// The probe socket is closed before the service starts, so the port is free for it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// The second AddRecv expects Partner B, while the service signs as Card Owner, so c_ sees
		// files in recvB refused. A key appended later in the text overrides an earlier one, as a_
		// shows with CardCertCN.
		iniText = "# test settings\n"
				+ "LogFilePath=" + path("LOG") + "\n"
				+ "AddSend=" + path("send/in") + "," + path("send/out") + "," + path("send/bak") + ",Card Owner,NODE1\n"
				+ "AddSend=" + path("sendC/in") + "," + path("sendC/out") + "," + path("sendC/bak") + ",Partner C,NODEC\n"
				+ "AddRecv=" + path("recv/in") + "," + path("recv/out") + "," + path("recv/bak") + ",Card Owner,NODE2\n"
				+ "AddRecv=" + path("recvB/in") + "," + path("recvB/out") + "," + path("recvB/bak") + ",Partner B\n"
				+ "CRLFolder=" + path("crl") + "\n"
				+ "CdpUrl=" + url + "/ca.crl\n"
				+ "CRLDownloadSchedual=00:00\n"
				+ "PartnerFolder=" + path("partner") + "\n"
				+ "UCAFolder=" + path("uca") + "\n"
				+ "RARule=//JCIC//\n"
				+ "CardCertCN=Card Owner\n"
				+ "SleepTime=1\n"
				+ "ExecMode0Url=" + url + "/chain.p7b\n"
				+ "ExecSendCommand=" + exec + "\n"
				+ "ExecRecvCommand=" + exec + "\n"
				+ ";ServicePort=" + port + "\n";
		ini = new File(base, "svc dir/JCICSecurityV2.ini");
		Files.write(ini.toPath(), iniText.getBytes(StandardCharsets.UTF_8));

		// 1111 and 2222 are the two PINs that a_ logs in with successfully.
		launch("-Djcic.card.pin2=2222");
	}

	/** Runs the service from its main in its own JVM, with the card stand-in and the given card settings. */
	static void launch(String cardSetting) throws Exception {
		List<String> cmd = new ArrayList<>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		// ../stubs/native/target is resolved against the working directory, so the test must run
		// from the module folder.
		cmd.add("-Djava.library.path=" + new File("../stubs/native/target").getAbsolutePath());
		cmd.add("-Djcic.card.key=" + path("card.key"));
		cmd.add("-Djcic.card.cert=" + path("card.pem"));
		cmd.add("-Djcic.card.pin1=1111");
		cmd.add(cardSetting);
		cmd.add("-cp");
		// Only the .jar entries of the test class path are added, so the service loads its classes
		// from the copy under 'svc dir' rather than from target/classes.
		StringBuilder cp = new StringBuilder(new File(base, "svc dir/classes").getPath());
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (entry.endsWith(".jar")) {
				cp.append(File.pathSeparator).append(entry);
			}
		}
		cmd.add(cp.toString());
		cmd.add("com.welnotix.service.JCICSecurityService2");
		// Standard output and standard error both go to service.out in the base folder, for
		// reading after a failure.
		service = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(base, "service.out")).start();
		// Polls the port every 200 ms for up to 30 seconds, failing early if the process has
		// exited.
		long until = System.currentTimeMillis() + 30000;
		while (true) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception e) {
				assertTrue("service did not start", System.currentTimeMillis() < until && service.isAlive());
				Thread.sleep(200);
			}
		}
	}

	@AfterClass
	public static void stopService() {
		// Both are guarded because startService may fail before either is set.
		if (service != null) {
			service.destroyForcibly();
		}
		if (http != null) {
			http.stop(0);
		}
	}

	static String path(String name) {
		return new File(base, name).getPath();
	}

	static void copyTree(File from, File to) throws Exception {
		try (Stream<java.nio.file.Path> paths = Files.walk(from.toPath())) {
			// Casting iterator to Iterable lets a for-each walk the stream. Files.walk yields a
			// directory before its contents, so each target folder exists before its files are
			// copied.
			for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) paths::iterator) {
				java.nio.file.Path target = to.toPath().resolve(from.toPath().relativize(p));
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/** One exchange with the service, as ServiceForm does it: names and values encrypted under the session key, then the MAC. */
	static String command(boolean rightMac, String... nameValues) throws Exception {
		return retried(() -> exchange(rightMac, nameValues));
	}

	static <T> T retried(java.util.concurrent.Callable<T> exchange) throws Exception {
		// the service takes one connection at a time on a server socket it opens anew each time: retry a refused or reset one
		for (int attempt = 1;; attempt++) {
			try {
				return exchange.call();
			} catch (java.io.IOException e) {
				// After ten failed attempts, 300 ms apart, the last IOException reaches the test.
				// Any other exception, including an assertion error, passes through at once.
				if (attempt == 10) {
					throw e;
				}
				Thread.sleep(300);
			}
		}
	}

	static String exchange(boolean rightMac, String... nameValues) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			// The output stream is created and flushed first because ObjectInputStream's
			// constructor blocks until it reads the peer's stream header. If both sides opened
			// their input stream first, they would deadlock.
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.flush();
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			// The first object is 32 bytes in hex: a 24-byte triple-DES key followed by an 8-byte
			// IV.
			byte[] keyIv = CryptoMethod.hexDecode((String) in.readObject());
			byte[] key = java.util.Arrays.copyOfRange(keyIv, 0, 24);
			byte[] iv = java.util.Arrays.copyOfRange(keyIv, 24, 32);
			String joined = "";
			for (int i = 0; i < nameValues.length; i += 2) {
				// Each value is encrypted on its own and sent as name=UPPERHEX. The lines are also
				// joined, with no separator, to form the MAC input.
				String line = nameValues[i] + "=" + CryptoMethod.hexEncode(CryptoMethod.desEdeCbcEncrypt(nameValues[i + 1].getBytes(), key, iv)).toUpperCase();
				out.writeObject(line);
				joined += line;
			}
			byte[] enc = CryptoMethod.desEdeCbcEncrypt(joined.getBytes(), key, iv);
			// The MAC is the last four bytes of the CBC encryption of the joined lines, giving 8
			// hex digits, the same length as the 00000000 sent when rightMac is false.
			String mac = CryptoMethod.hexEncode(java.util.Arrays.copyOfRange(enc, enc.length - 4, enc.length)).toUpperCase();
			out.writeObject("MacValue=" + (rightMac ? mac : "00000000"));
			out.flush();
			String result = "";
			// Replies are read until the literal bye. Only the last one before it is returned, or
			// an empty string if bye comes first.
			for (String msg = (String) in.readObject(); !msg.equals("bye"); msg = (String) in.readObject()) {
				result = msg;
			}
			return result;
		}
	}

	static String exec(String command) throws Exception {
		return command(true, "ExecCommand", command);
	}

	static String loadIcCard(String c7, String c9) throws Exception {
		return command(true, "ExecCommand", "LoadIcCard", "C7Pin", c7, "C9Pin", c9);
	}

	static File waitFor(File file) throws Exception {
		long until = System.currentTimeMillis() + 30000;
		// A file counts once it exists and is non-empty. The extra 300 ms gives the service time
		// to finish writing a file that may still be growing.
		while (!file.exists() || file.length() == 0) {
			assertTrue("no " + file, System.currentTimeMillis() < until);
			Thread.sleep(200);
		}
		Thread.sleep(300);
		return file;
	}

	static File waitForName(File dir, String suffix) throws Exception {
		long until = System.currentTimeMillis() + 30000;
		while (true) {
			// Returns the first match in listFiles order, which is unsorted. With the suffix ""
			// any file matches.
			File[] files = dir.listFiles((d, n) -> n.endsWith(suffix));
			if (files != null && files.length > 0) {
				return files[0];
			}
			assertTrue("no *" + suffix + " in " + dir, System.currentTimeMillis() < until);
			Thread.sleep(200);
		}
	}

	static void waitForContent(File file, byte[] content) throws Exception {
		long until = System.currentTimeMillis() + 30000;
		// Compares the whole content on each pass, because the service rewrites this file in place
		// and its mere existence proves nothing.
		while (!file.exists() || !java.util.Arrays.equals(content, Files.readAllBytes(file.toPath()))) {
			assertTrue("not the expected " + file, System.currentTimeMillis() < until);
			Thread.sleep(200);
		}
	}

	static void writeIni(String extra) throws Exception {
		Files.write(ini.toPath(), (iniText + extra).getBytes(StandardCharsets.UTF_8));
		// The reload puts each rewrite into effect at once; replies starting with [0] mean
		// success.
		assertTrue(exec("ReloadProperty").startsWith("[0]"));
	}

	/**
	 * The SignedAndEnvelopedData of a .p7 the service wrote: version, recipientInfos, digestAlgorithms,
	 * encryptedContentInfo, [0] certificates, signerInfos.
	 */
	static ASN1Sequence signedAndEnveloped(byte[] p7) throws Exception {
		ContentInfo info = new ContentInfo((ASN1Sequence) new ASN1InputStream(p7).readObject());
		assertEquals(PKCSObjectIdentifiers.signedAndEnvelopedData, info.getContentType());
		return ASN1Sequence.getInstance(info.getContent());
	}

	/** The (one) recipient of a .p7 the service wrote. */
	static KeyTransRecipientInfo recipient(ASN1Sequence sed) {
		// Element 1 of the SignedAndEnvelopedData is the recipientInfos set. Only its first entry
		// is read, and the cast fails unless it is key transport.
		return (KeyTransRecipientInfo) RecipientInfo.getInstance(ASN1Set.getInstance(sed.getObjectAt(1)).getObjectAt(0)).getInfo();
	}

	/** The serial number of the certificate a .p7 the service wrote is encrypted for. */
	static BigInteger recipientSerial(byte[] p7) throws Exception {
		// The recipient identifier is parsed as issuer and serial number, so the serial can be
		// compared with a certificate's.
		return IssuerAndSerialNumber.getInstance(recipient(signedAndEnveloped(p7)).getRecipientIdentifier().getId().getDERObject()).getSerialNumber().getValue();
	}

	/** The content of a .p7 the service wrote, decrypted with the partner's (here the card's) key, its signature checked. */
	static byte[] openP7(byte[] p7) throws Exception {
		ASN1Sequence sed = signedAndEnveloped(p7);
		KeyTransRecipientInfo ri = recipient(sed);
		// Element 3 is the encrypted content. The RSA-unwrapped key and the IV from the algorithm
		// parameters decrypt it with DESede CBC.
		EncryptedContentInfo eci = EncryptedContentInfo.getInstance(sed.getObjectAt(3));
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, cardKeys.getPrivate());
		byte[] desKey = rsa.doFinal(ri.getEncryptedKey().getOctets());
		byte[] iv = ((DEROctetString) eci.getContentEncryptionAlgorithm().getParameters()).getOctets();
		Cipher des = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(desKey, "DESede"), new IvParameterSpec(iv));
		byte[] plain = des.doFinal(eci.getEncryptedContent().getOctets());
		// The signature is verified over the plaintext itself, with SHA256withRSA and the card's
		// public key, against the signerInfo's encrypted digest.
		SignerInfo si = SignerInfo.getInstance(ASN1Set.getInstance(sed.getObjectAt(5)).getObjectAt(0));
		Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initVerify(card.getPublicKey());
		sig.update(plain);
		assertTrue("signature", sig.verify(si.getEncryptedDigest().getOctets()));
		return plain;
	}

	static byte[] randomBytes(int size) {
		byte[] data = new byte[size];
		// Seeding with the size gives the same bytes for a given size on every run.
		new Random(size).nextBytes(data);
		return data;
	}

	@Test
	public void a_socketCommandsAndIcCardLogin() throws Exception {
		assertTrue(exec("QueryPropertyLoaded").startsWith("[0]"));
		// With a wrong MAC the reply carries [-1] and the service's MAC error text.
		assertEquals("ExecResult=[-1][MacValue 驗證錯誤]", command(false, "ExecCommand", "QueryIcCardReady"));
		// a client that sends a null object in place of a command line: the service goes on serving
		retried(() -> {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
				out.flush();
				// The key line is read and ignored, so the service is past its greeting when the
				// null arrives.
				new ObjectInputStream(socket.getInputStream()).readObject();
				out.writeObject(null);
				out.flush();
			}
			return null;
		});
		assertTrue(exec("QueryPropertyLoaded").startsWith("[0]"));

		// 9999 is the wrong second PIN, so login fails and the card stays not ready.
		assertTrue(loadIcCard("1111", "9999").startsWith("[-1][執行失敗, IC 卡返回錯誤訊息"));
		assertTrue(exec("QueryIcCardReady").startsWith("[-1]"));

		// The appended CardCertCN overrides the base one, so the right PINs are refused because
		// the CN no longer matches. writeIni("") then restores the base INI.
		writeIni("CardCertCN=Somebody Else\n");
		assertEquals("[-1][執行失敗, IC 卡憑證 CN 不符, 取消作業]", loadIcCard("1111", "2222"));
		writeIni("");

		assertEquals("[0][成功]", loadIcCard("1111", "2222"));
		assertTrue(exec("QueryIcCardReady").startsWith("[0]"));
	}

	@Test
	public void b_sendSignsAndEncryptsAndReceiveDecryptsAndVerifies() throws Exception {
		// The sizes run from one byte up to 70000, whose DER length needs three bytes.
		for (int size : new int[] { 1, 100, 5120, 70000 }) {
			String name = "f" + size + ".bin";
			byte[] data = randomBytes(size);
			Files.write(new File(base, "send/in/" + name).toPath(), data);
			// openP7 decrypts with the card key and checks the card's signature, which works
			// because the send partner is the card itself.
			byte[] p7 = Files.readAllBytes(waitFor(new File(base, "send/out/" + name + ".p7")).toPath());
			assertArrayEquals(data, openP7(p7));
			// An empty suffix waits for any backup at all. The next line then requires one that
			// starts with this file's name and a dot and does not end in .error.
			waitForName(new File(base, "send/bak"), "");
			assertTrue(new File(base, "send/bak").list((d, n) -> n.startsWith(name + ".") && !n.endsWith(".error")).length > 0);

			// The same .p7 goes to the receive folder, whose entry expects Card Owner, so the
			// output must equal the input.
			Files.write(new File(base, "recv/in/" + name + ".p7").toPath(), p7);
			assertArrayEquals(data, Files.readAllBytes(waitFor(new File(base, "recv/out/" + name)).toPath()));
			// After the loop these hold the 70000-byte case.
			goodP7 = p7;
			goodPlain = data;
		}
		// The send command must get the node and the .p7 name, and the receive command the node
		// and the plain name.
		String log = new String(Files.readAllBytes(waitFor(new File(base, "exec.log")).toPath()));
		assertTrue(log, log.contains("NODE1 f1.bin.p7"));
		assertTrue(log, log.contains("NODE2 f1.bin"));
	}

	@Test
	public void c_receiveRefusesChangedFileAndOtherSender() throws Exception {
		byte[] changed = goodP7.clone();
		// One bit is flipped near the end of the file. The receiver must put it in bak as .error
		// and write nothing to out.
		changed[changed.length - 5000] ^= 0x01;
		Files.write(new File(base, "recv/in/changed.bin.p7").toPath(), changed);
		waitForName(new File(base, "recv/bak"), ".error");
		assertFalse(new File(base, "recv/out/changed.bin").exists());

		// An unchanged .p7 is still refused here, because the recvB entry expects Partner B.
		Files.write(new File(base, "recvB/in/other.bin.p7").toPath(), goodP7);
		waitForName(new File(base, "recvB/bak"), ".error");
		assertEquals(0, new File(base, "recvB/out").list().length);
	}

	@Test
	public void d_zipBeforeSigning() throws Exception {
		// The zip flag is appended to the base INI and reloaded. The payload is 7500 bytes of a
		// repeated phrase, so it compresses well.
		writeIni(";EnableZip=TRUE\n");
		byte[] data = "zipped content ".repeat(500).getBytes();
		Files.write(new File(base, "send/in/z.txt").toPath(), data);
		byte[] p7 = Files.readAllBytes(waitFor(new File(base, "send/out/z.txt.p7")).toPath());
		byte[] zip = openP7(p7);
		// PK starts a ZIP local file header, so the signed and encrypted content is the archive
		// itself.
		assertEquals('P', zip[0]);
		assertEquals('K', zip[1]);
		assertTrue(zip.length < data.length);
		Files.write(new File(base, "recv/in/z.txt.p7").toPath(), p7);
		// The receiver unzips, so the out file equals the original text, not the archive.
		assertArrayEquals(data, Files.readAllBytes(waitFor(new File(base, "recv/out/z.txt")).toPath()));
		writeIni(";EnableZip=FALSE\n");
	}

	@Test
	public void e_certChainDownload() throws Exception {
		// The chain is stored in uca as chain.p7b, and its partner certificate is saved as the CN,
		// an underscore, the upper-hex serial and .cer.
		waitFor(new File(base, "uca/chain.p7b"));
		String serial = partnerC.getSerialNumber().toString(16).toUpperCase();
		assertArrayEquals(partnerC.getEncoded(), Files.readAllBytes(waitFor(new File(base, "partner/Partner C_" + serial + ".cer")).toPath()));

		// a later chain brings a root that is not trusted with a CA and a partner under it, then an older and
		// a newer certificate of Partner C: only the newer is taken
		KeyPair rogueRootKeys = TestPki.keyPair(), rogueCaKeys = TestPki.keyPair(), cKeys = TestPki.keyPair();
		X509Certificate rogueRoot = TestPki.cert("Rogue Root", rogueRootKeys, null, null, true, null);
		X509Certificate rogueCa = TestPki.cert("Rogue UCA", rogueCaKeys, rogueRoot, rogueRootKeys, true, null);
		X509Certificate roguePartner = TestPki.cert("Rogue Partner", TestPki.keyPair(), rogueCa, rogueCaKeys, false, null);
		// Both certificates share a key and an issuer and differ only in the last argument to
		// TestPki.cert.
		X509Certificate olderC = TestPki.cert("Partner C", cKeys, uca2, uca2Keys, false, null, 100);
		X509Certificate newerC = TestPki.cert("Partner C", cKeys, uca2, uca2Keys, false, null, 400);
		served.put("/chain.p7b", TestPki.p7b(root, uca2, rogueRoot, rogueCa, roguePartner, olderC, newerC));
		// The test relies on this reload to fetch the changed chain.
		writeIni("");
		waitFor(new File(base, "partner/Partner C_" + newerC.getSerialNumber().toString(16).toUpperCase() + ".cer"));
		// Nothing issued under the untrusted root may reach the partner folder.
		assertEquals(0, new File(base, "partner").list((d, n) -> n.startsWith("Rogue Partner")).length);
		Files.write(new File(base, "sendC/in/c.bin").toPath(), randomBytes(300));
		// The .p7 for Partner C must be encrypted for the newer certificate's serial.
		assertEquals(newerC.getSerialNumber(), recipientSerial(Files.readAllBytes(waitFor(new File(base, "sendC/out/c.bin.p7")).toPath())));
	}

	@Test
	public void f_crlDownloadAndRevokedSender() throws Exception {
		// A CRL is stored under its CA's subject key identifier plus .CRL, so aki names the file.
		String aki = CryptoMethod.getX509SubjectKeyIdentifier(TestPki.structure(ca));
		assertArrayEquals(served.get("/ca.crl"), Files.readAllBytes(waitFor(new File(base, "crl/" + aki + ".CRL")).toPath()));

		// This CRL revokes the card certificate's serial as well as 7.
		byte[] revoking = TestPki.crl(ca, caKeys, card.getSerialNumber(), BigInteger.valueOf(7));
		served.put("/ca.crl", revoking);
		writeIni("");
		// The test waits for these exact bytes, because the earlier CRL already occupies the file.
		waitForContent(new File(base, "crl/" + aki + ".CRL"), revoking);
		// goodP7 is signed by the card, which is now revoked, so the file must go to bak as
		// .error.
		Files.write(new File(base, "recv/in/revoked.bin.p7").toPath(), goodP7);
		long until = System.currentTimeMillis() + 30000;
		// Only an .error named after this file counts, since c_ already left other .error files in
		// recv/bak.
		while (new File(base, "recv/bak").list((d, n) -> n.startsWith("revoked.bin.") && n.endsWith(".error")).length == 0) {
			assertTrue(System.currentTimeMillis() < until);
			Thread.sleep(200);
		}
		assertFalse(new File(base, "recv/out/revoked.bin").exists());

		// a CRL in the CA's name that the CA did not sign is not loaded; the next download point still is
		String url = "http://127.0.0.1:" + http.getAddress().getPort();
		served.put("/forged.crl", TestPki.crl(ca, TestPki.keyPair()));
		served.put("/uca2.crl", TestPki.crl(uca2, uca2Keys));
		// Two download points separated by ||; the first serves a CRL signed by an unrelated key.
		writeIni("CdpUrl=" + url + "/forged.crl||" + url + "/uca2.crl\n");
		// The second point's CRL appearing shows that the bad first one did not stop the download
		// run.
		waitFor(new File(base, "crl/" + CryptoMethod.getX509SubjectKeyIdentifier(TestPki.structure(uca2)) + ".CRL"));
		// The stored CA CRL still holds the revoking bytes, so the forged one did not replace it.
		assertArrayEquals(revoking, Files.readAllBytes(new File(base, "crl/" + aki + ".CRL").toPath()));
	}

	@Test
	public void g_emptyCrlFromTheCaLoads() throws Exception {
		// a CRL that revokes nothing leaves its list of revoked certificates out
		byte[] empty = TestPki.crl(ca, caKeys);
		served.put("/ca.crl", empty);
		writeIni("");
		waitForContent(new File(base, "crl/" + CryptoMethod.getX509SubjectKeyIdentifier(TestPki.structure(ca)) + ".CRL"), empty);
		Files.write(new File(base, "recv/in/unrevoked.bin.p7").toPath(), goodP7);
		// goodPlain is the 70000-byte payload from b_. With nothing revoked, the card-signed file
		// is accepted again.
		assertArrayEquals(goodPlain, Files.readAllBytes(waitFor(new File(base, "recv/out/unrevoked.bin")).toPath()));
	}

	@Test
	public void h_renewedPartnerCertificateReplacesTheOlderInEitherOrder() throws Exception {
		KeyPair keys = TestPki.keyPair();
		// R and S each get an older and a newer certificate on one key, differing only in the last
		// TestPki.cert argument.
		X509Certificate olderR = TestPki.cert("Partner R", keys, ca, caKeys, false, null, 100);
		X509Certificate newerR = TestPki.cert("Partner R", keys, ca, caKeys, false, null, 200);
		X509Certificate olderS = TestPki.cert("Partner S", keys, ca, caKeys, false, null, 100);
		X509Certificate newerS = TestPki.cert("Partner S", keys, ca, caKeys, false, null, 200);
		String nodes = "";
		for (String cn : new String[] { "R", "S" }) {
			for (String d : new String[] { "in", "out", "bak" }) {
				new File(base, "send" + cn + "/" + d).mkdirs();
			}
			nodes += "AddSend=" + path("send" + cn + "/in") + "," + path("send" + cn + "/out") + "," + path("send" + cn + "/bak") + ",Partner " + cn + ",NODE" + cn + "\n";
		}
		// the older certificate of R is loaded first, the newer of S
		Files.write(new File(base, "partner/olderR.cer").toPath(), olderR.getEncoded());
		Files.write(new File(base, "partner/newerS.cer").toPath(), newerS.getEncoded());
		// The first reload sees only olderR and newerS. The second adds newerR and olderS, so R
		// meets its newer certificate second and S meets its older one second.
		writeIni(nodes);
		Files.write(new File(base, "partner/newerR.cer").toPath(), newerR.getEncoded());
		Files.write(new File(base, "partner/olderS.cer").toPath(), olderS.getEncoded());
		writeIni(nodes);
		for (X509Certificate newer : new X509Certificate[] { newerR, newerS }) {
			String cn = newer == newerR ? "R" : "S";
			Files.write(new File(base, "send" + cn + "/in/renew.bin").toPath(), randomBytes(200));
			byte[] p7 = Files.readAllBytes(waitFor(new File(base, "send" + cn + "/out/renew.bin.p7")).toPath());
			// Both sends must target the newer serial, whatever order the files were loaded in.
			assertEquals(cn, newer.getSerialNumber(), recipientSerial(p7));
		}
	}

	@Test
	public void i_reloadPropertyPutsAMendedIniIntoEffect() throws Exception {
		// With every AddRecv line removed, the reload fails and the settings count as not loaded,
		// as the next two checks show.
		Files.write(ini.toPath(), iniText.replaceAll("(?m)^AddRecv=.*\n", "").getBytes(StandardCharsets.UTF_8));
		assertTrue(exec("ReloadProperty").startsWith("[-1]"));
		assertTrue(exec("QueryPropertyLoaded").startsWith("[-1]"));
		// Restoring the base INI loads it again, and the send after it still works.
		writeIni("");
		assertTrue(exec("QueryPropertyLoaded").startsWith("[0]"));
		byte[] data = randomBytes(400);
		Files.write(new File(base, "send/in/mended.bin").toPath(), data);
		assertArrayEquals(data, openP7(Files.readAllBytes(waitFor(new File(base, "send/out/mended.bin.p7")).toPath())));
	}

	@Test
	public void j_oneCardPinSignsToo() throws Exception {
		// The running service is killed and waited for, so its port is free for the new process.
		service.destroyForcibly().waitFor();
		// a card with one PIN, whose certificate is no longer revoked
		served.put("/ca.crl", TestPki.crl(ca, caKeys, BigInteger.valueOf(7)));
		// Every stored CRL is removed, including the one from f_ that revokes the card.
		for (File crl : new File(base, "crl").listFiles(File::isFile)) {
			crl.delete();
		}
		// The flag is appended without a reload, since the new process reads the file when it
		// starts.
		Files.write(ini.toPath(), (iniText + "JCICUseTwoPin=false\n").getBytes(StandardCharsets.UTF_8));
		// With pin2 empty the card has one PIN, and the login below succeeds with a C9Pin of
		// 123456.
		launch("-Djcic.card.pin2=");
		assertEquals("[0][成功]", loadIcCard("1111", "123456"));
		byte[] data = randomBytes(3000);
		Files.write(new File(base, "send/in/one.bin").toPath(), data);
		assertArrayEquals(data, openP7(Files.readAllBytes(waitFor(new File(base, "send/out/one.bin.p7")).toPath())));
	}
}
