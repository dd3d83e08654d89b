/*
 * Optional profile step for nickname, gender and avatar before the login completes. The controller
 * keeps the chosen gender (0 until picked, then 1 or 2) and the picked avatar bitmap. Submitting
 * sends both with the nickname through AccountApi.updateProfile. On success the returned profile
 * is merged into the current user and saved, and then finishLogin runs. The header's skip button
 * calls finishLogin directly without sending anything, and the back key is ignored.
 */
package com.elmetia.account.accountflow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.util.ObserverRegistry;
import com.kryptanium.util.bitmap.BitmapUtil;
import com.elmetia.account.api.AccountApi;
import com.elmetia.activity.GetPhotoActivity;
import com.elmetia.activity.PhotoCallback;
import com.elmetia.activity.PhotoCallbacks;
import com.elmetia.controller.BaseController;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.TabbarFactory;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginRequest;
import com.elmetia.open.KTError;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.ToastUtil;
import com.elmetia.user.UserModel;
import com.elmetia.validation.ButtonBinder;
import com.elmetia.validation.InputValidator;
import com.elmetia.validation.LengthRule;
import com.elmetia.validation.ValidatorFactory;

import java.util.HashMap;

/**
 * 修改昵称、性别、头像
 */
public class ProfileEditController extends BaseController 
{
	/**
	 * Stays null until a photo is picked; only then does a JPEG go out with the profile.
	 */
	private Bitmap avatar;
	private ButtonBinder nameForm;
	
	/**
	 * 0 means not chosen; showGender leaves the label untouched in that case.
	 */
	private int gender = 0;
	/**
	 * Guards against stacking popup menus; both onItemSelected and onDismissed clear it.
	 */
	private boolean genderDialogOpen;
	
	private LoginRequest loginSettings;
	
	public ProfileEditController(Context context, Intent intent, HashMap<String, Object> arguments) 
	{
		super(context, intent, arguments);
		
		if (arguments != null)
		{
			loginSettings = (LoginRequest) arguments.get("login_settings");
		}
	}

	/**
	 * With no bitmap and a non-zero resource, the resource's bitmap is used instead; with no
	 * bitmap and resource 0, the image is set to null. Any bitmap shown gets a 2-pixel white
	 * border.
	 */
	private void showAvatar(Bitmap bitmap, int defaultRess)
	{
		if (bitmap == null && defaultRess != 0)
		{
			bitmap = ((BitmapDrawable)getContext().getResources().getDrawable(defaultRess)).getBitmap();
		}
		
		if (bitmap != null)
		{
			bitmap = BitmapUtil.createCircleBitmapWithBorder(bitmap, 2, Color.WHITE);
		}
		
		ImageView image = (ImageView)getView().findViewById(ResourceIds.avatarImage);
		image.setImageBitmap(bitmap);
	}
	
	private void showGender()
	{
		TextView genderLabel = (TextView) getView().findViewById(ResourceIds.genderText);
		
		if (gender == 1)
		{
			genderLabel.setText(StringIds.male);
		}
		else if (gender == 2)
		{
			genderLabel.setText(StringIds.female);
		}
	}
	
	/**
	 * Completes the login with this page's settings before closing it; both the skip button and a
	 * successful submit end here.
	 */
	private void finishLogin()
	{
		LoginManager.completeLogin(getContext(), loginSettings, this);
		close(getContext(), null, null);
	}
	
	@Override
	protected int getLayoutId() 
	{
		return LayoutIds.profileEdit;
	}
	
