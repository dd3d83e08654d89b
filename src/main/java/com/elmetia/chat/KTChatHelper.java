package com.elmetia.chat;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.notification.KTNotification;
import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.util.KTLog;
import com.kryptanium.util.bitmap.BitmapUtil;
import com.elmetia.core.CoreConfig;
import com.elmetia.core.ExperimentUtil;
import com.elmetia.login.LoginManager;
import com.elmetia.user.AcceptResult;
import com.elmetia.user.Config;
import com.elmetia.user.ContactsResponse;
import com.elmetia.user.BaseEntry;
import com.elmetia.user.UserModel;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.account.api.AccountApi;
import com.elmetia.tools.Notify;
import com.elmetia.tools.ToastUtil;
import com.elmetia.res.ids.StringIds;
import com.elmetia.open.KryptaniumFeatureManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class KTChatHelper
{
    public static final String TAG = "KTChatHelper";
    
    public static final boolean VERBOSE = true;
    
    private static String targetId;
    
    private static boolean chatInitialized;
    
    private static boolean chatInitializing;
    
    private static boolean observersRegistered;
    
    public static final int MESSAGE_UPDATEPROFILE_SUCCESS = 1;
    
    public static final int MESSAGE_UPDATEPROFILE_FAILED = 2;
    
    public static final int MESSAGE_BATCH_UPDATEPROFILE_SUCCESS = 3;
    
    public static final int MESSAGE_BATCH_UPDATEPROFILE_FAILED = 4;
    
    public static final String USERDATA_TYPE_FRIENDSHIP_CREATED = "kt_friendship_created";
    
    private static void initOrLoginChat(final Context context)
    {
        if (!chatInitialized) {
            chatInitializing = true;
            registerChatObservers(context);
            KTChatConfig config = new KTChatConfig();
            config.appKey = Config.chatAppKey;
            KTChat.initWithConfig(context, config);
            CoreConfig.chatEnabled = KTChat.isAvailable(context);
        }
        else {
            if (LoginManager.isLoggedIn()) {
                if (CoreConfig.chatEnabled) {
                    KTChat.login(context, LoginManager.getCurrentUser().userId, null);
                }
            }
        }
    }
    
    /**
     * Handles chat and account notifications.
     * 
     * @param notification
     */
    private static void handleChatNotification(Context context, KTNotification notification)
    {
        if (notification.matches("elmetia.notification.chat.init.failed")) {
            chatInitializing = false;
            CoreConfig.chatEnabled = false;
        }
        else if (notification.matches("elmetia.notification.chat.init.success")) {
            chatInitialized = true;
            chatInitializing = false;
            if (LoginManager.isLoggedIn() && CoreConfig.chatEnabled) {
                KTChat.login(context, LoginManager.getCurrentUser().userId, null);
            }
        }
        else if (notification.matches("elmetia.notification.account.login")) {
            if (CoreConfig.chatEnabled) {
                KTChat.login(context, LoginManager.getCurrentUser().userId, null);
            }
        }
        else if (notification.matches("elmetia.notification.account.logout")) {
            KTChat.logout(context);
        }
        else if (notification.matches("elmetia.notification.chat.user.login.success")) {
            KTLog.d(TAG, "[chat]login success");
            KTChat.requestBlockedList(context);
            if (LoginManager.isLoggedIn()) {
                updateNewStatus(context);
                KTChatUser currentUser = KTChat.currentLoginUser(context);
                KTChatHelper.copyProfileToChatUser(LoginManager.getCurrentUser(), currentUser);
            }
            
            if (CoreConfig.chatEnabled) {
                FriendApi.activateChatUser(new KTNetRequestListener()
                {
                    
                    @Override
                    public void onNetRequestComplete(KTNetRequest request, boolean success, Object result,
                            Object errorInfo)
                    {
                        if (!success) {
                            KTLog.w(TAG, "activeChatUser failed");
                        }
                    }
                });
            }
        }
        else if (notification.matches("elmetia.notification.chat.user.login.failed")) {
            KTLog.d(TAG, "[chat]login failed");
        }
        else if (notification.matches("elmetia.notification.chat.user.logout.success")) {
            KTLog.d(TAG, "[chat]loguot success");
            if (LoginManager.isLoggedIn()) {
                LoginManager.logout();
                if (notification.code == KTChat.CODE_FORCED_LOGOUT) {
                    ToastUtil.showToast(StringIds.chatLogoutNotice);
                }
            }
        }
        else if (notification.matches("elmetia.notification.chat.user.logout.failed")) {
            KTLog.d(TAG, "[chat]loguot failed");
        }
        else if (notification.matches("elmetia.notification.chat.message.receive_success")) {
            updateNewStatus(context);
            KTChatMessage message = (KTChatMessage) notification.data;
            if (targetId == null) {
               Notify.alert(2);
            }
            else if (!message.sender.getId().equals(targetId)) {
                Notify.alert(2);
            }
        }
        else if (notification.matches("elmetia.notification.chat.message.markasread.success")
                || notification.matches("elmetia.notification.chat.messages.markasread.success")) {
            updateNewStatus(context);
        }
        else if (notification.matches("com.elmetia.notification.friend.request.accepted")){
            AcceptResult result = (AcceptResult) notification.data;
            if (result.accepted) {
                KTChatHelper.notifyFriendshipCreated(context, LoginManager.getCurrentUser().userId, result.friendId);
            }
        }
        else if(notification.matches("elmetia.notification.chat.messages.get.success")){
            updateNewStatus(context);
        }
    }
    
    private static void registerChatObservers(final Context context)
    {
        // a retry after init.failed must not add the observers a second time
        if (observersRegistered) {
            return;
        }
        observersRegistered = true;
        Observer chatObserver = new Observer() {
            @Override
            public void update(Observable observable, Object arg) {
                if (null != arg && arg instanceof KTNotification) {
                    KTNotification notification = (KTNotification) arg;
                    handleChatNotification(context, notification);
                }
            }
        };
        NotificationCenter.addObserver(chatObserver, "elmetia.notification.chat.init.success");
        NotificationCenter.addObserver(chatObserver, "elmetia.notification.chat.init.failed");
        NotificationCenter.addObserver(chatObserver, "elmetia.notification.account.login");
        NotificationCenter.addObserver(chatObserver, "elmetia.notification.account.logout");
        NotificationCenter.addObserver(chatObserver, "elmetia.notification.chat.user.login.success");
        NotificationCenter.addObserver(chatObserver, "elmetia.notification.chat.user.login.failed");
        NotificationCenter.addObserver(chatObserver, "elmetia.notification.chat.user.logout.success");
        NotificationCenter.addObserver(chatObserver, "elmetia.notification.chat.user.logout.failed");
        NotificationCenter.addObserver(chatObserver, "elmetia.notification.chat.message.receive_success");
        NotificationCenter.addObserver(chatObserver, "elmetia.notification.chat.message.markasread.success");
        NotificationCenter.addObserver(chatObserver, "elmetia.notification.chat.messages.markasread.success");
        NotificationCenter.addObserver(chatObserver, "com.elmetia.notification.friend.request.accepted");
        NotificationCenter.addObserver(chatObserver, "elmetia.notification.chat.messages.get.success");
    }
    
    public static void copyProfileToChatUser(UserModel source, KTChatUser dest)
    {
        if (source == null || dest == null){
            return;
        }
        dest.avatar = source.headUrl;
        dest.nickname = source.nickname;
        dest.userId = source.userId;
        dest.gender = source.gender;
        dest.username = source.userId;
    }
    
    public static void init(final Context context)
    {
        NotificationCenter.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object arg)
            {
                if (arg == null || !(arg instanceof KTNotification)) {
                    return;
                }
                KTNotification notifyObj = (KTNotification) arg;
                if (notifyObj.matches("com.elmetia.notification.baseinfo.updated") && !chatInitializing) {
                    if (CoreConfig.chatEnabled) {
                        if (!TextUtils.isEmpty(Config.chatAppKey)){
                            initOrLoginChat(context);
                        }else{
                            chatInitializing = false;
                            CoreConfig.chatEnabled = false;
                            if (chatInitialized) {
                                KTChat.logout(context);
                            }
                        }
                    }
                    else
                    {
                        if (!TextUtils.isEmpty(Config.chatAppKey)){
                            CoreConfig.chatEnabled = (CoreConfig.featuresEnabled && KryptaniumFeatureManager.hasFeature(131072L));
                            initOrLoginChat(context);
                        }
                    }
                }
            }
        }, "com.elmetia.notification.baseinfo.updated");
    }
    
    public static boolean isMessageSendFromMe(KTChatMessage message)
    {
        if (message == null || message.sender == null || !(message.sender instanceof KTChatUser)) {
            return false;
        }
        return LoginManager.getCurrentUser().userId.equals(((KTChatUser)message.sender).userId);
    }
    
    public static final void notifyFriendshipCreated(Context context, String receiverId, String senderId)
    {
        if (TextUtils.isEmpty(receiverId) || TextUtils.isEmpty(senderId)) {
            // critical params are empty, just return
            return;
        }
        KTChatMessage message = new KTChatMessage();
        message.type = 4;
        message.putStringExtra("mime", "json");
        JSONObject userData = new JSONObject();
        try {
            userData.put("type", USERDATA_TYPE_FRIENDSHIP_CREATED);
            userData.put("receiver_id", receiverId);
            userData.put("sender_id", senderId);
            
            KTLog.d(TAG, "userData="+userData.toString());
            message.userData = userData.toString().getBytes("utf-8");
        }
        catch (Exception e) {
            KTLog.d(TAG, "", e);
        }
        
        KTChatUser receiver = new KTChatUser();
        receiver.userId = receiverId;
        receiver.username=receiverId;
        
        KTChatUser sender = new KTChatUser();
        sender.userId = senderId;
        sender.username=senderId;
        
        // the chat message goes from the request's receiver to the request's sender
        message.sender = receiver;
        message.receiver = sender;
        
        KTChat.sendMessage(context, message);
    }
    
    public static final Object parseChatUserData(KTChatMessage message)
    {
        if (message == null) {
            return null;
        }
        if (message.type == 4 && message.userData != null) {
            Object result = null;
            String mime = message.getStringExtra("mime", null);
            if ("json".equals(mime)) {
                String json = new String(message.userData);
                try {
                    JSONObject userData = new JSONObject(json);
                    String type = userData.optString("type");
                    if (USERDATA_TYPE_FRIENDSHIP_CREATED.equals(type)) {
                        KTChatModel.NewFriendshipNotification friendshipNotification = new KTChatModel.NewFriendshipNotification();
                        friendshipNotification.fromJSON(userData, null);
                        result = friendshipNotification;
                    }
                }
                catch (JSONException e) {
                    KTLog.d(TAG, "", e);
                }
            }
            return result;
        }
        return null;
    }
    
    public static String preprocessImagePath(ContentResolver contentResolver, Object source)
    {
        Bitmap bitmap = null;
        if (source instanceof String) {
            String filePath = (String) source;
            File file = new File(filePath);
            
            if (file != null && file.exists()) {
                bitmap = BitmapUtil.optimizeBitmap(filePath, 1024, 1024);
            }
        }
        else if (source instanceof Uri) {
            Uri uri = (Uri) source;
            bitmap = BitmapUtil.optimizeBitmap(contentResolver, uri, 1024, 1024);
            
        }
        
        if (bitmap != null) {
            String tmpPath = Environment.getExternalStorageDirectory() + "/elmetia/tmp/chat/";
            File tmpDir = new File(tmpPath);
            
            if (!tmpDir.exists()) {
                if (tmpDir.mkdirs()) {
                    try {
                        new FileOutputStream(new File(tmpDir, ".nomedia")).close();
                    }
                    catch (Exception e) {
                    }
                }
            }
            
            try {
                String fileName = System.currentTimeMillis() + ".jpg";
                String filePath = tmpPath + fileName;
                FileOutputStream fos = new FileOutputStream(filePath);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos);
                fos.close();
                
                return filePath;
            }
            catch (Exception e) {
                KTLog.d(TAG, "", e);
            }
        }
        return null;
    }
    
    public static void setTargetId(String id)
    {
        targetId = id;
    }
    
    public static void updateNewStatus(Context context)
    {
        // 256 is the chat entry's unread flag
        if (LoginManager.isLoggedIn() && CoreConfig.chatEnabled) {
            int count = KTChat.totalUnreadMessageCount(context);
            
            if (count > 0) {
                ExperimentUtil.setNewStatus(256, true);
            }
            else {
                ExperimentUtil.setNewStatus(256, false);
            }
        }
        else {
            ExperimentUtil.setNewStatus(256, false);
        }
    }
    
    public static int updateUserProfile(final List<KTChatTarget> targets, final Handler handler)
    {
        ArrayList<String> userIds = new ArrayList<String>();
        for (KTChatTarget target : targets) {
            if (target instanceof KTChatUser) {
                userIds.add(((KTChatUser)target).userId);
            }
        }
        return AccountApi.fetchUserProfiles(userIds, new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object errorInfo)
            {
                if (success) {
                    ContactsResponse response = (ContactsResponse) result;
                    ArrayList<BaseEntry> users = response.getItems();
                    if (users != null && !users.isEmpty()) {
                        for (BaseEntry userEntry : users) {
                            UserModel user = (UserModel) userEntry;
                            for (KTChatTarget target : targets) {
                                if (target instanceof KTChatUser && user.userId.equals(((KTChatUser)target).userId)
                                        ) {
                                    copyProfileToChatUser(user, (KTChatUser) target);
                                    break;
                                }
                            }
                        }
                    }
                }
                
                if (handler != null) {
                    handler.obtainMessage(
                            success ? MESSAGE_BATCH_UPDATEPROFILE_SUCCESS : MESSAGE_BATCH_UPDATEPROFILE_FAILED,
                            success ? null : errorInfo).sendToTarget();
                }
            }
        });
    }
    
    /**
     * 
     * @param chatUser
     * @param handler {@link #MESSAGE_UPDATEPROFILE_SUCCESS}
     *                {@link #MESSAGE_UPDATEPROFILE_FAILED}
     */
    public static void updateUserProfile(final KTChatUser chatUser, final Handler handler)
    {
        ArrayList<String> userIds = new ArrayList<String>();
        userIds.add(chatUser.userId);
        AccountApi.fetchUserProfiles(userIds, new KTNetRequestListener() {
            
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object errorInfo)
            {
                if (success) {
                    ContactsResponse response = (ContactsResponse) result;
                    ArrayList<BaseEntry> users = response.getItems();
                    if (users != null && !users.isEmpty()) {
                        UserModel user = (UserModel) users.get(0);
                        
                        copyProfileToChatUser(user, chatUser);
                    }
                }
                if (handler != null) {
                    handler.obtainMessage(success ? MESSAGE_UPDATEPROFILE_SUCCESS : MESSAGE_UPDATEPROFILE_FAILED,
                            success ? chatUser : errorInfo).sendToTarget();
                }
            }
        });
        
    }
}
