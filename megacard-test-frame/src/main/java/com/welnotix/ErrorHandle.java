/*
 * Turns the integer result codes returned by card and reader operations into short English
 * messages for display. A static initializer fills one shared Hashtable by calling init for each
 * registered code while the class loads, and getErrorMessage only reads that table afterwards.
 * Callers pass a code and get back text with the code appended, so an unregistered code still
 * yields a printable string.
 */
package com.welnotix;

import java.util.Hashtable;

/**
 * The Class ErrorHandle.<br>
 * 錯誤代碼定義
 */
public class ErrorHandle {
	/** 執行成功. */
	public static final int	RTN_SUCCESS							= 0x0000;
	/** PC/SC driver錯誤. */
	public static final int	TWCA_PCSC_DRIVER_ERROR				= 0x2001;
	/** 讀卡機driver錯誤. */
	public static final int	TWCA_READER_DRIVER_ERROR			= 0x2002;
	/** 無讀卡機. */
	public static final int	TWCA_NO_READER						= 0x2003;
	/** 無效有卡. */
	public static final int	TWCA_INVALID_CARD					= 0x2004;
	/** 關閉卡片錯誤. */
	public static final int	TWCA_CLOSE_CARD_ERROR				= 0x2005;
	/** 使用者取消. */
	public static final int	TWCA_USER_CANCEL					= 0x2006;
	/** User PIN not initialized. */
	public static final int	TWCA_USER_PIN_NOT_INITIALIZED		= 0x2007;
	/** User PIN incorrect. */
	public static final int	TWCA_USER_PIN_INCORRECT				= 0x2008;
	/** User PIN locked. */
	public static final int	TWCA_USER_PIN_LOCKED				= 0x2009;
	/** 移至指定目錄錯誤. */
	public static final int	TWCA_MOVECERT_ERROR					= 0x200A;
	/** VERIFY an-pin錯誤. */
	public static final int	TWCA_VERIFYANPIN_ERROR				= 0x200B;
	/** 選取檔案錯誤. */
	public static final int	TWCA_SELECTFILE_ERROR				= 0x200C;
	/** UPDATE RECORD個人資料錯誤. */
	public static final int	TWCA_UPDATEREC_ERROR				= 0x200D;
	/** 亂數產生器錯誤. */
	public static final int	TWCA_GENRANDOM_ERROR				= 0x200E;
	/** 終端機認證錯誤. */
	public static final int	TWCA_TERMAUTH_ERROR					= 0x200F;
	/** 終端機及認證金鑰未設定. */
	public static final int	TWCA_TERMAUTH_KEY_NOT_INITIALIZED	= 0x2010;
	/** 終端機認證驗證失敗. */
	public static final int	TWCA_TERMAUTH_VERIIFYFAIL			= 0x2011;
	/** 終端機認證金鑰已Lock. */
	public static final int	TWCA_TERMAUTH_VERIIFY_KEY_LOCK		= 0x2012;
	/** Unlock user PIN錯誤. */
	public static final int	TWCA_UNLOCKPIN_ERROR				= 0x2013;
	/** Unlock user PIN找不到安全鎖. */
	public static final int	TWCA_UNLOCKPIN_NO_SECURITY_ERROR	= 0x2014;
	/** READ RECORD個人資料錯誤. */
	public static final int	TWCA_READREC_ERROR					= 0x2015;
	/** 自然人卡(4.1.8)餘額歸零時，發生錯誤. */
	public static final int	TWCA_CLEAR8010_ERROR				= 0x2016;
	/** 自然人卡(4.1.8)餘額歸零有安全鎖. */
	public static final int	TWCA_CLEAR8010_NO_SECURITY_ERROR	= 0x2017;
	/** 參數資料長度錯誤，不是字串長度的倍數. */
	public static final int	TWCA_PARA_DATA_ERROR				= 0x2018;
	/** 修改讀卡機名稱錯誤. */
	public static final int	TWCA_TERMINAL_AUTHEN_KEYNAME_ERROR	= 0x201A;
	/** 沒有卡片存在. */
	public static final int	TWCA_No_CARD_PRESENT				= 0x201B;
	/** UNLOCK KEY NO LOCK. */
	public static final int	TWCA_UNLOCKPIN_KEY_NO_LOCK			= 0x201C;
	/** 憑證不存在. */
	public static final int	TWCA_CERT_NOT_EXIST_ERROR			= 0x2100;
	/** 標籤錯誤. */
	public static final int	TWCA_READ_LABEL_ERROR				= 0x2101;
	/** 刪除標籤錯誤. */
	public static final int	TWCA_DELETE_LABEL_ERROR				= 0x2102;
	/** 設定語言錯誤. */
	public static final int	TWCA_SET_LANGUAGE_ERROR				= 0x2200;
	/** 不明的錯誤. */
	public static final int	TWCA_ERROR							= 0x1000;
	/**
	 * Holds code-to-message pairs, keyed by the boxed int constants. The field must stay declared
	 * above the static block, because static initializers run in textual order and init would
	 * otherwise find this table still null.
	 */
	private static Hashtable<Integer, String>	ht					= new Hashtable<Integer, String>();
	static {
		// Each registration runs exactly once, at class load, so every message is in place before
		// any caller can reach getErrorMessage.
		init(RTN_SUCCESS, "SUCCESS");
		init(TWCA_PCSC_DRIVER_ERROR, "PCSC DRIVER ERROR");
		init(TWCA_READER_DRIVER_ERROR, "READER DRIVER ERROR");
		init(TWCA_NO_READER, "No Reader!");
		init(TWCA_INVALID_CARD, "Invalid Card");
		init(TWCA_CLOSE_CARD_ERROR, "CLOSE CARD ERROR");
		init(TWCA_USER_CANCEL, "User Cancel!");
		init(TWCA_USER_PIN_NOT_INITIALIZED, "USER PIN NOT INITIALIZED");
		init(TWCA_USER_PIN_INCORRECT, "USER PIN INCORRECT");
		init(TWCA_USER_PIN_LOCKED, "USER PIN LOCKED");
		init(TWCA_MOVECERT_ERROR, "MOVECERT ERROR");
		init(TWCA_VERIFYANPIN_ERROR, "VERIFYANPIN ERROR");
		init(TWCA_SELECTFILE_ERROR, "SELECTFILE ERROR");
		init(TWCA_UPDATEREC_ERROR, "UPDATEREC ERROR");
		init(TWCA_GENRANDOM_ERROR, "GENRANDOM ERROR");
		init(TWCA_TERMAUTH_ERROR, "TERMAUTH ERROR");
		init(TWCA_TERMAUTH_KEY_NOT_INITIALIZED, "TERMAUTH KEY NOT INITIALIZED");
		init(TWCA_TERMAUTH_VERIIFYFAIL, "TERMAUTH VERIIFYFAIL");
		init(TWCA_TERMAUTH_VERIIFY_KEY_LOCK, "TERMAUTH VERIIFY KEY LOCK");
		init(TWCA_UNLOCKPIN_ERROR, "UNLOCKPIN ERROR");
		init(TWCA_UNLOCKPIN_NO_SECURITY_ERROR, "UNLOCKPIN NO SECURITY ERROR");
		init(TWCA_READREC_ERROR, "READREC ERROR");
		init(TWCA_CLEAR8010_ERROR, "CLEAR8010 ERROR");
		init(TWCA_CLEAR8010_NO_SECURITY_ERROR, "CLEAR8010 NO SECURITY ERROR");
		init(TWCA_PARA_DATA_ERROR, "PARA DATA LEN ERROR!");
		init(TWCA_TERMINAL_AUTHEN_KEYNAME_ERROR, "TERMINAL AUTHEN KEYNAME ERROR");
		// TWCA_ERROR is registered among the 0x20xx codes rather than in numeric order; order does
		// not matter because lookup is by key.
		init(TWCA_ERROR, "error!");
		init(TWCA_No_CARD_PRESENT, "No CARD PRESENT");
		init(TWCA_UNLOCKPIN_KEY_NO_LOCK, "KEY NO LOCK");
		init(TWCA_CERT_NOT_EXIST_ERROR, "CERT CN NOT FOUND");
		init(TWCA_READ_LABEL_ERROR, "READ LABEL RECORDS ERROR");
		init(TWCA_DELETE_LABEL_ERROR, "DELETE LABEL ERROR");
		init(TWCA_SET_LANGUAGE_ERROR, "SET LANGUAGE ERROR");
	}

	/**
	 * Registers the message for an error code.
	 *
	 * @param value int
	 * @param message String
	 */
	private static void init(final int value, final String message) {
		// Hashtable.put replaces any earlier entry, so registering the same code twice keeps only
		// the later message.
		ht.put(value, message);
	}

	/**
	 * Gets the error message.
	 *
	 * @param value int
	 * @return String
	 */
	public static String getErrorMessage(final int value) {
		// Starts from a fallback text that survives only when the code has no registered message;
		// a registered code replaces it.
		String re = "錯誤碼未定義";
		if (ht.containsKey(value)) {
			re = ht.get(value);
		}
		// The code is appended in decimal, not hex, so getErrorMessage(TWCA_NO_READER) gives "No
		// Reader!(8195)" because 0x2003 is 8195, and an unknown code such as 0x3000 gives the
		// fallback text followed by "(12288)".
		re += "(";
		re +=   value;
		re += ")";
		return re;
	}
}
