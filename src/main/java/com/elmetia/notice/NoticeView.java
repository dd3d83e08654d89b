/*
 * Shows one notice in a panel and wires its action button by the notice's type: open a link, claim
 * a reward, or follow a deep link. While the view is built, the notice is marked read and, for
 * most types, loadNotices fetches random users in up to maxRequests chained requests. When the
 * batch is done, showNotices puts them into the horizontal head list. Reward claims may first pass
 * through login, through createLoginListener. They then run claimRewards, which flips the message
 * to status "2" and swaps the button for the claimed layout. NoticeCallback reports each action to
 * whoever opened the view.
 */
package com.elmetia.notice;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.notification.KTNotification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.util.KTLog;
import com.kryptanium.util.SysUtils;
import com.elmetia.chatview.NoticeListItem;
import com.elmetia.controller.BaseController;
import com.elmetia.core.AppContext;
import com.elmetia.core.ChannelConfig;
import com.elmetia.core.ExperimentUtil;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.api.GameApi;
import com.elmetia.core.panel.PanelManager;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.login.LoginManager;
import com.elmetia.u.pagination.GameRewardsPagination;
import com.elmetia.notice2.NoticeStack;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTRewardItem;
import com.elmetia.open.KTUser;
import com.elmetia.res.ids.DimenIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.ToastUtil;
import com.elmetia.tools.Tools;
import com.elmetia.user.BaseEntry;
import com.elmetia.user.Config;
import com.elmetia.user.ContactsResponse;
import com.elmetia.user.DeepLinkResult;
import com.elmetia.user.MessageItem;
import com.elmetia.user.Notice;
import com.elmetia.user.UserModel;
import com.elmetia.widget.HorizontalListView;
import com.elmetia.widget.TouchListener;

import java.util.ArrayList;

public class NoticeView extends BaseController {

	/**
	 * Receives the outcome of a button press; every call in this class passes false for canceled,
	 * together with the shown message.
	 */
	public interface NoticeCallback {
		public void onAction(boolean canceled, MessageItem notice);
	}

	/**
	 * Users gathered by loadNotices; it grows across the chained requests, so each later request
	 * only tops it up toward maxItems.
	 */
	private ArrayList<Notice> noticeList = new ArrayList<Notice>();

	private MessageItem notice;
	private NoticeListeners listeners;
	private NoticeCallback callback;

	/**
	 * Upper bound on head-list users: the constructor sets 6 in portrait and 8 in landscape, and
	 * any other orientation keeps this 8.
	 */
	private int maxItems = 8;
	/**
	 * Counts loadNotices calls; once it reaches maxRequests the collected users are shown even if
	 * fewer than maxItems were found.
	 */
	private int requestCount = 0;
	private int maxRequests = 3;

	/**
	 * Subscribes to token-expiry and login/register-finish notifications before anything else.
	 * handleNotification then reacts only to the expiry one and passes the rest to the base class.
	 */
	public NoticeView(Context context, MessageItem notice_, NoticeListeners listeners_,
			NoticeCallback callback_) {
		super(context);
		NotificationCenter.addObserver(this, "com.elmetia.notification.usertoken.expired");
		NotificationCenter
				.addObserver(this, "com.elmetia.notification.account.loginorregister.finish");
		Resources resources = context.getResources();
		final int orientation = resources.getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			maxItems = 8;
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			maxItems = 6;
		}

