package standin.sns;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.kryptanium.plugin.KTPlugin;
import com.kryptanium.plugin.KTPluginExecutor;
import com.kryptanium.plugin.sns.KTSNSUser;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stand-in for the SNS sign-in and share providers (outside services), registered as a plug-in
 * through the app manifest's "com.kryptanium.plugins" meta-data under the platform name
 * {@link #NAME}. It knows only the account that a test or the start gave it with
 * {@link #setAccount}: until then its "app" counts as not installed. It signs that user in,
 * lists their friends, and keeps every shared status in {@link #posts}.
 */
public class StandInSnsPlugin extends KTPlugin {
	public static final String NAME = "standin";

	private static KTSNSUser user;
	private static ArrayList<KTSNSUser> friends = new ArrayList<KTSNSUser>();
	/** The parameters of every postStatus, in order. */
	public static final ArrayList<HashMap<String, Object>> posts = new ArrayList<HashMap<String, Object>>();

	/**
	 * The user signed in on the service and their friends there; a null user removes the account.
	 */
	public static synchronized void setAccount(KTSNSUser signedIn, ArrayList<KTSNSUser> friendList) {
		user = signedIn;
		friends = friendList == null ? new ArrayList<KTSNSUser>() : friendList;
	}

	@Override
	public String getName(Context context) {
		return NAME;
	}

	@Override
	public String getLocalizedName(Context context) {
		return "Stand-in SNS";
	}

	@Override
	public Drawable getIcon(Context context, String size) {
		return new ColorDrawable(0xFF3B5998);
	}

	@Override
	public boolean isActionSupported(String action) {
		return "authorize".equals(action) || "requestFriends".equals(action) || "postStatus".equals(action);
	}

	@Override
	public boolean isRegionSupported(String region) {
		return true;
	}

	@Override
	public boolean isInstalled(Context context) {
		return user != null;
	}

	@Override
	public Object getProperty(String key) {
		if ("image.type".equals(key)) {
			return "photo";
		} else if ("image.path.type".equals(key)) {
			return "url";
		} else if ("friends_hint_visibility".equals(key)) {
			return "visible";
		}
		return null;
	}

	@Override
	public synchronized void execute(Context context, String action, HashMap<String, Object> params,
			KTPluginExecutor.Callback callback) {
		if ("authorize".equals(action)) {
			callback.onExecutionSuccess(user);
		} else if ("requestFriends".equals(action)) {
			callback.onExecutionSuccess(new ArrayList<KTSNSUser>(friends));
		} else {
			posts.add(params);
			callback.onExecutionSuccess(null);
		}
	}
}
