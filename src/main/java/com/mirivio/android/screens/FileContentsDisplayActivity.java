/*
 * Shows the text of the file named by the "FILE_CONTENTS_DISPLAY_FILE_PATH" extra in a single
 * TextView.
 */
package com.mirivio.android.screens;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.FileUtil;

import java.io.File;
import java.io.IOException;

public class FileContentsDisplayActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_contents_display_layout);
        TextView textView =
                (TextView) findViewById(R.id.file_contents_display_text_view);

        // The path is read from the launching Intent's extras.
        String filePath = (String) getIntent().getExtras().get("FILE_CONTENTS_DISPLAY_FILE_PATH");
        File file = new File(filePath);
        // When the file is missing or cannot be read, the error is logged and the text view keeps
        // its layout content.
        if (!file.exists()) {
            Log.e(getClass().getName(), "File: " + file.getAbsolutePath() + "\ndoes not exist");
        } else {
            try {
                final String contents =
                        FileUtil.INSTANCE.readFileIntoStringBuilder(file, (int) file.length()).toString();
                textView.setText(contents);
            } catch (IOException e) {
                Log.e(getClass().getName(), "Error reading file: " + file.getAbsolutePath(), e);
            }
        }
    }
}
