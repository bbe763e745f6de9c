package com.welnotix;

/**
 * The Class FlagHandle.<br>
 * 參數flag定義
 */
public class FlagHandle {
	/** The Constant	JAVA_SEL_CERT_NO_CHECKVALID. 選不驗證用戶憑證扥有效性 */
	public final static int	JAVA_SEL_CERT_NO_CHECKVALID			= 0x00000000;
	/** The Constant	JAVA_SEL_CERT_CHECKVALID. 選有驗證用戶憑證扥有效性 */
	public final static int	JAVA_SEL_CERT_CHECKVALID			= 0x00000004;

	// PKCS7_SIGN_FLAG-----------------------------------------------------------------------------------------------------------------
	/** The Constant	PKCS7_SIGN_FLAG_ATTACH_SIGNER_CERT. 包含簽署者憑證 */
	public final static int	PKCS7_SIGN_FLAG_ATTACH_SIGNER_CERT	= 0x00000000;
	/** The Constant	PKCS7_SIGN_FLAG_ATTACH_MESSAGE. 包含原始訊息 */
	public final static int	PKCS7_SIGN_FLAG_ATTACH_MESSAGE		= 0x00000000;
	/** The Constant	PKCS7_SIGN_FLAG_DETACH_MESSAGE. 分離出原始訊息 */
	public final static int	PKCS7_SIGN_FLAG_DETACH_MESSAGE		= 0x00000400;
	/** The Constant	PKCS7_SIGN_FLAG_PLAIN_TEXT_UNICODE. 簽署內容為UNICODE */
	public final static int	PKCS7_SIGN_FLAG_PLAIN_TEXT_UNICODE	= 0x00000000;
	/** The Constant	PKCS7_SIGN_FLAG_PLAIN_TEXT_ANSI. 簽署內容為ANSI */
	public final static int	PKCS7_SIGN_FLAG_PLAIN_TEXT_ANSI		= 0x00000800;
	/** The Constant	PKCS7_SIGN_FLAG_SHA1_RSA. 使用SHA1 RSA簽名 */
	public final static int	PKCS7_SIGN_FLAG_SHA1_RSA			= 0x00000000;
	/** The Constant	PKCS7_SIGN_FLAG_MD5_RSA. 使用MD5 RSA簽名 */
	public final static int	PKCS7_SIGN_FLAG_MD5_RSA				= 0x00001000;
	/** The Constant	PKCS7_SIGN_FLAG_NO_TIME_STAMP. 不加入時戳 */
	public final static int	PKCS7_SIGN_FLAG_NO_TIME_STAMP		= 0x00000000;
	/** The Constant	PKCS7_SIGN_FLAG_ADD_TIME_STAMP. 加入時戳 */
	public final static int	PKCS7_SIGN_FLAG_ADD_TIME_STAMP		= 0x00002000;

	// PKCS7_Out-----------------------------------------------------------------------------------------------------------------
	/** The Constant	PKCS7_DEFAULT_MESSAGE_OUT. Normal output(Base64 and Hex output). */
	public final static int	PKCS7_DEFAULT_MESSAGE_OUT			= 0x00000000;
	/** The Constant	PKCS7_CAPITAL_MESSAGE_OUT. Hex and Base64 output are capitals. */
	public final static int	PKCS7_CAPITAL_MESSAGE_OUT			= 0x00008000;

	// PKCS1_Out-----------------------------------------------------------------------------------------------------------------
	/** The Constant	PKCS1_SIGN_HEX_OUT. Hex output. */
	public final static int	PKCS1_SIGN_HEX_OUT					= 0x00000000;
	/** The Constant	PKCS1_SIGN_B64_OUT. Base64 output. */
	public final static int	PKCS1_SIGN_B64_OUT					= 0x00000100;

