package stub.smartcardio;

import java.nio.ByteBuffer;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactorySpi;

/**
 * Stand-in for a PC/SC smart-card reader holding a TWCA card (a device: there is none here). It is a
 * javax.smartcardio provider: its TerminalFactory type "SimCard" is chosen with
 * -Djava.security.properties=stubs/smartcardio/simcard.security -Djavax.smartcardio.TerminalFactory.DefaultType=SimCard.
 *
 * One reader, READER, holding one card whose applet is AID (TWCA2048). With -Dstub.smartcardio.readers=0 there is
 * no reader. The card lives as long as the JVM and answers the APDUs TwcaCard sends:
 * - SELECT applet (00 A4 04 00) and SELECT file 1001 (00 A4 02 00): 90 00, 6A 82 for anything else;
 * - READ RECORD 02 (00 B2 02 04) of file 1001: SERIAL_RECORD;
 * - VERIFY (00 20 01 28) of the AN PIN, 16 bytes padded with FF: 90 00; wrong: 66 08 and one try less of
 *   PIN_TRIES; none left: 66 20 (locked);
 * - GET CHALLENGE (00 86 00 00, Le 8): 8 random bytes, kept as the last challenge;
 * - terminal authentication (00 82 00 KEY_NAME, 8 bytes): right when the cryptogram is the last challenge
 *   encrypted with TERMINAL_KEY by 3DES in ECB mode (each challenge serves one try); 90 00; wrong 66 08, locked
 *   after TERM_TRIES wrong ones (66 20); another key name 66 02;
 * - UNLOCK (00 2C 00 00): after terminal authentication, gives the AN PIN its tries back (90 00); 66 00 when
 *   it is not locked; 66 10 without terminal authentication;
 * - UPDATE RECORD 01 (00 D2 01 04, 16 bytes): sets the AN PIN, after terminal authentication or a verified PIN;
 *   69 82 otherwise.
 * A disconnect forgets the selection and the authentications, not the PIN.
 */
public class SimCardProvider extends Provider {
	private static final long serialVersionUID = 1L;

	public static final String READER = "[x] CASTLES EZ100PU 0";
	public static final byte[] AID = hex("A000000172950105");
	public static final String AN_PIN = "1234";
	public static final int PIN_TRIES = 3;
	public static final byte[] SERIAL_RECORD = ("\u0000\u001eTWCA-SIM-CARD-0000000000012345").getBytes();
	public static final int KEY_NAME = 0xC3;
	public static final byte[] TERMINAL_KEY = hex("404142434445464748494A4B4C4D4E4F");
	public static final int TERM_TRIES = 3;

	public SimCardProvider() {
		super("SimCard", "1.0", "stand-in smart-card reader and TWCA card");
		put("TerminalFactory.SimCard", Factory.class.getName());
	}

	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	/** The card's state, kept for the life of the JVM. */
	static byte[] pin = padded(AN_PIN);
	static int pinTries = PIN_TRIES;
	static int termTries = TERM_TRIES;
	static boolean appletSelected, fileSelected, pinVerified, terminalAuthenticated;
	static byte[] challenge;

	static byte[] padded(String s) {
		byte[] b = new byte[16];
		Arrays.fill(b, (byte) 0xff);
		System.arraycopy(s.getBytes(), 0, b, 0, s.length());
		return b;
	}

