/*
 * Byte origin that reads into a Buffer given a byteCount, with an attached Timeout and a close
 * that may throw IOException.
 */
package app.stream;

import java.io.Closeable;
import java.io.IOException;

public interface Source extends Closeable {

  long read(Buffer sink, long byteCount);

  Timeout timeout();

  @Override
  void close() throws IOException;
}
