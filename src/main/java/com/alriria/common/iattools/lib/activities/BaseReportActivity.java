/*
 * Runs report creation: a ReportFilterFragment in content_layout collects the filters,
 * generateReport checks storage write permission and starts a JobLoader, and the loader's
 * callbacks drive a progress dialog. onResult then swaps in a ReportResultFragment or shows an
 * error dialog. When permission has to be requested, onRequestPermissionsResult calls the filter
 * fragment's applyFilters once it is granted. The progress dialog reference is a static field
 * shared across instances and looked up again by tag after recreation.
 */
package com.alriria.common.iattools.lib.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.resources2.ResourceDrawables;
import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;
import app.resources2.StringIds;

import com.alriria.common.iattools.lib.JobLoadCallback;
import com.alriria.common.iattools.lib.JobLoader;
import com.alriria.common.iattools.lib.database.SmartConnectDB;
import com.alriria.common.iattools.lib.fragments.AlertDialogFragment;
import com.alriria.common.iattools.lib.fragments.ReportFilterFragment;
import com.alriria.common.iattools.lib.fragments.ReportResultFragment;
import com.alriria.common.iattools.lib.listeners.FragmentActionListener;
import com.alriria.common.iattools.lib.utils.customviews.ProgressDialogFragment;

import java.util.Date;

public class BaseReportActivity extends AppCompatActivity implements JobLoadCallback {

    /**
     * Static, so it outlives recreation; onCreate looks it up again by tag, and hideProgress nulls
     * it after dismissal.
     */
    protected static ProgressDialogFragment progressDialog;
    ReportFilterFragment reportFragment;

    private JobLoader reportManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceLayouts.activity_base_report);
        if (savedInstanceState != null) {
            // After recreation the restored dialog, if any, is found by its tag; the field becomes
            // null when none is attached.
            progressDialog = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("progressDialog");
        }

        // A new filter fragment replaces the content on every create, including after recreation.
        reportFragment = new ReportFilterFragment();
        reportFragment.setArguments(getIntent().getExtras());
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(ResourceIds.content_layout, reportFragment);
        transaction.commit();

        SmartConnectDB connectDB = SmartConnectDB.getInstance(this);
        // The loader reports back through this activity's JobLoadCallback methods below.
        reportManager = new JobLoader(connectDB, this, getResources(), getFilesDir());

        setupToolbar();
    }

    private void finishActivity() {
        finish();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(ResourceIds.toolbar);
        View clickArea = toolbar.findViewById(ResourceIds.click_area);
        clickArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });
        ((TextView) toolbar.findViewById(ResourceIds.tv_title)).setText(StringIds.create_report);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 20 is the request code used in generateReport; a denied or empty result does nothing.
        if (requestCode == 20) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                reportFragment.applyFilters();
            }
        }
    }

    public void generateReport(int type, int format, Date start, Date end) {
        int hasWritePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without permission only the request is sent and no report starts; after a grant the flow
        // re-enters through applyFilters.
        if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    20);
        } else {
            // The dialog is shown before load so onCountLoaded and onProgress have a target.
            showProgress();
            reportManager.load(type, format, start, end);
        }
    }

    /*
    VIEW
 */
    private void showReportErrorDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(BaseReportActivity.this);
        builder.setTitle(StringIds.alert_title);
        builder.setNegativeText(StringIds.cancel);
        builder.setPositiveText(StringIds.pairing_alert_option);
        builder.setMessage(StringIds.error_report_file);
        // The positive button retries by re-applying the filters; the negative one only dismisses.
        builder.setListener(new FragmentActionListener() {
            @Override
            public void onFragmentOpened(AlertDialogFragment fr) {
                reportFragment.applyFilters();
                fr.dismiss();
            }

            @Override
            public void onFragmentClosed(AlertDialogFragment fr) {
                fr.dismiss();
            }
        });
        builder.setCancelOnTouchOutside(false);
        if (getFragmentManager() != null) {
            builder.create().show(getSupportFragmentManager(), "REPORT_ERROR");
        }
    }

    private void showProgress() {
        try {
            // An existing instance is reused and shown again; a new one is created only when the
            // field is null.
            if (progressDialog == null) {
                progressDialog = ProgressDialogFragment.newInstance(ResourceDrawables.loading_indicator, false);
            }
            progressDialog.show(getSupportFragmentManager(), "progressDialog");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void hideProgress() {
        try {
            if (progressDialog != null) {
                progressDialog.dismissAllowingStateLoss();
                progressDialog = null;
            }
        } catch (Exception e) {
            progressDialog = null;
        }
    }

    @Override
    public void onCountLoaded(Integer maxCount) {
        // Callbacks that arrive with no dialog, for example after hideProgress, are dropped.
        if(progressDialog != null) {
            // onCountLoaded passes the loader's total count to the dialog, and onProgress later
            // passes the current progress.
            progressDialog.setProgressValue(maxCount);
        }
    }

    @Override
    public void onProgress(int progress) {
        if(progressDialog != null) {
            progressDialog.setProgress(progress);
        }
    }

    @Override
    public void onResult(Boolean hasRecords, String reportName, String filePath) {
        // The dialog is hidden before either outcome is shown.
        hideProgress();
        if (hasRecords) {
            Fragment resultFragment = new ReportResultFragment();
            Bundle args = new Bundle();
            args.putString("report_name", reportName);
            args.putString("file_path", filePath);
            resultFragment.setArguments(args);
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(ResourceIds.content_layout, resultFragment);
            // The result screen replaces the filter fragment in the same container; a plain commit
            // requires that state has not been saved yet.
            transaction.commit();
        } else {
            showReportErrorDialog();
        }
    }
}
