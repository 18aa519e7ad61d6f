/*
 * Holds three optional context-tagged fields inside a tag-48 structure: a hash algorithm, mask
 * generation parameters and a trailer. Decoding reads each field only when its tag (160, 161, 162)
 * comes next, in that order. Encoding leaves out the first two while they still carry the
 * identifier string set in the constructor.
 */
package NorviNix;

class HashAlgorithmParams extends ObjectIdValue {
	AlgorithmIdentifierSeq hashAlgorithm = new AlgorithmIdentifierSeq();
	PbeParams2 maskGenParams = new PbeParams2();
	AlgorithmIdentifierSeq trailer = new AlgorithmIdentifierSeq();

	public HashAlgorithmParams() {
		this.tagValue = 48;
		this.hashAlgorithm.oid.value = "1.3.14.3.2.26";
	}

	@Override
	protected int decodeBody(byte[] value, int offset) {
		// Absent fields keep their earlier values, and decoded becomes true even when no field is
		// present.
		if (peekTag(value, offset) == 160) {
			Asn1Value r = new Asn1Value();
			r.setTag(160);
			offset = r.decodeFrom(value, offset);
			this.hashAlgorithm = new AlgorithmIdentifierSeq();
			this.hashAlgorithm.parse(r.data);
		}
		if (peekTag(value, offset) == 161) {
			Asn1Value t1 = new Asn1Value();
			t1.setTag(161);
			offset = t1.decodeFrom(value, offset);
			this.maskGenParams = new PbeParams2();
			this.maskGenParams.parse(t1.data);
		}
		if (peekTag(value, offset) == 162) {
			Asn1Value t2 = new Asn1Value();
			t2.setTag(162);
			offset = t2.decodeFrom(value, offset);
			this.trailer = new AlgorithmIdentifierSeq();
			this.trailer.parse(t2.data);
		}
		this.decoded = true;
		return offset;
	}

	@Override
	public void writeTo(Asn1Codec target) throws CryptoException2 {
		Asn1Codec out = new Asn1Codec();
		if (!this.hashAlgorithm.oid.value.equals("1.3.14.3.2.26")) {
			Asn1Codec hashCodec = new Asn1Codec();
			this.hashAlgorithm.writeTo(hashCodec);
			hashCodec.setTag(160);
			out.writeBytes(hashCodec.encode());
		}
		if (!this.maskGenParams.maskGenAlgorithm.oid.value.equals("1.3.14.3.2.26")) {
			Asn1Codec maskCodec = new Asn1Codec();
			this.maskGenParams.writeTo(maskCodec);
			maskCodec.setTag(161);
			out.writeBytes(maskCodec.encode());
		}
		// The trailer is written every time, whatever its value.
		Asn1Codec trailerCodec = new Asn1Codec();
		this.trailer.writeTo(trailerCodec);
		trailerCodec.setTag(162);
		out.writeBytes(trailerCodec.encode());

		out.setTag(this.tagValue);
		target.writeBytes(out.encode());
	}

	@Override
	protected void decodeValue() {
	}
}
