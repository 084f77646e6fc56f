/*
 * Tests EncryFactory, which maps a type constant from Constant to an EncryInterface, and the DES
 * and AES crypters it returns. It covers round trips, AES key length, null cases and types with no
 * crypter.
 */
package mqq.sdet.server.encry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import mqq.sdet.util.Constant;
import org.junit.Test;

public class EncryFactoryTest {

	/**
	 * Mixes ASCII with multi-byte UTF-8 characters so the round trip covers bytes above 0x7F.
	 */
	private static final byte[] TEXT = "symbol table 符号表".getBytes(StandardCharsets.UTF_8);

	@Test
	public void encodesAndDecodesBackWithEachType() throws Exception {
		for (int type : new int[] { Constant.TYPE_ENCRY_DES, Constant.TYPE_ENCRY_AES_CS }) {
			EncryInterface crypter = EncryFactory.getEncryInterface(type);
			crypter.setEncryKey("k3y-0123");
			byte[] encoded = crypter.encode(TEXT);
			// Checks that encoding changed the bytes, so the round trip below is not passing on
			// untouched input.
			assertFalse(Arrays.equals(TEXT, encoded));
			assertArrayEquals(TEXT, crypter.decode(encoded));
		}
	}

	@Test
	public void aesKeyIsPaddedOrCutTo16() throws Exception {
		EncryInterface aes = EncryFactory.getEncryInterface(Constant.TYPE_ENCRY_AES_CS);
		aes.setEncryKey("abc");
		// The AES key is brought to 16 characters: abc gets 13 zeros appended, and a longer key
		// keeps only its first 16. Both keys here therefore end up the same, and decode works.
		assertEquals("abc0000000000000", aes.getEncryKey());
		byte[] encoded = aes.encode(TEXT);
		aes.setEncryKey("abc0000000000000tail");
		assertEquals("abc0000000000000", aes.getEncryKey());
		assertArrayEquals(TEXT, aes.decode(encoded));
	}

	@Test
	public void noKeyOrNoDataGivesNull() throws Exception {
		for (int type : new int[] { Constant.TYPE_ENCRY_DES, Constant.TYPE_ENCRY_AES_CS }) {
			EncryInterface crypter = EncryFactory.getEncryInterface(type);
			// Without a key, encode and decode return null rather than throwing. With a key set,
			// null data also gives null.
			assertNull(crypter.encode(TEXT));
			assertNull(crypter.decode(TEXT));
			crypter.setEncryKey("k3y-0123");
			assertNull(crypter.encode(null));
			assertNull(crypter.decode(null));
		}
	}

	@Test
	public void typeWithNoCrypterGivesNull() {
		assertNull(EncryFactory.getEncryInterface(Constant.TYPE_ENCRY_SAX));
		assertNull(EncryFactory.getEncryInterface(Constant.TYPE_ENCRY_NONE));
		assertTrue(EncryFactory.getEncryInterface(Constant.TYPE_ENCRY_DES) instanceof DESEnDeCrypter);
	}
}
