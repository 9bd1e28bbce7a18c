/*
 * fromBundle reads the optional "reportType" string; a bundle without that key gives null. A null
 * bundle throws NullPointerException when setClassLoader is called.
 */
package com.welratec.btrackmanager.ui.activity;

import android.os.Bundle;

/** The reports screen's launch arguments, in the form Safe Args gives them. */
public class ReportsSettingsActivityArgs {
    private final String reportType;

    private ReportsSettingsActivityArgs(String reportType) {
        this.reportType = reportType;
    }

    public static ReportsSettingsActivityArgs fromBundle(Bundle bundle) {
        bundle.setClassLoader(ReportsSettingsActivityArgs.class.getClassLoader());
        return new ReportsSettingsActivityArgs(bundle.containsKey("reportType") ? bundle.getString("reportType") : null);
    }

    public String getReportType() {
        return reportType;
    }
}
