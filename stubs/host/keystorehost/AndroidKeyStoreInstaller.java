/*
 * Installs the device keystore stand-in (AndroidKeyStoreProvider) for every Robolectric
 * environment, tests and the start alike, with no keys yet. Registered in
 * META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin.
 */
package keystorehost;

import java.security.Security;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

public final class AndroidKeyStoreInstaller implements TestEnvironmentLifecyclePlugin {
	@Override
	public void onSetupApplicationState() {
		// a provider of an earlier sandbox knows another KeyGenParameterSpec class: replace it
		Security.removeProvider(AndroidKeyStoreProvider.NAME);
		AndroidKeyStoreProvider.forgetKeys();
		Security.addProvider(new AndroidKeyStoreProvider());
	}
}
