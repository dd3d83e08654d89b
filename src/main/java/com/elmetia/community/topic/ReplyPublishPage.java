/*
 * Reply composer for one topic: it takes the TopicDetail passed under "model", lets the user write
 * text and attach at most one image, and posts both through TopicApi.createReply from the header
 * publish icon. Attaching an image runs as a chain. A click on the add-image view queues handler
 * message 0, which opens the picker only while imageMap is empty. A picked bitmap becomes a
 * preview item and is handed to cacheImage, whose background thread stores JPEG bytes and answers
 * with message 2 carrying a thumbnail. imageMap is shared by the UI thread and that worker, and
 * its bytes are what publishReply uploads.
 */
package com.elmetia.community.topic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.notification.KTNotification;
import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.util.ObserverRegistry;
import com.kryptanium.util.bitmap.BitmapUtil;
import com.elmetia.forum.api.TopicApi;
import com.elmetia.controller.BaseController;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.TabbarFactory;
import com.elmetia.login.LoginManager;
import com.elmetia.open.KTError;
import com.elmetia.text.TextLimitHelper;
import com.elmetia.tools.ImagePicker;
import com.elmetia.tools.ToastUtil;
import com.elmetia.res.ids.DimenIds;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.user.TopicDetail;
import com.elmetia.validation.ButtonBinder;
import com.elmetia.validation.InputValidator;
import com.elmetia.validation.ValidatorFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class ReplyPublishPage extends BaseController {

    /**
     * Compressed JPEG bytes keyed by the picked image's Uri. It is read through getImageMap, which
     * creates it lazily, and onDestroy sets it to null.
     */
    private LinkedHashMap<Uri, byte[]> imageMap;

    /**
     * Ties the publish button's state to the reply text validator; built in onViewCreated and
     * released in onDestroy.
     */
    private ButtonBinder textHelper;

    /**
     * Topic being replied to. Its id addresses the reply, and its replyCount is raised in place on
     * success, so the object the caller passed sees the new count.
     */
    private TopicDetail model;

    public ReplyPublishPage(Context context, Intent data, HashMap<String, Object> packageData) {
        super(context, data, packageData);
        model = (TopicDetail) packageData.get("model");
    }


    /**
     * Adds a preview item for a newly picked image. It hides loading first, so a Uri already in
     * imageMap ends with loading off and nothing added. Otherwise it inflates the item, wires the
     * remove and preview clicks, hides the add button, shows loading again and starts cacheImage;
     * message 2 hides loading once the thumbnail is set.
     */
    private void addImageItem(Bitmap image, final Uri uri) {
        final Activity activity = (Activity) getContext();

        hideLoading();
        if (!getImageMap().containsKey(uri)) {
            final View root = getView();
            final ViewGroup container = (ViewGroup) root.findViewById(ResourceIds.replyImageContainer);
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            final View itemView = layoutInflater.inflate(LayoutIds.imageItem, container, false);
            final ImageView imagePreview = (ImageView) itemView.findViewById(ResourceIds.imagePreview);
            final ImageView removeButton = (ImageView) itemView.findViewById(ResourceIds.imageRemove);
            final View addButton = root.findViewById(ResourceIds.replyAddImage);
            // Removing undoes the add: it drops the item view and its bytes, hides the image area
            // and brings back the add button. With the map empty again, message 0 will open the
            // picker on the next tap.
            removeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    container.removeView(itemView);
                    getImageMap().remove(uri);
                    root.findViewById(ResourceIds.replyImageContent).setVisibility(View.GONE);
                    addButton.setVisibility(View.VISIBLE);
                }
            });
            imagePreview.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Shows the full compressed JPEG rather than the thumbnail; the bytes exist
                    // only once cacheImage's worker has stored them.
                    byte[] tmpData = getImageMap().get(uri);
                    PageUtils.showImageDataDialog(tmpData, null, null);
                }
            });

            container.addView(itemView);

            // The add button stays hidden while an image is attached, so the page holds a single
            // image.
            addButton.setVisibility(View.GONE);
            showLoading();
            cacheImage(uri, image);
        }
    }

    /**
     * 在后台线程中将图片压缩为JPEG并缓存，然后发送缩略图.
     */
    private synchronized void cacheImage(final Uri uri, final Bitmap bmp) {
        // The lock covers only starting the thread; compression, the map put and the thumbnail
        // decode all run later on the new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // JPEG quality 60; these bytes are what publishReply uploads.
                byte[] b = BitmapUtil.bitmapToJpeg(bmp, 60);
                getImageMap().put(uri, b);
                // The thumbnail is bounded by thumbnailSize in both dimensions. It goes back as
                // message 2, so the preview is set from handleMessage and not from this worker.
                int maxLength = getContext().getResources().getDimensionPixelSize(DimenIds.thumbnailSize);
                Bitmap thumb = BitmapUtil.optimizeBitmap(b, maxLength, maxLength);
                getHandler().obtainMessage(2, thumb).sendToTarget();
            }
        }).start();
    }

    /**
     * Returns false and shows the content hint toast for null or zero-length text. Any other text
     * passes, including text that is only whitespace, since TextUtils.isEmpty checks length only.
     */
    private boolean validateContent(String content) {
        boolean res = true;
        Activity c = (Activity) getContext();
        if (content == null || content.length() < 1 || TextUtils.isEmpty(content)) {
            ToastUtil.showToast(StringIds.contentHint);
            res = false;
        }
        return res;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Message 0 comes from onClick after a 200 ms delay and opens the picker. Message 2
        // carries the thumbnail from cacheImage. Every message then goes on to the base handler.
        switch (msg.what) {
            case 0: {
                int size = getImageMap().size();
                // The picker opens only while imageMap is empty, so a tap after an image has been
                // stored does nothing.
                if (size < 1) {
                    ImagePicker.pick((Activity) getContext(), getView(), true, false, new ImagePicker.Callback() {
                        @Override
                        public void onPicked(byte isCamera, Bitmap bmp, Uri uri) {
                            // A null bitmap leaves the layout unchanged.
                            if (bmp != null) {
                                showLoading();
                                addImageItem(bmp, uri);
                                View view = getView();
                                view.findViewById(ResourceIds.replyAddImage).setVisibility(View.GONE);
                                view.findViewById(ResourceIds.replyImageContent).setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
                break;
            }
            case 2: {
                Bitmap image = (Bitmap) msg.obj;
                // The lookup from the root view reaches the ImageView inside the inflated item. A
                // null thumbnail is skipped, but loading still ends.
                if (image != null) {
                    ((ImageView) getView().findViewById(ResourceIds.imagePreview)).setImageBitmap(image);
                }
                hideLoading();
                break;
            }
        }
        return super.handleMessage(msg);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceIds.replyAddImage) {
            ObserverRegistry.hideSoftInput(v);
            // The picker opens 200 ms later through message 0, after the soft keyboard has been
            // asked to hide.
            getHandler().sendEmptyMessageDelayed(0, 200);
        }
    }


    @Override
    protected int getLayoutId() {
        return LayoutIds.replyPublishPage;
    }

    @Override
    protected View createHeaderView(Context context) {
        TabbarFactory.NavConfig config = new TabbarFactory.NavConfig();
        config.iconRes = DrawableIds.publishIcon;
        config.backHorizontal = true;
        config.iconStyle = 1;
        config.clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The header publish icon runs the submit flow below.
                publishReply();
            }
        };
        // The publish icon sits in navSecondSlot. Giving it the publishButton id lets
        // onViewCreated find it for the ButtonBinder.
        View headerView = TabbarFactory.buildNavBar(context, this, config);
        // The publish icon is the publish button that an empty text keeps off.
        headerView.findViewById(ResourceIds.navSecondSlot).setId(ResourceIds.publishButton);
        return headerView;
    }


    @Override
    protected void onViewCreated(Context context, View v) {
        super.onViewCreated(context, v);
        EditText editText = (EditText) v.findViewById(ResourceIds.replyContent);
        // Lets the box grow to 1000 lines.
        editText.setMaxLines(1000);

        View imageContentView = v.findViewById(ResourceIds.replyImageContent);
        View imageAddButton = v.findViewById(ResourceIds.replyAddImage);

        // Starts with no image: the image area is hidden and the add button shown, which is the
        // same state the remove click restores.
        imageContentView.setVisibility(View.GONE);
        imageAddButton.setVisibility(View.VISIBLE);


        TextView countTextView = (TextView) v.findViewById(ResourceIds.textCount);

        // Finds the header icon by the publishButton id set in createHeaderView. refresh sets the
        // button's first state from the current text.
        textHelper = new ButtonBinder(v.findViewById(ResourceIds.publishButton));
        InputValidator validator = new InputValidator(editText);
        validator.addRule(ValidatorFactory.defaultRule());
        textHelper.addValidator(validator);
        textHelper.refresh();

        Activity activity = (Activity) getContext();
        TextLimitHelper limitHelper = new TextLimitHelper(activity);
        // Links the text box to the count view with a limit of 1000.
        limitHelper.attach(this, editText, countTextView, 1000);

    }


    /**
     * Requires a signed-in user and valid text. It then shows loading, hides the keyboard and
     * sends the text plus every stored image to TopicApi.createReply for model.id. The request is
     * registered through addRequestTag.
     */
    private void publishReply() {
        if (PageUtils.requireLogin(this) == false) {
            return;
        }

        EditText editText = (EditText) getView().findViewById(ResourceIds.replyContent);
        String content = editText.getEditableText().toString();
        if (validateContent(content)) {
            final Activity activity = (Activity) getContext();
            content = editText.getEditableText().toString();
            showLoading();
            ObserverRegistry.hideSoftInput(getView());
            List<byte[]> images = new ArrayList<byte[]>();
            // Bytes are copied in the map's insertion order.
            for (byte[] value : getImageMap().values()) {
                images.add(value);
            }
            this.addRequestTag(TopicApi.createReply(content, images, model.id, new KTNetRequestListener() {

                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object userData) {
                    hideLoading();
                    if (success) {
                        // On success the shared TopicDetail and the current user's publish count
                        // are updated in memory. Listeners of the createdreply notification are
                        // told, and the page goes back.
                        model.replyCount++;
                        LoginManager.getCurrentUser().publishCount++;
                        ToastUtil.showToast(StringIds.replyPublished);
                        NotificationCenter.post(new KTNotification("elmetia.notification.community.createdreply"));
                        backInHorizontal(getContext());
                    } else {
                        // On failure userData is cast to KTError, and its description is shown.
                        KTError error = (KTError) userData;
                        ToastUtil.showToast(error.description);
                    }
                }
            }));
        }
    }

    @Override
    public int[] viewsHasClickEvent() {
        // Only the add-image view is routed to onClick; the publish icon has its own listener in
        // the header.
        return new int[] {ResourceIds.replyAddImage};
    }

    @Override
    public void onDestroy(Context context) {
        // Drops the image bytes and the topic reference; getImageMap would build a new empty map
        // if called afterwards.
        imageMap = null;
        model = null;
        // textHelper is set in onViewCreated. Destroying the page before onViewCreated runs would throw
        // here.
        textHelper.release();
        super.onDestroy(context);
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
    }

    /**
     * Creates a LinkedHashMap on first use, so iteration keeps insertion order even though the
     * return type is HashMap.
     */
    private HashMap<Uri, byte[]> getImageMap() {
        if (imageMap == null) {
            imageMap = new LinkedHashMap<Uri, byte[]>();
        }

        return imageMap;
    }

}
