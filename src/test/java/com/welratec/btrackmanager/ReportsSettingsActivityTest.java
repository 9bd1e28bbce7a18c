/*
 * Checks that ReportsSettingsActivity chooses the start destination of its navigation host from
 * the reportType extra. Each startScreen call builds an intent, starts a fresh activity through
 * the inherited start helper, and returns the id of the controller's current destination.
 */
package com.welratec.btrackmanager;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.navigation.Navigation;

import com.sahaj.schoolbusmanager.R;
import com.welratec.btrackmanager.ui.activity.ReportsSettingsActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ReportsSettingsActivityTest extends AppTest {

    private static int startScreen(String reportType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportsSettingsActivity.class)
                .putExtra("reportType", reportType);
        ReportsSettingsActivity reports = start(ReportsSettingsActivity.class, intent);
        return Navigation.findNavController(reports, R.id.navigationHostReport).getCurrentDestination().getId();
    }

    @Test
    public void theReportTypeNamesTheStartScreenAndAnythingElseOpensAlerts() {
        // Expected keys come from string resources through text, so the match follows the resource
        // wording and not fixed literals.
        assertEquals(R.id.alert_report_fragment, startScreen(text(R.string.alerts)));
        assertEquals(R.id.emergency_trip_fragment, startScreen(text(R.string.emergency_trip)));
        assertEquals(R.id.actual_trip_fragment, startScreen(text(R.string.actual_trip)));
        assertEquals(R.id.attendance_fragment, startScreen(text(R.string.attendence)));
        assertEquals(R.id.unplan_fragment, startScreen(text(R.string.unplan)));
        assertEquals(R.id.privacy_policy_fragment, startScreen(text(R.string.privacy_policy_drawer)));
        // A missing extra and an unknown value such as Fuel both fall through to the alerts
        // screen.
        assertEquals(R.id.alert_report_fragment, startScreen(null));
        assertEquals(R.id.alert_report_fragment, startScreen("Fuel"));
    }
}
