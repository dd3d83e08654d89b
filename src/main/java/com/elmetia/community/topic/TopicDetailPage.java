/*
 * Shows one forum topic with its header, a paged list of replies, a reply button and an optional
 * share button, and handles like, report and delete actions on the topic and its replies.
 * onViewCreated sets up the reply button and list, then refreshContent fetches replies ten at a
 * time; showReplies either fills a new adapter or appends to the existing one. Row views report
 * user actions through onAction, which dispatches by integer code to the helper methods. Each
 * network call shows the loading indicator, registers its request tag, and on success updates the
 * shared model in place, posts a community notification and shows a toast. The model, header and
 * callback fields are shared by all these paths and are cleared in onDestroy.
 */
package com.elmetia.community.topic;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.plugin.KTPlugin;
import com.kryptanium.plugin.sns.KTSNS;
import com.kryptanium.util.KTLog;
import com.kryptanium.notification.KTNotification;
import com.kryptanium.notification.NotificationCenter;
import com.elmetia.callback.TopicCallback;
import com.elmetia.core.AppContext;
import com.elmetia.core.LocaleInfo;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.panel.ActionListener;
import com.elmetia.core.panel.PagedController;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.TabbarFactory;
import com.elmetia.chatview.ReplyItemWrapper;
import com.elmetia.forum.api.TopicApi;
import com.elmetia.login.LoginManager;
import com.elmetia.open.KTError;
import com.elmetia.dialog.DialogHelper;
import com.elmetia.ui.TopicHeaderView;
import com.elmetia.share.ShareParams;
import com.elmetia.res.ids.DimenIds;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.ToastUtil;
import com.elmetia.tools.Tools;
import com.elmetia.u.pagination.TopicReplyPagination;
import com.elmetia.user.BaseEntry;
import com.elmetia.user.ReplyInfo;
import com.elmetia.user.TopicDetail;
import com.elmetia.widget.PullRefreshView;
import com.elmetia.widget.SharePopup;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 帖子详情
 */
public class TopicDetailPage extends PagedController implements ActionListener {

	/**
	 * Topic being shown, taken from the "model" extra; likeCount and replyCount are changed in
	 * place after successful requests.
	 */
	private TopicDetail			model;
	/**
	 * Notified from removeReply when a reply deletion should be reflected elsewhere; may be null.
	 */
	private TopicCallback		callback;
	/**
	 * Kept so onResume can refresh the topic header; stays null until initReplyList runs.
	 */
	private TopicHeaderView		header;
	/**
	 * Read from the "from_topic_list" intent extra; in removeReply it decides whether every
	 * deletion fires the callback or only the last reply's.
	 */
	private boolean				fromTopicList	= false;

	public TopicDetailPage(Context context, Intent intent, HashMap<String, Object> extras) {
		super(context, intent, extras);
		// The extras map must be non-null; intent may be null, in which case fromTopicList stays
		// false.
		this.model = (TopicDetail) extras.get("model");
		fromTopicList = intent == null ? false : intent.getBooleanExtra("from_topic_list", false);
		this.callback = (TopicCallback) extras.get("callback");
	}

	/**
	 * 初始化列表的头部、底部和适配器
	 * 
	 * @param view
	 */
	private void initReplyList(final View view) {
		final Activity activity = (Activity) getContext();

		// Header and footer are added before setAdapter, so the ListView wraps the adapter in a
		// HeaderViewListAdapter, which showReplies unwraps; the header is added as not selectable.
		header = new TopicHeaderView(model, TopicDetailPage.this);
		final ListView listView = (ListView) view.findViewById(ResourceIds.reply_list);
		listView.addHeaderView(header.getContentView(), null, false);
		listView.addFooterView(activity.getLayoutInflater().inflate(LayoutIds.list_footer, null));
		// The adapter starts with no items; replies are added later by showReplies.
		final  ItemAdapter itemAdapter =new ItemAdapter(activity, listView, null);
		listView.setAdapter(itemAdapter);
	}

