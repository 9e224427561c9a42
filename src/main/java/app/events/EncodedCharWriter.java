/*
 * Writes chars to an OutputStream as bytes. A non-negative encoding code is passed to
 * TextCodec.encodeChar, while -1, -2 and -3 select built-in UTF-8, big-endian and little-endian
 * 16-bit encoders. writeByteOrderMark writes the matching mark only for those three codes.
 */
package app.events;

import java.io.IOException;
import java.io.OutputStream;

public final class EncodedCharWriter {

  private OutputStream out;
  private int encoding;

  public EncodedCharWriter(OutputStream out, int encoding) {
    this.encoding = encoding;
    this.out = out;
  }

  /**
   * Write byte order mark
   * @throws IOException
   */
  public final void writeByteOrderMark() throws IOException {
    //UTF-8
    if (this.encoding == -1) {
      out.write(0xEF);
      out.write(0xBB);
      out.write(0xBF);
    } else if (this.encoding == -2) {
      //UNICODE(Big-Endian)
      out.write(0xFE);
      out.write(0xFF);
    } else if (encoding == -3) {
      //UNICODE(Little-Endian)
      out.write(0xFF);
      out.write(0xFE);
    }

  }

  public final void writeChar(char c) throws IOException {
    if (encoding >= 0) {//normal encoding
      // Any code of zero or more goes to TextCodec. A negative code other than -1, -2 or -3 makes
      // writeChar write nothing.
      out.write(TextCodec.encodeChar(c, encoding));
    } else if (encoding == -1) {
      //UTF-8
      if (c <= 0x7F) {
        // write(int) keeps the low 8 bits. Each char is encoded on its own, so it takes at most
        // three bytes; for example 'é' (0xE9) becomes 0xC3 0xA9.
        out.write(c);
      } else if (c <= 0x7FF) {
        out.write(0xC0 | ((c >> 6) & 0x1F));
        out.write(0x80 | (c & 0x3F));
      } else {
        out.write(0xE0 | ((c >> 12) & 0x0F));
        out.write(0x80 | ((c >> 6) & 0x3F));
        out.write(0x80 | (c & 0x3F));
      }
    } else if (encoding == -2) {
      //UNICODE(Big-Endian)
      out.write(c >>> 8);
      out.write(c & 0xFF);
    } else if (encoding == -3) {
      //UNICODE(Little-Endian)
      out.write(c & 0xFF);
      out.write(c >>> 8);
    }
  }

  /**
   * Close the writer, also the underlying stream is closed
   * @throws IOException
   */
  public final void close() throws IOException {
    out.close();
  }
}
