/*
 * Holds an elliptic-curve public point with its parameter spec and curve name, and serializes it
 * as DER through EcPointEncoder and DerWriter. Equality and hashing use the affine X, Y and the
 * curve name, not the parameter spec.
 */
package NorviNix;

import java.math.BigInteger;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

class EcPublicKeyImpl implements ECPublicKey {
    private ECPoint point;
    private ECParameterSpec params;
    private String curveName;

    public EcPublicKeyImpl(final BigInteger x, final BigInteger y, final ECParameterSpec params, final String curveName) {
        this.point = new ECPoint(x, y);
        this.params = params;
        this.curveName = curveName;
    }

    @Override
    public ECPoint getW() {
        return this.point;
    }

    @Override
    public String getAlgorithm() {
        return "ECC";
    }

    @Override
    public String getFormat() {
        return "";
    }

    @Override
    public byte[] getEncoded() {
        final EcPointEncoder ecPointEncoder = new EcPointEncoder();
        ecPointEncoder.setCurve(this.curveName);
        // toByteArray gives two's-complement bytes that can carry an extra leading zero or be
        // shorter than the field, so each coordinate goes through fitLength with the curve's
        // fieldLength before encoding.
        ecPointEncoder.x = EcPointEncoder.fitLength(this.point.getAffineX().toByteArray(), ecPointEncoder.fieldLength());
        ecPointEncoder.y = EcPointEncoder.fitLength(this.point.getAffineY().toByteArray(), ecPointEncoder.fieldLength());
        final byte[] encodedPoint = ecPointEncoder.encode(false);
        // The encoded point and the curve name go to DerWriter, and its output is returned as the
        // key encoding.
        final DerWriter derWriter = new DerWriter();
        derWriter.curveName = this.curveName;
        derWriter.point = encodedPoint;
        return derWriter.encode();
    }

    @Override
    public ECParameterSpec getParams() {
        return this.params;
    }

    @Override
    public boolean equals(final Object o) {
        final boolean isKey = o instanceof EcPublicKeyImpl;
        final boolean notEqual = false;
        if (isKey) {
            final EcPublicKeyImpl other = (EcPublicKeyImpl) o;
            boolean result = notEqual;
            // A match needs X, Y and curve name all equal. The parameter spec is not compared, so
            // keys whose spec objects differ still count as equal.
            if (this.point.getAffineX().equals(other.point.getAffineX())) {
                result = notEqual;
                if (this.point.getAffineY().equals(other.point.getAffineY())) {
                    result = notEqual;
                    if (this.curveName.equals(other.curveName)) {
                        result = true;
                    }
                }
            }
            return result;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, using multiplier 31, so equal keys
        // hash alike.
        return (31 * this.point.getAffineX().hashCode() + this.point.getAffineY().hashCode()) * 31 + this.curveName.hashCode();
    }
}
