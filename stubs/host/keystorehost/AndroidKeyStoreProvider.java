/*
 * Stand-in for the device keystore (Android's "AndroidKeyStore" JCA provider), which is not here
 * under Robolectric: a key store of secret keys kept in memory, and an AES key generator that takes
 * a KeyGenParameterSpec and stores the key it makes under the spec's alias. Installed for every
 * Robolectric environment by AndroidKeyStoreInstaller.
 */
package keystorehost;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Unlike the device keystore, keys here are plain SecretKeySpec objects, so getEncoded hands back
 * their raw bytes. The generator reads only the spec's alias and key size and ignores purposes,
 * block modes, padding and user-authentication settings. Only secret keys made by this generator
 * get into the store: importing entries, creation dates and storing throw
 * UnsupportedOperationException, and key pairs, certificates and other algorithms are not offered
 * at all.
 */
public final class AndroidKeyStoreProvider extends Provider {
	public static final String NAME = "AndroidKeyStore";
	private static final Map<String, SecretKey> sKeys = new ConcurrentHashMap<>();

	public AndroidKeyStoreProvider() {
		super(NAME, "1.0", "Device keystore stand-in");
		put("KeyStore.AndroidKeyStore", SecretKeyStore.class.getName());
		put("KeyGenerator.AES", AesKeyGenerator.class.getName());
	}

	/** Forgets all keys, as on a fresh device. */
	static void forgetKeys() {
		sKeys.clear();
	}

	public static final class SecretKeyStore extends KeyStoreSpi {
		@Override
		public void engineLoad(InputStream stream, char[] password) {
		}

		@Override
		public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
			SecretKey key = sKeys.get(alias);
			return key == null ? null : new KeyStore.SecretKeyEntry(key);
		}

		@Override
		public Key engineGetKey(String alias, char[] password) {
			return sKeys.get(alias);
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return sKeys.containsKey(alias);
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return sKeys.containsKey(alias);
		}

		@Override
		public void engineDeleteEntry(String alias) {
			sKeys.remove(alias);
		}

		@Override
		public Enumeration<String> engineAliases() {
			return Collections.enumeration(sKeys.keySet());
		}

		@Override
		public int engineSize() {
			return sKeys.size();
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			return null;
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			return null;
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return false;
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			return null;
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException();
		}
	}

	public static final class AesKeyGenerator extends KeyGeneratorSpi {
		private KeyGenParameterSpec mSpec;
		private SecureRandom mRandom;

		@Override
		protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
			if (!(params instanceof KeyGenParameterSpec)) {
				throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
			}
			mSpec = (KeyGenParameterSpec) params;
			mRandom = random != null ? random : new SecureRandom();
		}

		@Override
		protected void engineInit(SecureRandom random) {
			throw new UnsupportedOperationException("KeyGenParameterSpec required");
		}

		@Override
		protected void engineInit(int keysize, SecureRandom random) {
			throw new UnsupportedOperationException("KeyGenParameterSpec required");
		}

		@Override
		protected SecretKey engineGenerateKey() {
			if (mSpec == null) {
				throw new IllegalStateException("not initialized");
			}
			int bits = mSpec.getKeySize() > 0 ? mSpec.getKeySize() : 128;
			byte[] bytes = new byte[bits / 8];
			mRandom.nextBytes(bytes);
			SecretKey key = new SecretKeySpec(bytes, "AES");
			sKeys.put(mSpec.getKeystoreAlias(), key);
			return key;
		}
	}
}
