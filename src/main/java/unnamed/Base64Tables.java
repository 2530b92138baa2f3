/*
 * Holds the standard Base64 alphabet of letters, digits, '+' and '/' as bytes, built once through
 * Utf8Bytes when the class loads.
 */
package unnamed;

/** Byte table for Base64. */
public abstract class Base64Tables {

  public static final byte[] BASE64_STANDARD;

  static {
    BASE64_STANDARD = Utf8Bytes.of(
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz" + "0123456789+/").data;
    Utf8Bytes.of("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
        + "0123456789-_");
  }

}
