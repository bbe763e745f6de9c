/*
 * An AsymmetricBlockCipher that delegates encryption to the library's PKCS1Encoding, and decrypts
 * with its own unpadding on the raw engine's output. After decryption, block[0] must be type 1 or
 * 2. Type 1 padding bytes must all be 0xff. A zero byte ends the padding, and the data after it is
 * returned.
 */
package com.welnotix.util;

import bc138.crypto.AsymmetricBlockCipher;
import bc138.crypto.CipherParameters;
import bc138.crypto.InvalidCipherTextException;
import bc138.crypto.encodings.PKCS1Encoding;

/**
 * BC 的 PKCS1Encoding; 解開時不要求區塊長度等於金鑰長度 (IC 卡的簽章值可能較短), 其餘檢查相同.
 */
public class PKCS1EncodingFixCard implements AsymmetricBlockCipher {
	/**
	 * The raw engine is kept next to the wrapping encoding so that decryption can call it directly
	 * and skip the encoding's own block checks.
	 */
	private AsymmetricBlockCipher engine;
	private PKCS1Encoding encoding;
	private boolean forEncryption;

	public PKCS1EncodingFixCard(AsymmetricBlockCipher cipher) {
		engine = cipher;
		encoding = new PKCS1Encoding(cipher);
	}

	public void init(boolean forEncryption, CipherParameters param) {
		this.forEncryption = forEncryption;
		encoding.init(forEncryption, param);
	}

	public int getInputBlockSize() {
		return encoding.getInputBlockSize();
	}

	public int getOutputBlockSize() {
		return encoding.getOutputBlockSize();
	}

	public byte[] processBlock(byte[] in, int inOff, int inLen) throws InvalidCipherTextException {
		if (forEncryption) {
			return encoding.processBlock(in, inOff, inLen);
		}
		// The raw RSA output starts at the block type, with no leading zero byte, so block[0] is
		// the type.
		byte[] block = engine.processBlock(in, inOff, inLen);
		if (block.length == 0 || (block[0] != 1 && block[0] != 2)) {
			throw new InvalidCipherTextException("unknown block type");
		}
		int start = 1;
		// The scan stops at the first zero, which separates padding from data. Type 2 padding may
		// hold any nonzero bytes.
		while (start < block.length && block[start] != 0) {
			if (block[0] == 1 && block[start] != (byte) 0xff) {
				throw new InvalidCipherTextException("block padding incorrect");
			}
			start++;
		}
		start++;
		// With 8 padding bytes at indices 1 to 8 and the zero at 9, start is 10. A value below 10
		// means fewer than 8 padding bytes, and start past the end means no separator was found.
		if (start > block.length || start < 10) {
			throw new InvalidCipherTextException("no data in block");
		}
		byte[] result = new byte[block.length - start];
		System.arraycopy(block, start, result, 0, result.length);
		return result;
	}
}
