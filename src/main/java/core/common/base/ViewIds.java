package core.common.base;

import com.sahaj.schoolbusmanager.R;

/** The layouts' view ids the screens look up. */
public final class ViewIds {
    public static final int btnShareLocation = R.id.btnShareLocation;
    public static final int edEmail = R.id.edEmail;
    public static final int edMobileNumber = R.id.edMobileNumber;
    public static final int edNewPass = R.id.edNewPass;
    public static final int edOldPass = R.id.edOldPass;
    public static final int edRetypePass = R.id.edRetypePass;
    public static final int groupChangePassword = R.id.groupChangePassword;
    public static final int groupEmail = R.id.groupEmail;
    public static final int groupMail = R.id.groupMail;
    public static final int groupMobile = R.id.groupMobile;
    public static final int groupShare = R.id.groupShare;
    public static final int groupSupport = R.id.groupSupport;
    public static final int ivSupportPersonProfile = R.id.ivSupportPersonProfile;
    public static final int rlvPort = R.id.rlvPort;
    public static final int rvMapType = R.id.rvMapType;
    public static final int swShowPass = R.id.swShowPass;
    public static final int swTrafficLayer = R.id.swTrafficLayer;
    public static final int swipe_support_contact = R.id.swipe_support_contact;
    public static final int switchNotification = R.id.switchNotification;
    public static final int switchSound = R.id.switchSound;
    public static final int switchVibrate = R.id.switchVibrate;
    public static final int toolbar = R.id.toolbar;
    public static final int tvShareLink = R.id.tvShareLink;
    public static final int tvSupportEmail = R.id.tvSupportEmail;
    public static final int tvSupportMailValue = R.id.tvSupportMailValue;
    public static final int tvSupportMobile = R.id.tvSupportMobile;
    public static final int tvSupportMobileValue = R.id.tvSupportMobileValue;
    public static final int tvSupportPersonName = R.id.tvSupportPersonName;
    public static final int tvValidityName = R.id.tvValidityName;
    public static final int tv_username = R.id.tv_username;
    public static final int tv_version = R.id.tv_version;
    public static final int vgNotification = R.id.vgNotification;
    public static final int vgSound = R.id.vgSound;
    public static final int vgVibrate = R.id.vgVibrate;
    public static final int viewDisconnect = R.id.viewDisconnect;
    public static final int viewMailClick = R.id.viewMailClick;
    public static final int viewMap = R.id.viewMap;
    public static final int viewMobileClick = R.id.viewMobileClick;
    public static final int viewNotification = R.id.viewNotification;
    public static final int viewPort = R.id.viewPort;
    public static final int viewValidity = R.id.viewValidity;
    public static final int view_about_us = R.id.view_about_us;
    public static final int view_change_password = R.id.view_change_password;
    public static final int view_logout = R.id.view_logout;
    public static final int view_support = R.id.view_support;
    public static final int vsSetting = R.id.vsSetting;
    public static final int wvSupportContact = R.id.wvSupportContact;
}
