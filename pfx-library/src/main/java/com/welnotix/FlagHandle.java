/*
 * Integer option constants for signing, certificate selection, hashing and DES cipher calls,
 * grouped by name prefix. Each option pair shares a single bit: one constant holds that bit and
 * its partner is zero, so the zero constant names the choice in force whenever the bit is clear,
 * and OR-ing it in changes nothing. Values repeat across groups. For example, 0x800 is the ANSI
 * plain-text option for PKCS7, PKCS1 and the cipher, and 0x2000 is both
 * PKCS7_SIGN_FLAG_ADD_TIME_STAMP and PKCS1_SIGN_FLAG_EKEY_HASH. A flag word therefore has meaning
 * only for the call it is passed to.
 */
package com.welnotix;

/**
 * Holds only static final int fields, with no state or methods. The hash algorithm codes are a
 * counter rather than bits: HASH_ALGOR is 0, and MD5, SHA1, SHA256 and SHA512 are 1 to 4, so
 * OR-ing two of them gives another code (MD5 | SHA1 = 0x03, the SHA256 value). They sit below the
 * plain-text bits 0x10 and 0x20 and the output bit 0x100, so one word carries all three choices:
 * HASH_ALGOR_SHA256 | HASH_PLAIN_TEXT_UTF8 | HASH_B64_OUT = 0x03 + 0x20 + 0x100 = 0x123.
 * CIPHER_ALGOR_DES_CBC is 1 against 0 for DES3 CBC, which leaves 0x800 free for the ANSI text bit.
 */
public class FlagHandle {
	/**
	 * 簽發數位簽章
	 */
	//<summary>Java.XPfxx與Java.XCerx會檢查傳入的DER編碼憑證或CRL是簽章正確或不正確</summary>
	public static final int JAVA_SEL_CERT_NO_CHECKVALID			= 0x00000000;
	
	//<summary>Java.XPfxx與Java.XCerx會檢查傳入的DER編碼憑證或CRL是簽章正確或不正確</summary>
	public static final int JAVA_SEL_CERT_CHECKVALID			= 0x00000004;
	
	//<summary>Java.XPfxx與Java.XCerx會顯示傳入憑證的憑證主體唯一識別碼或完整憑證主體名稱</summary>
	public static final int JAVA_SEL_CERT_SUBJECT_FULL			= 0x00000000;
	
	//<summary>Java.XPfxx與Java.XCerx會顯示傳入憑證的憑證主體唯一識別碼或完整憑證主體名稱</summary>
	public static final int JAVA_SEL_CERT_SUBJECT_PARTIAL		= 0x00000008;
	
	//<summary>Java.XPkcs7.XP7Sign()簽章時，憑證是否要附加於電子簽章中</summary>
	public static final int PKCS7_SIGN_FLAG_ATTACH_SIGNER_CERT	= 0x00000000;
	
	//<summary>Java.XPkcs7.XP7Sign()簽章時，明文是否要附加於電子簽章中</summary>
	public static final int PKCS7_SIGN_FLAG_ATTACH_MESSAGE		= 0x00000000;
	
	//<summary>Java.XPkcs7.XP7Sign()簽章時，明文是否要附加於電子簽章中</summary>
	public static final int PKCS7_SIGN_FLAG_DETACH_MESSAGE		= 0x00000400;
	
	//<summary>Java.XPkcs7.XP7Sign()簽章時，輸入的明文是否為Unicode字串</summary>
	public static final int PKCS7_SIGN_FLAG_PLAIN_TEXT_UNICODE	= 0x00000000;
	
	//<summary>Java.XPkcs7.XP7Sign()簽章時，輸入的明文是否為Ansi字串</summary>
	public static final int PKCS7_SIGN_FLAG_PLAIN_TEXT_ANSI		= 0x00000800;
	
	//<summary>Java.XPkcs7.XP7Sign()簽章時，使用SHA1WithRSA或MD5WithRSA演算</summary>
	public static final int PKCS7_SIGN_FLAG_SHA1_RSA			= 0x00000000;
	
	//<summary>Java.XPkcs7.XP7Sign()簽章時，使用SHA1WithRSA或MD5WithRSA演算</summary>
	public static final int PKCS7_SIGN_FLAG_MD5_RSA				= 0x00001000;
	
	//<summary>Java.XPkcs7.XP7Sign()簽章時，簽章是否要附加時戳服務資訊</summary>
	public static final int PKCS7_SIGN_FLAG_NO_TIME_STAMP		= 0x00000000;
	
	//<summary>Java.XPkcs7.XP7Sign()簽章時，簽章是否要附加時戳服務資訊</summary>
	public static final int PKCS7_SIGN_FLAG_ADD_TIME_STAMP		= 0x00002000;
	
	//<summary>Java.XPkcs7.XP7Sign()簽章時，簽章與明文合併簽章的Message是否要轉成大寫 </summary>
	public static final int PKCS7_DEFAULT_MESSAGE_OUT			= 0x00000000;
	
