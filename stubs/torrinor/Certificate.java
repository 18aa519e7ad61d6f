// Stand-in for the SFTP component's Certificate: an encoded key or certificate.
package torrinor;

import NorviNix.ep;

public class Certificate {
	private final ep cert;

	public Certificate(byte[] encoded) {
		this(new ep(encoded));
	}

	public Certificate(ep cert) {
		this.cert = cert;
	}

	/** The engine record behind this object. */
	public ep a() {
		return cert;
	}

	public byte[] getEncoded() {
		return cert.encoded;
	}
}
