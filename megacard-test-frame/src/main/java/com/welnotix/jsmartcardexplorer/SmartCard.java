/*
 * Holds the reader picked by name and the card opened on it. setReader must come before connect.
 * card is static so other classes can reach it.
 */
package com.welnotix.jsmartcardexplorer;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

/**
 * 讀卡機與卡片的連線, 經由 javax.smartcardio.
 */
public class SmartCard {
	private CardTerminal terminal = null;
	static Card card = null;

	public void setReader(String reader) throws CardException {
		terminal = TerminalFactory.getDefault().terminals().getTerminal(reader);
		if (terminal == null) {
			throw new CardException("No reader : " + reader);
		}
	}

	public void connect() throws CardException {
		// "*" accepts any protocol the card offers.
		card = terminal.connect("*");
	}

	public CardChannel getChannel() {
		return card.getBasicChannel();
	}
}
