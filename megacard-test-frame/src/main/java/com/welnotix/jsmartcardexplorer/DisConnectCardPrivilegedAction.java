/*
 * Disconnects the shared card without a reset and clears it, giving TRUE. Any failure, including
 * no card, gives null.
 */
package com.welnotix.jsmartcardexplorer;

import java.security.PrivilegedAction;

/**
 * 中斷與卡片的連線; 失敗時回傳 null.
 */
public class DisConnectCardPrivilegedAction implements PrivilegedAction {
	public Object run() {
		try {
			SmartCard.card.disconnect(false);
			SmartCard.card = null;
			return Boolean.TRUE;
		} catch (Exception e) {
			return null;
		}
	}
}
