/*
 * A CertFieldValue subclass with an empty body, so it behaves exactly as its parent.
 */
package NorviNix;

class DefaultAttribute extends CertFieldValue {
}
