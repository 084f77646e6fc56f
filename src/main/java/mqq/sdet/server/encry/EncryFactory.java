/*
 * Turns an encryption type code into a new cipher object: DES for TYPE_ENCRY_DES and AES for
 * TYPE_ENCRY_AES_CS. Any other code, such as TYPE_ENCRY_SAX or TYPE_ENCRY_NONE, yields null.
 */
package mqq.sdet.server.encry;

import static mqq.sdet.util.Constant.TYPE_ENCRY_AES_CS;
import static mqq.sdet.util.Constant.TYPE_ENCRY_DES;

public class EncryFactory {

	/**
	 * Each call builds a fresh object with no key, so setEncryKey must be called on the result
	 * before it is used.
	 */
	public static EncryInterface getEncryInterface(int type) {
		EncryInterface encryInterface = null;

		if (type == TYPE_ENCRY_DES) {
			encryInterface = getDESEnDeCrypter();
		} else if (type == TYPE_ENCRY_AES_CS) {
			encryInterface = getAESEnDeCrypter();
		}
		return encryInterface;
	}

	private static DESEnDeCrypter getDESEnDeCrypter() {
		return new DESEnDeCrypter();
	}

	private static AESEnDeCrypter getAESEnDeCrypter() {
		return new AESEnDeCrypter();
	}

}
