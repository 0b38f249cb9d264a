package com.quanetix.android.utility;

import android.util.Log;

public class DanFish {
	
	public static final String padding = "Acme Health develops next-generation knowledge management systems for healthcare. The company's handheld and Web-based technology platform and information architecture services provide the infrastructure and tools to deploy advanced systems for acquiring, managing, and sharing knowledge.";
	
	public void decit(int encryptionAlgarithm, byte[] barray, byte[] output, String ubkey, String username) {
		
		String tinhat = "catinhat";
		
		// The CBC IV is the 8 bytes of a fixed string, matching the 8-byte Blowfish block.
		byte[] iv = new String(tinhat).getBytes();
		
		String key = ubkey + username;
		
		// we'll have a length of 56 bytes
		// we add padding after
		// and if it's longer, we'll take the first 56 bytes
		int keyPad = 56 - key.length();
		if (keyPad <= 0) key = key.substring(0, 56);
		else if (keyPad > 0) {
			key = key + padding.substring(0, keyPad);
		}
    	
    	try {
    		
    		byte[] keyArray = key.getBytes();
    		Blowfish b = new Blowfish();
    		b.setup(2, keyArray);
    		b.setIV(iv);
    		// The block count is output.length / 8, so any trailing partial block is not
    		// decrypted.
    		b.decryptCBC(barray, 0, output, 0, output.length / 8);

    	}
    	catch (Exception e) {
			Log.e("ub", "problem in decryption: " + e);
    	}
	}
	
	public boolean isOK(byte[] barray, byte[] output, String ubkey, String username) {
		
		String tinhat = "catinhat";
		
		byte[] iv = new String(tinhat).getBytes();
		
		String key = ubkey + username;
		
		// we'll have a length of 56 bytes
		// we add padding after
		// and if it's longer, we'll take the first 56 bytes
		int keyPad = 56 - key.length();
		if (keyPad <= 0) key = key.substring(0, 56);
		else if (keyPad > 0) {
			key = key + padding.substring(0, keyPad);
		}
    	
    	try {
    		
    		byte[] keyArray = key.getBytes();
    		Blowfish b = new Blowfish();
    		b.setup(2, keyArray);
    		b.setIV(iv);
    		b.decryptCBC(barray, 0, output, 0, output.length / 8);
    		// Valid only when the plaintext begins with the 56-character key itself. Output
    		// shorter than 56 characters throws and yields false.
    		return (new String(output).substring(0, 56).compareTo(key) == 0);
    	}
    	catch (Exception e) {
			Log.e("jjj", "problem in isOK decryption: " + e);
			return false;
    	}
	}


}
