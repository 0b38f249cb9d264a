package com.quanetix.android.utility;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Blowfish in CBC mode on 8-byte blocks, backed by the platform's "Blowfish/CBC/NoPadding" cipher. */
public class Blowfish {

	public static final int BLOCK_SIZE = 8;

	private int mode;
	private SecretKeySpec key;
	private Cipher cipher;

	/** mode is a javax.crypto.Cipher mode (Cipher.DECRYPT_MODE == 2); key is up to 56 bytes */
	public void setup(int mode, byte[] key) {
		this.mode = mode;
		this.key = new SecretKeySpec(key, "Blowfish");
	}

	/** Sets the 8-byte initial vector; the chain goes on across calls until the next setIV */
	public void setIV(byte[] iv) throws GeneralSecurityException {
		// A new Cipher is made on each call, so setIV restarts the CBC chain.
		cipher = Cipher.getInstance("Blowfish/CBC/NoPadding");
		cipher.init(mode, key, new IvParameterSpec(iv, 0, BLOCK_SIZE));
	}

	/** Decrypts the given number of 8-byte blocks from in[inOff] into out[outOff] */
	public void decryptCBC(byte[] in, int inOff, byte[] out, int outOff, int blocks) throws GeneralSecurityException {
		// With NoPadding, exactly blocks * 8 bytes are processed, and out needs that much room
		// from outOff. Successive calls continue the chain from the last block.
		cipher.update(in, inOff, blocks * BLOCK_SIZE, out, outOff);
	}
}
