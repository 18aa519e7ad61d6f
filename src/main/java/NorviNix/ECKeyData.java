package NorviNix;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * <p>EC key data: curve, public point and private value.</p>
 */
class ECKeyData extends KeyDataBase {
	public BigInteger pointX;
	public BigInteger pointY;
	public BigInteger privateKey;
	public int curveId;

	public ECKeyData() {
		this.pointX = null;
		this.pointY = null;
		this.privateKey = null;
		this.curveId = -1;
		this.keyType = 3;
	}

	/**
	 * Builds public and private EC key pairs using the EC curve model.
	 */
	public void buildKeyPairs(String name) throws CryptoException2 {
		// -1 is the unset marker from the constructor, so a missing curve is reported before
		// missing key values.
		if (this.curveId == -1) {
			throw new CryptoException2(280, "EC key data contained no EC parameter.");
		} else if ((this.pointX == null || this.pointY == null) && this.privateKey == null) {
			throw new CryptoException2(280, "EC key data contained no public or private values.");
		} else {
			try {
				String curveName = EcPointEncoder.curveName(this.curveId);
				ECParameterSpec spec = getCurveSpec(this.curveId);
				// The public key is built only when both coordinates are present, so a private
				// value alone is enough.
				if (this.pointX != null && this.pointY != null) {
					this.publicKeyObject = new EcPublicKeyImpl(this.pointX, this.pointY, spec, curveName);
				}

				if (this.privateKey != null) {
					// The coordinates are passed even when they are null, which happens when only
					// the private value is known.
					this.privateKeyObject = new EcPrivateKey(this.privateKey, this.pointX, this.pointY, spec, curveName);
				}

			} catch (Exception ex) {
				// Any failure from the curve lookup or key construction, including an unsupported
				// curve, ends up as this one 280 error.
				throw new CryptoException2(280, "Could not validate EC key data.");
			}
		}
	}

	@Override
	public int getKeySize() {
		// The size is the field size of the curve when the curve is known. Otherwise it is the bit
		// length of the actual number, which can be below the curve size.
		if (curveNameOf(this.curveId) != null) {
			return getCurveSpec(this.curveId).getCurve().getField().getFieldSize();
		} else if (this.privateKey != null) {
			return this.privateKey.bitLength();
		} else {
			return this.pointX != null ? this.pointX.bitLength() : 0;
		}
	}

	/**
	 * @returns a reference for the curve specification of the specific curveID
	 */
	public static ECParameterSpec getCurveSpec(int curveId) {
		// Ids other than 0, 1 and 2 leave the index at -1, and the null check below then throws.
		byte index = -1;
		if (curveId == 0) {
			index = 0;
		}

		if (curveId == 1) {
			index = 1;
		}

		if (curveId == 2) {
			index = 2;
		}

		CurveParams params = CurveParams.forIndex(index);
		if (params == null) {
			throw new CryptoException2(280, "Error decoding key: Unsupported EC curve.");
		} else {
			// Signum 1 reads each byte array as an unsigned magnitude, so a set top bit is not
			// taken as negative. No seed is given.
			EllipticCurve curve = new EllipticCurve(new ECFieldFp(new BigInteger(1, params.prime)), new BigInteger(1, params.coefficientA),
					new BigInteger(1, params.coefficientB), (byte[]) null);
			ECParameterSpec spec = new ECParameterSpec(curve, new ECPoint(new BigInteger(1, params.generatorX), new BigInteger(1, params.generatorY)),
					new BigInteger(1, params.order), params.cofactor);
			return spec;
		}
	}

	/**
	 * @returns the curve Id when a string is given
	 */
	public static int curveIndexByName(String name) {
		if (name == null) {
			return -1;
		} else if (name.equalsIgnoreCase("nistp256")) {
			return 0;
		} else if (name.equalsIgnoreCase("nistp384")) {
			return 1;
		} else {
			return name.equalsIgnoreCase("nistp521") ? 2 : -1;
		}
	}

	/**
	 * @returns the name of curve key given the curve ID
	 */
	public static String curveNameOf(int curveId) {
		if (curveId == -1) {
			return null;
		} else {
			String name = null;
			if (curveId == 0) {
				name = "nistp256";
			} else if (curveId == 1) {
				name = "nistp384";
			} else if (curveId == 2) {
				name = "nistp521";
			}

			return name;
		}
	}

	/**
	 * @returns the curveID given the specification
	 */
	public static int curveIndexOf(ECParameterSpec spec) {
		if (spec == null) {
			return -1;
		} else {
			// This cast assumes a prime field. A spec over another field type fails here with
			// ClassCastException.
			ECFieldFp field = (ECFieldFp) spec.getCurve().getField();
			// toByteArray is two's complement and can add a leading zero byte. A 256-bit value
			// with its top bit set gives 33 bytes. The cofactor is not passed, but the seed is.
			CurveParams params = new CurveParams(bigIntegerBytes(field.getP()), bigIntegerBytes(spec.getCurve().getA()),
					bigIntegerBytes(spec.getCurve().getB()), bigIntegerBytes(spec.getGenerator().getAffineX()),
					bigIntegerBytes(spec.getGenerator().getAffineY()), bigIntegerBytes(spec.getOrder()),
					spec.getCurve().getSeed());
			int index = params.curveIndex();
			if (index == 0) {
				return 0;
			} else if (index == 1) {
				return 1;
			} else {
				return index == 2 ? 2 : -1;
			}
		}
	}

	/**
	 * @returns a byte array of the BigInteger
	 */
	protected static byte[] bigIntegerBytes(BigInteger value) {
		// Null passes through unchanged for absent fields.
		if (value == null) {
			return null;
		} else {
			byte[] bytes = value.toByteArray();
			return bytes;
		}
	}
}
