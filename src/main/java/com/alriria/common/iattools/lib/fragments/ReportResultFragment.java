/*
 * Shows a generated report's name and today's date and shares the report file. The report name and
 * file path come from the fragment arguments. A tap on export triggers the review prompt and logs
 * an analytics event, then, if the file exists, sends it through a FileProvider content URI in a
 * share chooser.
 */
package com.alriria.common.iattools.lib.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.core.content.FileProvider;

import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;
import app.resources2.StringIds;

import com.alriria.common.iattools.lib.listeners.Analytics;
import com.alriria.common.iattools.lib.utils.AppReviewPrompt;
import com.alriria.common.iattools.lib.utils.DateFormats;

import java.io.File;
import java.util.Date;

/**
 * It shows a report export option to the user.
 */
public class ReportResultFragment extends Fragment {
    private TextView fileNameView;
    private TextView dateView;
    private Button exportButton;
    private String filePath;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View container_view = inflater.inflate(ResourceLayouts.fragment_report_result, container, false);

        fileNameView = (TextView) container_view.findViewById(ResourceIds.tv_file_name);
        dateView = (TextView) container_view.findViewById(ResourceIds.tv_date);
        exportButton = (Button) container_view.findViewById(ResourceIds.btn_export);

        // Reads the keys "report_name" and "file_path". Without arguments, the views keep their
        // layout text and filePath stays null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            String reportName = bundle.getString("report_name", "");
            filePath = bundle.getString("file_path");
            fileNameView.setText(reportName);
            // The date shown is the moment the view is created, not a date taken from the file.
            dateView.setText(DateFormats.formatDate(new Date()));
        }

        // The review prompt and the analytics event run before the existence check, so they happen
        // even when the file is missing. In that case nothing is shared.
        exportButton.setOnClickListener(v -> {
            AppReviewPrompt.getInstance().onExportReport(getParentFragmentManager());
            Analytics analytics = Analytics.getInstance();
            analytics.logEvent(analytics.getTags().tags.createReportExport);
            Intent intent = new Intent(Intent.ACTION_SEND);
            File file = new File(filePath);
            if (file.exists()) {
                // The authority is the package name plus ".files.GenericFileProvider".
                // FileProvider.getUriForFile throws if it does not match a provider configured for
                // the app.
                Uri uri =  FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".files.GenericFileProvider", file);
                intent.setType("application/csv");
                // Lets the app chosen in the chooser read the content URI without holding storage
                // permissions.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(StringIds.sharing_file));
                intent.putExtra(Intent.EXTRA_TEXT, getString(StringIds.sharing_file));
                startActivity(Intent.createChooser(intent, getString(StringIds.share_file)));
            }
        });

        return container_view;
    }
}
