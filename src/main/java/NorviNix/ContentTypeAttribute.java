/*
 * Encodes and parses an ASN.1 SEQUENCE (tag 48) that pairs an object identifier with a value held
 * in a DigestBuffer. parseValue reads the identifier and picks the value parser from it:
 * CertTypeValue for one known identifier, CertFieldValue for the other, and SftpException 224 for
 * anything else. writeTo nests both encodings inside one tagged element.
 */
package NorviNix;

class ContentTypeAttribute extends Asn1Value {
    ObjectIdValue contentTypeId;
    DigestBuffer digestBuffer;

    public ContentTypeAttribute() {
        this.contentTypeId = new ObjectIdValue();
        this.digestBuffer = new DigestBuffer(160);
        tag = 48;
    }

    @Override
    public void writeTo(final Asn1Codec target) throws SftpException {
        // Both children are written into a separate codec first, so the outer tag and length cover
        // their combined encoding.
        final Asn1Codec inner = new Asn1Codec();
        contentTypeId.writeTo(inner);
        digestBuffer.encodeTo(inner);
        inner.setTag(tag);
        target.writeBytes(inner.encode());
    }

    @Override
    protected int parseValue(final byte[] data, int offset) {
        offset = this.contentTypeId.parse(data, offset);
        // If the identifier fails to parse, the offset reached is returned and digestBuffer is
        // left untouched.
        if (!this.contentTypeId.ok) {
            return offset;
        }
        if (this.contentTypeId.value.equals("1.3.6.1.4.1.311.20.2.3")) {
            offset = this.digestBuffer.parseWith(data, offset, new CertTypeValue());
            if (!this.digestBuffer.ok) {
                return offset;
            }
        }
        else if (this.contentTypeId.value.equals("1.3.6.1.4.1.311.25.1")) {
            offset = this.digestBuffer.parseWith(data, offset, new CertFieldValue());
            if (!this.digestBuffer.ok) {
                return offset;
            }
        }
        else {
            throw new SftpException(224, "Unrecognized Content-Type object identifier " + this.contentTypeId.value);
        }
        // Reached after a successful known value.
        return this.parseFallback(data, offset);
    }
}
