/*
 * Encodes and decodes an ASN.1 string value. writeTo writes the text bytes under the current tag,
 * 23 by default, and decodeValue keeps the tag actually parsed, so re-encoding reuses it.
 */
package NorviNix;

class TextAttribute extends Asn1Value {
    String text;

    public TextAttribute() {
        text = "";
        tag = 23;
        setDefiniteLength(false);
    }

    @Override
    public void writeTo(final Asn1Codec target) throws SftpException {
        target.writeBytesWithTag(ByteUtils.toBytes(text), tag);
    }

    @Override
    protected void decodeValue() {
        text = ByteUtils.toText(data);
        tag = parsedTag;
    }
}
