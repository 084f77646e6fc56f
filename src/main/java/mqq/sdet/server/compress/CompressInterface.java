/*
 * Contract for compressing and restoring byte arrays: zip packs the data and unZip reverses it.
 */
package mqq.sdet.server.compress;

public interface CompressInterface {
	public byte[] zip(byte[] data) throws Exception;

	public byte[] unZip(byte[] data) throws Exception;
}