	/**
	 *喜欢
	 */
	private void likeTopic(final ListItem item, final TopicDetail model) {
		// Nothing happens unless requireLogin passes.
		if (PageUtils.requireLogin(this)) {
			showLoading();
			int tag = TopicApi.likeTopic(String.valueOf(model.id), new KTNetRequestListener() {

				public void onNetRequestComplete(KTNetRequest req, boolean success, Object data, Object error) {
					hideLoading();
					if (success) {
						// Only the local count changes; the topic is not fetched again.
						model.likeCount++;
						item.update(1, 0, null);
						NotificationCenter.post(new KTNotification("elmetia.notification.community.likedtopic"));
						ToastUtil.showToast(StringIds.like_success);
					} else {
						// A failed request is expected to deliver a KTError as its error object.
						KTError err = (KTError) error;
						KTLog.d("YpTopicDetailsPage", "postIsLikeTopic failed, errorCode = " + err.code);
						ToastUtil.showToast(err.description);
					}
				}
			});
			addRequestTag(tag);
		}
	}

	/**
	 * 顶楼评论
	 * @param item
	 * @param model
	 */
	private void likeReply(final ListItem item, final ReplyInfo model) { 
		// Liking your own reply is refused with a toast before any login check or request.
		if (model.author.isCurrentUser()) {
			ToastUtil.showToast(AppContext.getContext().getResources().getString(StringIds.cannot_like_own));
		} else if (PageUtils.requireLogin(this)) {
			showLoading();
			int tag = TopicApi.likeReply(model.id, model.topicId,
					new KTNetRequestListener() {
						
						public void onNetRequestComplete(KTNetRequest pRequest, boolean success, Object data, Object error) {
							hideLoading();
							if (success) {
								model.likeCount++;
								ToastUtil.showToast(StringIds.like_success);
								NotificationCenter.post(new KTNotification("elmetia.notification.community.likedreply"));
								item.update(1, 0, null);
								
							} else {
								ToastUtil.showToast(((KTError) error).description);
							}
						}
					});
			addRequestTag(tag);
		}
	}

	 

	/**
	 * 举报
	 * 
	 * @param topic
	 */
	private void reportTopic(TopicDetail topic) {
		// Own topics cannot be reported; otherwise, once logged in, a report-reason page opens
		// with the topic id and type "reportTopic".
		if (topic.author.isCurrentUser()) {
			ToastUtil.showToast(AppContext.getContext().getResources().getString(StringIds.cannot_report_own));
		} else {
			if (PageUtils.requireLogin(this)) {
				HashMap<String, Object> extras = new HashMap<String, Object>();
				extras.put("reportId", topic.id);
				extras.put("type", "reportTopic");
				ReportReasonController page = new ReportReasonController(getContext(), null, extras);
				pushControllerInHorizontal(getContext(), page);
			}
		}
	}

	private void reportReply(ReplyInfo model) {
		// The own-reply check runs only when a user is logged in; with no user the request falls
		// through to requireLogin, which handles login first.
		if (LoginManager.getCurrentUser() != null && model.author.getId().equals(LoginManager.getCurrentUser().getId())) {
			ToastUtil.showToast(AppContext.getContext().getResources().getString(StringIds.cannot_report_own));
		} else {
			if (PageUtils.requireLogin(this)) {
				HashMap<String, Object> extras = new HashMap<String, Object>();
				extras.put("reportId", model.id);
				extras.put("type", "reportTopicReply");
				ReportReasonController page = new ReportReasonController(getContext(), null, extras);
				pushControllerInHorizontal(getContext(), page);
			}
		}
	}

