/*
 * Shows the signed-in account's profile, read from AccountSession, and lets the user edit it.
 * Gender, birthday, region and avatar are sent to the user API from this screen. For these, the
 * session and the on-screen text change only after the server reports success. Name, company,
 * email and phone are handed to ChangeUserInfoActivity instead. The avatar flow runs pickAvatar,
 * the camera permission request, the image chooser, the cropper and then uploadAvatar, with
 * onActivityResult linking the steps. Region names are resolved from bundled JSON assets on one
 * background thread and posted back to the UI thread.
 */
package com.bralevex.app.profile;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.RequestBody;

import com.facebook.drawee.view.SimpleDraweeView;
import com.theartofdev.edmodo.cropper.CropImage;
import com.bralevex.app.R;
import com.bralevex.app.log.LogFormatter;
import com.bralevex.app.log.Logger;
import com.bralevex.app.session.AccountSession;
import com.bralevex.app.utils.ImageUtils;
import com.bralevex.app.webservice.ApiClient;
import com.bralevex.app.webservice.BaseResponse;
import com.bralevex.app.webservice.user.AvatarResponseValue;
import com.bralevex.app.webservice.user.ProfileUpdateBody;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.LoadingDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalInfoActivity extends BaseActivity {
    public static final String TAG = "PersonalInfoActivity";

    private SimpleDraweeView mAvatarView;
    private TextView mNameView;
    private TextView mPhoneView;
    private TextView mEmailView;
    private TextView mGenderView;
    private TextView mBirthdayView;
    private TextView mCompanyView;
    private TextView mRegionView;
    private TextView mSalesmanView;

    private LoadingDialog mLoadingDialog;
    private Uri mTempAvatarUri;
    /**
     * Read once from the "show_salesman_setting" intent extra, which defaults to false. initViews
     * checks it against the role to decide whether the salesman row exists, and showUserInfo
     * checks it again before writing to that row.
     */
    private boolean mShowSalesmanSetting;

    /**
     * Runs queued tasks one at a time, in submission order. In this class only resolveRegion is
     * submitted, once from initViews. onDestroy calls shutdown, which lets a running lookup finish
     * but refuses new tasks.
     */
    private ExecutorService mThreadPool = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_info);
        initViews();
    }

    private void initViews() {
        // Pressing this arrow arrives in onOptionsItemSelected as android.R.id.home, which
        // finishes the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // 返回键

        // One dialog is shared by every request below. Each request shows it before enqueueing and
        // dismisses it in every callback branch, so no request leaves it on screen.
        mLoadingDialog = LoadingDialog.createLoadingDialog(this);
        mLoadingDialog.setMessage(getString(R.string.wait_for_a_moment));

        mAvatarView = findViewById(R.id.avatar);
        mNameView = findViewById(R.id.name);
        mPhoneView = findViewById(R.id.phone_number);
        mEmailView = findViewById(R.id.email);
        mGenderView = findViewById(R.id.gender);
        mBirthdayView = findViewById(R.id.birthday);
        mCompanyView = findViewById(R.id.company);
        mRegionView = findViewById(R.id.region);
        // Starts the asset lookup early and disables the region view until showRegion fills it in.
        // showUserInfo never sets the region text, so this is the only place the region is drawn
        // on entry.
        loadRegionAsync(mRegionView);
        mShowSalesmanSetting = getIntent().getBooleanExtra("show_salesman_setting", false);
        // The salesman row exists only when the caller asked for it and the role is not 1.
        // Otherwise the whole container is hidden and mSalesmanView stays null.
        if (mShowSalesmanSetting && AccountSession.INSTANCE.getRole() != 1) {
            mSalesmanView = findViewById(R.id.salesman);
        } else {
            findViewById(R.id.salesman_container).setVisibility(View.GONE);
        }
        // The QR row is kept only for role 1. Because the salesman row needs a role other than 1,
        // the two rows are never visible together.
        if (AccountSession.INSTANCE.getRole() != 1) {
            findViewById(R.id.my_qrcode_container).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the fields from the session on every resume, not just the first. Any session
        // change made while another screen was in front therefore shows up on return.
        showUserInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mThreadPool.shutdown();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are dispatched by request code. A result code of 204 from any
        // request shows the crop error toast, and every other outcome is ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Chooser result from CropImage.startPickImageActivity. The picked URI is kept and
                // sent straight to the square cropper, whose own result comes back below.
                case 200: // picked image
                    mTempAvatarUri = CropImage.getPickImageResultUri(this, data);
                    ImageUtils.cropSquareImage(this, mTempAvatarUri);
                    break;
                // Final step of the avatar flow: the cropped file's URI is uploaded.
                case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE: // cropped image
                    uploadAvatar(CropImage.getActivityResult(data).getUri());
                    break;
                // Request code 2 matches the one used by selectRegion.
                case 2: // selected region
                    saveRegion((Region) data.getParcelableExtra("new_region"));
                    break;
            }
        } else if (resultCode == 204) { // crop error
            Toast.makeText(this, R.string.corp_photo_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0:
                // An empty grantResults array, as when the request is interrupted, counts as a
                // denial.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(PersonalInfoActivity.this, R.string.camera_permission_not_granted,
                            Toast.LENGTH_SHORT).show();
                }
                // The chooser opens whether or not the camera permission was granted; a denial
                // only adds the toast.
                CropImage.startPickImageActivity(PersonalInfoActivity.this);
                break;
        }
    }

    public void setAvatar(View view) {
        pickAvatar();
    }

    public void setName(View view) {
        Intent intent = new Intent(this, ChangeUserInfoActivity.class);
        intent.putExtra("title", getString(R.string.name));
        intent.putExtra("user_info_key", "name");
        intent.putExtra("user_info_value", AccountSession.INSTANCE.getName());
        startActivity(intent);
    }

    public void setGender(View view) {
        // The checked item is the stored gender used as an index into R.array.gender. The tapped
        // position goes on to onGenderSelected.
        new AlertDialog.Builder(this).setTitle(R.string.gender)
                .setSingleChoiceItems(R.array.gender, AccountSession.INSTANCE.getGender(),
                        (dialog, which) -> onGenderSelected(dialog, which)).show();
    }

    private void onGenderSelected(DialogInterface dialog, int which) {
        // Closes the choice dialog before the loading dialog appears, so the two never overlap.
        dialog.dismiss();

        mLoadingDialog.show();
        // The list position itself is the gender value sent and later stored. Reordering
        // R.array.gender therefore changes what each stored value means.
        RequestBody body = new ProfileUpdateBody().setGender(which).toRequestBody();
        ApiClient.INSTANCE.getUserApi().updateUserInfo(body)
                .enqueue(new Callback<BaseResponse>() {
                    // Retrofit delivers these callbacks on the Android main thread, which is why
                    // the views are touched directly here.
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        mLoadingDialog.dismiss();

                        // Failures take three paths: a non-2xx HTTP status here, a missing or
                        // unsuccessful body below, and a transport error in onFailure. Each of
                        // them toasts and logs, and none of them touches the session.
                        if (response.isSuccessful()) {
                            BaseResponse baseResponse = response.body();
                            if (baseResponse != null && baseResponse.isSuccessful()) {
                                // Same index that was sent. showUserInfo reads it back later as
                                // the array position to display.
                                AccountSession.INSTANCE.setGender(which);
                                mGenderView.setText(getResources().getTextArray(R.array.gender)[which]);
                            } else {
                                Toast.makeText(PersonalInfoActivity.this, R.string.operation_failed,
                                        Toast.LENGTH_SHORT).show();
                                Logger.common(LogFormatter.responseToString(response));
                            }
                        } else {
                            Toast.makeText(PersonalInfoActivity.this, R.string.operation_failed,
                                    Toast.LENGTH_SHORT).show();
                            Logger.common(LogFormatter.responseToString(response));
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        mLoadingDialog.dismiss();
                        Toast.makeText(PersonalInfoActivity.this, R.string.operation_failed,
                                Toast.LENGTH_SHORT).show();
                        Logger.common(LogFormatter.stackTraceToString(t));
                    }
                });
    }

    public void setBirthday(View view) {
        // The picker opens on today's date, not on the stored birthday.
        Calendar c = Calendar.getInstance();
        new DatePickerDialog(this, (view1, year, month, dayOfMonth) ->
                updateBirthday(view1, year, month, dayOfMonth),
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE)).show();
    }

    private void updateBirthday(DatePicker view, int year, int month, int dayOfMonth) {
        mLoadingDialog.show();

        // The deprecated Date constructor counts years from 1900 and months from 0, like the
        // picker's month. Picking 15 March 1990 gives year 1990, month 2 and Date(90, 2, 15),
        // which is local midnight of that day.
        Date date = new Date(year - 1900, month, dayOfMonth);
        RequestBody body = new ProfileUpdateBody().setBirthday(date.getTime()).toRequestBody();
        ApiClient.INSTANCE.getUserApi().updateUserInfo(body)
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        mLoadingDialog.dismiss();

                        if (response.isSuccessful()) {
                            BaseResponse baseResponse = response.body();
                            if (baseResponse != null && baseResponse.isSuccessful()) {
                                // Stores the same millisecond value that was sent, so the session
                                // matches the server.
                                AccountSession.INSTANCE.setBirthday(date.getTime());
                                mBirthdayView.setText(SimpleDateFormat.getDateInstance()
                                        .format(date));
                            } else {
                                Toast.makeText(PersonalInfoActivity.this, R.string.operation_failed,
                                        Toast.LENGTH_SHORT).show();
                                Logger.common(LogFormatter.responseToString(response));
                            }
                        } else {
                            Toast.makeText(PersonalInfoActivity.this, R.string.operation_failed,
                                    Toast.LENGTH_SHORT).show();
                            Logger.common(LogFormatter.responseToString(response));
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        mLoadingDialog.dismiss();
                        Toast.makeText(PersonalInfoActivity.this, R.string.operation_failed,
                                Toast.LENGTH_SHORT).show();
                        Logger.common(LogFormatter.stackTraceToString(t));
                    }
                });
    }

    public void setCompany(View view) {
        // No result is read back from ChangeUserInfoActivity here; the displayed value comes from
        // the session on the next onResume.
        Intent intent = new Intent(this, ChangeUserInfoActivity.class);
        intent.putExtra("title", getString(R.string.company));
        intent.putExtra("user_info_key", "company");
        intent.putExtra("user_info_value", AccountSession.INSTANCE.getCompany());
        startActivity(intent);
    }

    public void setEmail(View view) {
        Intent intent = new Intent(this, ChangeUserInfoActivity.class);
        intent.putExtra("title", getString(R.string.email));
        intent.putExtra("user_info_key", "email");
        intent.putExtra("user_info_value", AccountSession.INSTANCE.getEmail());
        // The input type tells the edit screen which keyboard to show; setName and setCompany pass
        // none.
        intent.putExtra("user_info_input_type", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        startActivity(intent);
    }

    public void setPhone(View view) {
        Intent intent = new Intent(this, ChangeUserInfoActivity.class);
        intent.putExtra("title", getString(R.string.mobile_phone_number));
        intent.putExtra("user_info_key", "phone");
        intent.putExtra("user_info_value", AccountSession.INSTANCE.getPhone());
        intent.putExtra("user_info_input_type", InputType.TYPE_CLASS_PHONE);
        startActivity(intent);
    }

    public void selectRegion(View view) {
        Intent intent = new Intent(PersonalInfoActivity.this, RegionSelectionActivity.class);
        // Started for a result under request code 2, which onActivityResult turns into saveRegion.
        startActivityForResult(intent, 2);
    }

    public void selectSalesman(View view) {
        Intent intent = new Intent(PersonalInfoActivity.this, SalesmanSelectionActivity.class);
        // Started without a result; the salesman text is refreshed from the session in onResume.
        startActivity(intent);
    }

    public void showMyQRCode(View view) {
        startActivity(new Intent(this, MyQRCodeActivity.class));
    }

    private void showUserInfo() {
        mAvatarView.setImageURI(AccountSession.INSTANCE.getAvatar());
        mNameView.setText(AccountSession.INSTANCE.getName());
        mPhoneView.setText(AccountSession.INSTANCE.getPhone());
        mEmailView.setText(AccountSession.INSTANCE.getEmail());

        int gender = AccountSession.INSTANCE.getGender();
        // Values of 2 or more are shown as entry 1. A stored gender of 3, for example, displays
        // R.array.gender[1].
        if (gender >= 2) {
            gender = 1;
        }
        mGenderView.setText(getResources().getTextArray(R.array.gender)[gender]);

        long birthday = AccountSession.INSTANCE.getBirthday();
        // A birthday of zero or less means none is set, and the layout's text is left in place.
        if (birthday > 0) {
            Date date = new Date(birthday);
            mBirthdayView.setText(SimpleDateFormat.getDateInstance().format(date));
        }

        mCompanyView.setText(AccountSession.INSTANCE.getCompany());

        // A user type of 0 implies a type other than 1, so mSalesmanView was bound in initViews
        // whenever this branch runs.
        if (mShowSalesmanSetting && AccountSession.INSTANCE.getRole() == 0) {
            // Only role 0 gets the salesman mail filled in, although the row can also be visible
            // for other roles that are not 1.
            mSalesmanView.setText(AccountSession.INSTANCE.getSalesmanMail());
        }
    }

    private void pickAvatar() {
        // With the camera permission already held, the chooser opens at once. Otherwise the
        // request uses code 0, and onRequestPermissionsResult opens the chooser afterwards.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            CropImage.startPickImageActivity(this);
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    0);
        }
    }

    private void saveRegion(Region region) {
        mLoadingDialog.show();

        ProfileUpdateBody body = new ProfileUpdateBody();
        // The picked Region supplies only the three codes; the country is set separately.
        body.setCountry("86") // 目前固定只有中国
                .setProvince(region.provinceCode)
                .setCity(region.cityCode)
                .setCounty(region.countyCode);
        ApiClient.INSTANCE.getUserApi().updateUserInfo(body.toRequestBody())
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        mLoadingDialog.dismiss();

                        if (response.isSuccessful()) {
                            BaseResponse baseResponse = response.body();
                            if (baseResponse != null && baseResponse.isSuccessful()) {
                                // Mirrors exactly the values that were sent, so the session and
                                // server agree after a success.
                                AccountSession.INSTANCE.setCountry("86"); // 目前固定只有中国
                                AccountSession.INSTANCE.setProvince(region.provinceCode);
                                AccountSession.INSTANCE.setCity(region.cityCode);
                                AccountSession.INSTANCE.setCounty(region.countyCode);
                                // Uses the picked Region's text, which already carries names;
                                // nothing is looked up again.
                                mRegionView.setText(region.toString());
                            } else {
                                Toast.makeText(PersonalInfoActivity.this,
                                        R.string.operation_failed,
                                        Toast.LENGTH_SHORT).show();
                                Logger.common(LogFormatter.responseToString(response));
                            }
                        } else {
                            Toast.makeText(PersonalInfoActivity.this,
                                    R.string.operation_failed,
                                    Toast.LENGTH_SHORT).show();
                            Logger.common(LogFormatter.responseToString(response));
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        mLoadingDialog.dismiss();
                        Toast.makeText(PersonalInfoActivity.this,
                                R.string.operation_failed,
                                Toast.LENGTH_SHORT).show();
                        Logger.common(LogFormatter.stackTraceToString(t));
                    }
                });
    }

    private void uploadAvatar(Uri uri) {
        mLoadingDialog.show();

        // The cropped file is sent by its filesystem path and labelled as JPEG, whatever format
        // the cropper wrote.
        ApiClient.INSTANCE.getUserApi().uploadAvatar(ImageUtils.createUploadPart(uri.getPath(),
                "image/jpeg"))
                .enqueue(new Callback<BaseResponse<AvatarResponseValue>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<AvatarResponseValue>> call,
                                  Response<BaseResponse<AvatarResponseValue>> response) {
                        mLoadingDialog.dismiss();
                        if (response.isSuccessful()) {
                            BaseResponse<AvatarResponseValue> result = response.body();
                            if (result != null && result.isSuccessful()) {
                                // The avatar address returned by the server replaces the session
                                // value. The view then reloads from the session rather than from
                                // the local cropped file.
                                AccountSession.INSTANCE.setAvatar(result.value.avatar);
                                mAvatarView.setImageURI(AccountSession.INSTANCE.getAvatar());
                            } else {
                                Toast.makeText(PersonalInfoActivity.this,
                                        R.string.operation_failed,
                                        Toast.LENGTH_SHORT).show();
                                Logger.common(LogFormatter.responseToString(response));
                            }
                        } else {
                            Toast.makeText(PersonalInfoActivity.this,
                                    R.string.operation_failed,
                                    Toast.LENGTH_SHORT).show();
                            Logger.common(LogFormatter.responseToString(response));
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<AvatarResponseValue>> call, Throwable t) {
                        mLoadingDialog.dismiss();
                        Toast.makeText(PersonalInfoActivity.this,
                                R.string.operation_failed,
                                Toast.LENGTH_SHORT).show();
                        Logger.common(LogFormatter.stackTraceToString(t));
                    }
                });
    }

    /**
     * Scans one JSON array asset for an entry whose "code" equals findCode and returns that
     * entry's "name". When findParendCode is non-empty, "parent_code" must match it as well. The
     * first match wins, and null is returned when nothing matches or when reading or parsing
     * fails.
     */
    private String lookupRegionName(String assets, String findCode, String findParendCode) {
        InputStream is = null;
        try {
            is = getAssets().open(assets);
            // The whole asset is read in one call into a buffer sized by available(), then decoded
            // with the platform default charset.
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            String result = new String(buffer);
            JSONArray jsonArray = new JSONArray(result);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String code = jsonObject.optString("code");
                // Codes alone can repeat across parents in city or area lists, so the parent code
                // narrows the match when one is given.
                if (!TextUtils.isEmpty(findParendCode)) {
                    String parentCode = jsonObject.optString("parent_code");
                    if (code.equals(findCode) && parentCode.equals(findParendCode)) {
                        return jsonObject.optString("name");
                    }
                } else if (code.equals(findCode)) {
                    return jsonObject.optString("name");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closed in finally, so the stream is released on a match, on no match and on every
            // caught error.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    private void loadRegionAsync(TextView regionView) {
        // Disabled here and re-enabled only by showRegion.
        regionView.setEnabled(false);
        // The lookup reads asset files, so it runs on mThreadPool rather than on the UI thread.
        mThreadPool.execute(() -> resolveRegion(regionView));
    }

    private void resolveRegion(TextView regionView) {
        String provinceString = AccountSession.INSTANCE.getProvince();
        String cityString = AccountSession.INSTANCE.getCity();
        String countyString = AccountSession.INSTANCE.getCounty();
        // All three session values must be non-empty. If any is empty, nothing is posted, and the
        // region view keeps the disabled state set by loadRegionAsync.
        if (!(TextUtils.isEmpty(provinceString) || TextUtils.isEmpty(cityString)
                || TextUtils.isEmpty(countyString))) {
            Region region = new Region();
            // All-digit values are treated as codes and resolved to names through the assets.
            // Anything else is used as the names themselves, leaving the codes unset.
            if (TextUtils.isDigitsOnly(provinceString) && TextUtils.isDigitsOnly(cityString)
                    && TextUtils.isDigitsOnly(countyString)) {
                region.provinceCode = provinceString;
                region.provinceName = lookupRegionName("region/provinces.json", provinceString, null);
                region.cityCode = cityString;
                // Each level is matched under its parent: the city under the province code, and
                // the county under the city code.
                region.cityName = lookupRegionName("region/cities.json", cityString, provinceString);
                region.countyCode = countyString;
                region.countyName = lookupRegionName("region/areas.json", countyString, cityString);
            } else {
                // fallback
                region.provinceName = provinceString;
                region.cityName = cityString;
                region.countyName = countyString;
            }
            // Views may only be changed on the UI thread, so the finished Region is handed back
            // through runOnUiThread.
            runOnUiThread(() -> showRegion(regionView, region));
        }
    }

    /**
     * Shows the Region's text and re-enables the view that loadRegionAsync disabled.
     */
    private static void showRegion(TextView regionView, Region v) {
        regionView.setText(v.toString());
        regionView.setEnabled(true);
    }
}