	static synchronized ResponseAPDU process(CommandAPDU c) {
		int ins = c.getINS(), p1 = c.getP1(), p2 = c.getP2();
		byte[] data = c.getData();
		if (ins == 0xA4 && p1 == 0x04) {
			appletSelected = Arrays.equals(data, AID);
			return sw(appletSelected ? 0x9000 : 0x6A82);
		}
		if (!appletSelected) {
			return sw(0x6985);
		}
		switch (ins) {
		case 0xA4:
			fileSelected = Arrays.equals(data, hex("1001"));
			return sw(fileSelected ? 0x9000 : 0x6A82);
		case 0xB2:
			return fileSelected && p1 == 2 ? sw(SERIAL_RECORD, 0x9000) : sw(0x6A83);
		case 0x20:
			if (pinTries == 0) {
				return sw(0x6620);
			}
			if (Arrays.equals(data, pin)) {
				pinTries = PIN_TRIES;
				pinVerified = true;
				return sw(0x9000);
			}
			pinVerified = false;
			return sw(--pinTries == 0 ? 0x6620 : 0x6608);
		case 0x86:
			challenge = new byte[8];
			new SecureRandom().nextBytes(challenge);
			return sw(challenge, 0x9000);
		case 0x82:
			if (p2 != KEY_NAME) {
				return sw(0x6602);
			}
			if (termTries == 0) {
				return sw(0x6620);
			}
			byte[] expected = cryptogram(challenge);
			challenge = null;
			if (expected != null && Arrays.equals(expected, data)) {
				termTries = TERM_TRIES;
				terminalAuthenticated = true;
				return sw(0x9000);
			}
			terminalAuthenticated = false;
			return sw(--termTries == 0 ? 0x6620 : 0x6608);
		case 0x2C:
			if (!terminalAuthenticated) {
				return sw(0x6610);
			}
			if (pinTries > 0) {
				return sw(0x6600);
			}
			pinTries = PIN_TRIES;
			return sw(0x9000);
		case 0xD2:
			if (!(terminalAuthenticated || pinVerified) || p1 != 1 || data.length != 16) {
				return sw(0x6982);
			}
			pin = data;
			pinTries = PIN_TRIES;
			return sw(0x9000);
		default:
			return sw(0x6D00);
		}
	}

	/** The terminal's cryptogram for a challenge: 3DES-ECB of it under TERMINAL_KEY. */
	public static byte[] cryptogram(byte[] challenge) {
		if (challenge == null) {
			return null;
		}
		try {
			byte[] key = new byte[24];
			System.arraycopy(TERMINAL_KEY, 0, key, 0, 16);
			System.arraycopy(TERMINAL_KEY, 0, key, 16, 8);
			Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
			des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
			return des.doFinal(challenge);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static ResponseAPDU sw(int sw) {
		return sw(new byte[0], sw);
	}

	static ResponseAPDU sw(byte[] data, int sw) {
		byte[] r = Arrays.copyOf(data, data.length + 2);
		r[data.length] = (byte) (sw >> 8);
		r[data.length + 1] = (byte) sw;
		return new ResponseAPDU(r);
	}

	public static class Factory extends TerminalFactorySpi {
		public Factory(Object params) {
		}

		protected CardTerminals engineTerminals() {
			return new CardTerminals() {
				public List<CardTerminal> list(State state) {
					if ("0".equals(System.getProperty("stub.smartcardio.readers"))) {
						return Collections.emptyList();
					}
					return Collections.singletonList(new Terminal());
				}

				public boolean waitForChange(long timeout) {
					return false;
				}
			};
		}
	}

	static class Terminal extends CardTerminal {
		public String getName() {
			return READER;
		}

		public Card connect(String protocol) {
			return new SimCard();
		}

		public boolean isCardPresent() {
			return true;
		}

		public boolean waitForCardPresent(long timeout) {
			return true;
		}

		public boolean waitForCardAbsent(long timeout) {
			return false;
		}
	}

	static class SimCard extends Card {
		boolean connected = true;

		public ATR getATR() {
			return new ATR(hex("3B00"));
		}

		public String getProtocol() {
			return "T=1";
		}

		public CardChannel getBasicChannel() {
			final Card card = this;
			return new CardChannel() {
				public Card getCard() {
					return card;
				}

				public int getChannelNumber() {
					return 0;
				}

				public ResponseAPDU transmit(CommandAPDU command) throws CardException {
					if (!connected) {
						throw new CardException("card disconnected");
					}
					return process(command);
				}

				public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
					byte[] in = new byte[command.remaining()];
					command.get(in);
					byte[] out = transmit(new CommandAPDU(in)).getBytes();
					response.put(out);
					return out.length;
				}

				public void close() {
				}
			};
		}

		public CardChannel openLogicalChannel() throws CardException {
			throw new CardException("no logical channels");
		}

		public void beginExclusive() {
		}

		public void endExclusive() {
		}

		public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
			throw new CardException("not supported");
		}

		public void disconnect(boolean reset) {
			connected = false;
			appletSelected = fileSelected = pinVerified = terminalAuthenticated = false;
		}
	}
}