	//<summary>Java.XPkcs7.XP7Sign()簽章時，簽章與明文合併簽章的Message是否要轉成大寫 </summary>
	public static final int PKCS7_CAPITAL_MESSAGE_OUT			= 0x00008000;
	
	//<summary>Java.XPkcs7.XP7Sign()將簽章用Hex或者Base64編碼方式輸出</summary>
	public static final int PKCS1_SIGN_HEX_OUT					= 0x00000000;
	
	//<summary>Java.XPkcs7.XP7Sign()將簽章用Hex或者Base64編碼方式輸出</summary>
	public static final int PKCS1_SIGN_B64_OUT					= 0x00000100;
	
	//<summary>Java.XPkcs7.XP7Sign()簽章時，輸入的明文是否為Unicode字串</summary>
	public static final int PKCS1_SIGN_FLAG_PLAIN_TEXT_UNICODE	= 0x00000000;
	
	//<summary>Java.XPkcs7.XP7Sign()簽章時，輸入的明文是否為Ansi字串</summary>
	public static final int PKCS1_SIGN_FLAG_PLAIN_TEXT_ANSI		= 0x00000800;
	
	//<summary>Java.XPkcs7.XP7Sign()簽章時，使用SHA1WithRSA或MD5WithRSA演算</summary>
	public static final int PKCS1_SIGN_FLAG_SHA1_RSA			= 0x00000000;
	
	//<summary>Java.XPkcs7.XP7Sign()簽章時，使用SHA1WithRSA或MD5WithRSA演算</summary>
	public static final int PKCS1_SIGN_FLAG_MD5_RSA				= 0x00001000;
	
	//<summary>Java.XPkcs7.XP7Sign()簽章時，是否把簽章明文做雜 </summary>
	public static final int PKCS1_SIGN_FLAG_EKEY_HASH			= 0x00002000;
	
	//<summary>Java.XPkcs7.XP7Sign()簽章時，簽章與明文合併簽章的Message是否要倒置 </summary>
	public static final int PKCS1_SIGN_DEFAULT_OUT				= 0x00000000;
	
	//<summary>Java.XPkcs7.XP7Sign()簽章時，簽章與明文合併簽章的Message是否要倒置 </summary>
	public static final int PKCS1_SIGN_REVERSE_OUT				= 0x00004000;
	
	//<summary>Java.XHash.XHHashEx() 依據不同的HASH演算程式 </summary>
	public static final int HASH_ALGOR							= 0x00000000;
	//<summary>Java.XHash.XHHashEx() 依據不同的HASH演算程式 </summary>
	public static final int HASH_ALGOR_MD5						= (HASH_ALGOR + 0x01);
	//<summary>Java.XHash.XHHashEx() 依據不同的HASH演算程式 </summary>
	public static final int HASH_ALGOR_SHA1						= (HASH_ALGOR + 0x02);
	//<summary>Java.XHash.XHHashEx() 依據不同的HASH演算程式 </summary>
	public static final int HASH_ALGOR_SHA256					= (HASH_ALGOR + 0x03);	
	//<summary>Java.XHash.XHHashEx() 依據不同的HASH演算程式 </summary>
	public static final int HASH_ALGOR_SHA512					= (HASH_ALGOR + 0x04);
	//<summary>Java.XHash.XHHashEx() 是否指定需對輸入的原始資料執行UTF8編碼 </summary>
	public static final int HASH_PLAIN_TEXT_ANSI				= 0x00000010;
	//<summary>Java.XHash.XHHashEx() 是否指定需對輸入的原始資料執行UTF8編碼 </summary>
	public static final int HASH_PLAIN_TEXT_UTF8				= 0x00000020;			
	//<summary>Java.XHash.XHHashEx() 是否需執行BASE64編碼 </summary>
	public static final int HASH_HEX_OUT						= 0x00000000;
	//<summary>Java.XHash.XHHashEx() 是否需執行BASE64編碼 </summary>
	public static final int HASH_B64_OUT						= 0x00000100;			

	//<summary>Java.XDes.XDCipher() 是否指定需對輸入的原始資料執行UTF8編碼 </summary>
	public static final int CIPHER_PLAIN_TEXT_UTF8				= 0x00000000;
	//<summary>Java.XDes.XDCipher() 是否指定需對輸入的原始資料執行UTF8編碼 </summary>
	public static final int CIPHER_PLAIN_TEXT_ANSI				= 0x00000800;
	//<summary>Java.XDes.XDCipher() 輸入的演算法</summary>
	public static final int CIPHER_ALGOR_DES3_CBC 				= 0x00000000;
	//<summary>Java.XDes.XDCipher() 輸入的演算法</summary>
	public static final int CIPHER_ALGOR_DES_CBC  				= 0x00000001;

	//<summary>Java.XDes.XDCipher() 指定是否在運算過程中使用SHA-256</summary>
	public static final int SHA256FLAG							= 0x00000000;
}
