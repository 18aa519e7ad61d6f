/*
 * Holds two byte arrays, primary and secondary, with no behaviour.
 */
package NorviNix;

class KeyBlob {
  public byte[] primary;

  public byte[] secondary;
}
