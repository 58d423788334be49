/*
 * Stand-in for Google's token service as the app reaches it through firebase-iid's
 * FirebaseInstanceId, as a Robolectric shadow: getInstance() needs no FirebaseApp, and
 * getInstanceId() issues a token for this app install on first use and keeps it in the app's
 * SharedPreferences, so the same install always gets the same id and token.
 */
package gmshost;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.security.SecureRandom;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

@Implements(FirebaseInstanceId.class)
public class ShadowFirebaseInstanceId {
	private static final String PREFERENCES = "gmshost.instance_id";
	private static FirebaseInstanceId sInstance;

	@Resetter
	public static void reset() {
		sInstance = null;
	}

	@Implementation
	protected static synchronized FirebaseInstanceId getInstance() {
		if (sInstance == null) {
			sInstance = Shadow.newInstanceOf(FirebaseInstanceId.class);
		}
		return sInstance;
	}

	@Implementation
	protected Task<InstanceIdResult> getInstanceId() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String id = prefs.getString("id", null);
		String token = prefs.getString("token", null);
		if (id == null || token == null) {
			id = randomString(8);
			token = id + ":" + randomString(105);
			prefs.edit().putString("id", id).putString("token", token).apply();
		}
		return Tasks.forResult(new Result(id, token));
	}

	private static String randomString(int bytes) {
		byte[] b = new byte[bytes];
		new SecureRandom().nextBytes(b);
		return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}

	private static final class Result implements InstanceIdResult {
		private final String mId;
		private final String mToken;

		Result(String id, String token) {
			mId = id;
			mToken = token;
		}

		@Override
		public String getId() {
			return mId;
		}

		@Override
		public String getToken() {
			return mToken;
		}
	}
}
