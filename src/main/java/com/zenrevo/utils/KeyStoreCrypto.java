/*
 * Encrypts and decrypts byte arrays with AES-GCM, using an Android Keystore key with the caller's
 * alias on Android M and later, and otherwise a key derived from the device's ANDROID_ID.
 * Encrypted output is a version byte (1 for a keystore key, 0 for the derived key), an IV length
 * byte, the IV and then the ciphertext with its tag; decryptData picks the key source from that
 * version byte. Both directions log any failure and return an empty array instead of throwing.
 */
package com.zenrevo.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class KeyStoreCrypto {
	/**
	 * Takes the first 16 bytes of the SHA-256 digest of the UTF-8 ANDROID_ID as an AES-128 key, so
	 * the same device always gets the same key and the key id is not used.
	 */
	private static SecretKey getCryptoKeyFallback(Context context) throws NoSuchAlgorithmException {
       // for older phones which do not support KeyStore, a simple fallback mechanism is used. 
       String deviceId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(),
               Settings.Secure.ANDROID_ID);
       byte[] id_bytes = deviceId.getBytes(StandardCharsets.UTF_8);
       MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
       sha256.update(id_bytes);
       byte[] digest = sha256.digest();
       byte[] key = new byte[16];
       System.arraycopy(digest, 0, key, 0, 16);
       return new SecretKeySpec(key, "AES");
	}
	
	/**
	 * Returns the stored key for the alias; if none exists, returns null unless mayCreate is set,
	 * in which case it generates an AES key limited to GCM without padding.
	 */
	private static SecretKey getCryptoKeyFromKeyStore(boolean mayCreate, byte[] keyId_bytes) throws
			CertificateException,
			IOException,
			InvalidAlgorithmParameterException,
			KeyStoreException,
			NoSuchAlgorithmException,
			NoSuchProviderException,
			UnrecoverableEntryException
	{
		String keyId = Utils.byteArrayToString(keyId_bytes);

		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		// The Android key store must be loaded before entries can be read.
		keyStore.load(null);

		KeyStore.Entry keyEntry = keyStore.getEntry(keyId, null);
		if (keyEntry == null) {
			if (!mayCreate)
				return null;

			Log.d("KeyStoreCrypto", "Generating a new key for alias " + keyId);
			KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
			keyGenerator.init(new KeyGenParameterSpec.Builder(keyId,
					KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
					.build());
			return keyGenerator.generateKey();
		}
		// An entry that is not a secret key throws here, and callers turn that into an empty
		// result.
		return ((KeyStore.SecretKeyEntry) keyEntry).getSecretKey();
	}

	public static byte[] encryptData(Context context, byte[] data, byte[] keyId_bytes) {
		SecretKey key;
		int version;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				key = getCryptoKeyFromKeyStore(true, keyId_bytes);
				version = 1;
			} else {
				key = getCryptoKeyFallback(context);
				version = 0;
			}
			
			if (key == null) {
				Log.e(
						"KeyStoreCrypto",
						"failed to retrieve key"
				);
				return new byte[0];
			}

			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// No IV is supplied, so the cipher generates a fresh one, read back by getIV.
			cipher.init(Cipher.ENCRYPT_MODE, key);

			byte[] encrypted = cipher.doFinal(data);
			byte[] iv = cipher.getIV();

			// For example, a 12-byte IV and 5 bytes of data with the default 16-byte tag give 1 +
			// 1 + 12 + 21 = 35 bytes.
			byte[] result = new byte[1 + 1 + iv.length + encrypted.length];
			
			result[0] = (byte) version;
			result[1] = (byte) iv.length;

			int i = 0;
			for (byte b : iv) {
				result[1 + 1 + i] = b;
				i++;
			}

			i = 0;
			for (byte b : encrypted) {
				result[1 + 1 + iv.length + i] = b;
				i++;
			}

			return result;
		} catch (Exception ex) {
			Log.e(
					"KeyStoreCrypto",
					"Something failed during encryption: " + ex
			);
			return new byte[0];
		}
	}

	public static byte[] decryptData(Context context, byte[] encryptedData, byte[] keyId_bytes) {
		// Empty input returns empty before the version byte is read.
		if (encryptedData.length == 0) {
			return new byte[0];
		}

		try {
			SecretKey key;

			switch (encryptedData[0]) {
				case 0:
					// fallback key derived from the device id
					key = getCryptoKeyFallback(context);
					break;
				case 1:
					// key from the android key store
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
						Log.e(
								"KeyStoreCrypto",
								"Unable to decrypt data from newer version"
						);
						return new byte[0];
					}

					// mayCreate is false so a missing key is never created during decryption.
					key = getCryptoKeyFromKeyStore(false, keyId_bytes);
					if (key == null) {
						Log.e(
								"KeyStoreCrypto",
								"Decryption key " + Utils.byteArrayToString(keyId_bytes) + " is not available."
						);
						return new byte[0];
					}
					break;
				default:
					Log.e(
							"KeyStoreCrypto",
							"Unsupported encryption version " + encryptedData[0]
					);
					return new byte[0];
			}

			// Byte 1 is read as a signed byte, so negative lengths are rejected; e.g. a 14-byte
			// input with IV length 12 passes but has no room for the tag, so doFinal fails and is
			// caught.
			if (encryptedData.length < 1 + 1 || encryptedData[1] < 0 ||
					encryptedData.length < 1 + 1 + encryptedData[1]) {
				Log.e(
						"KeyStoreCrypto",
						"invalid input data for decryption"
				);
				return new byte[0];
			}

			byte[] iv = new byte[encryptedData[1]];
			int i = 0;
			for (i = 0; i < iv.length; i++)
				iv[i] = encryptedData[1 + i + 1 /* account for version prefix */];

			byte[] encrypted = Arrays.copyOfRange(
					encryptedData,
					1 /* version prefix */ + 1 + iv.length,
					encryptedData.length
			);

			// The 128-bit tag length matches the default tag that encryptData produces.
			GCMParameterSpec parameterSpec = new GCMParameterSpec(128, iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

			cipher.init(Cipher.DECRYPT_MODE, key, parameterSpec);

			return cipher.doFinal(encrypted);
		} catch (Exception ex) {
			Log.e(
					"KeyStoreCrypto",
					"Something failed during decryption: " + ex
			);
			return new byte[0];
		}
	}

}
