/*
 * Hosts the app's main screen. A bottom navigation bar switches among five tab fragments that are
 * kept alive by tag, and the action bar is reshaped for each tab into a search bar, a top tab bar
 * or a plain titled toolbar. It also drives a photo search flow: a camera shot or a picked image
 * is cropped, then handed with its original to an image search screen, with photoUri and photoPath
 * carried across activity results and recreation. On start it initialises session, data and update
 * services and logs into chat, fetching a chat signature from the server when none is stored. Otto
 * bus events and a local broadcast update the message badge, the profile completion prompt and a
 * chat status tip.
 */
package com.bralevex.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.nguyenhoanglam.imagepicker.model.Image;
import com.theartofdev.edmodo.cropper.CropImage;
import com.bralevex.app.database.UserDataProvider;
import com.bralevex.app.homepage.DiscoverFragment;
import com.bralevex.app.homepage.HomePageFragment;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.log.Logger;
import com.bralevex.app.message.ContactCache;
import com.bralevex.app.message.ConversationFragment;
import com.bralevex.app.message.model2.CounterWrapper;
import com.bralevex.app.order_v2.CreateOrderActivity;
import com.bralevex.app.order_v2.OrderListFragment;
import com.bralevex.app.order_v2.OrderListFragment2;
import com.bralevex.app.profile.PersonalInfoActivity;
import com.bralevex.app.profile.ProfileFragment;
import com.bralevex.app.profile.UpdateService;
import com.bralevex.app.search.ImageSearchActivity;
import com.bralevex.app.search.ImageSearchHistoryActivity;
import com.bralevex.app.search.TextSearchActivity;
import com.bralevex.app.session.AccountSession;
import com.bralevex.app.utils.AppDirectories;
import com.bralevex.app.utils.BadgeManager;
import com.bralevex.app.utils.BlurHelper;
import com.bralevex.app.utils.BusType;
import com.bralevex.app.utils.ImageUtils;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.chat.ChatUser;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.chat.ChatLoginCallback;
import com.bralevex.chat.ChatManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import eightbitlab.com.blurview.BlurView;

import java.io.File;
import java.util.ArrayList;

/**
 * Registers itself as the bottom bar's selection listener in initViews.
 */
public class MainActivity extends BaseActivity implements BottomNavigationView.OnNavigationItemSelectedListener {

    public static final String TAG = "MainActivity";

    private View toolbarContentView;
    private View searchBarView;
    private View topTabBarView;
    private Toolbar toolbar;
    private TextView tipView;
    private TextView messageCountView;
    private TextView titleView2;

    /**
     * Callback for the chat logins started by loginChatIfNeeded and loginChat. On error code 70001
     * it clears the stored signature and calls loginChatIfNeeded again, which then finds the
     * signature empty and requests a new one from the server. Other errors are only logged. A
     * successful login hides the chat status tip.
     */
    private ChatLoginCallback timLoginListener = new ChatLoginCallback() {
        @Override
        public void onError(int code, String desc) {
            Logger.common("tim login failed, code = " + code + ", desc = " + desc);
            if (code == 70001) {
                AccountSession.INSTANCE.setUserSig("");
                loginChatIfNeeded();
            }
        }

        @Override
        public void onSuccess() {
            hideTipView();
        }
    };
    /**
     * Path and content Uri of the photo being prepared for search. They are set when the camera is
     * launched or an image is picked, read when the crop result arrives, and saved in
     * onSaveInstanceState so they survive the activity being recreated while the camera or cropper
     * is in front.
     */
    private String photoPath;
    private Uri photoUri;

    /**
     * Read from the EXTRA_UPDATE_USER_INFO intent extra, true when absent.
     */
    private boolean updateUserInfo = true;
    /**
     * Tag of the fragment now shown. It is null until the first switchTab call, after which
     * switchTab uses it to find the fragment to hide.
     */
    private String currentTab;
    /**
     * Filters taken from the crop result's search_filters extra and forwarded to the image search.
     */
    private Bundle searchFilters;

