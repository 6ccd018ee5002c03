package com.calrozo.sellebex24base.util;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

public class BaseMiscUtils {
    public static Uri getFileProviderFileUriForSharingDefault(Activity activity, File file) {
        Uri fileForSharingUri;
        if (Build.VERSION.SDK_INT < 24) {
            fileForSharingUri = Uri.parse("file:///" + file.getAbsolutePath());
        } else {
            fileForSharingUri = FileProvider.getUriForFile(
                    activity, activity.getApplicationContext().getPackageName() + ".fileprovider", file);
        }
        return fileForSharingUri;
    }
}
