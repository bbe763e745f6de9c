/*
 * An AsymmetricBlockCipher that wraps the library's RSAEngine and drops leading 0x00 bytes from an
 * input longer than the engine's input block size before passing it on. init and the block sizes
 * go straight to the wrapped engine.
 */
package com.welnotix.util;

import bc138.crypto.AsymmetricBlockCipher;
import bc138.crypto.CipherParameters;
import bc138.crypto.engines.RSAEngine;

/**
 * BC 的 RSAEngine; IC 卡回傳的簽章值可能前置多餘的 0x00, 比金鑰長度長, RSAEngine 會拒絕, 這裡先去掉再運算.
 */
public class RSAEngineFixCard implements AsymmetricBlockCipher {
	private RSAEngine engine = new RSAEngine();

	public void init(boolean forEncryption, CipherParameters param) {
		engine.init(forEncryption, param);
	}

	public int getInputBlockSize() {
		return engine.getInputBlockSize();
	}

	public int getOutputBlockSize() {
		return engine.getOutputBlockSize();
	}

	public byte[] processBlock(byte[] in, int inOff, int inLen) {
		// Zeros are removed only while the input is too long. With a 1024-bit key in decryption
		// mode, for example, a 129-byte value starting with 0x00 becomes 128 bytes, and a 128-byte
		// value is left as it is.
		while (inLen > getInputBlockSize() && in[inOff] == 0) {
			inOff++;
			inLen--;
		}
		return engine.processBlock(in, inOff, inLen);
	}
}
