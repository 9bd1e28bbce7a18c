/*
 * Shares a vehicle's current location through SMS or email, or both, and then through any app that
 * accepts plain text. onCreate reads the channels, coordinates and vehicle details from the intent
 * and fills a validity picker. The send menu item validates the typed contacts, builds the
 * coordinate string and calls the share-location API. A successful response stores the share link,
 * then buildContactMessage rebuilds the share text through updateShareLinkText and reports which
 * contacts were used. The share button forwards that text to a chooser only when both the link and
 * the message exist.
 */
package com.welratec.btrackmanager.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Group;

import app.core.common.listener.OnItemCheckListener;
import core.common.base.api.ApiResponse;
import app.core.common.network.ApiService;
import app.core.common.prefs.PrefsHelper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sahaj.schoolbusmanager.R;
import com.welratec.btrackmanager.extra.AppConstants;
import com.welratec.btrackmanager.extra.RootApplication;
import com.welratec.btrackmanager.extra.utils.LanguageUtils;
import com.welratec.btrackmanager.model.SpinnerItem;
import com.welratec.btrackmanager.widget.BaseActivity;
import com.welratec.btrackmanager.widget.PasswordTextInputEditText;
import com.welratec.btrackmanager.widget.SpinnerDialog;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import kotlin.text.StringsKt;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

public final class ShareLocationActivity extends BaseActivity implements OnItemCheckListener {
    private boolean sendSms;
    private boolean sendEmail;
    private String imeiNo;
    private int vehicleId;
    private String mobileNumber;
    private String email;
    private double latitude;
    private double longitude;
    private String coordinates;
    private SpinnerDialog validityDialog;
    private String validityText;
    private String validityId;
    private String location;
    private MenuItem shareMenuItem;
    /**
     * Raw map from view id (boxed Integer) to the view found for it, created lazily by
     * findCachedView.
     */
    private HashMap viewCache;

