/*
 * Encrypts and decrypts byte arrays with DES in CBC mode with PKCS5 padding, using a key string
 * held by the instance. Encode and decode return null until setEncryKey has stored a key.
 */
package mqq.sdet.server.encry;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DESEnDeCrypter implements EncryInterface {

	private String encryKey = null;

	@Override
	public byte[] decode(byte[] data) throws Exception {
		if (encryKey == null || data == null)
			return null;
	
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
	
		// DESKeySpec takes the first 8 UTF-8 bytes of the key and throws if there are fewer.
		DESKeySpec dks = new DESKeySpec(encryKey.getBytes("UTF-8"));
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		SecretKey key = keyFactory.generateSecret(dks);
	
		// The IV is the whole key byte array, and DES needs an 8-byte IV, so in practice the key
		// must encode to exactly 8 UTF-8 bytes or init throws.
		IvParameterSpec iv = new IvParameterSpec(encryKey.getBytes("UTF-8"));
	
		cipher.init(Cipher.DECRYPT_MODE, key, iv);
	
		return cipher.doFinal(data);
	}

	@Override
	public byte[] encode(byte[] data) throws Exception,
			NoSuchAlgorithmException {
		if (encryKey == null || data == null)
			return null;
	
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		DESKeySpec dks = new DESKeySpec(encryKey.getBytes("UTF-8"));
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		SecretKey key = keyFactory.generateSecret(dks);
	
		IvParameterSpec iv = new IvParameterSpec(encryKey.getBytes("UTF-8"));
		cipher.init(Cipher.ENCRYPT_MODE, key, iv);
	
		return cipher.doFinal(data);
	}

	@Override
	public String getEncryKey() {
		return encryKey;
	}

	@Override
	public void setEncryKey(String encryKey) {
		// Stored as given, with no padding as in the AES class; a null key is ignored.
		if (encryKey != null)
			this.encryKey = encryKey;
	}

}
