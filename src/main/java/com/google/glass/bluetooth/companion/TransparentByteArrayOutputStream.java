package com.google.glass.bluetooth.companion;

import java.io.ByteArrayOutputStream;

/**
 * Class is built to avoid the need for a copy when data stored in the
 * ByteArrayOutputStream needs to be used via its internal byte[].
 */
public class TransparentByteArrayOutputStream extends ByteArrayOutputStream {
  public TransparentByteArrayOutputStream() {
    super();
  }

  public TransparentByteArrayOutputStream(int size) {
    super(size);
  }

  /**
   * Only the first size() bytes are valid, and a later write that grows the stream replaces this
   * array.
   */
  public byte[] getByteArray() {
    return buf;
  }
}
