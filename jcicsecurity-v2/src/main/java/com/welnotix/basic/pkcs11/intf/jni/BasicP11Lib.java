package com.welnotix.basic.pkcs11.intf.jni;

/**
 * Every method forwards to its matching native call. Only the String getters change the result, by
 * decoding it.
 */
public class BasicP11Lib {
	static {		
		// Runs when the class loads. If the library is not on java.library.path, loading this
		// class fails.
		System.loadLibrary("TWCAPKCS11ATL");
	}
		
	public int SetTokenType(int tokenType){
		return jniSetTokenType(tokenType);
	}

    public int GetCardStatus( ){
    	return jniGetCardStatus();
    }

	public int GetCardType( ){
    	return jniGetCardType();
    } 
	/**
	 * @param 		pwd	密碼
	 * @param		pwd_len 密碼長度
	 * @param		pfx_path	PFX路徑  	HW Level Token 填 Null    SW Level Token 填 PFX檔案全路徑
	 * @param		pfx_len	路徑長度
	 * @return error >>@link jniGetErrorMsg()@link
	 */
	public int Login(byte[] pwd,int pwd_len, byte[] pfx_path, int pfx_len){	
		// The lengths go to the native side as given, so they should match the arrays passed with
		// them.
		return jniLogin( pwd, pwd_len, pfx_path, pfx_len);
	}

	/**
	 * 查詢card certificate(local cert)	
	 * @param cert_mask cert條件參數
	 * 		0:ALL
	 * 		1：過期前30天內已過期
	 *  	2：尚未過期
	 *  	3，4：已到生效日
	 * @return error >>@link jniGetErrorMsg()
	 */
	public int SelectCert(int cert_mask){
		return jniSelectCert(cert_mask);
    }
	
	/**
	 * 取得vCard plugin目前記憶體裡的certificate(local cert)
	 * 回傳之String Base64
	 * @return non null  >>@link jniGetErrorMsg() null應該不會發生
	 */
	public String  GetSelectedCertB64(){
		// Decodes the native bytes with the platform default charset. Base64 text is ASCII, so any
		// ASCII-compatible default charset gives it back unchanged.
		return new String( jniGetSelectedCertB64() );
    }		

	/**
	 * generate SHA1 with RSA
	 * @param PlainText 要Hash成SHA1的明文
	 * @return error >>@link jniGetErrorMsg()@link
	 */
	public int SignHash(byte[] PlainText){
		return jniSignHash(PlainText);
    }
	
	/**
	 * 產生Hash+Signature +cert後的PKCS1 data
	 * 回傳 Base64
	 * @return non null  >>@link jniGetErrorMsg() null應該不會發生
	 */
	public String  GetPKCS1Data(){
		// Here the native call already returns a String, so nothing is decoded.
		return jniGetPKCS1Data();
    }

	/**
	 * 解開PKCS7 data內的 EnvelopedData
	 *  產出 3DES key，以varCardPlugin物件內變數儲存，之後可供Get3DESKey()取得
	 *  使用cn來解開
	 *
	 * @param P7 Base64 PKCS7
	 * @param cn common name
	 * @return error >>@link jniGetErrorMsg() 
	 */
	public int Decrypt3DESKey(byte[] P7, byte[] cn){
		return jniDecrypt3DESKey(P7,cn);
    }
	

    
	/**
	 * 取得3DES key
	 *  pure Binary Key
	 *  
	 * @return non null  >>@link jniGetErrorMsg() null應該不會發生
	 */
	public byte[]  Get3DESKey(){
		return jniGet3DESKey();
    }
	
	/**
	 * Logout
	 *  清掉所有已保存的The LIB Memory
	 * @return error >>@link jniGetErrorMsg()
     */
	public int Logout(){
		return jniLogout();
	}
	

	/**
	 * 取得錯誤MSG
	 * @return non null
     */
	public String GetErrorMsg(){
		// Decodes with the platform default charset, so non-ASCII message text depends on that
		// setting.
		return new String(jniGetErrorMsg());
	}
	
	/**
	 * 取得 TWCA Card Type
	 * @return non null  >>@link jniGetErrorMsg() null應該不會發生
     */
	public String GetTWCACardType(){
		// Decodes with the platform default charset, as GetErrorMsg does.
		return new String(jniGetTWCACardType());
	}
	
	/**
	 * 取得TWCA PKI卡資訊
	 * 
	 * @return 1-Success 0-Fail
	 */
	public int GetTWCAPKICardInfo(){
		return jniGetTWCAPKICardInfo();
	}

	/* *****************************************************
	 * Native Method
	 */
    public native int jniSetTokenType(int tokenType);
    public native int jniGetCardStatus( );
    public native int jniGetCardType( );
	public native int jniLogin(byte[] pwd,int pwd_len, byte[] pfx_path, int pfx_len);	
	public native int jniSelectCert(int cert_mask);
	public native byte[]  jniGetSelectedCertB64();
    public native int jniSignHash(byte[] PlainText);
    public native String  jniGetPKCS1Data();
    public native int jniDecrypt3DESKey(byte[] P7, byte[] cn);
    public native byte[] jniGet3DESKey();
    public native int jniLogout();
    public native byte[] jniGetErrorMsg();
    public native int jniGetTWCAPKICardInfo();
    public native byte[] jniGetTWCACardType();
    
}
