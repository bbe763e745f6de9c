/*
 * Loads a PKCS#12 keystore from bytes with its password, and saveFile copies every entry into a
 * fresh PKCS#12 keystore protected by a new password, then writes it to a file. The load password
 * is kept so that saveFile can unlock each private key.
 */
package bc138.jce;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Enumeration;

/**
 * PKCS#12 憑證交換檔 (PFX), 以 JDK 的 PKCS12 KeyStore 讀寫.
 */
public class PKCS12Store {
	private KeyStore store;
	private char[] password;

	/**
	 * 讀取 PFX, 密碼錯誤或檔案損壞時丟出 Exception
	 */
	public PKCS12Store(byte[] pfx, char[] password) throws Exception {
		store = KeyStore.getInstance("PKCS12");
		store.load(new ByteArrayInputStream(pfx), password);
		this.password = password;
	}

	/**
	 * 以新密碼將相同的金鑰及憑證存成 PFX
	 */
	public boolean saveFile(String fileName, char[] newPassword) throws Exception {
		KeyStore newStore = KeyStore.getInstance("PKCS12");
		// Loading with null initialises an empty keystore, and entries cannot be added before a
		// keystore is loaded.
		newStore.load(null, null);
		for (Enumeration aliases = store.aliases(); aliases.hasMoreElements();) {
			String alias = (String) aliases.nextElement();
			if (store.isKeyEntry(alias)) {
				Key key = store.getKey(alias, password);
				Certificate[] chain = store.getCertificateChain(alias);
				// The new password protects each copied key here and, below, the whole file.
				newStore.setKeyEntry(alias, key, newPassword, chain);
			} else {
				newStore.setCertificateEntry(alias, store.getCertificate(alias));
			}
		}
		FileOutputStream fos = new FileOutputStream(fileName);
		try {
			newStore.store(fos, newPassword);
		} finally {
			fos.close();
		}
		return true;
	}
}
