package com.lornenia.munchbot.ingestion.models.pdf;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.IOUtils;

/**
 * A PDF document given as a file, a stream or a URL, with its decryption password ("" when there is none).
 */
public class HolmesPdfDocument {

  private File file;
  private InputStream inputStream;
  private byte[] streamBytes;
  private String url;
  private String decryptionPassword = "";

  public HolmesPdfDocument(File file) {
    this.file = file;
  }

  public HolmesPdfDocument(InputStream inputStream) {
    this.inputStream = inputStream;
  }

  public HolmesPdfDocument(URL url) {
    this.url = url.toString();
  }

  public File getFile() {
    return file;
  }

  /**
   * Returns the whole document at each call: the given stream is read once and kept.
   */
  public synchronized InputStream getInputStream() throws IOException {
    if (inputStream == null) {
      return null;
    }
    if (streamBytes == null) {
      streamBytes = IOUtils.toByteArray(inputStream);
      inputStream.close();
    }
    return new ByteArrayInputStream(streamBytes);
  }

  public String getUrl() {
    return url;
  }

  public String getDecryptionPassword() {
    return decryptionPassword;
  }

  public void setDecryptionPassword(String decryptionPassword) {
    this.decryptionPassword = decryptionPassword == null ? "" : decryptionPassword;
  }
}
