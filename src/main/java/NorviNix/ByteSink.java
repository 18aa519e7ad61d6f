/*
 * Accepts a run of length bytes that starts at offset within data.
 */
package NorviNix;

public interface ByteSink {
    void write(byte[] data, int offset, int length);
}
