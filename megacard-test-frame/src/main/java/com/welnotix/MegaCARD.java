/*
 * Card operations exposed as an applet. Each public method checks its arguments, asks through a
 * PIN dialog when a PIN is empty, and passes the work to TwcaCard. The result code is stored in
 * errorCode, so GetErrorCode and GetErrorMsg report the last call. init must run first to create
 * the TwcaCard. ConnectCard then opens the first reader and records in the static cardType which
 * applet answered, and DisConnectCard sets cardType back to 0. The language chosen with
 * SetLanguage is passed only to the PIN dialogs.
 */
package com.welnotix;

import java.applet.Applet;
import java.awt.Image;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.smartcardio.CardException;

/**
 * IC 卡元件 (Applet). 每個作業經由 TwcaCard 執行, 結果碼為 ErrorHandle 的常數, 由 GetErrorCode() 及
 * GetErrorMsg() 取得.
 */
public class MegaCARD extends Applet {

	private static final long serialVersionUID = 1L;

	/**
	 * 連接卡片時回應的 Applet 在 AID 清單中的位置加 1; TwcaCard 依此補齊 PIN.
	 */
	public static int cardType = 0;

	/**
	 * 依序嘗試的卡片 Applet
	 */
	static final String[] AID_LIST = { TwcaCard.BAROC, TwcaCard.BAROC_NEW, TwcaCard.BAROC_NEW_2, TwcaCard.TWCA1024,
			TwcaCard.TWCA2048, TwcaCard.ENTERPRISE, TwcaCard.SINOPAC_1, TwcaCard.SINOPAC_2 };

	/**
	 * 解鎖 AN PIN 的 PIN 編號 (同 VERIFY 的 P1 P2)
	 */
	static final String AN_PIN_ID = "0128";

	/**
	 * Loaded once, when the class loads. A missing resource leaves the field null instead of
	 * failing the class.
	 */
	public static Image btnOK_TW = loadImage("/BITMAP_OK_TW.png");
	public static Image btnOK_EN = loadImage("/BITMAP_OK_EN.png");
	public static Image btnOK_CN = loadImage("/BITMAP_OK_CN.png");
	public static Image btnCancel_TW = loadImage("/BITMAP_CANCEL_TW.png");
	public static Image btnCancel_EN = loadImage("/BITMAP_CANCEL_EN.png");
	public static Image btnCancel_CN = loadImage("/BITMAP_CANCEL_CN.png");
	public static Image btnShift = loadImage("/Bitmap_27003.png");
	public static Image btnCapsLock = loadImage("/Bitmap_27004.png");
	public static URL bkImageChangePIN = MegaCARD.class.getResource("/BG_CHANGEPIN.png");

	private TwcaCard twca = null;
	private int errorCode = ErrorHandle.RTN_SUCCESS;
	private String language = "zh_TW";
	private boolean isWindows = System.getProperty("os.name", "").startsWith("Windows");