    /**
     * Local broadcast receiver, registered at the end of initViews, that shows the chat status tip
     * when action_chat_server_kicked arrives while this activity exists.
     */
    private BroadcastReceiver chatKickedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_chat_server_kicked".equals(intent.getAction())) {
                showTipView(getString(R.string.chat_server_kicked));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the photo state before anything else, so a camera or crop result delivered
        // after recreation finds photoUri and photoPath set.
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("photo_uri");
            photoPath = savedInstanceState.getString("photo_path");
        }
        // initViews must run before loginChatIfNeeded, because the login callback and the kicked
        // receiver write to tipView, which initViews assigns.
        setContentView(R.layout.activity_main);
        initUserDataProvider();
        readIntentExtras();
        initViews();
        refreshBadges();
        initSession();
        initMessageData();
        startUpdateCheck();
        loginChatIfNeeded();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photo_uri", photoUri);
        outState.putString("photo_path", photoPath);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the two bus registrations made in initViews.
        BusType.DEFAULT.getBus().unregister(this);
        BusType.MESSAGE.getBus().unregister(this);
        // Pairs with the registration at the end of initViews.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(chatKickedReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 is the one passed to ImageUtils.captureImage in launchCamera. The camera
        // has written to photoUri, so the file is registered with the media scanner and then sent
        // to the cropper.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 0:
                    photoPath = ImageUtils.scanMediaFile(this, photoUri.getLastPathSegment());
                    ImageUtils.cropImage(this, photoUri);
                    break;
                // Only the first image in the ImagePickerImages list is used. Its path is turned
                // into a file Uri that becomes both the crop input and the original sent to the
                // search.
                case 100:
                    ArrayList<Image> images = data.getParcelableArrayListExtra("ImagePickerImages");
                    Image image = images.get(0);
                    photoPath = image.getPath();
                    photoUri = ImageUtils.getFileUri(this, new File(photoPath));
                    ImageUtils.cropImage(this, photoUri);
                    break;
                // The cropped Uri goes to the search as the search image, while photoUri and
                // photoPath from the earlier step go as the original.
                case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                    CropImage.ActivityResult result = CropImage.getActivityResult(data);
                    searchFilters = data.getBundleExtra("search_filters");
                    startImageSearch(result.getUri(), photoUri, photoPath, searchFilters);
                    break;
            }
        } else {
            switch (requestCode) {
                case 0:
                    // For a cancelled or failed camera shot, the file the camera was pointed at is
                    // deleted from the app image directory, matched by the last segment of
                    // photoUri.
                    File photoFile = new File(AppDirectories.imageDir, photoUri.getLastPathSegment());
                    if (photoFile.exists()) {
                        photoFile.delete();
                    }
                    break;
                // Leaving the personal info screen without an OK result re-shows the
                // non-cancelable prompt while any required field is empty. Name, company and phone
                // are always required, and salesman mail is also required when the role is 0.
                // Example: role 0 with every field filled except salesman mail still shows the
                // prompt again.
                case RC_PERSONAL_INFO:
                    if (TextUtils.isEmpty(AccountSession.INSTANCE.getName())
                            || TextUtils.isEmpty(AccountSession.INSTANCE.getCompany())
                            || TextUtils.isEmpty(AccountSession.INSTANCE.getPhone())
                            || AccountSession.INSTANCE.getRole() == 0 && TextUtils.isEmpty(AccountSession.INSTANCE.getSalesmanMail())) {
                        showCompleteUserInfoDialog(null);
                    }
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result arrays are empty when the request is interrupted
        if (requestCode == 0 && grantResults.length >= 2) {
            // Request code 0 comes from launchCamera, which asks for CAMERA and then
            // WRITE_EXTERNAL_STORAGE, so indexes 0 and 1 match those two. Both must be granted
            // before the camera opens, and the toast names the first one that was denied.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    AppDirectories.INSTANCE.ensureDirectories();
                    photoUri = ImageUtils.captureImage(this, 0);
                } else {
                    Toast.makeText(this, R.string.external_storage_permission_not_granted, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, R.string.camera_permission_not_granted, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Each case first reshapes the toolbar and then shows the tab. The message and order tabs
        // are still shown without an account, but they also prompt the user to log in. Returning
        // true marks the item as selected in the bar.
        switch (item.getItemId()) {
            case R.id.tab_bar_home_page:
                updateToolbarForTab(true, item.getItemId());
                switchTab("home_page");
                return true;
            case R.id.tab_bar_discover:
                updateToolbarForTab(true, item.getItemId());
                switchTab("discover");
                return true;
            case R.id.tab_bar_message:
                updateToolbarForTab(false, item.getItemId());
                switchTab("message");
                if (!AccountSession.INSTANCE.hasAccount()) {
                    showLoginRequiredDialog();
                }
                return true;
            case R.id.tab_bar_order:
                updateToolbarForTab(true, item.getItemId());
                switchTab("order");
                if (!AccountSession.INSTANCE.hasAccount()) {
                    showLoginRequiredDialog();
                }
                return true;
            case R.id.tab_bar_profile:
                updateToolbarForTab(false, item.getItemId());
                switchTab("profile");
                return true;
            default:
                return false;
        }
    }
    
    /**
     * Otto calls this for each posted AccountSession.ProfileCompletionTask, and onActivityResult
     * calls it directly with null; the argument is not read. The dialog cannot be cancelled, so
     * its only exit is the personal info screen.
     */
    @Subscribe
    public void showCompleteUserInfoDialog(AccountSession.ProfileCompletionTask task) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.tip)
                .setMessage(R.string.complete_user_info_tip)
                .setCancelable(false)
                .setPositiveButton(R.string.alert_confirm, (d, w) -> onPersonalInfoConfirmed(d, w))
                .show();
    }

    /**
     * Opens the personal info screen with the salesman setting shown. It uses RC_PERSONAL_INFO so
     * the result returns to the completeness check in onActivityResult.
     */
    private void onPersonalInfoConfirmed(DialogInterface dialog, int which) {
        Intent intent = new Intent(this, PersonalInfoActivity.class);
        intent.putExtra("show_salesman_setting", true);
        startActivityForResult(intent, RC_PERSONAL_INFO);
    }
    /**
     * Otto subscriber: each CounterWrapper posted on a bus this activity is registered on updates
     * the badge on the bottom bar.
     */
    @Subscribe
    public void updateUnreadMessageCount(CounterWrapper counter) {
        setBadgeCount(messageCountView, counter.count);
    }

    private void readIntentExtras() {
        updateUserInfo = getIntent().getBooleanExtra(EXTRA_UPDATE_USER_INFO, true);
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.BLACK);
        // The same inset is reapplied by updateToolbarForTab whenever the search bar is shown.
        int size = getResources().getDimensionPixelSize(R.dimen.search_bar_content_inset);
        toolbar.setContentInsetsAbsolute(size, size);

        setSupportActionBar(toolbar);

        titleView2 = (TextView) findViewById(R.id.title);
        titleView2.setText(getString(R.string.app_name));
        // Aligns the title text with the toolbar's start inset set above.
        titleView2.setPadding(toolbar.getContentInsetStart(), 0, 0, 0);

        // Both custom views are inflated once and later swapped into the action bar by
        // updateToolbarForTab; the search bar is the initial one.
        searchBarView = getLayoutInflater().inflate(R.layout.layout_search_bar, null);
        topTabBarView = getLayoutInflater().inflate(R.layout.layout_top_tab_bar, null);
        toolbarContentView = findViewById(R.id.toolbar_content_view);

        Toolbar topTabBarToolbar = (Toolbar) topTabBarView.findViewById(R.id.top_tab_bar_toolbar);
        // Only role 1 gets the create order menu on the top tab bar's toolbar.
        if (AccountSession.INSTANCE.getRole() == 1) {
            topTabBarToolbar.inflateMenu(R.menu.menu_order_list_seller);
            topTabBarToolbar.setOnMenuItemClickListener(item -> onCreateOrderSelected(item));
        }

        getSupportActionBar().setCustomView(searchBarView);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        BottomNavigationView tabBar = (BottomNavigationView) findViewById(R.id.tab_bar);
        tabBar.setOnNavigationItemSelectedListener(this);

        setupMessageBadge(tabBar);

        tipView = (TextView) findViewById(R.id.tip_view);
        tipView.setOnClickListener(view -> onTipClicked(view));

        // The kicked flag is stored in the default preferences, so the tip stays across restarts
        // until onTipClicked clears it.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("chat_server_kicked", false)) {
            showTipView(getString(R.string.chat_server_kicked));
        } else {
            hideTipView();
        }

        // A positive EXTRA_INIT_TAB value is used as a menu item id, while 0 or an absent extra
        // selects the home page. setSelectedItemId notifies onNavigationItemSelected, which is
        // where the first tab fragment is added and the toolbar is shaped.
        int tab = getIntent().getIntExtra(EXTRA_INIT_TAB, 0);
        if (tab <= 0) {
            tabBar.setSelectedItemId(R.id.tab_bar_home_page);
        } else {
            tabBar.setSelectedItemId(tab);
        }

        BlurView blurView = (BlurView) findViewById(R.id.blurView);
        BlurHelper.applyBlur(this, blurView);

        // The subscribers on these buses are showCompleteUserInfoDialog and
        // updateUnreadMessageCount.
        BusType.DEFAULT.getBus().register(this);
        BusType.MESSAGE.getBus().register(this);

        // Register connection status monitor
        IntentFilter imConnectionStatus = new IntentFilter();
        imConnectionStatus.addAction("action_chat_server_kicked");
        LocalBroadcastManager.getInstance(this).registerReceiver(chatKickedReceiver, imConnectionStatus);
    }

    /**
     * Clears the kicked flag first, because loginChatIfNeeded does nothing while the flag is set.
     */
    private void onTipClicked(View view) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("chat_server_kicked", false);
        editor.commit();
        loginChatIfNeeded();
    }
    
    private void refreshBadges() {
        BadgeManager.INSTANCE.requestRefresh();
    }

    /**
     * Tab fragments are looked up by tag and hidden rather than removed, so each keeps its state
     * once created. Example: going from home_page to order hides the home fragment, then adds the
     * order fragment on the first visit and shows it on later visits. Selecting the current tab
     * commits an empty transaction and changes nothing.
     */
    private void switchTab(String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (currentTab != null) {
            if (currentTab.equals(tag)) {
                transaction.commit();
                return;
            } else {
                Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(currentTab);
                if (currentFragment != null) {
                    transaction.hide(currentFragment);
                    currentFragment.setUserVisibleHint(false);
                }
            }
        }

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            fragment = createTabFragment(tag);
            if (fragment != null) {
                transaction.add(R.id.fragment_container, fragment, tag);
            }
        } else {
            transaction.show(fragment);
        }

        transaction.commit();
        // The visibility hints mark which fragment is active: false for the one hidden above, true
        // for the one now shown.
        fragment.setUserVisibleHint(true);
        currentTab = tag;
    }

    /**
     * Maps a tab tag to a new fragment; an unknown or empty tag gives null.
     */
    private Fragment createTabFragment(String tag) {
        if (!TextUtils.isEmpty(tag)) {
            if (tag.equals("home_page")) {
                return new HomePageFragment();
            } else if (tag.equals("discover")) {
                return new DiscoverFragment();
            } else if (tag.equals("message")) {
                return new ConversationFragment();
            } else if (tag.equals("order")) {
                Fragment ret;
                // The order list variant depends on the session's hasFirstTwoStepsPermission, and
                // both variants receive the same padding arguments.
                if (AccountSession.INSTANCE.hasFirstTwoStepsPermission()) {
                    ret = new OrderListFragment2();
                } else {
                    ret = new OrderListFragment();
                }

                Bundle args = new Bundle();
                args.putInt("top_padding", getResources()
                        .getDimensionPixelSize(R.dimen.order_list_tab_bar_top_padding));
                args.putInt("list_view_header_height", getResources()
                        .getDimensionPixelSize(R.dimen.activity_vertical_margin));
                ret.setArguments(args);
                return ret;
            } else if (tag.equals("profile")) {
                return new ProfileFragment();
            }
        }
        return null;
    }

    private void initSession() {
        AccountSession.INSTANCE.init();
    }

    private void initUserDataProvider() {
        // Calls the provider's init method through the content resolver, first among the setup
        // steps in onCreate.
        getContentResolver().call(UserDataProvider.CONTENT_URI, "init", null, null);
    }

    private void initMessageData() {
        ContactCache.INSTANCE.syncAccounts();
    }
    
    private void startUpdateCheck() {
        // Asks UpdateService to check for a new version through its check_new_version action.
        Intent checkNewVersionIntent = new Intent(this, UpdateService.class);
        checkNewVersionIntent.setAction("check_new_version");
        startService(checkNewVersionIntent);
    }

    public void onCameraIconClicked(View view) {
        // Photo search needs an account; without one, the login prompt is shown instead.
        if (AccountSession.INSTANCE.hasAccount()) {
            choosePhotoSource();
        } else {
            showLoginRequiredDialog();
        }
    }
    
    public void searchByText(View view) {
        // Text search does not open while the order tab is shown.
        if (!currentTab.equals("order")) {
            startActivity(new Intent(this, TextSearchActivity.class));
        }
    }
    
    /**
     * The TabLayout lives in topTabBarView, which sits in the action bar only while the order tab
     * is selected.
     */
    public TabLayout getTopTabBar() {
        return (TabLayout) topTabBarView.findViewById(R.id.top_tab_bar);
    }

    private void choosePhotoSource() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.choose_photo_source)
                .setItems(R.array.photo_source, (d, w) -> onPhotoSourceSelected(d, w))
                .show();
    }

    private void onPhotoSourceSelected(DialogInterface dialog, int which) {
        // which is the index in R.array.photo_source: 0 opens the camera, 1 the image picker and 2
        // the search history. Other values do nothing.
        switch (which) {
            case 0:
                launchCamera();
                break;
            case 1:
                ImageUtils.openImagePicker(this);
                break;
            case 2:
                startActivity(new Intent(this, ImageSearchHistoryActivity.class));
                break;
            default:
                break;
        }
    }
    
    private void launchCamera() {
        // The camera needs both camera and storage permission. When either is missing, both are
        // requested with code 0 and the capture continues in onRequestPermissionsResult. The Uri
        // returned by captureImage is kept in photoUri for the result handling.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            AppDirectories.INSTANCE.ensureDirectories();
            photoUri = ImageUtils.captureImage(this, 0);
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
    }
    
    private void updateToolbarForTab(boolean overlay, int itemId) {
        // With overlay on, the toolbar is transparent (color 0) and shows a custom view. The order
        // tab gets the top tab bar with zero insets and a wrapped height, and other tabs get the
        // search bar with its inset and a fixed height.
        if (overlay) {
            toolbar.setBackgroundColor(0);
            toolbarContentView.setVisibility(View.GONE);
            if (itemId == R.id.tab_bar_order) {
                toolbar.setContentInsetsAbsolute(0, 0);
                toolbar.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                getSupportActionBar().setCustomView(topTabBarView);
            } else {
                int size = getResources().getDimensionPixelSize(R.dimen.search_bar_content_inset);
                toolbar.setContentInsetsAbsolute(size, size);
                toolbar.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.search_bar_size);
                getSupportActionBar().setCustomView(searchBarView);
            }
            getSupportActionBar().setDisplayShowCustomEnabled(true);
        } else {
            // With overlay off, the toolbar is white and as tall as the tool bar size plus the
            // shadow size. The custom view is hidden and the title text is chosen by tab.
            toolbar.setBackgroundColor(Color.WHITE);
            toolbar.getLayoutParams().height = getResources()
                    .getDimensionPixelSize(R.dimen.tool_bar_size) + getResources()
                    .getDimensionPixelSize(R.dimen.tool_bar_shadow_size);
            toolbarContentView.setVisibility(View.VISIBLE);
            getSupportActionBar().setDisplayShowCustomEnabled(false);
            if (itemId == R.id.tab_bar_message) {
                titleView2.setText(R.string.message);
            } else if (itemId == R.id.tab_bar_order) {
                titleView2.setText(R.string.order);
            } else {
                titleView2.setText(R.string.app_name);
            }
        }
    }
    
    private void startImageSearch(Uri searchImageUri, Uri originalImageUri, String originalImagePath, Bundle filters) {
        // The cropped image is what gets searched; the original Uri and path are sent alongside
        // it.
        Intent intent = new Intent(this, ImageSearchActivity.class);
        intent.putExtra("search_image_uri", searchImageUri);
        intent.putExtra("original_image_uri", originalImageUri);
        intent.putExtra("original_image_path", originalImagePath);
        intent.putExtra("filters", filters);
        startActivity(intent);
    }

    private void setupMessageBadge(BottomNavigationView tabBarView) {
        // Puts a badge layout inside the bottom bar item view at index 2 of the menu view.
        // messageCountView is kept even if that item is missing, and setBadgeCount then updates a
        // view that is not attached.
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) tabBarView.getChildAt(0);
        BottomNavigationItemView itemView = (BottomNavigationItemView) menuView.getChildAt(2);
        View messageIconView = LayoutInflater.from(this).inflate(R.layout.view_badge, null);
        messageCountView = (TextView) messageIconView.findViewById(R.id.tv_msg_count);
        if (itemView != null) {
            itemView.addView(messageIconView);
        }
    }

    private void setBadgeCount(TextView badgeView, int count) {
        if (badgeView != null) {
            // Hides the badge at zero or below, shows the number from 1 to 99, and shows an
            // ellipsis from 100 up. Example: 7 shows 7, 150 shows the ellipsis and -1 hides the
            // badge.
            if (count <= 0) {
                badgeView.setVisibility(View.GONE);
            } else if (count < 100) {
                badgeView.setText(String.valueOf(count));
                badgeView.setVisibility(View.VISIBLE);
            } else {
                badgeView.setText("\u2026");
                badgeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showLoginRequiredDialog() {
        // Non-cancelable. Yes calls VenusApp's logout and no just dismisses the dialog.
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(R.string.need_login)
                .setNegativeButton(R.string.alert_no, null)
                .setPositiveButton(R.string.alert_yes, (d, w) -> onLoginRequiredConfirmed(d, w))
                .show();
    }

    private static void onLoginRequiredConfirmed(DialogInterface dialog, int which) {
        VenusApp.getInstance().logout();
    }

    private void loginChatIfNeeded() {
        // Runs only with an account and while the kicked flag is clear. A stored signature goes
        // straight to loginChat. Otherwise the chat user is fetched from the server, and only an
        // imported user has its signature stored and is logged in with the server's uid. A failed
        // or unsuccessful response is only logged, so chat stays logged out until the next call.
        if (AccountSession.INSTANCE.hasAccount()
                && !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("chat_server_kicked", false)
                && !"tencent".equals("dev")) {
            String userSig = AccountSession.INSTANCE.getUserSig();
            if (TextUtils.isEmpty(userSig)) {
                ApiClient.INSTANCE.getChatApi().getChatUser().enqueue(new Callback<BaseResponse<ChatUser>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<ChatUser>> call, Response<BaseResponse<ChatUser>> response) {
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                            ChatUser chatUser = response.body().value;
                            if (chatUser.imported) {
                                AccountSession.INSTANCE.setUserSig(chatUser.usersig);
                                ChatManager.INSTANCE.login(chatUser.uid, chatUser.usersig, timLoginListener);
                            }
                        } else {
                            Logger.common(LogFormatter.responseToString(response));
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<ChatUser>> call, Throwable t) {
                        t.printStackTrace();
                        Logger.common(LogFormatter.stackTraceToString(t));
                    }
                });
            } else {
                loginChat(userSig);
            }
        }
    }

    private void loginChat(String userSig) {
        long loginUserId = ChatManager.INSTANCE.getLoginUserId();
        long currentUserId = AccountSession.INSTANCE.getUid();
        // Logs in only when the chat manager's current user differs from the session uid, so
        // repeated calls do not log the same user in again.
        if (loginUserId != currentUserId) {
            ChatManager.INSTANCE.login(currentUserId, userSig, timLoginListener);
        }
    }
    
    /**
     * Handles the seller's top tab bar menu. The create action opens CreateOrderActivity, and
     * other items are reported as not handled.
     */
    private boolean onCreateOrderSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case R.id.action_create:
                startActivity(new Intent(this, CreateOrderActivity.class));
                ret = true;
                break;
        }
        return ret;
    }

    private void showTipView(String error) {
        tipView.setText(error);
        tipView.setVisibility(View.VISIBLE);
    }

    private void hideTipView() {
        tipView.setVisibility(View.GONE);
    }

    /**
     * Extras read from the launching intent in readIntentExtras and initViews.
     */
    private static final String EXTRA_UPDATE_USER_INFO = "update_user_info";
    private static final String EXTRA_INIT_TAB = "init_tab";

    /**
     * Request code for the personal info screen, checked in the non-OK branch of onActivityResult.
     */
    private static final int RC_PERSONAL_INFO = 1;
}
