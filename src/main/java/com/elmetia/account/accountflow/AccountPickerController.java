/*
 * Shows the accounts returned for a stored user's account id as a grid of avatars, lets the user
 * check one, and logs in with that choice. Each resume before a successful login calls
 * loadAccounts, which disables confirm, fetches the list and posts it to the controller's handler.
 * handleMessage then keeps the list and fills the grid through showAccounts. Tapping a cell makes
 * it the only checked one and enables confirm; confirm sends the account id, the list's session id
 * and the checked position to LoginManager and opens LoginRetryController with the outcome. The
 * loginorregister.finish and sso.failure notifications both pop this page.
 */
package com.elmetia.account.accountflow;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.notification.KTNotification;
import com.kryptanium.notification.NotificationCenter;
import com.elmetia.account.api.AccountApi;
import com.elmetia.controller.BaseController;
import com.elmetia.core.AppContext;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.TabbarFactory;
import com.elmetia.imagecache.ImageCacheManager;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginRequest;
import com.elmetia.login.UserModelLoader;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;
import com.kryptanium.util.bitmap.BitmapCache;
import com.elmetia.tools.ImageUtils;
import com.elmetia.tools.ToastUtil;
import com.elmetia.user.AccountList;
import com.elmetia.user.GameItem;
import com.elmetia.user.LoginUserModel;

import java.util.ArrayList;
import java.util.HashMap;

public class AccountPickerController extends BaseController {
    /**
     * Read from the "login_usermodel" entry; the constructor reads its user's accountId at once,
     * so callers must pass that entry whenever they pass a data map.
     */
    private LoginUserModel    userModel;
    LoginRequest    loginSettings;
    private String            accountId;
    AvatarAdapter   adapter;
    GridView        avatarGrid;
    TextView        confirmButton;
    AccountList accountList;
    /**
     * Grid position of the checked avatar, -1 until a cell is tapped; loadAccounts disables
     * confirm and only onItemClick enables it again, so confirm stays off while this is -1 after a
     * load.
     */
    int             selectedIndex = -1;
    /**
     * Set only after a successful login in onClick; while it is false, every onResume fetches the
     * list again.
     */
    private boolean           verified      = false;

    public AccountPickerController(Context context, Intent intent, HashMap<String, Object> data) {
        super(context, intent, data);

        if (data != null) {
            userModel = (LoginUserModel) data.get("login_usermodel");
            accountId = userModel.user.accountId;
            loginSettings = (LoginRequest) data.get("login_settings");
        }
        // Both notifications are handled in handleNotification by moving back from this page.
        NotificationCenter.addObserver(this, "com.elmetia.notification.account.loginorregister.finish");
        NotificationCenter.addObserver(this, "com.elmetia.notification.login.sso.failure");

    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.account_picker;
    }

    @Override
    protected View createHeaderView(Context context) {
        TabbarFactory.NavConfig navConfig = new TabbarFactory.NavConfig();
        navConfig.title = this.getContext().getResources().getString(StringIds.account_verify_title);
        return TabbarFactory.buildNavBar(context, this, navConfig);
    }

    @Override
    protected void onViewCreated(Context context, View rootView) {
        super.onViewCreated(context, rootView);
        this.avatarGrid = (GridView) rootView.findViewById(ResourceIds.account_picker_grid);
        // A transparent selector removes the grid's own press highlight, so the check mark drawn
        // by AvatarAdapter is the only selection cue.
        this.avatarGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        this.confirmButton = (TextView) rootView.findViewById(ResourceIds.account_picker_confirm);
    }