	private static Image loadImage(String name) {
		try {
			// A missing resource gives getResource null, ImageIO.read then throws
			// IllegalArgumentException, and the catch turns that into null.
			return ImageIO.read(MegaCARD.class.getResource(name));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String GetVersion() {
		return "1.0.0";
	}

	public void init() {
		// Every card method uses twca, so they all need init to have run.
		twca = new TwcaCard();
	}

	public void start() {
		errorCode = ErrorHandle.RTN_SUCCESS;
	}

	public void stop() {
	}

	public void destroy() {
		DisConnectCard();
	}

	public int GetErrorCode() {
		return errorCode;
	}

	public String GetErrorMsg() {
		return ErrorHandle.getErrorMessage(errorCode);
	}

	public int SetLanguage(String lang) {
		// Only these three codes are accepted. Any other value keeps the previous language.
		if ("zh_TW".equals(lang) || "en".equals(lang) || "zh_CN".equals(lang)) {
			language = lang;
			errorCode = ErrorHandle.RTN_SUCCESS;
		} else {
			errorCode = ErrorHandle.TWCA_SET_LANGUAGE_ERROR;
		}
		return errorCode;
	}

	public int ConnectCard() {
		String[] readers;
		try {
			// A failure to list readers is treated like an empty list and gives TWCA_NO_READER.
			readers = TwcaCard.listReaders();
		} catch (CardException e) {
			readers = new String[0];
		}
		if (readers.length == 0) {
			return errorCode = ErrorHandle.TWCA_NO_READER;
		}
		errorCode = twca.connectCard(readers[0]);
		if (errorCode != ErrorHandle.RTN_SUCCESS) {
			return errorCode;
		}
		// Applets are tried in list order, and the first to answer 0 sets cardType to its index
		// plus 1. For example, TWCA2048 at index 4 gives 5.
		for (int i = 0; i < AID_LIST.length; i++) {
			if (twca.selectApplet(AID_LIST[i]) == 0) {
				cardType = i + 1;
				return errorCode = ErrorHandle.RTN_SUCCESS;
			}
		}
		twca.disConnectCard();
		return errorCode = ErrorHandle.TWCA_INVALID_CARD;
	}

	public int DisConnectCard() {
		errorCode = twca.disConnectCard();
		cardType = 0;
		return errorCode;
	}

	public int VerifyANPin(String pin) {
		if (pin == null || pin.length() == 0) {
			// An empty PIN is asked for through the dialog, and a null from the dialog means the
			// user cancelled.
			pin = new PinCodeDialog(language, isWindows).getEnteredPwd();
			if (pin == null) {
				return errorCode = ErrorHandle.TWCA_USER_CANCEL;
			}
		}
		if (pin.length() > 16) {
			return errorCode = ErrorHandle.TWCA_PARA_DATA_ERROR;
		}
		return errorCode = twca.VerifyANPin(pin);
	}

	public int GetCardType() {
		// Returns the type, but records TWCA_No_CARD_PRESENT as the error when no card is
		// connected.
		errorCode = cardType == 0 ? ErrorHandle.TWCA_No_CARD_PRESENT : ErrorHandle.RTN_SUCCESS;
		return cardType;
	}

	public int ReadSN() {
		return errorCode = twca.ReadSN();
	}

	public String GetSN() {
		// Gives what the last ReadSN read, and leaves errorCode untouched.
		return twca.GetTWCACardSN();
	}

	public int GenRandom() {
		return errorCode = twca.generateRandom();
	}

	public String GetRand() {
		return twca.GetRand();
	}

	/**
	 * @param keyName 金鑰編號, 2 位 hex
	 * @param b64Cryptogram 8 bytes 認證碼, Base64
	 */
	public int TermAuth(String keyName, String b64Cryptogram) {
		// The key name must be exactly two hex digits, for example "0A".
		if (keyName == null || !keyName.matches("[0-9A-Fa-f]{2}")) {
			return errorCode = ErrorHandle.TWCA_TERMINAL_AUTHEN_KEYNAME_ERROR;
		}
		byte[] cryptogram;
		try {
			// Both invalid Base64 and a null argument throw here, and either gives
			// TWCA_PARA_DATA_ERROR.
			cryptogram = java.util.Base64.getDecoder().decode(b64Cryptogram);
		} catch (Exception e) {
			return errorCode = ErrorHandle.TWCA_PARA_DATA_ERROR;
		}
		if (cryptogram.length != 8) {
			return errorCode = ErrorHandle.TWCA_PARA_DATA_ERROR;
		}
		return errorCode = twca.termAuth(keyName, cryptogram);
	}

	public int UnlockANPin() {
		return errorCode = twca.UnlockPin(AN_PIN_ID);
	}

	public int ResetANPIN(String pin) {
		// The new PIN must be 1 to 16 characters long.
		if (pin == null || pin.length() == 0 || pin.length() > 16) {
			return errorCode = ErrorHandle.TWCA_PARA_DATA_ERROR;
		}
		return errorCode = twca.updateRecord(pin);
	}

	public int ChangeANPin(String oldPin, String newPin, String newPin2) {
		// If any of the three PINs is empty, the dialog supplies all three and replaces any values
		// passed in.
		if (oldPin == null || oldPin.length() == 0 || newPin == null || newPin.length() == 0 || newPin2 == null
				|| newPin2.length() == 0) {
			ChangePinDialog dialog = new ChangePinDialog(language, isWindows, true);
			if (dialog.getOldPin() == null) {
				return errorCode = ErrorHandle.TWCA_USER_CANCEL;
			}
			oldPin = dialog.getOldPin();
			newPin = dialog.getNewPin();
			newPin2 = dialog.getNewPin2();
		}
		// The two new PINs must match. Checking newPin's length therefore bounds newPin2 too.
		if (!newPin.equals(newPin2) || oldPin.length() > 16 || newPin.length() > 16) {
			return errorCode = ErrorHandle.TWCA_PARA_DATA_ERROR;
		}
		// The old PIN must verify before the new one is written. Otherwise the verify error is
		// returned and nothing is updated.
		errorCode = twca.VerifyANPin(oldPin);
		if (errorCode == ErrorHandle.RTN_SUCCESS) {
			errorCode = twca.updateRecord(newPin);
		}
		return errorCode;
	}
}
