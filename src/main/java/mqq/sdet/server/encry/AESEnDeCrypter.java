/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, using a key string
 * held by the instance. setEncryKey must be called first, because until then encode and decode
 * return null.
 */
package mqq.sdet.server.encry;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESEnDeCrypter implements EncryInterface {

	// 采用AES/CBC/PKCS5Padding, 密钥长度固定为16
	private static final int keySize = 16;
	/**
	 * Set only through setEncryKey, which forces the key to exactly 16 characters.
	 */
	private String encryKey = null;

	@Override
	public byte[] decode(byte[] data) throws Exception {
		if (encryKey == null || data == null)
			return null;
	
		SecretKeySpec skeySpec = new SecretKeySpec(encryKey.getBytes(),
				"AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
	
		// The IV is built from the same key bytes, so both sides need only the key string.
		IvParameterSpec iv = new IvParameterSpec(encryKey.getBytes()); // 使用CBC模式，需要一个向量iv，可增加加密算法的强度
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
	
		return cipher.doFinal(data);
	}

	@Override
	public byte[] encode(byte[] data) throws Exception,
			NoSuchAlgorithmException {
		if (encryKey == null || data == null)
			return null;
	
		SecretKeySpec skeySpec = new SecretKeySpec(encryKey.getBytes(), "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		IvParameterSpec iv = new IvParameterSpec(encryKey.getBytes());// 使用CBC模式，需要一个向量iv，可增加加密算法的强度
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
		return cipher.doFinal(data);
	}

	@Override
	public String getEncryKey() {
		return encryKey;
	}

	@Override
	public void setEncryKey(String encryKey) {
		if (encryKey != null) {
			// Short keys are padded with '0' and long ones are cut: "abc" becomes "abc" plus
			// thirteen zeros, and a 20-character key keeps its first 16. A null key leaves the old
			// key in place.
			for (int i = encryKey.length(); i < keySize; i++)
				encryKey += "0";
			this.encryKey = encryKey.substring(0, keySize);
		}
	}

}