	/**
	 * 显示帖子下所有评论
	 * 
	 * @param replies
	 * @param pageIndex
	 */
	private void showReplies(ArrayList<BaseEntry> replies, int pageIndex) {
		final Activity activity = (Activity) getContext();
		// A null reply list is treated as empty; every entry is cast to ReplyInfo, so the
		// pagination must only hold replies.
		int size = replies == null ? 0 : replies.size();
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		for (int i = 0; i < size; i++) {
			ReplyInfo info = (ReplyInfo) replies.get(i);
			ReplyItemWrapper item = new ReplyItemWrapper(this, info);
			items.add(item);
		}
		ListView listView = (ListView) getView().findViewById(ResourceIds.reply_list);
		// A non-empty page index means replies are already listed, so the existing adapter is
		// reused and the page appended; the list has a header and footer, which is why the
		// adapter must be unwrapped from the HeaderViewListAdapter first.
		if (!isEmpty(pageIndex)) { // 下一页或刷新
			HeaderViewListAdapter hvl = (HeaderViewListAdapter) listView.getAdapter();
			ItemAdapter adatpter = (ItemAdapter)hvl.getWrappedAdapter();
			adatpter.addItems(items);
			adatpter.refresh();
		} else {
			// Replaces the adapter, so any earlier rows are dropped and only this page is shown.
			listView.setAdapter(new ItemAdapter(activity, listView, items));
		}
	}
	  