    private String vehicleNumber = "";
    private String shareLink = "";
    private String shareMessage = "";
    private String vehicleType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_share_location);
        RootApplication.Companion.getAppComponent().inject(this);
        setupFromIntent();
    }

    /**
     * Reports which contacts the server used; sms and email are the SMS and EMAIL values from the
     * response, where "--" (any case) means that channel was not used. updateShareLinkText runs
     * first so the share text picks up the link just stored by onNext.
     */
    private final void buildContactMessage(final String sms, final String email) {
        updateShareLinkText();
        if (sendSms && sendEmail) {
            if (StringsKt.equals(sms, "--", true) || StringsKt.equals(email, "--", true)) {
                String message;
                if (!StringsKt.equals(email, "--", true)) {
                    StringBuilder builder = new StringBuilder();
                    message = builder.append(this.getString(R.string.email)).append(" : ").append(email).toString();
                } else {
                    if (StringsKt.equals(sms, "--", true)) {
                        return;
                    }
                    StringBuilder builder = new StringBuilder();
                    message = builder.append(this.getString(R.string.sms)).append(" : ").append(sms).toString();
                }

                showMessage(message);
            } else {
                StringBuilder builder = new StringBuilder();
                showMessage(builder.append(this.getString(R.string.email)).append(" : ").append(email).append("\n").append(this.getString(R.string.sms)).append(" : ").append(sms).toString());
            }
        } else if (!sendSms) {
            String message;
            if (!sendEmail) {
                return;
            }

            StringBuilder builder = new StringBuilder();
            message = builder.append(this.getString(R.string.email)).append(" : ").append(email).toString();
            showMessage(message);
        } else {
            StringBuilder builder = new StringBuilder();
            showMessage(builder.append(this.getString(R.string.sms)).append(" : ").append(sms).toString());
        }

    }

    /**
     * Reads all launch extras and sets up the validity picker; the click listeners at the end are
     * attached even when there is no intent.
     */
    private final void setupFromIntent() {
        this.setupToolbar();
        this.showBackArrow();
        if (this.getIntent() != null) {
            this.sendSms = this.getIntent().getBooleanExtra(AppConstants.SEND_SMS, false);
            this.sendEmail = this.getIntent().getBooleanExtra(AppConstants.SEND_EMAIL, false);
            this.imeiNo = this.getIntent().getStringExtra("imeiNo");
            this.latitude = this.getIntent().getDoubleExtra(AppConstants.LATITUDE, 0.0D);
            this.longitude = this.getIntent().getDoubleExtra(AppConstants.LONGITUDE, 0.0D);
            this.vehicleId = this.getIntent().getIntExtra("vehicleId", 0);
            this.vehicleType = this.getIntent().getStringExtra("vehicleType");
            this.location = this.getIntent().getStringExtra(AppConstants.LOCATION);
            // Stored as given; if the extra is absent this becomes null and the share text will
            // show "null" for the vehicle number.
            this.vehicleNumber = this.getIntent().getStringExtra("vehicleNumber");
            Group group = (Group) this.findCachedView(R.id.groupEmail);
            // Each contact group is made VISIBLE or GONE: it appears only for a
            // channel the caller requested.
            int visibility = this.sendEmail ? View.VISIBLE : View.GONE;
            group.setVisibility(visibility);
            group = (Group) this.findCachedView(R.id.groupMobile);
            visibility = this.sendSms ? View.VISIBLE : View.GONE;
            group.setVisibility(visibility);
            setToolbarTitle(this.getString(R.string.share_location));
            this.validityDialog = new SpinnerDialog(this, R.style.FullScreenDialogfilter, false);
            SpinnerDialog dialog = this.validityDialog;
            if (dialog != null) {
                dialog.setTitle(this.getString(R.string.validity));
            }

            // Each validity entry uses the same string as both id and display text, so validityId
            // and validityText stay equal. items.get(0) below throws if the resource array is
            // empty.
            ArrayList<SpinnerItem> items = new ArrayList<>();
            String[] validityList = this.getResources().getStringArray(R.array.validity_list);
            int count = validityList.length;

            for (int index = 0; index < count; ++index) {
                String validity = validityList[index];
                items.add(new SpinnerItem(validity, validity));
            }

            // The first entry is the default selection, shown in the label and passed to the
            // dialog as the checked item.
            this.validityId = items.get(0).getSpinnerId();
            TextView validityName = (AppCompatTextView) this.findCachedView(R.id.tvValidityName);
            validityName.setText(items.get(0).getSpinnerText());
            dialog = this.validityDialog;
            if (dialog != null) {
                String selectedId = this.validityId;
                if (selectedId == null) {
                    throw new NullPointerException();
                }

                dialog.setItems(items, selectedId);
            }

            dialog = this.validityDialog;
            if (dialog != null) {
                dialog.setOnItemCheckListener(this);
            }

            // Seeds validityText so a request can be sent without the user opening the picker.
            this.validityText = items.get(0).getSpinnerText();
        }

        findCachedView(R.id.viewValidity).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                onViewClicked(it);
            }
        });

        findCachedView(R.id.btnShareLocation).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                onViewClicked(it);
            }
        });
    }

    /**
     * Only valid after onOptionsItemSelected: coordinates, mobileNumber and email are set there,
     * and each required field throws NullPointerException while still null. The call runs on the
     * io scheduler and its callbacks arrive on the main thread so they can touch views.
     */
    private final void requestShareLocation() {
        if (this.isNetworkAvailable()) {
            this.showProgress(true);
            ApiService apiService = this.getApiService();
            PrefsHelper helper = this.getHelper();
            int userId = helper.getUserId();
            String imei = this.imeiNo;
            if (this.imeiNo == null) {
                throw new NullPointerException();
            }

            String coordinate = this.coordinates;
            if (this.coordinates == null) {
                throw new NullPointerException();
            }

            String validity = this.validityText;
            if (this.validityText == null) {
                throw new NullPointerException();
            }

            int vehicle = this.vehicleId;
            String mobile = this.mobileNumber;
            if (this.mobileNumber == null) {
                throw new NullPointerException();
            }

            String mail = this.email;
            if (this.email == null) {
                throw new NullPointerException();
            }

            String vehicleType = this.vehicleType;
            if (this.vehicleType == null) {
                throw new NullPointerException();
            }

            apiService
                    .getShareLocation("getShareLocation", userId, imei, coordinate, validity, vehicle, mobile, mail, vehicleType)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<ApiResponse<JsonObject>>() {
                        @Override
                        public void onNext(ApiResponse<JsonObject> response) {
                            ShareLocationActivity.this.showProgress(false);

                            try {
                                if (response.isSuccess()) {
                                    JsonObject parentObject = response.getData();
                                    // JsonObject.get returns null for a missing key, so a response
                                    // without SMS or EMAIL throws here and is handled by the catch
                                    // below as a generic error.
                                    JsonElement elementSms = parentObject.get("SMS");
                                    String sms = elementSms.getAsString();
                                    JsonElement elementEmail = parentObject.get("EMAIL");
                                    String email = elementEmail.getAsString();
                                    // The link is stored with a leading space so it reads as a
                                    // separate word after the "Track your vehicle :" label. A
                                    // response without share_link leaves it empty, which later
                                    // blocks the share button.
                                    ShareLocationActivity.this.shareLink = parentObject.has("share_link") ? " " + parentObject.get("share_link").getAsString() : "";
                                    ShareLocationActivity.this.buildContactMessage(sms, email);
                                } else {
                                    ShareLocationActivity.this.showError(ShareLocationActivity.this.getString(R.string.try_again));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                ShareLocationActivity.this.showError("error");
                            }

                        }

                        @Override
                        public void onComplete() {
                        }

                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        // Network or parsing failures at the stream level end up here; progress
                        // must be hidden here because onNext never runs.
                        @Override
                        public void onError(Throwable e) {
                            ShareLocationActivity.this.showProgress(false);
                            ShareLocationActivity.this.showError(ShareLocationActivity.this.getString(R.string.oops_something_wrong_server));
                        }
                    });
        } else {
            this.showNoInternetMessage();
        }

    }

    /**
     * Builds shareMessage from the vehicle number, the current time, the location and the share
     * link, and shows it. If the location is empty, blank after trimming, or "--", it shows the
     * not-available message instead and leaves shareMessage unchanged.
     */
    private final void updateShareLinkText() {
        if (!Objects.equals(this.location, "")) {
            if (this.location == null) {
                throw new NullPointerException();
            }

            CharSequence text = this.location;
            int endIndex = text.length() - 1;
            boolean startFound = false;
            int startIndex = 0;

            // Strips characters up to ' ' from both ends of the location
            while (startIndex <= endIndex) {
                // Any character at or below code 32 counts as blank, which covers space and
                // control characters as well as the space itself. For example, "  --\n" trims to
                // "--".
                boolean isBlank = String.valueOf(text.charAt(!startFound ? startIndex : endIndex)).charAt(0) <= 32;
                if (!startFound) {
                    if (!isBlank) {
                        startFound = true;
                    } else {
                        ++startIndex;
                    }
                } else {
                    if (!isBlank) {
                        break;
                    }

                    --endIndex;
                }
            }

            // The trimmed text is used only for the "--" check; the message below embeds the
            // untrimmed location.
            String trimmedLocation = text.subSequence(startIndex, endIndex + 1).toString();
            if (!StringsKt.equals(trimmedLocation, "--", true)) {
                // The timestamp is taken now, each time this runs, in the device's default locale,
                // for example "05-03-2024 14:07".
                this.shareMessage = this.getString(R.string.vehicle_number) + " : " + this.vehicleNumber + "\n" + this.getString(R.string.date) + " : " +
                        new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault()).format(new Date()) + "\n" +
                        this.getString(R.string.location) + " : " + this.location + "\n" + "Track your vehicle : " + this.shareLink;

                TextView shareLinkView = (AppCompatTextView) this.findCachedView(R.id.tvShareLink);
                shareLinkView.setText(this.shareMessage);
                return;
            }
        }

        this.showError(this.getString(R.string.location_not_available));
        TextView shareLinkView = (AppCompatTextView) this.findCachedView(R.id.tvShareLink);
        shareLinkView.setText(this.getString(R.string.location_not_available));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_send, menu);
        // Kept so onItemChecked can enable or disable sending; it stays null until the menu has
        // been created.
        this.shareMenuItem = menu.findItem(R.id.menu_send);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_send) {
            // Both fields are read whether or not their groups are visible, so a hidden field
            // contributes its text, normally empty.
            Editable text = ((PasswordTextInputEditText) this.findCachedView(R.id.edEmail)).getText();
            if (text == null) {
                throw new NullPointerException();
            }

            this.email = text.toString();
            text = ((PasswordTextInputEditText) this.findCachedView(R.id.edMobileNumber)).getText();
            if (text == null) {
                throw new NullPointerException();
            }

            this.mobileNumber = text.toString();
            if (this.mobileNumber == null) {
                throw new NullPointerException();
            }

            // The mobile number is validated only when SMS was requested. Email is optional and is
            // checked only when non-empty.
            if (this.sendSms && !LanguageUtils.isValidMobileNumber(this.mobileNumber)) {
                this.showError(this.getString(R.string.mobile_number_must_be_between_10_to_15));
                return true;
            } else {
                // Doubles are joined with their default string form. For example, latitude 12.5
                // and longitude 77.25 give "12.5,77.25".
                this.coordinates = this.latitude + "," + this.longitude;
                String mail = this.email;
                Integer length = mail != null ? mail.length() : null;
                if (length == null) {
                    throw new NullPointerException();
                } else {
                    if (length > 0) {
                        if (!LanguageUtils.isValidEmail(this.email)) {
                            this.showError(this.getString(R.string.enter_valid_email));
                            return true;
                        }

                        LanguageUtils.hideKeyboard(this, this.findCachedView(R.id.edMobileNumber));
                    }

                    // The request is asynchronous, so the share group appears before any response.
                    // Its contents stay unusable until onNext stores a link and the message is
                    // rebuilt.
                    this.requestShareLocation();
                    Group shareGroup = (Group) this.findCachedView(R.id.groupShare);
                    shareGroup.setVisibility(View.VISIBLE);
                    return super.onOptionsItemSelected(item);
                }
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Picking the validity already shown disables the send item. Picking a different one enables
     * it and records the new text and id for the next request.
     */
    @Override
    public void onItemChecked(String checkId, String checkName) {
        TextView validityName = (AppCompatTextView) this.findCachedView(R.id.tvValidityName);
        if (Objects.equals(validityName.getText().toString(), checkName)) {
            MenuItem menuItem = this.shareMenuItem;
            if (menuItem != null) {
                menuItem.setEnabled(false);
            }
        } else {
            MenuItem menuItem = this.shareMenuItem;
            if (menuItem != null) {
                menuItem.setEnabled(true);
            }

            validityName = (AppCompatTextView) this.findCachedView(R.id.tvValidityName);
            validityName.setText(checkName);
            this.validityText = checkName;
            this.validityId = checkId;
        }
    }

    /**
     * Shared click handler for the validity row and the share button; other view ids are ignored.
     */
    public final void onViewClicked(View view) {
        switch(view.getId()) {
            case R.id.btnShareLocation:
                // shareLink is non-empty only after a successful response that included
                // share_link, and shareMessage only when a location was available too.
                if (StringsKt.equals(this.shareLink, "", true) || this.shareMessage.isEmpty()) {
                    this.showError(this.getString(R.string.location_not_available));
                    return;
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, this.shareMessage);

               // When no app can handle ACTION_SEND, the failure is only logged and the user sees
               // nothing.
               try {
                   startActivity(Intent.createChooser(sharingIntent, "Select an action"));
               } catch (ActivityNotFoundException ex) {
                   Log.e("error", "try again");
               }

                break;
            case R.id.viewValidity:
                SpinnerDialog dialog = this.validityDialog;
                if (dialog != null) {
                    dialog.show();
                }
        }

    }

    /**
     * Looks each id up once and then serves it from the map. A null result is also stored, but
     * since get then returns null again, that id is looked up again on the next call.
     */
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

}
