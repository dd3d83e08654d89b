/*
 * Shares text and an optional image to a named social network through the KTSNS plugin, picking
 * how the image travels from the network's "image.path.type" and "image.type" properties. An empty
 * path type or "path" sends a locally cached file path, "url" sends a resized remote URL, and
 * "data" sends a loaded Bitmap. Any other path type posts nothing. All branches report through one
 * callback, which shows toasts, logs analytics and, when asked, reports the share to the server so
 * a reward can be granted.
 */
package com.elmetia.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.kryptanium.cache.FileCache;
import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.plugin.KTPluginError;
import com.kryptanium.plugin.KTPluginExecutor;
import com.kryptanium.plugin.sns.KTSNS;
import com.kryptanium.util.KTLog;
import com.kryptanium.util.SysUtils;
import com.kryptanium.util.bitmap.BitmapLoadListener;
import com.elmetia.analytics.Analytics;
import com.elmetia.core.AppContext;
import com.elmetia.core.ChannelConfig;
import com.elmetia.core.RewardManager;
import com.elmetia.core.api.GameApi;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.ImageUtils;
import com.elmetia.tools.ToastUtil;
import com.elmetia.user.Config;
import com.elmetia.user.ShareResult;

import java.util.HashMap;

public class SnsUtils {
	