	// PKCS1_SIGN_FLAG-----------------------------------------------------------------------------------------------------------------
	/** The Constant	PKCS1_SIGN_FLAG_PLAIN_TEXT_UNICODE. 內容為unicode. */
	public final static int	PKCS1_SIGN_FLAG_PLAIN_TEXT_UNICODE	= 0x00000000;
	/** The Constant	PKCS1_SIGN_FLAG_PLAIN_TEXT_ANSI. 內容為ANSI */
	public final static int	PKCS1_SIGN_FLAG_PLAIN_TEXT_ANSI		= 0x00000800;
	/** The Constant	PKCS1_SIGN_FLAG_SHA1_RSA. 使用SHA1 RSA簽名. */
	public final static int	PKCS1_SIGN_FLAG_SHA1_RSA			= 0x00000000;
	/** The Constant	PKCS1_SIGN_FLAG_MD5_RSA. 使用MD5 RSA簽名. */
	public final static int	PKCS1_SIGN_FLAG_MD5_RSA				= 0x00001000;
	/** The Constant	PKCS1_SIGN_FLAG_EKEY_HASH. 訊息已經過雜湊要簽名. */
	public final static int	PKCS1_SIGN_FLAG_EKEY_HASH			= 0x00002000;

	// PKCS1_Out-----------------------------------------------------------------------------------------------------------------
	/** The Constant	PKCS1_SIGN_DEFAULT_OUT. Normal output. */
	public final static int	PKCS1_SIGN_DEFAULT_OUT				= 0x00000000;
	/** The Constant	PKCS1_SIGN_REVERSE_OUT. 簽名從微軟的LitteEndian到標準的BigEndian. */
	public final static int	PKCS1_SIGN_REVERSE_OUT				= 0x00004000;
	// -------------------------------------------------------------------------------------------------------------------------------
	/** The Constant	HASH_ALGOR. 雜湊演算法預設值 */
	public final static int	HASH_ALGOR							= 0x00000000;
	/** The Constant	HASH_ALGOR_MD5. 指定使用MD5 */
	public final static int	HASH_ALGOR_MD5						= 0x00000001;
	/** The Constant	HASH_ALGOR_SHA1. 指定使用SHA1 */
	public final static int	HASH_ALGOR_SHA1						= 0x00000002;
	/** The Constant	HASH_ALGOR_SHA256. 指定使用SHA-256 */
	public final static int	HASH_ALGOR_SHA256					= 0x00000003;
	/** The Constant	HASH_ALGOR_SHA512. 指定使用SHA-512 */
	public final static int	HASH_ALGOR_SHA512					= 0x00000004;
	/** The Constant	HASH_PLAIN_TEXT_ANSI. 內容為ANSI */
	public final static int	HASH_PLAIN_TEXT_ANSI				= 0x00000010;
	/** The Constant	HASH_PLAIN_TEXT_UTF8. 內容為UTF8 */
	public final static int	HASH_PLAIN_TEXT_UTF8				= 0x00000020;
	/** The Constant	HASH_HEX_OUT. Hex output */
	public final static int	HASH_HEX_OUT						= 0x00000000;
	/** The Constant	HASH_B64_OUT. Base64 output */
	public final static int	HASH_B64_OUT						= 0x00000100;
	// -------------------------------------------------------------------------------------------------------------------------------
	/** The Constant CIPHER_PLAIN_TEXT_UTF8. 此引數無作用內容統一為UTF8 */
	public final static int	CIPHER_PLAIN_TEXT_UTF8				= 0x00000000;
	/** The Constant CIPHER_PLAIN_TEXT_ANSI. 此引數無作用內容統一為UTF8 */
	public final static int	CIPHER_PLAIN_TEXT_ANSI				= 0x00000800;
	/** The Constant	CIPHER_ALGOR_DES3_CBC. 預設值為3DES */
	public final static int	CIPHER_ALGOR_DES3_CBC				= 0x00000000;
	/** The Constant	CIPHER_ALGOR_DES_CBC. */
	public final static int	CIPHER_ALGOR_DES_CBC				= 0x00000001;

	// -------------------------------------------------------------------------------------------------------------------------------
}