	@Override
	protected View createHeaderView(Context context) 
	{
		TabbarFactory.NavConfig config = new TabbarFactory.NavConfig();
		config.title = context.getString(StringIds.profileEditTitle);
		config.iconStyle = 2;
		config.text = getContext().getString(StringIds.skip);
		config.clickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				finishLogin();
			}
		};
		return TabbarFactory.buildNavBar(context, this, config);
	}
	
	@Override
	protected void onViewCreated(Context context, View contentView) 
	{
		super.onViewCreated(context, contentView);
		
		showAvatar(null, DrawableIds.defaultAvatar);
		
		nameForm = new ButtonBinder(contentView.findViewById(ResourceIds.profileSubmit));
		InputValidator nickValidator = new InputValidator((TextView) contentView.findViewById(ResourceIds.nicknameInput));
		nickValidator.addRule(ValidatorFactory.defaultRule());
		// Limits the nickname to 1–128 characters in addition to the default rule.
		nickValidator.addRule(new LengthRule(1, 128));
		nameForm.addValidator(nickValidator);
		
		nameForm.refresh();
	}
	
	@Override
	protected int getExtraStyle()
	{
		return loginSettings.extraStyle;
	}
	
	/**
	 * Left empty, so the back key never leaves this page; skip or submit are the exits.
	 */
	@Override
	public void onBackPressed(Context context) 
	{
	}
	
	@Override
	public void onClick(View view) 
	{
		int vId = view.getId();
		
		if (vId == ResourceIds.profileSubmit)
		{
			String nick = ((EditText) getView().findViewById(ResourceIds.nicknameInput)).getText().toString();

			UserModel model = new UserModel();
			model.gender = gender;
			model.nickname = nick;
			
			// Stays null when no avatar was picked, so only the nickname and gender are sent.
			byte[] byteBuf = null;
			if (avatar != null)
			{
				byteBuf = BitmapUtil.bitmapToJpeg(avatar);
			}
			
			showLoading();
			addRequestTag(AccountApi.updateProfile(model, byteBuf, new KTNetRequestListener()
			{
				@Override
				public void onNetRequestComplete(KTNetRequest request, boolean isOk, Object data, Object error)
				{
					hideLoading();
					
					if (isOk)
					{
						// The logged-in user takes the saved profile before the login completes.
						LoginManager.getCurrentUser().merge((UserModel) data);
						LoginManager.saveCurrentUser(getContext());
						finishLogin();
					}
					else
					{
						// Failures are expected as KTError, and its description is shown to the
						// user.
						KTError e = (KTError) error;
						ToastUtil.showToast(e.description);
					}
				}
			}));
		}
		else if (vId == ResourceIds.genderButton)
		{
			if (!genderDialogOpen)
			{
				genderDialogOpen = true;
				ObserverRegistry.hideSoftInput(getView());
				
				// The current gender is passed to the menu along with the view it is anchored to.
				PageUtils.showDefaultPopupMenu(getContext(), gender, getView(), new PageUtils.MenuCallback()
				{
					@Override
					public void onItemSelected(int position, Object data)
					{
						genderDialogOpen = false;
						// 菜单第一项对应 1，其余对应 2
						gender = position == 0 ? 1 : 2;

						showGender();
					}
					
					@Override
					public void onDismissed()
					{
						genderDialogOpen = false;
					}
					@Override
					public String getItemTitle(Object data)
					{
						return null;
					}
				});
			}
		}
		else if (vId == ResourceIds.avatarImage)
		{
			final Activity activity = (Activity) getContext();
			Intent intent = new Intent();
			intent.setClass(activity, GetPhotoActivity.class);
			// Asks the photo screen to crop the picked image.
			intent.putExtra("need_crop",true);
			// A static slot set before the activity starts; a null bitmap is ignored and keeps the
			// previous avatar.
			PhotoCallbacks.callback = new PhotoCallback() 
			{
				@Override
				public void onPhotoPicked(Bitmap bitmap,Uri imgPath) 
				{
					if (bitmap != null)
					{
						avatar = bitmap;
						showAvatar(avatar, 0);
					}
				}
			};
			activity.startActivity(intent);
		}
		
	}
	
	@Override
	public void onDestroy(Context context)
	{
		avatar = null;
		super.onDestroy(context);
	}
	
	@Override
	protected int[] viewsHasClickEvent() 
	{
		return new int[]{
				ResourceIds.profileSubmit,
				ResourceIds.genderButton,
				ResourceIds.avatarImage
			};
	}
}