	public static void shareToSns(final String snsName, final String imageType, final Object imageData, final ShareParams params) {
		final String text = params.text;
		ChannelConfig.setLeavingApp(true);
		HashMap<String, String> infoHashMap = new HashMap<String, String>();
		// The analytics "sns" value is imageType, not snsName; the success event below reuses the
		// same key and value.
		infoHashMap.put("sns", imageType);
		String imageDataString = null;
		byte[] imageDataBytes = null;
		// Only a String or a byte[] is recognised; the branches below read only the String, so any
		// other image leaves them on the icon or no-image paths.
		if (imageData instanceof String) {
			imageDataString = (String) imageData;
		}

		if (imageData instanceof byte[]) {
			imageDataBytes = (byte[]) imageData;
		}
		Analytics.logEvent(AppContext.getContext(), params.clickEvent, infoHashMap);
		final Activity activity = (Activity) AppContext.getContext();

		// One callback serves every branch, including the synchronous "image not cached" failures,
		// so toasts and events stay the same however the image was sent.
		final KTPluginExecutor.Callback cb = new KTPluginExecutor.Callback() {
			@Override
			public void onExecutionSuccess(Object rst) {
				HashMap<String, String> eventMap = new HashMap<String, String>();
				eventMap.put("sns", imageType);
				Analytics.logEvent(AppContext.getContext(), params.successEvent, eventMap);

				ToastUtil.showToast(StringIds.shareSucceeded);
				if (params.requestReward) {
					// request the reward!
					GameApi.reportShared(new KTNetRequestListener() {
						@Override
						public void onNetRequestComplete(KTNetRequest reqObj, boolean success, Object rstObj, Object error) {
							if (success) {
								// A successful reply is cast to ShareResult; only a rewarded
								// result makes RewardManager re-check rewards.
								if (((ShareResult) rstObj).rewarded) {
									RewardManager.getInstance().checkRewards();
								}
							} else {
								KTLog.d("KTSNSUtils", "request reward to sns share fail");
							}
						}
					});
				}
			}

			@Override
			public void onExecutionFailure(KTPluginError error) {
				// APP_NOT_INSTALLED puts the network's localized name into the message;
				// SHARE_FAILED and any unlisted code show the same generic failure toast.
				switch (error.code) {
				case KTPluginError.APP_NOT_INSTALLED:
					ToastUtil.showToast(String.format(ToastUtil.convertFormat(activity.getString(StringIds.appNotInstalled)),
							KTSNS.localizedName(activity, snsName, null)));
					break;
				case KTPluginError.SHARE_FAILED:
					ToastUtil.showToast(StringIds.shareFailed);
					break;
				case KTPluginError.CANCELLED:
					ToastUtil.showToast(StringIds.shareCanceled);
					break;
				case KTPluginError.AUTH_FAILED:
					ToastUtil.showToast(StringIds.authFailed);
					break;
				default:
					ToastUtil.showToast(StringIds.shareFailed);
					break;
				}
			}
		};

		final String appKey = AppContext.getAppKey();
		// The application name, passed through as the plugin's last text argument.
		final String appName = Config.applicationName;
		// The plugin reports these per network; an image.type of "photo" is what lets the caller's
		// string image be used, and otherwise the app icon is sent.
		final String imageDataType = (String) KTSNS.getProperty(activity, snsName, "image.type");
		final String imagePathType = (String) KTSNS.getProperty(activity, snsName, "image.path.type");
		final String appIcon = Config.appIcon;
		// No path type: the photo is sent as a cached local file. If the file is not cached,
		// nothing is posted and the share fails.
		if (TextUtils.isEmpty(imagePathType)) {
			if (imageDataString != null) {

				// Photos are requested at 320x480 and icons at 60x60 through the resized URL,
				// which is also the key for the file cache lookup.
				imageDataString = ImageUtils.getResizedUrl(imageDataString, 320, 480);
				// This only looks the file up in the cache and does not download it, so a photo
				// that was never loaded fails with SHARE_FAILED.
				imageDataString = FileCache.getCachedPath(imageDataString);
				if (imageDataString != null) {
					KTSNS.postStatus(activity, snsName, imageType, appKey, text, imageDataString, appName, cb);
				} else {
					cb.onExecutionFailure(new KTPluginError(KTPluginError.SHARE_FAILED, "image not cached"));
				}
			} else {
				KTSNS.postStatus(activity, snsName, imageType, appKey, text, null, appName, cb);
			}
		} else if ("url".equals(imagePathType)) {

			// In url mode the resized remote address is passed straight through, so nothing has to
			// be cached.
			if ("photo".equals(imageDataType) && imageDataString != null) {

				imageDataString = ImageUtils.getResizedUrl(imageDataString, 320, 480);
				KTSNS.postStatus(activity, snsName, imageType, appKey, text, imageDataString, appName, cb);

			} else {
				// An empty icon setting posts with no image rather than with a resized empty URL.
				if (!TextUtils.isEmpty(appIcon)) {
					String appIconUrl = ImageUtils.getResizedUrl(appIcon, 60, 60);
					KTLog.d("KTSNSUtils", "appIconUrl =" + appIconUrl);
					KTSNS.postStatus(activity, snsName, imageType, appKey, text, appIconUrl, appName, cb);
				} else {
					KTSNS.postStatus(activity, snsName, imageType, appKey, text, null, appName, cb);
				}
			}
		} else if ("path".equals(imagePathType)) {
			if ("photo".equals(imageDataType) && imageDataString != null) {
				imageDataString = ImageUtils.getResizedUrl(imageDataString, 320, 480);
				imageDataString = FileCache.getCachedPath(imageDataString);
				if (imageDataString != null) {
					KTSNS.postStatus(activity, snsName, imageType, appKey, text, imageDataString, appName, cb);
				} else {
					cb.onExecutionFailure(new KTPluginError(KTPluginError.SHARE_FAILED, "image not cached"));
				}
			} else {
				String icon60Path = ImageUtils.getResizedUrl(appIcon, 60, 60);
				// If the 60x60 icon is already cached, its path is posted at once.
				String localIconPath = FileCache.getCachedPath(icon60Path);
				if (!TextUtils.isEmpty(localIconPath)) {
					KTSNS.postStatus(activity, snsName, imageType, appKey, text, localIconPath, appName, cb);
				} else {
					// icon not cached locally yet: load it, then retry reading the cached path
					ImageCacheManager.getThumbnailCache().load(ImageUtils.getResizedUrl(appIcon, 60, 60), new BitmapLoadListener() {
						@Override
						public void onLoadFailed() {
						}

						@Override
						public void onLoaded(final Bitmap bitmap) {
							String tmpLocalIconPath = null;
							if (bitmap != null) {
								// The cache entry may appear after onLoaded, so the lookup is
								// tried up to 3 times with a 500 ms sleep after each miss, waiting
								// up to 1.5 s on this thread.
								for (int i = 0; i < 3; i++) {
									tmpLocalIconPath = FileCache.getCachedPath(ImageUtils.getResizedUrl(Config.appIcon, 60, 60));
									if (!TextUtils.isEmpty(tmpLocalIconPath)) {
										break;
									} else {
										try {
											Thread.sleep(500);
										} catch (Exception e) {
										}
									}
								}
							}
							// The path may still be null here, either because the bitmap was null
							// (no polling at all) or because all three lookups missed; the post is
							// made anyway.
							KTSNS.postStatus(activity, snsName, imageType, appKey, text, tmpLocalIconPath, appName, cb);
						}
					});

				}
			}
		} else if ("data".equals(imagePathType)) {
			if ("photo".equals(imageDataType) && imageDataString != null) {
				// Data mode hands the plugin a Bitmap object; a null result falls back to the
				// app's own launcher icon.
				ImageCacheManager.getThumbnailCache().load(ImageUtils.getResizedUrl(imageDataString, 320, 480), new BitmapLoadListener() {
					@Override
					public void onLoadFailed() {
					}

					@Override
					public void onLoaded(Bitmap bitmap) {
						if (bitmap == null) {
							bitmap = SysUtils.loadAppIcon(activity);
						}
						KTSNS.postStatus(activity, snsName, imageType, appKey, text, bitmap, appName, cb);
					}
				});

			} else {
				// For non-photo shares the 60x60 icon bitmap is sent, again falling back to the
				// launcher icon.
				ImageCacheManager.getThumbnailCache().load(ImageUtils.getResizedUrl(appIcon, 60, 60), new BitmapLoadListener() {
					@Override
					public void onLoadFailed() {
					}

					@Override
					public void onLoaded(Bitmap bitmap) {
						if (bitmap == null) {
							bitmap = SysUtils.loadAppIcon(activity);
						}
						KTSNS.postStatus(activity, snsName, imageType, appKey, text, bitmap, appName, cb);
					}
				});
			}

		}
	}
}
