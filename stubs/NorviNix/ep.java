// Stand-in for the SFTP component's internal certificate/key record (NorviNix.ep): the encoded key bytes.
package NorviNix;

public class ep {
	public byte[] encoded;

	public ep() {
	}

	public ep(byte[] encoded) {
		this.encoded = encoded;
	}
}
