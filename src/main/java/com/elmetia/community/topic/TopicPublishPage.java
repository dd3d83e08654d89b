/*
 * Topic composer that posts text, an optional single image and a category id through
 * TopicApi.createTopic. An image can arrive in three ways: picked with the add-image view, where
 * message 2 opens the picker after 300 ms; picked at open when PublishSource marks a picker
 * source; or read from the "ui-path" intent extra when it marks a path source. The last two post
 * message 1 with the bitmap and Uri. Each route with a non-null bitmap ends in addImageItem, which
 * attaches the one reusable preview item and starts cacheImage. Its worker stores JPEG bytes in
 * imageMap and answers with message 3 carrying the thumbnail, and onViewCreated must run first
 * because it builds the preview views and starts the shared-image load.
 */
package com.elmetia.community.topic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.util.KTLog;
import com.kryptanium.util.ObserverRegistry;
import com.kryptanium.util.bitmap.BitmapUtil;
import com.elmetia.forum.api.TopicApi;
import com.elmetia.controller.BaseController;
import com.elmetia.core.AppContext;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.PanelManager;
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
import com.elmetia.validation.ButtonBinder;
import com.elmetia.validation.InputValidator;
import com.elmetia.validation.ValidatorFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TopicPublishPage extends BaseController {

    /**
     * 单张图片的条目，添加后替换'添加图片'的位置显示.
     */
    ViewGroup imageContainer;
    /**
     * The single image item view is inflated once in onViewCreated and reused, so only one preview can
     * be on screen at a time.
     */
    View imageItem;
    /**
     * Preview inside imageItem. Message 3 sets the thumbnail on it, and a click shows the full
     * stored JPEG.
     */
    ImageView imagePreview;
    /**
     * Remove control inside imageItem; addImageItem rebinds its listener to the latest Uri each
     * time an image is added.
     */
    ImageView removeButton;
    /**
     * JPEG bytes keyed by image Uri, in insertion order. It is filled on cacheImage's worker
     * thread and set to null in onDestroy.
     */
    private LinkedHashMap<Uri, byte[]> imageMap;

    /**
     * Ties the publish button to the text validator; set up in onViewCreated.
     */
    private ButtonBinder textHelper;

    /**
     * Category sent with the topic. It is 0 when there is no intent or the intent has no
     * "category-id" extra.
     */
    private int categoryId;

    public TopicPublishPage(Context activity, Intent data, HashMap<String, Object> packageData) {
        super(activity, data, packageData);
        categoryId = 0;
        if (data != null) {
            categoryId = data.getIntExtra("category-id", 0);
        }
    }

    /**
     * Runs on the handler for message 1. A null bitmap is ignored and leaves the add-image button
     * visible. Loading stays shown until the thumbnail arrives in message 3, as for a picked image.
     */
    private void showPickedImage(Bitmap image, Uri uri) {
        if (image != null) {
            showLoading();
            addImageItem(image, uri);
            View imageAddView = getView().findViewById(ResourceIds.topicAddImage);
            imageAddView.setVisibility(View.GONE);
            ViewGroup imagePreviewLayout = (ViewGroup) getView().findViewById(ResourceIds.topicImageContainer);
            imagePreviewLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 在后台线程中将图片压缩为JPEG并缓存，然后发送缩略图.
     */
    private synchronized void cacheImage(final Uri uri, final Bitmap bmp) {
        // The lock covers only starting the thread. The worker compresses at JPEG quality 60 and
        // stores the bytes that publishTopic will send. It then decodes a thumbnail bounded by
        // thumbnailSize and returns it as message 3 for the handler to show.
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] b = BitmapUtil.bitmapToJpeg(bmp, 60);
                getImageMap().put(uri, b);
                int maxLength = getContext().getResources().getDimensionPixelSize(DimenIds.thumbnailSize);
                Bitmap thumb = BitmapUtil.optimizeBitmap(b, maxLength, maxLength);
                getHandler().obtainMessage(3, thumb).sendToTarget();
            }
        }).start();
    }

    /**
     * Accepts any content, including empty text, so publishTopic itself never blocks on the text.
     */
    private boolean checkContent(String content) {
        return true;
    }

    /**
     * A Uri already stored only hides loading. Otherwise the shared item view is attached to
     * imageContainer and its listeners are rebound to this Uri. Loading, shown by the caller,
     * stays on until message 3. imageItem must have no parent when this runs, because a view with
     * a parent cannot be added again; the remove click detaches it.
     */
    private void addImageItem(Bitmap image, final Uri uri) {
        final Activity activity = (Activity) getContext();

        if (getImageMap().containsKey(uri)) {
            hideLoading();
        } else {
            removeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Detaches the shared item so it can be added again, drops its bytes, shows
                    // the add button and hides the whole image container.
                    imageContainer.removeView(imageItem);
                    getImageMap().remove(uri);
                    View addButton = getView().findViewById(ResourceIds.topicAddImage);
                    addButton.setVisibility(View.VISIBLE);
                    imageContainer.setVisibility(View.GONE);
                }
            });
            imagePreview.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Shows the full compressed bytes; a click before the worker stores them finds
                    // no entry.
                    byte[] tmpData = getImageMap().get(uri);
                    PageUtils.showImageDataDialog(tmpData, null, null);
                }
            });

            imageContainer.addView(imageItem);
            View imageAddView = getView().findViewById(ResourceIds.topicAddImage);
            imageAddView.setVisibility(View.GONE);
            cacheImage(uri, image);
        }
    }

    /**
     * Reads PublishSource before onViewCreated resets it. A picker source opens the picker at
     * once. A path source decodes the "ui-path" file on a worker thread, bounded to 1024 by 1024.
     * Both hand the bitmap and Uri to the handler as message 1 under the "uri" and "image" keys.
     * An empty path or a null decode posts nothing.
     */
    private void loadSharedImage() {
        if (PublishSource.isPickerSource()) {
            ImagePicker.pick((Activity) getContext(), false, new ImagePicker.Callback() {

                @Override
                public void onPicked(byte isCamera, final Bitmap bmp, final Uri uri) {
                    // The picked image is first shown in a dialog from its Uri. The bitmap is then
                    // forwarded even when null, and showPickedImage ignores that case.
                    PageUtils.showImageDialog(getContext().getContentResolver(), uri);
                    Handler handler = getHandler();
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("uri", uri);
                    map.put("image", bmp);
                    handler.sendMessage(handler.obtainMessage(1, map));

                }
            });
        } else if (PublishSource.isPathSource()) {
            final String path = PanelManager.getIntent().getStringExtra("ui-path");
            if (!TextUtils.isEmpty(path)) {
                new Thread() {
                    @Override
                    public void run() {
                        Bitmap bitmap = BitmapUtil.optimizeBitmap(path, 1024, 1024);
                        if (bitmap != null) {
                            Handler handler = getHandler();
                            HashMap<String, Object> msgMap = new HashMap<String, Object>();
                            // Stored under "uri" as a file URI, which handleMessage reads.
                            msgMap.put("uri", Uri.fromFile(new java.io.File(path)));
                            msgMap.put("image", bitmap);
                            handler.sendMessage(handler.obtainMessage(1, msgMap));
                        }
                    }
                }.start();
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {

        // Message 1 carries a shared or picked image and is consumed here without reaching the
        // base handler. Messages 2 and 3 fall through to super after their work.
        switch (msg.what) {
            case 1: {
                @SuppressWarnings("unchecked")
                HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
                Uri uri = (Uri) map.get("uri");
                Bitmap image = (Bitmap) map.get("image");
                showPickedImage(image, uri);
                return true;
            }
            case 2: {
                int size = getImageMap().size();
                // The picker opens only while imageMap is empty, which keeps the page to one
                // image.
                if (size < 1) {
                    ImagePicker.pick((Activity) getContext(), getView(), true, false, new ImagePicker.Callback() {
                        @Override
                        public void onPicked(byte isCamera, Bitmap bmp, Uri uri) {
                            if (bmp != null) {
                                showLoading();
                                addImageItem(bmp, uri);
                                // Matches what showPickedImage does for message 1: the add button
                                // is hidden and the image container that the remove click hides is
                                // shown again.
                                TopicPublishPage.this.getView().findViewById(ResourceIds.topicAddImage).setVisibility(View.GONE);
                                TopicPublishPage.this.getView().findViewById(ResourceIds.topicImageContainer).setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
                break;
            }
            case 3: {
                Bitmap image = (Bitmap) msg.obj;
                // A null thumbnail leaves the preview as it was, but loading still ends.
                if (image != null) {
                    imagePreview.setImageBitmap(image);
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
        Activity activity = (Activity) getContext();
        if (id == ResourceIds.topicAddImage) {
            ObserverRegistry.hideSoftInput(v);
            // The picker opens 300 ms later through message 2, after the soft keyboard has been
            // asked to hide.
            getHandler().sendEmptyMessageDelayed(2, 300);
        }
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.topicPublishPage;
    }

    @Override
    protected View createHeaderView(Context activity) {
        TabbarFactory.NavConfig config = new TabbarFactory.NavConfig();
        config.backHorizontal = true;
        config.iconRes = DrawableIds.publishIcon;
        config.iconStyle = 1;
        config.clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                publishTopic();
            }
        };
        // A click on the publish icon calls publishTopic, whose content check accepts any text.
        View headerView = TabbarFactory.buildNavBar(activity, this, config);
        // The publish icon is the publish button that an empty text keeps off.
        headerView.findViewById(ResourceIds.navSecondSlot).setId(ResourceIds.publishButton);
        return headerView;
    }

    @Override
    protected void onViewCreated(Context context, View v) {
        super.onViewCreated(context, v);
        EditText editText = (EditText) v.findViewById(ResourceIds.topicContent);
        // Sets the hint from contentHint and lets the box grow to 1000 lines.
        editText.setHint(context.getString(StringIds.contentHint));
        editText.setMaxLines(1000);

        // When the page opens for a shared image, the text is prefilled from the "ui-description"
        // extra of the PanelManager intent.
        if (PublishSource.isPathSource() || PublishSource.isPickerSource()) {
            editText.setText(PanelManager.getIntent().getStringExtra("ui-description"));
        }

        // Finds the header icon by the publishButton id set in createHeaderView. refresh sets its
        // first state from the text, which may already be prefilled.
        textHelper = new ButtonBinder(v.findViewById(ResourceIds.publishButton));
        InputValidator validator = new InputValidator(editText);
        validator.addRule(ValidatorFactory.defaultRule());
        textHelper.addValidator(validator);
        textHelper.refresh();

        TextView countView = (TextView) v.findViewById(ResourceIds.textCount);


        imageContainer = (ViewGroup) getView().findViewById(ResourceIds.topicImageContainer);
        // The global context must be an Activity for this cast. Inflating against imageContainer
        // without attaching gives the item that container's layout params, and addImageItem
        // attaches it later.
        LayoutInflater layoutInflater = ((Activity) AppContext.getContext()).getLayoutInflater();
        imageItem = layoutInflater.inflate(LayoutIds.imageItem, imageContainer, false);
        imagePreview = (ImageView) imageItem.findViewById(ResourceIds.imagePreview);
        removeButton = (ImageView) imageItem.findViewById(ResourceIds.imageRemove);


        // Links the text box to the count view with a limit of 1000.
        TextLimitHelper tlh = new TextLimitHelper(context);
        tlh.attach(this, editText, countView, 1000);

        // Order matters: loadSharedImage must read PublishSource before reset clears it, and its
        // message 1 relies on the preview views built above.
        loadSharedImage();
        PublishSource.reset();
    }

    /**
     * Requires a signed-in user. It then hides the keyboard, shows loading and sends the text,
     * categoryId and the stored image bytes, in the map's insertion order, to
     * TopicApi.createTopic. The request is registered with addRequestTag.
     */
    private void publishTopic() {
        if (PageUtils.requireLogin(this) == false) {
            return;
        }
        EditText editText = (EditText) getView().findViewById(ResourceIds.topicContent);
        String content = editText.getEditableText().toString();
        if (checkContent(content)) {
            final Context context = getContext();
            content = editText.getEditableText().toString();
            ObserverRegistry.hideSoftInput(getView());
            showLoading();

            List<byte[]> images = new ArrayList<byte[]>();
            ArrayList<Map.Entry<Uri, byte[]>> removeItems = new ArrayList<Map.Entry<Uri, byte[]>>();
            for (Map.Entry<Uri, byte[]> entry : getImageMap().entrySet()) {
                removeItems.add(entry);
                if (!"".equals(entry.getValue())) {
                    images.add(entry.getValue());
                }
            }

            this.addRequestTag(TopicApi.createTopic(content, categoryId, images, new KTNetRequestListener() {

                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean success,
                                                 Object result, Object userData) {
                    hideLoading();
                    String tipMessage = context.getString(StringIds.topicPublished);
                    // Success raises the current user's publish count, shows the published toast,
                    // posts the createdtopic notification and goes back.
                    if (success) {
                        tipMessage = context.getString(StringIds.topicPublished);
                        LoginManager.getCurrentUser().publishCount++;
                        ToastUtil.showToast(StringIds.topicPublished);
                        NotificationCenter.post("elmetia.notification.community.createdtopic");
                        backInHorizontal(context);

                    } else {
                        // On failure userData is cast to KTError. Its code is logged and its
                        // description shown.
                        KTError error = (KTError) userData;
                        KTLog.d("YpPublishTopicPage", "denny all friend request, errorCode = " + error.code);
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
        return new int[] {ResourceIds.topicAddImage};
    }

    @Override
    public void onDestroy(Context context) {
        // Only the image map is dropped here; getImageMap would build a new empty one if called
        // afterwards.
        imageMap = null;
        super.onDestroy(context);
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
    }

    /**
     * Creates a LinkedHashMap on first use, so iteration follows insertion order even though the
     * return type is HashMap.
     */
    private HashMap<Uri, byte[]> getImageMap() {
        if (imageMap == null) {
            imageMap = new LinkedHashMap<Uri, byte[]>();
        }

        return imageMap;
    }

}
