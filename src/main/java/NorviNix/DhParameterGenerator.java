/*
 * Sets up Diffie-Hellman parameter generation: both constructors record a FIPS flag, off by
 * default, and install a single key size range built from 512, 4096 and 64, with 1024 as the
 * default size.
 */
package NorviNix;

import java.math.BigInteger;

/**
 * <p>Generates Diffie-Hellman parameters.</p>
 */
public class DhParameterGenerator extends KeyPairGeneratorBase {

  // Key components
  private BigInteger prime = null;         // p
  private BigInteger subprime = null;      // q
  private BigInteger generator = null;     // g
  private BigInteger seed = null;          // seed

  private boolean fipsMode = false;

  public DhParameterGenerator() {
    // Delegating keeps the key size setup in one constructor.
    this(false);
  }

  public DhParameterGenerator(boolean fipsMode) {
    this.fipsMode = fipsMode;
    this.keySizeRanges = new KeySizeRange[] {new KeySizeRange(512, 4096, 64)};
    this.defaultKeySize = 1024;
  }
}
