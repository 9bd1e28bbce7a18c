/*
 * Tests ShareLocationActivity. The share helper saves a user and starts the screen with a vehicle,
 * a position, and the channels to offer (SMS, email). The send helper fills the contact fields and
 * presses the send menu item. The inherited server records each request, so the tests can read
 * what was sent. The tests cover the shown channels and the validity choice, local checks before
 * any request, building the share text from the answer, and the no-location and refused-vehicle
 * cases.
 */
package com.welratec.btrackmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sahaj.schoolbusmanager.R;
import com.welratec.btrackmanager.ui.activity.ShareLocationActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class ShareLocationActivityTest extends AppTest {

    /**
     * The user is saved before start so that the request carries one. Vehicle 11 is accepted,
     * while 21 is refused further down.
     */
    private ShareLocationActivity share(boolean sms, boolean email, int vehicleId, String location) {
        prefs.saveUserDetails(1, 101, "admin", "UTC", 7, "admin", "key");
        return start(ShareLocationActivity.class, new Intent(RuntimeEnvironment.getApplication(), ShareLocationActivity.class)
                .putExtra("sendSms", sms).putExtra("sendEmail", email).putExtra("imeiNo", "356938035643809")
                .putExtra("latitude", 18.5).putExtra("longitude", 73.75).putExtra("vehicleId", vehicleId)
                .putExtra("vehicleType", "Bus").putExtra("location", location).putExtra("vehicleNumber", "MH-12-AB-1234"));
    }

    private static void send(ShareLocationActivity share, String mobile, String email) {
        ((EditText) share.findViewById(R.id.edMobileNumber)).setText(mobile);
        ((EditText) share.findViewById(R.id.edEmail)).setText(email);
        // clickMenuItem goes through the activity's options-item handling, as a tap on send would.
        shadowOf(share).clickMenuItem(R.id.menu_send);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String shareText(ShareLocationActivity share) {
        return ((TextView) share.findViewById(R.id.tvShareLink)).getText().toString();
    }

    @Test
    public void requestedChannelsShowAndThePickedValidityIsSent() {
        ShareLocationActivity share = share(false, true, 11, "12 School Road");
        assertEquals(View.VISIBLE, share.findViewById(R.id.groupEmail).getVisibility());
        assertEquals(View.GONE, share.findViewById(R.id.groupMobile).getVisibility());
        // Validity starts at the first choice, 1 Hour.
        assertEquals("1 Hour", ((TextView) share.findViewById(R.id.tvValidityName)).getText().toString());
        share.findViewById(R.id.viewValidity).performClick();
        // The validity dialog's content holds a single-choice ListView as its first child.
        ListView validities = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(0, validities.getCheckedItemPosition());
        // Picking row 2 closes the dialog at once and shows 12 Hours, which is the label later
        // sent as validity.
        validities.performItemClick(null, 2, 2);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("12 Hours", ((TextView) share.findViewById(R.id.tvValidityName)).getText().toString());

        send(share, "", "parent@example.com");
        waitFor("answer", () -> toast() != null);
        // The toast names the channel and the contact that was used.
        assertEquals("Email : parent@example.com", toast());
        assertEquals("12 Hours", server.lastRequest("getShareLocation").get("validity"));
        // Coordinates are sent as latitude,longitude taken from the extras.
        assertEquals("18.5,73.75", server.lastRequest("getShareLocation").get("coordinates"));
    }

    @Test
    public void invalidContactsAreRefusedBeforeAnyRequest() {
        ShareLocationActivity share = share(true, true, 11, "12 School Road");
        // Five digits fail the 10 to 15 length check, then a malformed email fails its check;
        // neither reaches the server.
        send(share, "12345", "");
        assertEquals(text(R.string.mobile_number_must_be_between_10_to_15), toast());
        send(share, "9876543210", "not-an-email");
        assertEquals(text(R.string.enter_valid_email), toast());
        assertTrue(server.calls().isEmpty());
    }

    @Test
    public void theAnswerFillsTheShareTextAndTheShareButtonOpensTheChooser() {
        ShareLocationActivity share = share(true, true, 11, "12 School Road");
        // Before any answer there is no link, so the share button only toasts.
        share.findViewById(R.id.btnShareLocation).performClick();
        assertEquals(text(R.string.location_not_available), toast());

        send(share, "9876543210", "");
        waitFor("answer", () -> shareText(share).contains("/share/"));
        assertEquals("SMS : 9876543210", toast());
        // The share text lists vehicle number, date and location, then the tracking link built
        // from the server's base URL plus share/.
        assertTrue(shareText(share).startsWith(text(R.string.vehicle_number) + " : MH-12-AB-1234\n" + text(R.string.date) + " : "));
        assertTrue(shareText(share).contains(text(R.string.location) + " : 12 School Road\nTrack your vehicle :  " + server.url() + "share/"));
        assertEquals(View.VISIBLE, share.findViewById(R.id.btnShareLocation).getVisibility());
        share.findViewById(R.id.btnShareLocation).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a send intent whose text equals the shown share text.
        assertEquals(shareText(share), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void noLocationShowsNotAvailableAndAnotherUsersVehicleIsRefused() {
        // With location " -- ", the share text becomes only the not-available message.
        ShareLocationActivity share = share(true, false, 11, " -- ");
        send(share, "9876543210", "");
        waitFor("answer", () -> text(R.string.location_not_available).equals(shareText(share)));

        // The server refuses vehicle 21 for this user, and the screen toasts try again.
        ShareLocationActivity other = share(true, false, 21, "Lisboa");
        send(other, "9876543210", "");
        waitFor("refusal", () -> text(R.string.try_again).equals(toast()));
    }
}
