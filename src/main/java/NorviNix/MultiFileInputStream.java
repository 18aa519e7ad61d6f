/*
 * Reads a numbered series of files as one InputStream. When the name has a run of '?' after its
 * first character, openNext substitutes a zero-padded counter. openNext is called again whenever
 * the current file reports nothing available. The series ends at the first file that cannot be
 * opened, which leaves current null and sequenced false. A name without '?' opens just one file.
 */
package NorviNix;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

class MultiFileInputStream extends InputStream
{
  private InputStream current;
  private boolean sequenced = false;
  private int fileIndex = 0;
  private String pattern;

  public MultiFileInputStream(String pattern)
    throws CryptoException2
  {
    this.pattern = pattern;
    openNext(pattern);
  }

  // a run of '?' in the name is replaced by the zero-padded index of the next file
  private void openNext(String fileName)
    throws CryptoException2
  {
    try
    {
      if (this.current != null)
        this.current.close();
    }
    catch (IOException ex)
    {
      throw new CryptoException2(304, "Error closing file \"" + fileName + "\".");
    }

    boolean exists;
    // A '?' at position 0 is not treated as a placeholder.
    if (fileName.indexOf("?") > 0)
    {
      this.sequenced = true;
      int i = fileName.indexOf("?");

      int k = 0;
      for (int m = i; (m < fileName.length()) && (fileName.charAt(m) == '?'); m++)
      {
        k++;
      }

      // The counter is padded to the length of the run but never truncated: part??.bin gives
      // part03.bin for 3 and part123.bin for 123.
      String str = "" + this.fileIndex;
      while (k > str.length())
      {
        str = "0" + str;
      }

      fileName = fileName.substring(0, i) + str + fileName.substring(i + k);

      this.fileIndex += 1;
    }

    exists = new File(fileName).exists();
    // For a numbered name fileIndex is already 1 here, so this check covers only plain names. A
    // missing first numbered file falls through to the catch and leaves an empty stream.
    if ((this.fileIndex == 0) && (!exists))
    {
      throw new CryptoException2(4, "File \"" + fileName + "\" does not exist.");
    }

    try
    {
      this.current = new BufferedInputStream(new FileInputStream(fileName));
    }
    catch (IOException ex)
    {
      if (this.fileIndex <= 0)
      {
        throw new CryptoException2(4, "Cannot open file \"" + fileName + "\" for reading.");
      }

      this.current = null;

      this.sequenced = false;

      // Undoes the increment, so fileIndex counts only the files actually opened.
      this.fileIndex -= 1;
    }
  }

  @Override
  public int read()
    throws IOException
  {
    // Zero available bytes is taken as the end of the current file. available() may already have
    // moved to the next file, and this moves on again if that file is empty too.
    if ((this.sequenced) && (available() == 0))
    {
      openNext(this.pattern);
    }

    return this.current == null ? -1 : this.current.read();
  }

  @Override
  public int read(byte[] buffer)
    throws IOException
  {
    return read(buffer, 0, buffer.length);
  }

  @Override
  public int read(byte[] buffer, int offset, int length)
    throws IOException
  {
    if (buffer == null)
    {
      throw new NullPointerException();
    }

    if ((offset < 0) || (offset > buffer.length) || (length < 0) || (offset + length > buffer.length) || (offset + length < 0))
    {
      throw new IndexOutOfBoundsException();
    }

    if (length == 0)
    {
      return 0;
    }
    // Bytes are read one at a time through read() so that file switches can happen mid-buffer. An
    // IOException after the first byte ends the read early and returns the bytes already stored.
    int i = read();
    if (i == -1)
    {
      return -1;
    }

    buffer[(offset + 0)] = ((byte)i);

    int k = 1;
    try
    {
      for (; k < length; k++)
      {
        i = read();
        if (i == -1) {
          break;
        }

        if (buffer != null)
          buffer[(offset + k)] = ((byte)i);
      }
    }
    catch (IOException ex)
    {
    }

    return k;
  }

  @Override
  public long skip(long count)
    throws IOException
  {
    return this.current == null ? 0 : this.current.skip(count);
  }

  @Override
  public int available()
    throws IOException
  {
    if ((this.sequenced) && (this.current.available() == 0))
    {
      openNext(this.pattern);
    }

    return this.current == null ? 0 : this.current.available();
  }

  @Override
  public void close()
    throws IOException
  {
    if (this.current != null)
    {
      this.current.close();
    }
  }

  @Override
  public void mark(int readLimit)
  {
    if (this.current != null)
      this.current.mark(readLimit);
  }

  @Override
  public void reset()
    throws IOException
  {
    if (this.current == null)
      super.reset();
    this.current.reset();
  }

  @Override
  public boolean markSupported()
  {
    return this.current != null && this.current.markSupported();
  }

  public int getFileIndex()
  {
    return this.fileIndex;
  }
}