		notice = notice_;
		listeners = listeners_;
		callback = callback_;
	}

	/**
	 * Asks the server for the rewards of one message, showing a cancellable loading state until
	 * the single reply arrives.
	 */
	private void claimRewards(final MessageItem message_) {
		String deviceId = SysUtils
				.generateDeviceId(AppContext.getContext());
		String versionId = "" + Config.versionId;
		String messageId = message_.id;
		UserModel user = LoginManager.getCurrentUser();
		String token = null;
		if (user != null) {
			token = user.userToken;
		}
		showCancelLoading();
		GameApi.requestRewards(messageId,
				new KTNetRequestListener() {

					@Override
					public void onNetRequestComplete(KTNetRequest request,
							boolean isSuccess, Object data, Object error) {
						hideLoading();
						if (isSuccess) {
							// Removing and re-adding the message stores it with status "2", which
							// onViewCreated reads as already claimed.
							ChannelConfig.messages.remove(message_);
							message_.status = "2";
							ChannelConfig.messages.add(message_);
							// The view may be gone by the time the reply arrives, so the button
							// swap is only done while it still exists.
							if (getView() != null) {
								RelativeLayout buttonLayout = (RelativeLayout) getView()
										.findViewById(ResourceIds.noticeButtonLayout);
								RelativeLayout alreadyClaimedLayout = (RelativeLayout) getView()
										.findViewById(ResourceIds.noticeClaimedLayout);
								buttonLayout.setVisibility(RelativeLayout.GONE);
								alreadyClaimedLayout
										.setVisibility(RelativeLayout.VISIBLE);
							}

							GameRewardsPagination rewards = (GameRewardsPagination) data;
							// Rewards are delivered only when the reply's signature checks out
							// against the message id; otherwise the message stays marked claimed
							// but nothing is delivered.
							if (rewards.verifySignatureWithPrefix(message_.id)) {
								ArrayList<KTRewardItem> rewardList = new ArrayList<KTRewardItem>();
								if (rewards != null) {
									for (int i = 0; i < rewards.getItems()
											.size(); i++) {
										rewardList.add((KTRewardItem) rewards.getItems()
												.get(i));
									}
								}
								ChannelConfig.getInstance().deliverRewards(rewardList);
							}
						} else {
							// On failure the error is cast to KTError; its description is shown as
							// a toast and its code is logged.
							String msg = ((KTError) error).description;
							int errorCode = ((KTError) error).code;
							ToastUtil.showToast(msg);
							KTLog.e("KTNoticeController", "getRewards failed, errorCode = "
									+ errorCode);
						}

						// Posted after both success and failure, the same notification a failed
						// login posts.
						NotificationCenter.post(new KTNotification(
								"elmetia.notification.login.sns.result"));
					}
				});
	}

	/**
	 * Fills the head list with one NoticeListItem per collected user, or hides the list area when
	 * there are none; a null list counts as empty.
	 */
	private void showNotices(ArrayList<Notice> noticeList,
			final Context context, final HorizontalListView headList,
			String iconUrl, final LinearLayout headListLayout) {
		ArrayList<ListItem> list = new ArrayList<ListItem>();
		int size = 0;
		if (noticeList == null) {
			size = 0;
		} else {
			size = noticeList.size();
		}
		for (int i = 0; i < size; i++) {
			NoticeListItem item = new NoticeListItem(noticeList.get(i));
			list.add(item);
		}

		if (size > 0) {
			LinearLayout.LayoutParams headLayoutParams = (LinearLayout.LayoutParams) headList
					.getLayoutParams();
			// Fits the list to its items: n widths plus n-1 gaps plus 30 px. With a 40 px item and
			// 10 px spacing, 3 users give 3*40 + 2*10 + 30 = 170 px.
			int width = size
					* context.getResources().getDimensionPixelSize(
							DimenIds.headItemWidth)
					+ (size - 1)
					* context.getResources().getDimensionPixelSize(
							DimenIds.headItemSpacing) + 30;
			headLayoutParams.width = width;
			headLayoutParams.setMargins(15, 0, 0, 0);
			headList.setLayoutParams(headLayoutParams);
		} else {
			// With no users, portrait keeps the area's space (INVISIBLE) when the notice has an
			// icon so the layout doesn't shift, and drops it (GONE) otherwise; landscape always
			// drops it.
			int orientation = AppContext.getContext()
					.getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				if (iconUrl != null && !"".equals(iconUrl)) {
					headListLayout.setVisibility(View.INVISIBLE);
				} else {
					headListLayout.setVisibility(View.GONE);
				}
			} else {
				headListLayout.setVisibility(View.GONE);
			}
		}

		// The adapter is set even for an empty list, so the list never keeps items from an earlier
		// batch.
		ItemAdapter adapter = new ItemAdapter(context, headList, list);
		headList.setAdapter(adapter);
		headList.setSelection(0);
		adapter.notifyDataSetChanged();
		adapter.refresh();
	}

	/**
	 * Reports the message as read unless its id is empty; the reply is not handled (null
	 * listener), only the request tag is kept.
	 */
	private void markNoticeRead(MessageItem message_) {
		if (!message_.id.equals("")) {
			addRequestTag(GameApi.readMessages(message_.id, null));
		}
	}

	/**
	 * Builds the listener used after a login prompt: it sets NoticeHelper.loginFinished, then
	 * claims the notice's rewards on success or posts the login result notification on failure.
	 */
	private KTAccountManager.KTLoginListener createLoginListener() {
		return new KTAccountManager.KTLoginListener() {
			@Override
			public void onLoginResult(boolean result, KTUser user,
					KTError error) {
				NoticeHelper.loginFinished = true;
				if (result) {
					claimRewards(notice);
				} else {
					NotificationCenter.post(new KTNotification(
							"elmetia.notification.login.sns.result"));
				}
			}
		};
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.notice;
	}

	/**
	 * Binds the notice's title, text and icon, then sets the button label and click action from
	 * notice.type. A type matching none of the branches gets no click handler and no head list
	 * load.
	 */
	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		String iconUrl;
		String type;
		String link;
		final ImageView imageView;
		TextView title;
		TextView subject;
		TextView actionButton;
		final LinearLayout headListLayout;
		TextView moreButton;
		HorizontalListView headList;
		RelativeLayout buttonLayout;
		RelativeLayout alreadyClaimedLayout;
		RelativeLayout iconLayout;
		imageView = (ImageView) view.findViewById(ResourceIds.noticeImage);
		title = (TextView) view.findViewById(ResourceIds.noticeTitle);
		title.setText(notice.title);
		subject = (TextView) view.findViewById(ResourceIds.noticeContent);
		subject.setText(notice.content);
		actionButton = (TextView) view.findViewById(ResourceIds.noticeActionButton);
		headListLayout = (LinearLayout) view.findViewById(ResourceIds.noticeHeadListLayout);
		moreButton = (TextView) view.findViewById(ResourceIds.noticeMoreButton);
		headList = (HorizontalListView) view.findViewById(ResourceIds.noticeHeadList);
		buttonLayout = (RelativeLayout) view.findViewById(ResourceIds.noticeButtonLayout);
		alreadyClaimedLayout = (RelativeLayout) view
				.findViewById(ResourceIds.noticeClaimedLayout);
		iconLayout = (RelativeLayout) view.findViewById(ResourceIds.noticeIconLayout); 
		
		// On tablets the image and icon area are widened from the large dimension resources; the
		// icon area is optional in the layout, hence its null check.
		if(ToastUtil.isTablet(AppContext.getContext())){
			Resources resources = AppContext.getContext().getResources();
			LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams)imageView.getLayoutParams();
			imageParams.width = resources.getDimensionPixelSize(DimenIds.noticeImageWidthLarge);
			imageView.setLayoutParams(imageParams);
			if (iconLayout != null) {
				LinearLayout.LayoutParams iongLayoutParams = (LinearLayout.LayoutParams)iconLayout.getLayoutParams();
				iongLayoutParams.width = resources.getDimensionPixelSize(DimenIds.noticeIconLayoutWidthLarge);
				iongLayoutParams.setMargins(resources.getDimensionPixelSize(DimenIds.noticeIconLayoutMarginLeft), resources.getDimensionPixelSize(DimenIds.noticeIconLayoutMarginTop), resources.getDimensionPixelSize(DimenIds.noticeIconLayoutMarginRight), 0);
				iconLayout.setLayoutParams(iongLayoutParams);
			}
		}
		
		iconUrl = notice.iconUrl;
		type = notice.type;
		link = notice.link;
		actionButton.setOnTouchListener(new TouchListener());
		// Runs on every view creation, so each time the notice is shown a read request is sent.
		markNoticeRead(notice);
		moreButton.setVisibility(View.VISIBLE);
		headListLayout.setVisibility(View.VISIBLE);
		moreButton
				.setText(AppContext.getContext().getResources()
						.getString(StringIds.more));

		// The image is only shown and loaded when an icon URL exists; a null bitmap from the cache
		// leaves the view as it was.
		if (iconUrl != null && !"".equals(iconUrl)) {
			imageView.setVisibility(View.VISIBLE);
			ImageCacheManager.getInstance();
			ImageCacheManager.getLargeCache().load(iconUrl,
					new com.kryptanium.util.bitmap.BitmapLoadListener() {

						@Override
						public void onLoadStart() {

						}

						@Override
						public void onLoaded(Bitmap bitmap) {
							if (bitmap != null) {
								imageView.setImageBitmap(bitmap);
							}
						}
					});
		} else {
			imageView.setVisibility(View.GONE);
		}

		// "notification" with a link opens it, "notification" without a link just closes, "reward"
		// claims, and "deeplink" requests and opens a deep link.
		if (type.equals("notification")) {
			if (!TextUtils.isEmpty(link)) {
				loadNotices(getContext(), headList, iconUrl, headListLayout);
				actionButton.setText(AppContext.getContext()
						.getResources().getString(StringIds.open));
				actionButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// When offline the click does nothing at all, with no message to the user.
						if (SysUtils.isNetworkAvailable(AppContext.getContext())) {
							GameApi.requestPromotion(notice.id,
									new KTNetRequestListener() {

										@Override
										public void onNetRequestComplete(
												KTNetRequest request,
												boolean isSuccess,
												Object data, Object error) {
											if (!isSuccess) {
												String msg = ((KTError) error).description;
												int errorCode = ((KTError) error).code;
												ToastUtil.showToast(msg);
												KTLog.e("KTNoticeController",
														"game/message/promotion failed, errorCode = "
																+ errorCode);
											}
										}
									});
							// The click runs only when the network is available. The promotion report
							// is not awaited: the notice is closed and the link opened right away,
							// and any failure only shows a toast.
							NoticeStack.getInstance().remove(notice);
							callback.onAction(false, notice);
							ToastUtil.openUrl(link);
							NoticeHelper.closeNotice();
						}

					}
				});
			} else {
				// A plain notification only closes; it loads no users, so the head list area and
				// the more button are hidden below instead.
				actionButton.setText(AppContext.getContext()
						.getResources().getString(StringIds.close));
				actionButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						NoticeHelper.closeNotice();
						callback.onAction(false, notice);
					}
				});

				// Landscape keeps the head list space (INVISIBLE); portrait keeps it only when
				// there is an icon, matching the empty-list rule in showNotices.
				Resources resources = context.getResources();
				final int orientation = resources.getConfiguration().orientation;
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					headListLayout.setVisibility(View.INVISIBLE);
				} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					if (iconUrl != null && !"".equals(iconUrl)) {
						headListLayout.setVisibility(View.INVISIBLE);
					} else {
						headListLayout.setVisibility(View.GONE);
					}
				}
				moreButton.setVisibility(View.INVISIBLE);
			}
		} else if (type.equals("reward")) {
			// A reward claim needs a logged-in user: without one the login prompt is shown and
			// createLoginListener claims afterward.
			loadNotices(getContext(), headList, iconUrl, headListLayout);
			actionButton.setText(AppContext.getContext()
					.getResources().getString(StringIds.claim));
			actionButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!LoginManager.isLoggedIn()) {
						LoginManager.showLogin(
								true,
								0,
								createLoginListener());
					} else {
						claimRewards(notice);
					}
					// Reset after the login prompt or claim has been started; the login listener
					// sets it back to true when login ends.
					NoticeHelper.loginFinished = false;
				}
			});

			// Status "2" marks a claimed reward (set by claimRewards), so the button is replaced
			// by the claimed layout at once.
			if (notice.status.equals("2")) {
				buttonLayout.setVisibility(RelativeLayout.GONE);
				alreadyClaimedLayout.setVisibility(RelativeLayout.VISIBLE);
			}
		} else if (type.equals("deeplink")) {
			// The click sends the message id and device id and waits for the deep link behind a
			// cancellable loading state.
			loadNotices(getContext(), headList, iconUrl, headListLayout);
			actionButton.setText(AppContext.getContext()
					.getResources().getString(StringIds.open));
			actionButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String messageId = notice.id;
					showCancelLoading();
					int tag = GameApi.requestDeepLink(
							messageId,
							SysUtils.generateDeviceId(AppContext.getContext()),
							new KTNetRequestListener() {

								@Override
								public void onNetRequestComplete(
										KTNetRequest request,
										boolean isSuccess, Object data,
										Object error) {
									hideLoading();
									// On success the deep link is handed to ChannelConfig, the
									// panel is scheduled to close, and the optional deep-link
									// listener is told.
									if (isSuccess) {
										DeepLinkResult deepLinkResult = (DeepLinkResult) data;
										ChannelConfig.getInstance().handleDeepLink(
												deepLinkResult.deepLink);
										PanelManager.scheduleDismiss();
										if (listeners.deepLinkListener != null) {
											listeners.deepLinkListener
													.onDeepLinkOpened(AppContext.getContext());
										}
									} else {
										String msg = ((KTError) error).description;
										int errorCode = ((KTError) error).code;
										ToastUtil.showToast(msg);
										KTLog.e("KTNoticeController",
												"getRewards failed, errorCode = "
														+ errorCode);
									}
								}

							});
					// The request is not awaited: the notice leaves the stack and the callback
					// fires at once, before the reply arrives.
					addRequestTag(tag);
					NoticeStack.getInstance().remove(notice);
					callback.onAction(false, notice);
				}
			});
		}

		// A non-empty buttonText overrides the label chosen above, cut to 10 characters. For
		// example, "Collect all rewards" becomes "Collect al".
		if (!TextUtils.isEmpty(notice.buttonText)) {
			String formatedButton = notice.buttonText;
			if (formatedButton.length() > 10) {
				formatedButton = formatedButton.substring(0, 10);
				actionButton.setText(formatedButton);
			} else {
				actionButton.setText(formatedButton);
			}
		}
	}

	/**
	 * Fetches 20 random users per request and keeps those with an avatar and a new user id, up to
	 * maxItems. It calls itself again until the list is full or maxRequests calls have been made,
	 * then hands the list to showNotices.
	 */
	protected void loadNotices(final Context context,
			final HorizontalListView headList, final String iconUrl,
			final LinearLayout headListLayout) {
		// Incremented before the request, so the first call makes it 1. With the default
		// maxRequests of 3, three requests at most are sent.
		requestCount++;
		showCancelLoading();
		addRequestTag(GameApi.getRandomUsers(20,
				new KTNetRequestListener() {

					@Override
					public void onNetRequestComplete(KTNetRequest request,
							boolean isSuccess, Object data, Object error) {
						// Each request hides the loading state it showed. A failed request or a
						// null response stops the chain without calling showNotices.
						hideLoading();
						if (isSuccess) {
							ContactsResponse notices = (ContactsResponse) data;
							if (notices != null) {

								ArrayList<BaseEntry> list = notices.getItems();
								// The loop stops as soon as maxItems users are held, even midway
								// through the 20 returned.
								for (int i = 0; i < list.size()
										&& noticeList.size() < maxItems; i++) {
									Notice item = ((Notice) list.get(i));
									String userId = item.getUserId();
									String avatarUrl = item.getAvatarUrl();
									// Users without an avatar URL are skipped, since the head list
									// shows avatars.
									if (avatarUrl != null
											&& !avatarUrl.equals("")) {
										if (noticeList.size() > 0) {
											// add the user only if no listed user has the same id
											for (int j = 0; j < noticeList
													.size(); j++) {
												if (!userId
														.equals(((Notice) noticeList
																.get(j)).getUserId())) {
													// An item is added only when the scan reaches the
													// last listed user without a match; a match breaks
													// out first, so duplicates are never added.
													if (j == noticeList.size() - 1) {
														noticeList.add(item);
													}
												} else {
													break;
												}
											}
										} else {
											noticeList.add(item);
										}
									}
								}

								// Example in portrait (maxItems 6): 4 users from the first request
								// and requestCount 1, so a second request is sent. It brings the
								// list to 6, so showNotices runs. If the list were still short
								// after the third request, it would be shown as is.
								if (noticeList.size() < maxItems
										&& requestCount < maxRequests) {
									loadNotices(context,
											headList, iconUrl,
											headListLayout);
								} else {
									showNotices(noticeList, context,
											headList, iconUrl,
											headListLayout);
								}
							}
						}
					}

				}));
	}

	@Override
	protected View createRootView(Context context) {
		// Passes 32 and false to ExperimentUtil.setNewStatus each time the root view is built,
		// before the base class creates it.
		ExperimentUtil.setNewStatus(32, false);
		return super.createRootView(context);
	}

	@Override
	protected void handleNotification(KTNotification notification_) {
		super.handleNotification(notification_);
		// On token expiry the user is told and asked to log in again; a successful login then
		// claims this notice's rewards through createLoginListener.
		if ("com.elmetia.notification.usertoken.expired".equals(notification_.name)) {
			ToastUtil.showToast(StringIds.userTokenExpired);
			LoginManager.showLogin(
					true,
					0,
					createLoginListener());
		}
	}

	/**
	 * Left empty without calling the base class, so a back press does nothing in this view.
	 */
	@Override
	public void onBackPressed(Context context) {

	}

	@Override
	public void onClick(View arg0) {

	}

	@Override
	public void onDestroy(Context context) {
		super.onDestroy(context);
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
	}

	@Override
	public int[] viewsHasClickEvent() {
		// No view ids are registered for click events; buttons get their own listeners in
		// onViewCreated.
		return null;
	}

}
