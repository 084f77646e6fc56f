/*
 * Declares byte-array encode and decode, both allowed to throw, with a string key getter and
 * setter.
 */
package mqq.sdet.server.encry;

import java.security.NoSuchAlgorithmException;

public interface EncryInterface {
	public byte[] decode(byte[] data) throws Exception;

	public byte[] encode(byte[] data) throws Exception, NoSuchAlgorithmException;

	public String getEncryKey();

	public void setEncryKey(String encryKey);
}
