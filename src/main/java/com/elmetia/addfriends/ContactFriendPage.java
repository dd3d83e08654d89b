/*
 * Shows the phone's address book as a searchable friend list. On resume, a per-user preference
 * decides whether an authorize dialog appears first or setupViews runs at once; setupViews binds
 * the list and calls fetchRecommendations. On the first load a worker thread reads the contacts
 * into the static contacts list and a JSON array of numbers tagged with a dial code, uploads that
 * JSON, merges the server entries with the local ones and shows them. Later loads reuse the static
 * list while needsLoad is false. Typing in the search header filters that list into searchResults,
 * and item actions send an SMS invite or a friend request.
 */
package com.elmetia.addfriends;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.notification.KTNotification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.util.ObserverRegistry;
import com.kryptanium.util.PrefsUtil;
import com.elmetia.chatview.AddressBookItem;
import com.elmetia.core.AppContext;
import com.elmetia.core.CountryHelper;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.panel.ActionListener;
import com.elmetia.core.panel.PagedController;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.TabbarFactory;
import com.elmetia.dialog.DialogHelper;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.login.LoginManager;
import com.elmetia.open.KTError;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ResourceIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.StringUtils;
import com.elmetia.tools.ToastUtil;
import com.elmetia.user.AddressBookUser;
import com.elmetia.user.BaseEntry;
import com.elmetia.user.Config;
import com.elmetia.user.ContactsResponse;
import com.elmetia.user.Country;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
/**
 * 展示手机通讯录朋友列表页面
 * 
 *
 */
public class ContactFriendPage extends PagedController implements TextWatcher, ActionListener {
	
	/**
	 * Static, so it outlives each page: loadContacts clears and refills it, and mergeContacts
	 * replaces it with the merged list, which later pages show while needsLoad is false.
	 */
	private static ArrayList<BaseEntry> contacts = new ArrayList<BaseEntry>(); //从通讯录里读取的朋友列表
	/**
	 * Null until the first filter runs with a non-empty contacts list; afterwards it holds a copy
	 * of contacts minus non-matching entries.
	 */
	private static ArrayList<BaseEntry> searchResults; //Search query 匹配的朋友

	/**
	 * Upload payload from loadContacts: one object per distinct number, holding phone_number and
	 * phone_regioncode.
	 */
	private JSONArray contactsJson;
	/**
	 * Dial code of the country found from the SIM country ISO, or from the default locale's
	 * country; null when CountryHelper finds no country.
	 */
	private String regionCode;
	
	/**
	 * Cleared only after a successful upload, so a failed upload makes the next resume read and
	 * upload the address book again.
	 */
	public static boolean needsLoad = true;
	
	/**
	 * Set while the address book is read and uploaded, so a resume meanwhile starts no second load.
	 */
	private boolean uploading;
	
	private ListView listView;
	private ViewGroup searchHeader;	
	private boolean searchActive;
	
	public ContactFriendPage(Context context, Intent data) {
		super(context, data);
	}	
		
	@Override
	protected int getLayoutId() {
		return LayoutIds.contactFriendLayout;
	}

