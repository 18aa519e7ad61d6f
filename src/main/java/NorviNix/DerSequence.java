/*
 * Encodes and decodes a tag-48 structure that holds a version integer followed by an algorithm
 * identifier.
 */
package NorviNix;

class DerSequence extends Asn1Value {
	AsnInteger version = new AsnInteger();
	AsnAlgorithm algorithm = new AsnAlgorithm();

	public DerSequence() {
		this.tagValue = 48;
	}

	@Override
	public void writeTo(Asn1Codec target) throws CryptoException2 {
		Asn1Codec ac = new Asn1Codec();
		this.version.writeTo(ac);
		this.algorithm.writeTo(ac);
		ac.setSequenceTag();
		target.writeBytes(ac.encode());
	}

	@Override
	protected int decodeBody(byte[] value, int offset) {
		offset = this.version.decodeFrom(value, offset);
		// A field that fails to decode stops parsing at its offset, so the later field and
		// decodeTail are skipped.
		if (!this.version.decoded)
			return offset;
		offset = this.algorithm.decodeFrom(value, offset);
		if (!this.algorithm.decoded)
			return offset;
		offset = decodeTail(value, offset);
		return offset;
	}
}
