package com.welnotix.pkcs11.intf.jni;

/**
 * IC 卡中介軟體的 JNI 介面. 每個方法轉呼叫對應的 native 方法.
 */
public class lib {
	static {
		// 類別載入時載入中介軟體, 需在 java.library.path 之中.
		System.loadLibrary("JCICP11");
	}

	public int SetTokenType(int tokenType) {
		return jniSetTokenType(tokenType);
	}

	public int GetCardStatus() {
		return jniGetCardStatus();
	}

	public int GetCardType() {
		return jniGetCardType();
	}

	/**
	 * @param c7Pin 使用者 PIN
	 * @param c9Pin 簽章 PIN
	 */
	public int Login(String c7Pin, String c9Pin) {
		return jniLogin(c7Pin, c9Pin);
	}

	public int SelectCert(int certMask) {
		return jniSelectCert(certMask);
	}

	/**
	 * 所選憑證, Base64
	 */
	public String GetSelectedCertB64() {
		return new String(jniGetSelectedCertB64());
	}

	/**
	 * @param hashed SHA-256 雜湊值
	 */
	public int SignHash(byte[] hashed) {
		return jniSignHash(hashed);
	}

	/**
	 * SignHash 的 PKCS#1 簽章值
	 */
	public byte[] GetPKCS1Data() {
		return jniGetPKCS1Data();
	}

	/**
	 * @param encryptedKey 以卡片憑證公鑰加密的 3DES Key (RecipientInfo 的 encryptedKey)
	 * @param certSN 卡片憑證序號
	 */
	public int Decrypt3DESKey(byte[] encryptedKey, byte[] certSN) {
		return jniDecrypt3DESKey(encryptedKey, certSN);
	}

	public byte[] Get3DESKey() {
		return jniGet3DESKey();
	}

	public int Logout() {
		return jniLogout();
	}

	public String GetErrorMsg() {
		return new String(jniGetErrorMsg());
	}

	public native int jniSetTokenType(int tokenType);
	public native int jniGetCardStatus();
	public native int jniGetCardType();
	public native int jniLogin(String c7Pin, String c9Pin);
	public native int jniSelectCert(int certMask);
	public native byte[] jniGetSelectedCertB64();
	public native int jniSignHash(byte[] hashed);
	public native byte[] jniGetPKCS1Data();
	public native int jniDecrypt3DESKey(byte[] encryptedKey, byte[] certSN);
	public native byte[] jniGet3DESKey();
	public native int jniLogout();
	public native byte[] jniGetErrorMsg();
}
