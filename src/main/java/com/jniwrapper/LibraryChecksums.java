/*
 * Loads a set of allowed Adler-32 checksums from a bundled XML resource once, when the class is
 * initialized, and checks native library files against that set. isLibraryAllowed turns a File
 * into its absolute path and hands it to isChecksumAllowed, which reads the whole file through
 * calculateChecksum and looks the result up in the set. If no checksum was loaded, the set stays
 * empty and every path is accepted.
 */
package com.jniwrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class LibraryChecksums {
  private static final Logger logger = LoggerFactory.getLogger(LibraryChecksums.class);
  /**
   * Raw set of Long values, filled only by the static block below and only read afterwards.
   */
  private static final HashSet checksums = new HashSet();

  static {
    try (InputStream inputStream = LibraryChecksums.class.getResourceAsStream("/com/jniwrapper/jniw.versions.xml")) {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document document = builder.parse(inputStream);
      NodeList nodeList = document.getElementsByTagName("checksum");
      int length = nodeList.getLength();
      for (int i = 0; i < length; i++) {
        Node node = nodeList.item(i);
        // Each checksum element's first child must be a text node; a missing or non-text child
        // throws, which ends the loop but keeps the checksums already added.
        Text text = (Text) node.getFirstChild();
        String checksumStringValue = text.getNodeValue();
        // Values must be decimal long strings; they are stored as Long so that contains in
        // isChecksumAllowed matches them through equals.
        Long checksumObject = Long.valueOf(checksumStringValue);
        logger.debug("checksumLongValue = " + checksumObject);
        checksums.add(checksumObject);
      }
    }
    catch (Exception e) {
      // Any failure lands here, including a missing resource, and the class still initializes
      // normally.
      logger.warn("Unable to load library checksum information. " +
          "Will not be able to validate JNIWrapper native library for compatibility");
      logger.debug("Failed to load checksums", e);
    }
  }

  public static boolean isLibraryAllowed(File libraryFile) {
    String libPath = libraryFile.getAbsolutePath();
    return isChecksumAllowed(libPath);
  }

  public static boolean isChecksumAllowed(String libPath) {
    // With nothing loaded, validation is skipped entirely.
    if (checksums.isEmpty()) {
      return true;
    }
    long checksumValue = calculateChecksum(libPath);
    // Zero is the failure marker from calculateChecksum (file missing, read failed or close
    // failed), so such a path is rejected.
    if (checksumValue == 0) {
      return false;
    }
    Long checksum = new Long(checksumValue);
    boolean result = checksums.contains(checksum);
    logger.debug("candidateChecksum = " + checksumValue + "\n" + "Allowed to load = " + result);
    return result;
  }

  /**
   * Returns the Adler-32 of the full file contents, or 0 when the file does not exist or an
   * IOException occurs.
   */
  private static long calculateChecksum(String libPath) {
    if (!(new File(libPath).exists())) {
      return 0;
    }
    long checksum = 0;
    CheckedInputStream checkedInputStream = null;
    try {
      // The CheckedInputStream updates the Adler32 as bytes pass through, so draining the stream
      // in 128-byte chunks until read returns -1 is all that is needed.
      checkedInputStream = new CheckedInputStream(new FileInputStream(libPath), new Adler32());
      byte[] buffer = new byte[128];
      // Read the entire file.
      while (checkedInputStream.read(buffer) >= 0) {
      }

      // Take the calculated checksum.
      checksum = checkedInputStream.getChecksum().getValue();
    }
    catch (IOException e) {
      logger.error("Failed to calculate checksum");
    }
    finally {
      if (checkedInputStream != null) {
        try {
          checkedInputStream.close();
        }
        catch (IOException e) {
          logger.error("Failed to close library file");
          // A failed close discards a checksum that was already computed.
          checksum = 0;
        }
      }
    }
    return checksum;
  }

  /**
   * Turns the checked ClassNotFoundException from Class.forName into an unchecked
   * NoClassDefFoundError that carries the same message.
   */
  public static Class loadClass(String className) {
      try {
          return Class.forName(className);
      } catch (ClassNotFoundException ex) {
          throw new NoClassDefFoundError(ex.getMessage());
      }

  }

}
