/*
 * Builds a dialog that shows plain-text diagnostics about the open volume and its viewer. The text
 * is built when the dialog is created, by calling appendDebugText, which subclasses can override
 * to add lines. One button opens the volume's OPF file in a file-display activity, and another
 * closes the dialog.
 */
package com.mirivio.android.reading.common;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.mirivio.android.content.Volume;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.screens.FileContentsDisplayActivity;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.EPubUtil;

import java.io.File;

public abstract class AbstractReadingDebugDialog extends Dialog {

    protected Volume volume;
    protected AbstractContentViewer viewer;

    public AbstractReadingDebugDialog(AbstractContentViewer viewer, Volume volume) {
        super(viewer);
        this.viewer = viewer;
        this.volume = volume;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reading_debug_dialog);
        // The text is captured once here and does not refresh while the dialog stays open.
        TextView debugText = (TextView) findViewById(R.id.debug_text);
        StringBuilder sb = new StringBuilder();
        appendDebugText(sb);
        debugText.setText(sb.toString());

        Button seeOPF = (Button) findViewById(R.id.debug_see_opf);
        seeOPF.setOnClickListener(v -> {
            // The OPF file is looked up when the button is clicked, using the EPub level current
            // at that moment.
            File opfFile = EPubUtil.getInstance().getOPFFile(volume.getId(), volume.getEPubInfo().getCurrentEPubLevel());
            Intent intent = new Intent();
            intent.setClass(getContext(), FileContentsDisplayActivity.class);
            // The receiving activity reads the file path from this extra key.
            intent.putExtra("FILE_CONTENTS_DISPLAY_FILE_PATH", opfFile.getAbsolutePath());
            getContext().startActivity(intent);
        });

        Button close = (Button) findViewById(R.id.close);
        close.setOnClickListener(v -> dismiss());
    }

    /**
     * Overrides should call this first to keep the base lines, and should end each added line with
     * a newline as these do.
     */
    protected void appendDebugText(StringBuilder sb){
        sb.append("Reading Debug Stats").append("\n");
        sb.append("UserID: ").append(UserProvider.getInstance().getUser().getUserID()).append("\n");
        sb.append("VolumeID: ").append(volume.getId()).append("\n");
        sb.append("Viewer: ").append(viewer.getClass().getSimpleName()).append("\n");
        sb.append("Volume Language: ").append(volume.getLanguage()).append("\n");
        sb.append("is Right-To-Left page progression: ").append(viewer.isPageProgressionRightToLeft()).append("\n");
        sb.append("EPubInfo Type: ").append(volume.getEPubInfo().getType().name()).append("\n");
        sb.append("rendition:spread property:  ").append(volume.getEPubInfo().getRenditionSpreadType().name()).append("\n");
    }
}
