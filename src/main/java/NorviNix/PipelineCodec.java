/*
 * Encodes and decodes an ASN.1 SEQUENCE (tag 48) made of a prefix, a body and an optional trailer,
 * each handled by its own coder. Decoding runs the coders in order and stops at the offset reached
 * when a coder is not yet fully decoded. Whether the trailer exists is decided once, by peeking at
 * the tag after the body.
 */
package NorviNix;

class PipelineCodec extends Asn1Value {
    PrefixCoder prefixCoder = new PrefixCoder();
    BodyCoder bodyCoder = new BodyCoder();
    TrailerCoder trailerCoder = new TrailerCoder();
    private boolean markerSeen;

    public PipelineCodec() {
        this.markerSeen = false;
        this.tag = 48;
    }

    @Override
    public void encode(Asn1Codec out) throws CryptoException2 {
        // The parts are written into a separate codec first so they can be wrapped under tag 48 as
        // one value.
        Asn1Codec codec = new Asn1Codec();
        this.prefixCoder.encode(codec);
        this.bodyCoder.encode(codec);
        if (this.trailerCoder.isPresent()) {
            this.trailerCoder.encode(codec);
        }
        codec.setTag(this.tag);
        out.writeBytes(codec.encode());
    }

    @Override
    protected int parseLength(byte[] data, final int offset) {
        int afterPrefix = this.prefixCoder.decode(data, offset);
        if (!this.prefixCoder.decoded) {
            return afterPrefix;
        }
        int afterBody = this.bodyCoder.decode(data, afterPrefix);
        if (!this.bodyCoder.decoded) {
            return afterBody;
        }
        if (!this.markerSeen) {
            // If no byte follows the body, the marker check waits and markerSeen stays false for a
            // later call.
            if (afterBody >= data.length) {
                return afterBody;
            }
            this.checkMarker(data, afterBody);
        }
        if (this.trailerCoder.isPresent()) {
            afterBody = this.trailerCoder.decode(data, afterBody);
        }
        return this.finishParse(data, afterBody);
    }

    // the optional trailer is only read when the next tag is a SEQUENCE (48)
    private void checkMarker(byte[] data, final int offset) {
        if (this.peekTag(data, offset) == 48) {
            this.trailerCoder.setPresent(true);
        }
        this.markerSeen = true;
    }
}
