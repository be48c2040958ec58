/*
 * Encrypts and decrypts strings with an AES key kept in the Android Keystore under a fixed alias,
 * created on first use. An encrypted value is Base64 text marked by a prefix, holding the GCM IV
 * and the ciphertext. decrypt returns unprefixed values unchanged. Both methods return an empty
 * string on any failure instead of throwing. encrypted() lets callers tell the two forms apart.
 */
package com.ixronor.app;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class SecureStorage {
  private static final String STORE = "AndroidKeyStore";
  private static final String ALIAS = "tiexin_session_key_v1";
  private static final String PREFIX = "enc:v1:";
  private static final Charset UTF8 = Charset.forName("UTF-8");

  SecureStorage() {}

  /**
   * Synchronized so that two first-time callers cannot both generate a key under the alias.
   * Because randomized encryption is required, the keystore picks a fresh IV for every encryption.
   */
  private static synchronized SecretKey key() throws Exception {
    KeyStore ks = KeyStore.getInstance(STORE);
    ks.load(null);
    if (ks.containsAlias(ALIAS)) {
      return (SecretKey) ks.getKey(ALIAS, null);
    }
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, STORE);
    generator.init(new KeyGenParameterSpec.Builder(
      ALIAS,
      KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
    )
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setRandomizedEncryptionRequired(true)
      .build());
    return generator.generateKey();
  }

  public static String encrypt(String plainText) {
    if (plainText == null || plainText.length() == 0) return "";
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, key());
      // The IV chosen by the keystore must be stored, since decryption needs it.
      byte[] iv = cipher.getIV();
      byte[] encrypted = cipher.doFinal(plainText.getBytes(UTF8));
      // Stored layout: one byte IV length, the IV, then the ciphertext.
      byte[] stored = new byte[1 + iv.length + encrypted.length];
      stored[0] = (byte) iv.length;
      System.arraycopy(iv, 0, stored, 1, iv.length);
      System.arraycopy(encrypted, 0, stored, 1 + iv.length, encrypted.length);
      // NO_WRAP keeps the encoded value on a single line.
      return PREFIX + Base64.encodeToString(stored, Base64.NO_WRAP);
    } catch (Exception e) {
      return "";
    }
  }

  public static String decrypt(String value) {
    if (value == null || value.length() == 0) return "";
    if (!value.startsWith(PREFIX)) return value;
    try {
      byte[] stored = Base64.decode(value.substring(PREFIX.length()), Base64.NO_WRAP);
      // Stored data shorter than 14 bytes is rejected before parsing.
      if (stored.length < 14) return "";
      int ivLength = stored[0] & 255;
      // The length byte is read unsigned. It must be 8 to 32, with at least one ciphertext byte
      // after the IV; a truncated or altered value yields an empty string.
      if (ivLength < 8 || ivLength > 32 || stored.length <= 1 + ivLength) return "";
      byte[] iv = new byte[ivLength];
      byte[] encrypted = new byte[stored.length - 1 - ivLength];
      System.arraycopy(stored, 1, iv, 0, ivLength);
      System.arraycopy(stored, 1 + ivLength, encrypted, 0, encrypted.length);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // 128 is the GCM tag length in bits. doFinal throws if the tag does not verify, which ends
      // in the empty-string return.
      cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
      return new String(cipher.doFinal(encrypted), UTF8);
    } catch (Exception e) {
      return "";
    }
  }

  public static boolean encrypted(String value) {
    return value != null && value.startsWith(PREFIX);
  }
}
