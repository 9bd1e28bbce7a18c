/*
 * Hosts the report screens in one navigation container and picks the screen to open first. The
 * report type arrives through the generated args class and is matched against localized resource
 * strings to choose a start destination. A launch from a notification always opens the alert
 * report instead. The newest instance is kept in a static field so other code can reach it through
 * the companion.
 */
package com.welratec.btrackmanager.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import androidx.navigation.NavController;
import androidx.navigation.NavGraph;
import androidx.navigation.Navigation;

import com.sahaj.schoolbusmanager.R;
import com.welratec.btrackmanager.widget.BaseActivity;

import java.util.Objects;

import kotlin.UninitializedPropertyAccessException;

public final class ReportsSettingsActivity extends BaseActivity {
    public static final Companion companion = new Companion();
    private String reportType;
    private boolean isFromNotification;

    @SuppressLint("StaticFieldLeak")
    public static ReportsSettingsActivity instance;

    public static final class Companion {
        private Companion() {
        }

        /**
         * Returns the activity most recently created, and throws
         * UninitializedPropertyAccessException if no onCreate has assigned the static field yet.
         */
        public final ReportsSettingsActivity getActivity() {
            if (instance == null) {
                throw new UninitializedPropertyAccessException("instance");
            } else {
                return instance;
            }
        }
    }

    /**
     * Compares reportType with each localized string in turn, so the result depends on the device
     * language matching the one the caller used. For example, a type equal to the unplan string
     * maps to unplan_fragment. A null or unmatched type falls through to the alert report.
     */
    private final int getFragmentIdForReport() {
        boolean isAlerts = Objects.equals(reportType, getString(R.string.alerts));
        return (isAlerts) ? R.id.alert_report_fragment :
                (Objects.equals(reportType, getString(R.string.emergency_trip)))
                        ? R.id.emergency_trip_fragment : (Objects.equals(reportType, getString(R.string.actual_trip)))
                ? R.id.actual_trip_fragment : (Objects.equals(reportType, getString(R.string.attendence)))
                ? R.id.attendance_fragment : (Objects.equals(reportType, getString(R.string.unplan)))
                ? R.id.unplan_fragment : Objects.equals(reportType, getString(R.string.privacy_policy_drawer))
                ? R.id.privacy_policy_fragment : R.id.alert_report_fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        // Assigned before navigation setup, so getActivity works for any code that runs during the
        // rest of onCreate.
        instance = this;
        ReportsSettingsActivityArgs args =
               ReportsSettingsActivityArgs.fromBundle(getIntent().getExtras());
        this.reportType = args.getReportType();
        isFromNotification = getIntent().getBooleanExtra("isFromNotification", false);
        NavController navController = Navigation.findNavController(this, R.id.navigationHostReport);
        NavGraph navGraph = navController.getNavInflater().inflate(R.navigation.nav_graph_reports);
        // The start destination must be set on the inflated graph before setGraph, because the
        // controller navigates to it as soon as the graph is attached.
        int startDestination = isFromNotification ? R.id.alert_report_fragment : getFragmentIdForReport();
        navGraph.setStartDestination(startDestination);
        navController.setGraph(navGraph);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the flag is updated here; the graph built in onCreate keeps its start destination.
        // A null intent throws NullPointerException.
        Boolean fromNotification = intent != null ? intent.getBooleanExtra("isFromNotification", false) : null;
        if (fromNotification == null) {
            throw new NullPointerException();
        } else {
            isFromNotification  = fromNotification;
        }
    }
}
