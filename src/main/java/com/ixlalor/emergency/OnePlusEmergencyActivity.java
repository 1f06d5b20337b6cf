/*
 * Shows a read-only emergency information page in one ListView: a header with the owner's name and
 * photo, then medical fields, then emergency contacts. refreshPage fetches a Bundle through the
 * provider's getEmergencyData call and sets up the list and header. It then refills mBaseInfoList,
 * which the adapter reads by reference. The profile photo is read from the contacts Profile tables
 * on worker threads once READ_CONTACTS is granted, and results are posted back to the UI thread.
 * mProfileObserver reloads the photo when the profile changes. Returning from the edit screen
 * rebuilds the whole page.
 */
package com.ixlalor.emergency;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.emergency.CircleFramedDrawable;
import com.android.emergency.EmergencyContactManager;
import com.android.emergency.PreferenceKeys;
import com.android.emergency.R;
import com.ixlalor.defaultphoto.NameData;
import com.ixlalor.defaultphoto.OPContactsDefaultPhotoManager;
import com.ixlalor.defaultphoto.OPDefaultImageRequest;
import com.ixlalor.emergency.util.OnePlusEmergenceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class OnePlusEmergencyActivity extends AppCompatActivity {
    private static final String TAG = OnePlusEmergencyActivity.class.getSimpleName();
    /**
     * split takes a regular expression, and a bare "|" would match the empty string between every
     * character, so the separator is quoted to split only on a literal bar.
     */
    private final static String QUOTE_CONTACT_SEPARATOR = Pattern.quote("|");
    /**
     * Authority of the content provider whose call() method returns the stored emergency fields.
     */
    private static final Uri AUTHORITY_URI = Uri.parse("content://com.ixlalor.emergency");
    private OnePlusEmergencyAdapter mBaseInfoAdapter;
    private ListView mBaseInfoListView;
    /**
     * Shared by reference with the adapter, so loadData clears and refills this same object
     * instead of replacing it.
     */
    private ArrayList<OnePlusEmergencyItem> mBaseInfoList = new ArrayList<OnePlusEmergencyItem>();
    /**
     * Starts empty so that, if the provider call throws before assigning, loadData reads defaults
     * from an empty Bundle.
     */
    private Bundle mDataBundle = new Bundle();
    private int mCallingActivityMode;
    private TextView mNameView;
    private ImageView mEmergencyImage;
    private View mHeaderView;
    private String mEmergencyName;
    private OPContactsDefaultPhotoManager mOPContactsDefaultPhotoManager;
    /**
     * Set on the UI thread once a real profile photo is shown and cleared by loadDefaultPhoto.
     * checkAvatarAndName uses it to decide whether the header stays.
     */
    private boolean hasPhoto;
    /**
     * Set after a denial, so later onResume calls skip the permission request for the rest of this
     * activity instance.
     */
    private boolean hasRequestPermission;

    public static List<Uri> deserializeAndFilter(
            String key, Context context, String contactsString) {
        // Keep only URIs that point to valid emergency contacts
        final String[] contactsUriArray = contactsString.split(QUOTE_CONTACT_SEPARATOR);
        final List<Uri> contactsUri = new ArrayList<>(contactsUriArray.length);
        for (String uriString : contactsUriArray) {
            final Uri uri = Uri.parse(uriString);
            if (EmergencyContactManager.isValidEmergencyContact(context, uri)) {
                contactsUri.add(uri);
            }
        }
        return contactsUri;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oneplus_emergency_activity);
        // The photo manager must exist before refreshPage, because loadData uses it to build
        // letter avatars for contacts without photos.
        initCustomActionBar();
        mOPContactsDefaultPhotoManager = new OPContactsDefaultPhotoManager(this);
        refreshPage();
    }

    /**
     * Runs on every onResume. If READ_CONTACTS is missing, it requests it with code 1001. If it is
     * granted, it starts a photo load and registers the profile observer. After one denial it
     * returns at once.
     */
    private void checkSelfPermission() {
        if (hasRequestPermission) return;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_CONTACTS},
                    1001);
        } else {
            loadPhoto();
            if (mProfileObserver != null) {
                getContentResolver().registerContentObserver(
                        ContactsContract.Profile.CONTENT_URI,
                        false, mProfileObserver);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1001 is handled. An empty grantResults, which happens when the request
        // is cancelled, is treated as a denial: the header image is hidden and no further requests
        // are made.
        switch (requestCode) {
            case 1001: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadPhoto();
                    if (mProfileObserver != null) {
                        getContentResolver().registerContentObserver(
                                ContactsContract.Profile.CONTENT_URI,
                                false, mProfileObserver);
                    }
                } else {
                    hasRequestPermission = true;
                    if (mEmergencyImage != null) {
                        mEmergencyImage.setVisibility(View.GONE);
                    }
                }
                break;
            }
        }
    }

    /**
     * Installs the layout's toolbar as the action bar with the up arrow enabled. The resulting
     * android.R.id.home click is handled in onOptionsItemSelected. Without the toolbar, no action
     * bar is set.
     */
    private void initCustomActionBar(){
        Toolbar toolbar = findViewById(R.id.emergencyToolbar);
        if(toolbar == null){
            return;
        }
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mBaseInfoListView != null) {
            mBaseInfoListView.setFocusable(false);
            mBaseInfoListView.setFocusableInTouchMode(false);
        }
        checkSelfPermission();
    }

    /**
     * Order matters: the Bundle must be fetched before loadData reads it, and initDetailLayout
     * must create the adapter and header views that loadData fills.
     */
    private void refreshPage() {
        getOriginData();
        initDetailLayout();
        loadData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mProfileObserver != null) {
            getContentResolver().unregisterContentObserver(mProfileObserver);
        }
    }

    /**
     * Any exception from the provider call is printed and leaves the previous Bundle in place.
     */
    private void getOriginData() {
        try{
            mDataBundle = getContentResolver().call(AUTHORITY_URI, "getEmergencyData", null, null);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Opens the system edit screen with request code 20001 and the calling-mode extra.
     * FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of that screen in the task. If the
     * launch fails, for example because no activity matches, the error is only printed.
     */
    private void editEmergencyInfo() {
        try{
            Intent intent = new Intent("android.settings.EDIT_EMERGENCY_INFO");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("key_calling_activity", mCallingActivityMode);
            startActivityForResult(intent, 20001);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Each call attaches a new adapter over the same mBaseInfoList. A header is inflated and added
     * only when the list has none, which also covers a header removed earlier by
     * checkAvatarAndName.
     */
    private void initDetailLayout() {
        mBaseInfoListView = findViewById(R.id.baseInfoList);
        mBaseInfoAdapter = new OnePlusEmergencyAdapter(OnePlusEmergencyActivity.this, mBaseInfoList);
        mBaseInfoListView.setAdapter(mBaseInfoAdapter);

        if(mBaseInfoListView.getHeaderViewsCount() == 0){
            mHeaderView = getLayoutInflater().inflate(R.layout.oneplus_emergency_header, null);
            mNameView = mHeaderView.findViewById(R.id.emergencyName);
            mEmergencyImage = mHeaderView.findViewById(R.id.emergencyImage);
            mBaseInfoListView.addHeaderView(mHeaderView);
        }
    }

    /**
     * Rebuilds the rows in order. First comes a medical heading (type 0), then one row (type 1)
     * for each key in KEYS_VIEW_EMERGENCY_INFO. If any valid contacts exist, a contacts heading
     * (type 0) follows, then one row (type 2) per contact. These type numbers select the layouts
     * in the adapter's getView.
     */
    private void loadData() {
        mEmergencyName = mDataBundle.getString(PreferenceKeys.KEY_NAME);
        if (mNameView != null) {
            // An empty or missing name shows the missing_name placeholder instead.
            if (TextUtils.isEmpty(mEmergencyName)) {
                mNameView.setText(getText(R.string.missing_name));
            } else {
                mNameView.setText(mEmergencyName);
            }
        }
        // The photo is loaded here only when the permission is already held. A later grant is
        // handled through checkSelfPermission and onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            loadPhoto();
        }
        mBaseInfoList.clear();
        OnePlusEmergencyItem item = new OnePlusEmergencyItem();
        item.setTitle(getString(R.string.medical_info_title));
        item.setViewType(0);
        mBaseInfoList.add(item);
        int size = PreferenceKeys.KEYS_VIEW_EMERGENCY_INFO.length;
        for (int i = 0; i < size; i++) {
            String key = PreferenceKeys.KEYS_VIEW_EMERGENCY_INFO[i];
            String value = mDataBundle.getString(key, "");
            int titleRes = 0;
            // Maps each known key to the string resource used as its row title.
            if (PreferenceKeys.KEY_ADDRESS.equals(key)) {
                titleRes = R.string.address;
            } else if (PreferenceKeys.KEY_BLOOD_TYPE.equals(key)) {
                titleRes = R.string.blood_type;
            } else if (PreferenceKeys.KEY_ALLERGIES.equals(key)) {
                titleRes = R.string.allergies;
            } else if (PreferenceKeys.KEY_MEDICATIONS.equals(key)) {
                titleRes = R.string.medications;
            } else if (PreferenceKeys.KEY_MEDICAL_CONDITIONS.equals(key)) {
                titleRes = R.string.medical_conditions;
            } else if (PreferenceKeys.KEY_ORGAN_DONOR.equals(key)) {
                titleRes = R.string.organ_donor;
            }
            OnePlusEmergencyItem itemTemp = new OnePlusEmergencyItem();
            itemTemp.setTitle(getString(titleRes));
            // An empty value is shown with the unknown_address string, whichever field it belongs
            // to.
            if (TextUtils.isEmpty(value)) {
                value = getString(R.string.unknown_address);
            }
            itemTemp.setSummary(value);
            itemTemp.setViewType(1);
            // Only the final medical row is marked as the last item of its group.
            if (i == size - 1) {
                itemTemp.setLastItem(true);
            }
            mBaseInfoList.add(itemTemp);
        }
        List<Uri> contacts = deserializeAndFilter("emergency_contacts", this, mDataBundle.getString("emergency_contacts", ""));
        if (contacts != null && !contacts.isEmpty()) {
            // Marks the current tail row, here the final medical row, as last before the contacts
            // heading is added after it.
            if (!mBaseInfoList.isEmpty()) {
                mBaseInfoList.get(mBaseInfoList.size() - 1).setLastItem(true);
            }
            OnePlusEmergencyItem contactItem = new OnePlusEmergencyItem();
            contactItem.setTitle(getString(R.string.emergency_contacts_title));
            contactItem.setViewType(0);
            mBaseInfoList.add(contactItem);
        }

        // With no valid contacts, the list ends after the medical rows and the adapter is notified
        // here.
        if (contacts != null && contacts.isEmpty()) {
            mBaseInfoAdapter.notifyDataSetChanged();
            return;
        }
        List<OnePlusEmergencyItem> emergencyContact = new ArrayList<>();
        for (int i = 0; i < contacts.size(); i++) {
            EmergencyContactManager.Contact contact = EmergencyContactManager.getContact(this, contacts.get(i));
            OnePlusEmergencyItem contactItem = new OnePlusEmergencyItem();
            Drawable drawable = null;
            // A contact with a photo gets a circular framed avatar sized by circle_avatar_size.
            // Otherwise a letter avatar is built from the name, phonebook label and contact id.
            // mutate() gives that drawable its own state, so changing it does not affect other
            // drawables made from the same source.
            if (contact.getPhoto() != null) {
                drawable = new CircleFramedDrawable(contact.getPhoto(),
                        (int) getResources().getDimension(R.dimen.circle_avatar_size));
            } else {
                NameData data = new NameData(contact.getName(), 1);
                OPDefaultImageRequest request = new OPDefaultImageRequest(data, contact.getPhonebookLabel(), String.valueOf(contact.getId()), 0);
                drawable = mOPContactsDefaultPhotoManager.getDefaultLetterPhoto(request).mutate();
            }
            contactItem.setIcon(drawable);

            contactItem.setTitle(contact.getName());
            contactItem.setSummary(contact.getPhoneNumber());
            // The number is also stored as the phone value that the adapter's PhoneClickListener
            // dials.
            contactItem.setPhone(contact.getPhoneNumber());
            contactItem.setContact(true);
            contactItem.setViewType(2);
            // The last contact row closes the contacts group.
            if (i == contacts.size() - 1) {
                contactItem.setLastItem(true);
            }
            emergencyContact.add(contactItem);
        }
        if (!emergencyContact.isEmpty()) {
            mBaseInfoList.addAll(emergencyContact);
        }
        mBaseInfoAdapter.notifyDataSetChanged();
    }

    /**
     * Called on the UI thread after a photo result. If there is a photo or a name, the list gets
     * the op_control_margin_space4 top margin. If there is neither, the header is removed and the
     * margin is set to 0. The cast requires the list's layout params to be LinearLayout params.
     */
    private void checkAvatarAndName() {
        if (mBaseInfoListView != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mBaseInfoListView.getLayoutParams();
            if (hasPhoto || !TextUtils.isEmpty(mEmergencyName)) {
                layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.op_control_margin_space4);
            } else {
                if (mHeaderView != null) {
                    mBaseInfoListView.removeHeaderView(mHeaderView);
                    layoutParams.topMargin = 0;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.oneplus_emergency_info_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The edit action is hidden whenever OnePlusEmergenceUtil.isBreathMode returns true for
        // this context.
        menu.findItem(R.id.menu_edit).setVisible(!OnePlusEmergenceUtil.isBreathMode(this));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (item.getItemId() == R.id.menu_edit) {
            editEmergencyInfo();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        refreshPage();
    }

    /**
     * Each call starts a new thread, so the contacts queries never run on the UI thread. Calls
     * that overlap can each post a result.
     */
    private void loadPhoto() {
        new Thread(){
            @Override
            public void run() {
                super.run();
                loadPhotoInternal();
            }
        }.start();
    }

    /**
     * First queries the profile row for its id, phonebook label and thumbnail URI. If there is no
     * row, a default avatar is posted with id -1 and no label. If there is no thumbnail, a letter
     * avatar is built from the profile id and label. Otherwise the full photo blob is read and
     * decoded. An empty cursor, a missing blob or a failed decode each return without changing the
     * header.
     */
    private void loadPhotoInternal() {
        Uri profileUri = ContactsContract.Profile.CONTENT_URI;
        Cursor profileCursor = getContentResolver().query(
                profileUri,
                new String[] { ContactsContract.Profile._ID, ContactsContract.Profile.LOOKUP_KEY, "phonebook_label", ContactsContract.Profile.PHOTO_THUMBNAIL_URI },
                null, null, null);
        if(null == profileCursor || profileCursor.getCount() == 0){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadDefaultPhoto(-1,null);
                }
            });
            if (profileCursor != null) {
                profileCursor.close();
            }
            return;
        }
        profileCursor.moveToFirst();
        long contactId = profileCursor.getLong(profileCursor.getColumnIndex(ContactsContract.Profile._ID));
        String phonebookLabel = profileCursor.getString(profileCursor.getColumnIndex("phonebook_label"));
        String thumUri = profileCursor.getString(profileCursor.getColumnIndex(ContactsContract.Profile.PHOTO_THUMBNAIL_URI));
        profileCursor.close();
        if (TextUtils.isEmpty(thumUri)) {
            loadDefaultPhoto(contactId, phonebookLabel);
            return;
        }
        // Profile data rows are read under the contacts authority path profile/data. The selection
        // keeps only rows of the Photo MIME type, and the blob of the first row is used.
        Uri contentUri = Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, "profile/data");
        String[] projection = { ContactsContract.Data.CONTACT_ID,
                ContactsContract.CommonDataKinds.Photo.PHOTO};
        String where = ContactsContract.Data.MIMETYPE + " = '"
                + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'";
        String[] selectionArgs = null;
        Cursor photoCursor = getContentResolver().query(contentUri,
                projection, where, selectionArgs, null);
        if(photoCursor == null || photoCursor.getCount() == 0){
            if(photoCursor != null){
                photoCursor.close();
            }
            return;
        }
        photoCursor.moveToFirst();
        byte[] data = photoCursor.getBlob(photoCursor
                .getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
        photoCursor.close();
        if (data == null) {
            Log.i(TAG, "PhotoLoader - onQueryComplete() - There is no photo!");
            return;
        }
        // decodeByteArray returns null when the bytes are not a decodable image, which is checked
        // next.
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bmp == null) {
            Log.i(TAG, "PhotoLoader - onQueryComplete() - bmp is null!");
            return;
        }
        // View changes must happen on the UI thread, so the flag and image are set there before
        // the header layout is checked again.
        runOnUiThread(new Runnable() {
            public void run() {
                hasPhoto = true;
                if (mEmergencyImage != null) {
                    mEmergencyImage.setImageDrawable(CircleFramedDrawable.getInstance(OnePlusEmergencyActivity.this, bmp));
                }
                checkAvatarAndName();
            }
        });
    }


    /**
     * Builds a letter avatar from the owner name held in mEmergencyName, with the given label and
     * id. hasPhoto is cleared on the calling thread. The image is applied and the header checked
     * on the UI thread.
     */
    private void loadDefaultPhoto(long contactId, String phonebookLabel) {
        hasPhoto = false;
        final NameData data = new NameData(mEmergencyName, 1);
        OPDefaultImageRequest request = new OPDefaultImageRequest(data, phonebookLabel,
                String.valueOf(contactId), 0);
        final Drawable icon = mOPContactsDefaultPhotoManager.getDefaultLetterPhoto(request).mutate();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mEmergencyImage != null) {
                    mEmergencyImage.setImageDrawable(icon);
                }
                checkAvatarAndName();
            }
        });
    }

    /**
     * Handler() binds to the looper of the thread that constructs the activity, so onChange is
     * delivered there. With notifyForDescendants false, only changes to the profile URI itself
     * trigger a reload.
     */
    ContentObserver mProfileObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            loadPhoto();
        }
    };
}