	@Override
	protected View createHeaderView(Context context) {
        TabbarFactory.NavConfig navBarConfig = new TabbarFactory.NavConfig();
        navBarConfig.title = context.getResources().getString(StringIds.contactFriendsTitle);
        navBarConfig.backHorizontal = true;
        return TabbarFactory.buildNavBar(context, this, navBarConfig);
	}
	
	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);	
	}

	@Override
	public int[] adapterViewIds() {
		return new int[] { ResourceIds.contentList };
	}

	/**
	 * With empty text, hides the clear button and tip and restores the full list. Otherwise it
	 * shows the find-friend tip and lists the matches. refreshAdapter ignores an empty list, so
	 * when nothing matches, the previous rows stay on screen.
	 */
	@Override
	public void afterTextChanged(Editable arg0) {
		if (isDestroyed()) {
			return;
		}
       		// The clear button's listener is set on every text change; onClick recognises it by
       		// its id.
       		ImageView ib = (ImageView)getView().findViewById(ResourceIds.clearSearchButton);
			ib.setOnClickListener(this);
        if (arg0.toString().length() == 0) {
			ib.setVisibility(View.GONE);
			getView().findViewById(ResourceIds.findFriendTip).setVisibility(View.GONE);
			refreshAdapter(toItems(contacts));
        } else {
			ib.setVisibility(View.VISIBLE);
			searchActive = false;
			setEmptyTipVisible(true);
			filterContacts(arg0.toString()); 
			refreshAdapter(toItems(searchResults));
        }		
	}

	@Override
	protected View createRootView(Context context) {
		View view = super.createRootView(context);
		// The header holds the search box, the clear button and the find-friend tip. It starts
		// hidden and showList makes it visible once data arrives.
		searchHeader = (ViewGroup) ((Activity)AppContext.getContext()).getLayoutInflater().inflate(LayoutIds.searchHeader, null);
		
		TextView findFriendTips = (TextView) searchHeader.findViewById(ResourceIds.findFriendTip);
		findFriendTips.setVisibility(View.GONE);
		findFriendTips.setOnClickListener(this);
		
		addSearchWatcher(searchHeader);
		
		ListView listView = (ListView)(view.findViewById(ResourceIds.contentList));
		// Added as a non-selectable header with no data, so it scrolls with the list and is not
		// counted as a contact row.
		listView.addHeaderView(searchHeader, null, false);
		searchHeader.setVisibility(View.GONE);
		return view;
	}

	private void addSearchWatcher(View header) {
		EditText etext = (EditText) header.findViewById(ResourceIds.searchEdit);
		etext.addTextChangedListener(this);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	protected void refreshContent() {
	}

	@Override
	protected boolean showLoadMoreFooter() {
		return false;
	}

	@Override
	protected boolean hideLoadMoreFooter() {
		return false;
	}
	
	/**
	 * 处理消息的方法
	 * 
	 * @param message
	 *            消息
	 */
	@Override
	public boolean handleMessage(Message message) {
		// What 1 builds the list as if access were granted, and what 2 closes the page. Every
		// message is still passed on to the superclass.
		switch (message.what) {
		case 1:
			setupViews();
			break;
		case 2:
			close(getContext(), null, null);	
			break;
		default:
			break;
		}
		return super.handleMessage(message);
	}
	
	@Override
	public void onAction(final ListItem itemFrom, int what, Object data) {
		// Action 0 opens an SMS addressed to the contact, with the invite text filled in. Action 1
		// sends a friend request to the contact's account.
		switch (what) {
		case 0:
			AddressBookUser user = (AddressBookUser)data;
			String appName = Config.applicationName;
			String appLink = Config.appLink;
			// The format arguments go in this order: app link, app name, then the current user's
			// nickname.
			String msgContent = String.format(ToastUtil.convertFormat(AppContext.getContext().getString(StringIds.inviteSms))
					, appLink, appName, LoginManager.getCurrentUser().nickname);
			Uri smsToUri = Uri.parse("smsto:" + user.phoneNumber);		        
	        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
	        sendIntent.putExtra("sms_body", msgContent);  
	        AppContext.getContext().startActivity(sendIntent);
			break;
		case 1:
			sendFriendRequest(itemFrom, (AddressBookUser)data);
		default:
			break;
		}
	}

	@Override
	public void onBackPressed(Context context) {
		super.onBackPressed(context);
	}

	@Override
	public void onClick(View arg0) {
		// Tapping the tip hides it and applies the filter to the current query. A toast replaces
		// the list update when searchResults is null or empty.
		int id = arg0.getId();
		if (id == ResourceIds.findFriendTip) {
			String query = ((EditText)(getView().findViewById(ResourceIds.searchEdit))).getText().toString();
			setEmptyTipVisible(false);
			filterContacts(query);
			if (searchResults == null || searchResults.size() == 0) {				
				ToastUtil.showToast(StringIds.noSearchResult);
			} else {
				refreshAdapter(toItems(searchResults));
			}
		} else if (id == ResourceIds.clearSearchButton) {
			((EditText)getView().findViewById(ResourceIds.searchEdit)).setText("");
			// Emptying the box fires afterTextChanged, which restores the full contact list.
			ObserverRegistry.clearFocus((getView()));
		}
	}
	
	@Override
	public void onDestroy(Context context) {
		super.onDestroy(context);
	}
	
	@Override
	public void onResume(Context activity) {
		super.onResume(activity);
		/*
		 * 是否是第一次启用通讯录权限授权，否则用之前保存的结果
		 */
		SharedPreferences prefs = PrefsUtil.getPreferences(getContext());		
		// The key ends with the current user id, so each account stores its own answer. A missing
		// value reads as false and brings up the dialog.
		boolean isContactsEnable = prefs.getBoolean("kt_friend_CONTACTS_IS_ENABLE" + LoginManager.getCurrentUser().userId, false);

		if (!isContactsEnable) {
			DialogHelper.showAuthorizeDialog(getContext(), this, LayoutIds.authorizeDialog,
					StringIds.contactsAuthorizeMessage, StringIds.cancel, StringIds.confirm, getHandler());
		} else {
			setupViews();
		}			
	}	
	
	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
	}
	
	@Override
	protected int[] viewsHasClickEvent() {
		return null;
	}

	/**
	 * Stops early unless PageUtils.requireLogin passes. On success it sets requestSent, asks the
	 * row to update with the user, and posts the invitation-sent notification carrying the user's
	 * account. On failure it shows an error toast.
	 */
	private void sendFriendRequest(final ListItem itemFrom, final AddressBookUser user) {
		if (!PageUtils.requireLogin(ContactFriendPage.this)) {
			return;
		}
		showLoading();
		int requestId = FriendApi.sendFriendRequest(user.account.userId,  new KTNetRequestListener() {	
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
				hideLoading();
				if (success) {
					user.requestSent = true;
					itemFrom.update(2, 0, user);
					//发通知
					KTNotification added = new KTNotification("com.elmetia.notification.friend.invitation.sent");
					added.data = user.account;
					NotificationCenter.post(added);
				} else {
					PageUtils.showErrorToast(error);
				}
			}
		});
		addRequestTag(requestId);
	}
	
	/**
	 * Must run before showList or refreshAdapter, because both use the listView field set here.
	 */
	public void bindListView() {
		listView = (ListView) getView().findViewById(ResourceIds.contentList);
		PageUtils.clearFocusOnScroll(listView);
	}

	/**
	 * Runs on the worker thread started by fetchRecommendations and returns contactsJson
	 * serialised as a string. It also resets contacts and regionCode as side effects.
	 */
	private String loadContacts() {		
		contacts.clear();
		contactsJson = new JSONArray();
		TelephonyManager manager = (TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);
		String simCountryIso = manager.getSimCountryIso();		
		if (TextUtils.isEmpty(simCountryIso)) {
			simCountryIso = Locale.getDefault().getCountry(); //当SIM卡未启用时
		}
	  	Country country = CountryHelper.find(getContext(), simCountryIso);
	  	regionCode = country == null ? null : country.dialCode;
	  	
		ContentResolver cr = getContext().getContentResolver();

		// 查询联系人数据
    	HashMap<String, ArrayList<String>> localContacts = new HashMap<String, ArrayList<String>>();

		// Each row is one phone number, so a contact with several numbers yields several rows
		// sharing a CONTACT_ID.
		Cursor phones = cr.query(Phone.CONTENT_URI, new String[] {Phone.CONTACT_ID, Phone.DISPLAY_NAME,  Phone.NUMBER, Phone.NUMBER}, null, null, null);
		while (phones.moveToNext()) {
			String contactId = phones.getString(phones.getColumnIndex(Phone.CONTACT_ID));
			String name = phones.getString(phones.getColumnIndex(Phone.DISPLAY_NAME));
			String number = phones.getString(phones.getColumnIndex(Phone.NUMBER));
			phones.getString(phones.getColumnIndex(Phone.NUMBER));
			
			// Per contact id, index 0 of the list holds the display name and the later entries
			// hold distinct numbers.
			ArrayList<String> numbers = localContacts.get(contactId);
			if (numbers == null) {
				numbers = new ArrayList<String>();
				numbers.add(name);
			}
						
			// 插入非重复的号码
			for (int index = 0; index < numbers.size() && (numbers.size() == 1 || !TextUtils.equals(numbers.get(index), number)); index++) {
				if (index == numbers.size() - 1) {
					numbers.add(number);
					localContacts.put(contactId, numbers);
				}
			}
		}
		phones.close();
		
		Set<Map.Entry<String, ArrayList<String>>> entrys = localContacts.entrySet();
		  
		for (Map.Entry<String, ArrayList<String>> entry : entrys) {
			ArrayList<String> items = entry.getValue();
			// Starts at 1 to skip the display name kept at index 0.
			for (int i = 1; i < items.size(); i ++) {
				String number = items.get(i);
				try {
					addContact(items.get(0), number);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// Sorted here so the local-only entries that mergeContacts appends are already in name
		// order.
		sortByName(contacts);

		return contactsJson.toString();
	}
	
	/**
	 * Empty numbers are skipped, and an empty name falls back to the number. The scan stops at the
	 * first JSON entry with the same number, so lastIndex equals the array length only for a new
	 * number. The user row is added either way, so one number under two contacts gives two rows
	 * but one upload entry.
	 */
	private void addContact(String name, String number) throws JSONException {
		if (TextUtils.isEmpty(number)) {
			return;
		}
		JSONObject json = new JSONObject();
		
		if (TextUtils.isEmpty(name)) {
			name = number;
		}
		int lastIndex = 0;
		for (int i = 0; i < contactsJson.length() && !contactsJson.getJSONObject(i).getString("phone_number").equals(number); i ++) { //防止同一个号码被录入两次
			lastIndex = i + 1;
		}
		if (contactsJson.length() == 0 || lastIndex == contactsJson.length()) {
			json.put("phone_regioncode", regionCode);
			json.put("phone_number", number);
			contactsJson.put(json);
		}
		
		AddressBookUser addressBookUser = new AddressBookUser();
		addressBookUser.name = name;
		addressBookUser.phoneNumber = number;
		addressBookUser.regionCode = regionCode;
				
		if (addressBookUser != null) {
			contacts.add(addressBookUser);
		}
	}

	/**
	 * The uploading flag keeps a second thread from starting while one is running. The callback
	 * merges and shows the result on success, or toasts the KTError description on failure. In
	 * both cases it hides loading and clears the flag, so a later resume can retry.
	 */
	protected void fetchRecommendations() {
		if (needsLoad) {
			if (uploading) {
				return;
			}
			uploading = true;
			showLoading();
			new Thread(new Runnable() {

				@Override
				public void run() {
					// The contacts provider query and the JSON building run off the calling
					// thread.
					String contactJsonStr = loadContacts();
					int requestId = FriendApi.uploadAddressBook(contactJsonStr, new KTNetRequestListener() {
						@Override
						public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
							if (success) {
								ContactsResponse response = (ContactsResponse)result;					
								ArrayList<BaseEntry> items = response.getItems();
								mergeContacts(items);
								showList(toItems(items), 0);  
								needsLoad = false;
							} else {
								ToastUtil.showToast(((KTError)error).description);
							}
							hideLoading();
							uploading = false;
						}
					});
					addRequestTag(requestId);
				}
			}).start();	
		} else {
			showList(toItems(contacts), 0);
		}
	}
		
	/**
	 * set data to UI
	 */
    private void showList(ArrayList<ListItem> items, int header) {
		ItemAdapter itemAdapter = new ItemAdapter(getContext(), listView, items);
		if (listView.getHeaderViewsCount() <= 0) {
			listView.addHeaderView(searchHeader, null, false);
		} else {
			searchHeader.setVisibility(View.VISIBLE);
		}
		listView.setAdapter(itemAdapter);
    }
	
	/**
	 * True shows the tip with its prompt text. False hides it and swaps its text to the cancel
	 * string.
	 */
	private void setEmptyTipVisible(final boolean visiable) {
		final Context c = getContext();
		TextView findFrdView = (TextView)getView().findViewById(ResourceIds.findFriendTip);
		if (findFrdView != null) {
			if (visiable) {
				findFrdView.setText(c.getString(StringIds.findFriendTip));
				findFrdView.setVisibility(View.VISIBLE);
			} else {
				findFrdView.setText(c.getString(StringIds.cancel));
				findFrdView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Uses the default-locale Collator for a language-aware name order. Every entry is cast to
	 * AddressBookUser.
	 */
	private void sortByName(ArrayList<BaseEntry> objects) {
		final Collator myCollator = Collator.getInstance();
		Collections.sort(objects, new Comparator<Object>() {
			@Override
			public int compare(Object o1, Object o2) {
				return myCollator.compare(((AddressBookUser) o1).name, ((AddressBookUser) o2).name);
			}
		});
	}

	/**
	 * Both loops run backwards so removals do not shift indexes still to be visited. When numbers
	 * match, a relation of 1 drops the entry from both lists; otherwise the local row is dropped
	 * and the server entry takes the local name. Example: local [A:111, B:222] and server [X:111,
	 * relation 0] become [A:111 (server entry), B:222].
	 */
	private ArrayList<BaseEntry> mergeContacts(ArrayList<BaseEntry> contactsFromNetwork) {
		ArrayList<BaseEntry> bothExists = new ArrayList<BaseEntry>(); //出现在网络和通讯录里	
		for (int i = contacts.size() - 1; i >= 0; i --) {
			AddressBookUser aContact = (AddressBookUser) contacts.get(i);
			for (int j = contactsFromNetwork.size() - 1; j >= 0; j--) {
				AddressBookUser netContact = (AddressBookUser) contactsFromNetwork.get(j);
				// Every server entry is marked with payloadType 1, whether or not it matches a
				// local number.
				netContact.payloadType = 1;
				if (aContact.phoneNumber.equals(netContact.phoneNumber)) { //MSISDN都相同
					if (netContact.relation == 1) { //If holy friends
						contacts.remove(i);
						contactsFromNetwork.remove(j);
					} else {
						contacts.remove(i);
						netContact.name = aContact.name;
						contactsFromNetwork.set(j, netContact);
					}
				}
			}
		}
		// Server entries are sorted first, and the remaining local-only entries follow them in
		// their existing order.
		sortByName(contactsFromNetwork);
				
		for (int i = 0; i < contacts.size(); i ++) {
			contactsFromNetwork.add(contacts.get(i));	
		}
		contacts = contactsFromNetwork;
		return contactsFromNetwork;
	}
	
	/**
	 * 过滤朋友列表，name和phonenumber含有查询的字符的会被保留
     * @param filterStr
     */
    private void filterContacts(String filterStr)
    {
       // With no contacts, searchResults is left as it was, possibly null.
       if (contacts == null || contacts.size() == 0) {
    	   return;
       }
       if (searchResults != null) {
    	   searchResults.clear();
       }
       // The copy is trimmed in place; i is stepped back after each removal so the entry that
       // shifts into that slot is checked too.
       searchResults = (ArrayList<BaseEntry>)(contacts.clone());
       for(int i =0; i < searchResults.size(); i++)
        {
    	   String name = ((AddressBookUser)(searchResults.get(i))).name;
    	   String phonenumber = ((AddressBookUser)(searchResults.get(i))).phoneNumber;

            if (this.matchesSearch(name,filterStr) || phonenumber.contains(filterStr)) {
              continue;
            } else {
            	searchResults.remove(i);
            	i --;
            }
        }
    }
    
    /**
     * Compares the query character by character, ignoring case, against the string from
     * StringUtils.getInitials, or the name when that returns null. A prefix of it matches. On the
     * first mismatch, or when the query is longer, the result falls back to a case-insensitive
     * substring test on the whole name. Example: "ZS" matches "z"; "zsan" is tested against the
     * name. An empty query always matches.
     */
    private boolean matchesSearch(String name, String letters) {
	    String headKeyword = StringUtils.getInitials(name); /* 加入名字头字母即可搜索到中文名*/   
	    if (headKeyword == null) {
	    	headKeyword = name;
	    }
	    /*取短字符的长度，防止越界*/
	    int letterCount = headKeyword.length() > letters.length() ? letters.length() : headKeyword.length();
	    boolean ismatching = true;
	    for (int j = 0; j < letterCount; j ++) {
	    	if (("" + headKeyword.charAt(j)).equalsIgnoreCase("" + letters.charAt(j)) && (letters.length() <= headKeyword.length())) {
	    		continue;
	    	} else {
	    		ismatching = name.toUpperCase(Locale.ENGLISH).contains(letters.toUpperCase(Locale.ENGLISH));
	    		break;
	    	}
	    }
	    return ismatching;
    }
	
	/**
	 * A null list gives an empty result. Each entry is wrapped as an AddressBookItem with this
	 * page as its action listener.
	 */
	private ArrayList<ListItem> toItems(ArrayList<BaseEntry> items) {
		int len = items == null ? 0 : items.size();
		ArrayList<ListItem> lists = new ArrayList<ListItem>();
		for (int i = 0; i < len; i++) {
			lists.add(new AddressBookItem(this, (AddressBookUser)items.get(i), true));
		}
		return lists;
	}
	
	/**
	 * An empty list leaves the current rows unchanged. It reuses the adapter already on listView,
	 * so showList must have run first.
	 */
	private void refreshAdapter(ArrayList<ListItem> items) {
		if (items.size() == 0) {
			return;
		}
		ItemAdapter adapter = ItemAdapter.from(listView);
		adapter.clearItems();
		adapter.addItems(items);
		adapter.refresh();
	}
	
	private void setupViews() {
		bindListView();
		reloadContacts();
	}
	
	private void reloadContacts() {
		fetchRecommendations();
	}	
}