    public void showAccounts(AccountList accountList) {
        final ArrayList<GameItem> pickers = accountList.getItems();
        ArrayList<GameItem> temp = new ArrayList<GameItem>();
        // show at most 8 accounts
        if (pickers != null && pickers.size() > 8) {
            for (int i = 0 ; i < 8; i++) {
                temp.add(pickers.get(i));
            }
            
        }else{
            temp = pickers;
        }
        // Each load builds a new adapter whose check marks all start false.
        this.adapter = new AvatarAdapter(AppContext.getContext(), temp);
        this.avatarGrid.setAdapter(this.adapter);

        this.avatarGrid.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // resetAndGetChecked clears every position and returns the adapter's live map, so
                // the put below leaves exactly one checked cell; notifyDataSetChanged then redraws
                // the grid so getView shows the mark only there. E.g. tapping 3 after 1 leaves
                // only 3 marked and selectedIndex at 3.
                HashMap<Integer, Boolean> checkStateMap = AccountPickerController.this.adapter.resetAndGetChecked();
                checkStateMap.put(position, true);
                AccountPickerController.this.selectedIndex = position;
                AccountPickerController.this.confirmButton.setEnabled(true);
                AccountPickerController.this.adapter.notifyDataSetChanged();
            }
        });

    }

    public void loadAccounts() {
        this.confirmButton.setEnabled(false);
        this.showLoading();
        // The result is not applied here: a success posts the list to the handler so handleMessage
        // fills the grid, and hideLoading runs after either branch.
        KTNetRequest request = AccountApi.requestAccountList(this.accountId, new KTNetRequestListener() {

            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object data, Object error) {
                if (success) {
                    AccountList accountList = (AccountList) data;
                    Message msg = new Message();
                    msg.obj = accountList;
                    AccountPickerController.this.getHandler().sendMessage(msg);
                } else {
                    KTError err = (KTError) error;
                    ToastUtil.showToast(err.description);
                    // For error code 150109 the stored user model is removed by its key and the
                    // login page is pushed with the same settings; any other error only shows its
                    // description.
                    if (err.code == 150109) {
                        UserModelLoader.remove(getContext(), userModel.user.getKey());
                        PageUtils.pushLoginController(AccountPickerController.this, loginSettings);
                    }
                }
                AccountPickerController.this.hideLoading();
            }
        });
        // The request id is handed to the base controller through addRequestTag.
        addRequestTag(request.getId());

    }

    @Override
    public boolean handleMessage(Message msg) {
        // The list is kept in the field because onClick later reads its session id.
        accountList = (AccountList) msg.obj;
        this.showAccounts(accountList);
        return super.handleMessage(msg);
    }

    @Override
    protected void handleNotification(KTNotification notification) {
        super.handleNotification(notification);
        // Either event moves back from this page; LoginRetryController posts sso.failure when the
        // user cancels or presses back there, which reaches this page too.
        if (notification.matches("com.elmetia.notification.account.loginorregister.finish")
                || notification.matches("com.elmetia.notification.login.sso.failure")) {
            backInHorizontal(getContext());
        }
    }

    @Override
    public void onClick(View caller) {
        int id = caller.getId();
        if (id == ResourceIds.account_picker_confirm) {
            showLoading();
            // selectedIndex is a grid position, which matches the index in the fetched list
            // because the grid shows the list's first items in order.
            LoginManager.loginWithAccount(accountId, accountList.getSessionId(), selectedIndex,
                    new KTAccountManager.KTLoginListener() {

                        @Override
                        public void onLoginResult(boolean success, KTUser user, KTError error) {
                            hideLoading();
                            Intent intent = new Intent();
                            HashMap<String, Object> map = new HashMap<String, Object>();
                            map.put("login_settings", loginSettings);
                            if (!success) {
                                
                                // On failure, 150109 drops the stored user model and returns to
                                // login, 150110 opens the retry page with secure_result false, and
                                // any other code only shows a toast.
                                switch (error.code) {
                                    case 150109:
                                        UserModelLoader.remove(getContext(), userModel.user.getKey());
                                        PageUtils.pushLoginController(AccountPickerController.this, loginSettings);
                                        break;
                                    case 150110:
                                        // The count is read before markFailed records this
                                        // failure, so LoginRetryController receives the earlier
                                        // failures, e.g. 0 on the first one.
                                        intent.putExtra("faile_numbers", userModel.getFailCount());
                                        userModel.markFailed(getContext());
                                        intent.putExtra("secure_result", success);
                                        map.put("login_usermodel", userModel);
                                        LoginRetryController retryController = new LoginRetryController(getContext(),
                                                intent, map);
                                        pushControllerInHorizontal(getContext(), retryController);
                                        break;
                                    default:
                                        ToastUtil.showToast(error.description);
                                        break;
                                }

                            } else {
                                // Once verified is true, onResume stops reloading the list; the
                                // retry page gets secure_result true so it shows its success
                                // layout.
                                verified = true;
                                userModel.markVerified(getContext());
                                intent.putExtra("secure_result", success);
                                map.put("login_usermodel", userModel);
                                LoginRetryController retryController = new LoginRetryController(getContext(), intent,
                                        map);
                                pushControllerInHorizontal(getContext(), retryController);
                            }
                        }
                    });
        }
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
        // Each return to this page before success fetches the list again, which also disables
        // confirm until a new tap.
        if (!verified) {
            this.loadAccounts();
        }
    }

    @Override
    protected int[] viewsHasClickEvent() {

        return new int[] { ResourceIds.account_picker_confirm };
    }

    /**
     * Grid adapter over the shown items; it keeps a position-to-checked map that onItemClick
     * rewrites and getView reads.
     */
    class AvatarAdapter extends BaseAdapter {
        LayoutInflater               inflater;
        public ArrayList<GameItem>   items;
        /**
         * Holds one entry for each position from 0 to items.size() - 1; getView unboxes the entry
         * for its position, so the map has to be filled before the first draw, as the constructor
         * does.
         */
        public HashMap<Integer, Boolean> checkedState;

        public AvatarAdapter(Context context, ArrayList<GameItem> items) {

            this.inflater = LayoutInflater.from(context);
            this.items = items;
            this.checkedState = new HashMap<Integer, Boolean>();
            resetChecked();
        }

        public void resetChecked() {
            for (int i = 0; i < this.items.size(); i++) {
                this.checkedState.put(i, false);
            }
        }

        /**
         * Returns the same map object, not a copy, so a caller's put changes what getView draws.
         */
        public HashMap<Integer, Boolean> resetAndGetChecked() {
            for (int i = 0; i < this.items.size(); i++) {
                this.checkedState.put(i, false);
            }
            return this.checkedState;
        }

        @Override
        public int getCount() {

            return this.items.size();
        }

        @Override
        public Object getItem(int position) {

            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Recycled rows carry their ViewHolder as the tag, so findViewById runs only when a
            // row is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(LayoutIds.account_picker_item, null);
                holder.avatar = (ImageView) convertView.findViewById(ResourceIds.account_picker_item_avatar);
                holder.checkMark = (ImageView) convertView.findViewById(ResourceIds.account_picker_item_check);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ImageView thumbnailView = holder.avatar;
            BitmapCache thumbnailCache = ImageCacheManager.getInstance().getThumbnailCache();
            // A loader bound to this row's image view and the shared thumbnail cache is made on
            // each call, and the avatar URL is requested resized to 60 by 60 through
            // getResizedUrl.
            ImageUtils loader = new ImageUtils(thumbnailView, thumbnailCache);
            GameItem item = this.items.get(position);
            int size = 60;
            loader.load(ImageUtils.getResizedUrl(item.getAvatarUrl(), size, size), holder.avatar);

            // Both branches set the visibility because a recycled row may still show the mark of
            // the position it drew before.
            if (this.checkedState.get(position)) {
                holder.checkMark.setVisibility(View.VISIBLE);
            } else {
                holder.checkMark.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        class ViewHolder {
            ImageView avatar;
            ImageView checkMark;
        }
    }
}