	/**
	 * 删除帖子下的评论内容
	 * 
	 * @param model
	 */
	private void deleteReply(final ListItem item, final ReplyInfo model) {
		// The delete request is sent only after the user confirms the dialog; on success
		// removeReply takes the row out and updates the reply count.
		if (PageUtils.requireLogin(this)) {
			final Context context = getContext();
			DialogHelper.showConfirmDialog(context, null, context.getString(StringIds.confirm_delete), StringIds.confirm, StringIds.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showLoading();
							addRequestTag(TopicApi.deleteReply(model.topicId,
									model.id, new KTNetRequestListener() {
										public void onNetRequestComplete(KTNetRequest pRequest, boolean success, Object data, Object error) {
											hideLoading();
											if (success) {
												removeReply(item);
												NotificationCenter.post(new KTNotification("elmetia.notification.community.deletedreply"));
												ToastUtil.showToast(StringIds.delete_success);
											} else {
												ToastUtil.showToast(((KTError) error).description);
											}
										}
									}));
						}
					}, true);
		}
	}

	/**
	 * Same confirm-then-request flow as deleteReply, but success closes this page with
	 * backInHorizontal, as the topic no longer exists.
	 */
	private void deleteTopic(final TopicDetail model) {
		if (PageUtils.requireLogin(this)) {
			String message = getContext().getString(StringIds.confirm_delete);
			DialogHelper.showConfirmDialog(getContext(), null, message, StringIds.confirm, StringIds.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					showLoading();
					int tag = TopicApi.deleteTopic(model.id,
							new KTNetRequestListener() {
								public void onNetRequestComplete(KTNetRequest pRequest, boolean success, Object data, Object error) {
									hideLoading();
									if (success) {
										NotificationCenter.post(new KTNotification("elmetia.notification.community.deletedtopic"));
										ToastUtil.showToast(StringIds.delete_success);
										backInHorizontal(getContext());
									} else {
										// Unlike the other handlers, the error is passed to
										// PageUtils.showErrorToast rather than being cast to
										// KTError here.
										PageUtils.showErrorToast(error);
									}
								}
							});
					addRequestTag(tag);
				}
			}, true);
		}
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.topic_detail;
	}

	@Override
	protected View createHeaderView(Context context) {
		// The share icon and its listener are set only when at least one SNS plugin supports
		// "postStatus" for the current region: region 0 maps to "China", any other value to
		// "International".
		final Activity activity = (Activity)context;
		TabbarFactory.NavConfig config = new TabbarFactory.NavConfig();
		config.title = context.getString(StringIds.topic_detail_title);
		config.backHorizontal = true;
		ArrayList<KTPlugin> plugins = KTSNS.pluginsWithActionSupported(context, "postStatus", LocaleInfo.getRegion() == 0 ? "China" : "International");
		boolean isSharable = plugins != null && !plugins.isEmpty();
		if (isSharable) {
			config.iconRes = DrawableIds.share_icon;
			config.clickListener = new View.OnClickListener() {
				
				
				public void onClick(View v) {
					// Rapid repeat taps are ignored so only one popup opens.
					if (Tools.isFastClick()) { 
						return;
					}
					int marginTop = activity.getResources().getDimensionPixelSize(DimenIds.share_popup_margin_top);
					int pictureWidthAndHeight = activity.getResources().getDimensionPixelSize(DimenIds.picture_size);
					if (AppContext.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						int doubledPictureSize = 2*pictureWidthAndHeight ;
					}
					View view = getView();
					ShareParams params = new ShareParams();
					params.title = model.title;
					params.successEvent = "elmetia_sns_share_success";
					params.clickEvent = "elmetia_sns_share_click";
					params.showSnsIcons = true;
					params.useWeb = false;
					// Only the first topic image, if any, is shared alongside the title.
					ArrayList<String> iamgeUrls = model.imageUrls;
					if (iamgeUrls != null && !iamgeUrls.isEmpty()) {
						params.imageUrl = iamgeUrls.get(0);
					}
					SharePopup pop = SharePopup.create(activity, view.getWidth(), marginTop, params);
					view = view == null ? activity.getWindow().getDecorView() : view;
					if (AppContext.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						// showAsDropDown anchors the popup under the view's bottom edge; shifting
						// it up by its own height makes it end at that edge instead.
						pop.showAsDropDown(view, 0,-pop.getHeight());
					} else {
						pop.showAsDropDown(view, 0,-pop.getHeight());
					}
				}
			};
		}
		return TabbarFactory.buildNavBar(context, this, config);
	}
	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		ListView listView = (ListView) view.findViewById(ResourceIds.reply_list);
		View replyClosedView = view.findViewById(ResourceIds.reply_closed);
		View replyView = view.findViewById(ResourceIds.reply_button);
		// A closed topic hides the reply button, drops its click listener and shows the closed
		// notice in its place.
		if (!model.closed) {
			replyView.setVisibility(View.VISIBLE);
			replyClosedView.setVisibility(View.GONE);
		} else {
			// 设置 reply 无点击事件
			replyView.setOnClickListener(null);
			replyView.setVisibility(View.GONE);
			replyClosedView.setVisibility(View.VISIBLE);
		}
		// The list needs its header, footer and adapter before bindAdapter and the first
		// refreshContent run.
		initReplyList(view);
		bindAdapter(listView);
		refreshContent();
	}
	 

	/**
	 * The reply button is the only view whose clicks reach onClick.
	 */
	public int[] viewsHasClickEvent() {
		return new int[] { ResourceIds.reply_button };
	}

	public void onClick(View v) {
		if (v.getId() == ResourceIds.reply_button) {
			if (PageUtils.requireLogin(this)) {
				// The observer is registered before opening the publish page, so a newly created
				// reply triggers handleNotification and a reload of this page.
				NotificationCenter.addObserver(this, "elmetia.notification.community.createdreply");
				Context context = getContext();
				HashMap<String, Object> extras = new HashMap<String, Object>();
				extras.put("model", model);
				pushControllerInHorizontal(context, new ReplyPublishPage(context, null, extras));
			}
		}
	}

	@Override
	public int[] adapterViewIds() {
		return new int[] { ResourceIds.reply_list };
	}

	@Override
	protected void refreshContent() {
		showLoading();
		// The current item count serves as the offset: with 20 replies loaded, the next request
		// starts at 20 and asks for 10 more.
		final int pageIndex = getItemCount();
		int tag = TopicApi.listReplies(model.id, pageIndex,
				10, 0, 0, getPageKey(),
				new KTNetRequestListener() {
					@Override
					public void onNetRequestComplete(KTNetRequest pRequest,
							boolean success, Object data, Object error) {
						hideLoading();
						PullRefreshView plv = (PullRefreshView) getView()
								.findViewById(ResourceIds.pull_refresh);
						// The pull-to-refresh spinner is stopped on both success and failure.
						plv.stopRefreshing();
						TopicReplyPagination pagination = null;
						if (success) {
							pagination = (TopicReplyPagination) data;
							ArrayList<BaseEntry> items = pagination.getItems();
							showReplies(items, pageIndex);
						} else {
							KTError err = (KTError) error;
							ToastUtil.showToast(err.description);
						}
						// On failure pagination stays null and the error flag is true; the page
						// size 10 matches the size requested above.
						updatePage(pagination, !success, 10);
					}
				});
		addRequestTag(tag);
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
		// The header is null until the view has been created, so a resume before that skips the
		// refresh.
		if (header != null) {
			header.refresh();
		}
	}

	@Override
	public void onDestroy(Context context) {
		// References are cleared before the superclass teardown, so later callbacks must not rely
		// on model, header or callback.
		model = null;
		header = null;
		callback = null;
		super.onDestroy(context);
	}

	@Override
	protected boolean showLoadMoreFooter() {
		final ListView listView = (ListView) getView().findViewById(ResourceIds.reply_list);
		// Adds the controller's shared load-more view; hideLoadMoreFooter removes the same view.
		listView.addFooterView(getLoadMoreFooter());
		return true;
	}

	@Override
	protected boolean hideLoadMoreFooter() {
		final ListView listView = (ListView) getView().findViewById(
				ResourceIds.reply_list);
		listView.removeFooterView(getLoadMoreFooter());
		return true;
	}

	@Override
	protected void handleNotification(KTNotification notification) {
		super.handleNotification(notification);
		// Only "createdreply" notifications, registered in onClick, cause a full reload.
		if ("elmetia.notification.community.createdreply".equals(notification.name)) {
			reload();
		}
	}

	public void removeReply(ListItem item) {
		// The count is lowered before the callback checks below, so they see the new value.
		this.model.replyCount--;
		ListView listView = (ListView) getView().findViewById(ResourceIds.reply_list);
		ItemAdapter adapter = ItemAdapter.from(listView);
		adapter.removeItem(item);
		adapter.refresh();

		// From a topic list, every deletion notifies the callback. Otherwise it fires only when
		// the count reaches zero, a user is logged in and the topic belongs to someone else: for
		// example, one reply left on another user's topic drops to 0 and fires it.
		if (fromTopicList) {
			if (callback != null) {
				callback.onChanged();
			}
		} else {
			//如果当前没有回复了，但该帖子不是自己的，也需要刷新下列表
			if (this.model.replyCount == 0 && LoginManager.getCurrentUser() != null && !this.model.author.userId.equals(LoginManager.getCurrentUser().userId)) {
				if (callback != null) {
					callback.onChanged();
				}
			}
		}
	}

	@Override
	public void onRefresh() {
		super.onRefresh();
		// Pull-to-refresh reloads the page after the superclass handles the refresh.
		reload();
	}

	public void onAction(ListItem item, int action, Object extra) {
		// The type of extra depends on the code: a String for 4, a TopicDetail for 1001 to 1003, a
		// ReplyInfo for 0 to 2, and whatever pushModelPage accepts for 3 and 1004; unknown codes
		// are ignored.
		switch (action) {
		case 4: // 查看图片
			String src = (String) extra;
			PageUtils.showImageDataDialog(null, null, src);
			break;
		case 3:
		case 1004: // 打开用户页
			PageUtils.pushModelPage(this, extra);
			break;
		case 1003: // 喜欢帖子
			likeTopic(item,(TopicDetail) extra);
			break;
		case 1002: // 举报帖子
			reportTopic((TopicDetail) extra);
			break;
		case 1001: // 删除帖子
			deleteTopic((TopicDetail) extra);
			break;
		case 1: // 删除评论
			deleteReply(item, (ReplyInfo) extra);
			break;
		case 0: // 举报评论
			reportReply((ReplyInfo) extra);
			break;
		case 2: // 喜欢评论
			likeReply(item, (ReplyInfo) extra);
			break;
		default:
			break;
		}
	}
}
