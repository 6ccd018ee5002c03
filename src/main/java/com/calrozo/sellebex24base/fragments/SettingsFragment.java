/*
 * Builds the settings screen. The constructor wires each row: build version and date, account
 * screen, contact mail, store review, privacy page, the fast record toggle and the lightshow
 * preference. When VersionConfig.BUILD_VERSION is 1, the account, contact and review rows are
 * hidden; in other builds a FeedbackView is appended if its init succeeds. contactUsTask builds a
 * mail with app, device, OS and local user details, and attaches the device log as a shared file
 * when getLogcat can read it.
 */
package com.calrozo.sellebex24base.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.calrozo.sellebex24base.BuildConfig;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.util.BaseMiscUtils;
import com.calrozo.sellebex24base.views.widgets.FeedbackView;
import com.calrozo.sellebex24soundlibrary.SoundPoolRecorder;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.VersionConfig;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;
import com.calrozo.myutillibrary.systemUtils.FileSystemUtils;

import sellebex24.calrozo.com.localuserdata.LocalUserData;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingsFragment extends AbstractMenuFragment {
    private Toolbar mToolbar;
    private LinearLayout mContainer;
    private Switch mLightShowSwitch;

    private boolean mIsPushNotificationsOn = true;

    public SettingsFragment(Context context) {
        super(context);

        View view = inflate(context, R.layout.fragment_settings, this);

        mToolbar = findViewById(R.id.settings_toolbar);
        setupTitleBarNavigationClickListener(mToolbar);

        mContainer = (LinearLayout)findViewById(R.id.settings_menu_container);

        RelativeLayout accountMenu = (RelativeLayout)view.findViewById(R.id.settings_menu_account);
        accountMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().replaceFragment(3, false);
            }
        });

        if (VersionConfig.BUILD_VERSION == 1) {
            accountMenu.setVisibility(View.GONE);
        }

        mIsPushNotificationsOn = false;

        //----version

        TextView versionTextField = (TextView)view.findViewById(R.id.text_view_settings_menu_version);
        // The text is the subtitle, then "V ", the version name and the build date in parentheses;
        // for version name 2.1 the middle reads "V 2.1 ", and a failed lookup gives "V error ".
        String versionText = getMainActivity().getString(R.string.settings_menu_version_subtitle) + " ";

        versionText = versionText + "V " + getVersionName() + " ";

        Date buildTime = BuildConfig.buildTime;
        // Formats with the default locale's date-time pattern and keeps the text before the first
        // space, which is the date alone in patterns that begin with the date.
        String buildDate = SimpleDateFormat.getInstance().format(buildTime).split(" ")[0];
        versionText = versionText + "(" + buildDate + ")";

        versionTextField.setText(versionText);


        //----end version


        //----contact us

        RelativeLayout contactUsMenu = (RelativeLayout)view.findViewById(R.id.settings_menu_contact_us);
        contactUsMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactUsTask();

                GoogleAnalyticsUtil.trackOpenPage(getContext(), "Contact Us");
            }
        });

        RelativeLayout writeReviewMenu = (RelativeLayout)view.findViewById(R.id.settings_menu_write_review);
        writeReviewMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is set in every build but only acts when BUILD_VERSION is not 1,
                // the same builds in which the row is visible.
                if (VersionConfig.BUILD_VERSION != 1) {
                    writeReviewTask();
                }
            }
        });

        //fast record

        RelativeLayout fastRecordMenu = (RelativeLayout)view.findViewById(R.id.settings_menu_fast_record);
        fastRecordMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped before the label is set, so the label always shows the new
                // state.
                TextView fastRecordMsg = (TextView)view.findViewById(R.id.settings_menu_fast_record_text);
                // A static flag shared by the whole process and not stored anywhere, so it resets
                // on restart to on, which the layout's label shows at first.
                SoundPoolRecorder.isFastRecordOn = !SoundPoolRecorder.isFastRecordOn;

                if (SoundPoolRecorder.isFastRecordOn) {
                    fastRecordMsg.setText("FAST RECORD ON");
                } else {
                    fastRecordMsg.setText("FAST RECORD OFF");
                }
            }
        });

        //end fast record


        RelativeLayout privacyPolicyMenu = (RelativeLayout)view.findViewById(R.id.settings_menu_privacy_policy);
        privacyPolicyMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MiscUtils.navigateToWebPage(getMainActivity(),
                        getResources().getString(R.string.privacy_policy_url));
            }
        });

        // In build version 1, the contact and review rows are hidden and no feedback view is
        // created.
        if (VersionConfig.BUILD_VERSION == 1) {
            contactUsMenu.setVisibility(View.GONE);
            writeReviewMenu.setVisibility(View.GONE);
        } else {
            FeedbackView feedbackView = new FeedbackView(getMainActivity());
            // The view is added only when init returns true; false leaves the container unchanged.
            boolean result = feedbackView.init(getMainActivity().getFeedbackWorker(), false);

            if (result) {
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT);

                feedbackView.setLayoutParams(params);
                mContainer.addView(feedbackView);
            }
        }

        //----end contact us


        //----LIGHTSHOW
        mLightShowSwitch = (Switch)findViewById(R.id.settings_menu_lightshow_switch);

        // The lightshow value is read from and written to this one preferences file, and it
        // defaults to on when it has never been stored.
        final SharedPreferences sp = getMainActivity().getSharedPreferences(
                "drum_pads_24_shared_preferences",
                Context.MODE_PRIVATE);

        boolean isLightshowOn = sp.getBoolean(
                "LDP_SHARED_PREFERENCES_LIGHTSHOW_ENABLED", true);

        mLightShowSwitch.setChecked(isLightshowOn);

        mLightShowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = sp.edit();

                editor.putBoolean(
                        "LDP_SHARED_PREFERENCES_LIGHTSHOW_ENABLED",
                        isChecked);

                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so the main activity already sees the new value when it is notified
                // on the next line.
                editor.apply();

                getMainActivity().updatePadsAnimationState();
            }
        });

        //-----END LIGHTSHOW

    }

    /**
     * Returns the installed package's version name, or "error" when the lookup fails; callers put
     * the result straight into visible text.
     */
    private String getVersionName() {
        try {
            PackageInfo packageInfo = getMainActivity().getPackageManager().getPackageInfo(
                    getMainActivity().getPackageName(),
                    0);

            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            MiscUtils.log("Exception: " + e.getMessage(), true);
            e.printStackTrace();
            return "error";
        }
    }

    private void setPushToggleButtonImage(ImageView imageView) {
        if (mIsPushNotificationsOn) {
            imageView.setImageResource(R.drawable.toggle_button_on);
        } else {
            imageView.setImageResource(R.drawable.toggle_button_off);
        }
    }

    /**
     * Opens the store page through the market scheme. If no activity handles it, the same page is
     * opened as a web address. NO_HISTORY keeps the store out of the back stack, and NEW_DOCUMENT
     * with MULTIPLE_TASK opens it in a separate task.
     */
    private void writeReviewTask() {
        Uri uri = Uri.parse("market://details?id=" + getMainActivity().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

        goToMarket.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        try {
            getMainActivity().startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            MiscUtils.log("Exception: " + e.getMessage(), true);
            getMainActivity().startActivity(
                    new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id="
                                    + getMainActivity().getPackageName())));
        }
    }

    /**
     * Uses the message/rfc822 type so the chooser offers mail apps. The recipient comes from
     * resources, and the body is the intro text followed by app version, device, OS and local user
     * lines.
     */
    private void contactUsTask() {
        final Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.feedback_email)});

        String subject = getResources().getString(R.string.contact_us_subject);
        String text = getResources().getString(R.string.contact_us_text);

        String version = getResources().getString(R.string.contact_us_version) + getVersionName() + " "
                       + getResources().getString(R.string.contact_us_android) + "\n";

        String versionRelease = Build.VERSION.RELEASE;
        String deviceName = Build.DEVICE;
        String deviceModel = Build.MODEL;
        String product = Build.PRODUCT;

        String deviceInfo = getResources().getString(R.string.contact_us_device) + " "
                + deviceName + " " + deviceModel + " " + product + "\n";

        String androidInfo = getResources().getString(R.string.contact_us_os) + " "
                + versionRelease + " (" + Build.VERSION.SDK_INT + ")\n";

        String appInfoString;

        getMainActivity().getSharedPreferences(
                "drum_pads_24_shared_preferences",
                Context.MODE_PRIVATE);

        // An empty id selects the not-defined line; otherwise the body ends with id and coins
        // joined by a slash, for example id u1 with 30 coins gives "u1/30".
        String localUserId = LocalUserData.getId();

        int localUserCoins = LocalUserData.getCoins();

        if (localUserId.equals("")) {
            appInfoString = text + version;
            appInfoString += deviceInfo;
            appInfoString += androidInfo;
            appInfoString += getResources().getString(R.string.contact_us_app_info_not_defined);

        } else {
            appInfoString = text + version;
            appInfoString += deviceInfo;
            appInfoString += androidInfo;
            appInfoString += getResources().getString(R.string.contact_us_app_info) + " ";
            appInfoString += localUserId + "/" + localUserCoins;
        }

        //---------

        String logcat = getLogcat();

        // getLogcat returns null only on an IOException; the mail is then sent without an
        // attachment.
        if (logcat != null) {
            File outputDir = new File(getMainActivity().getExternalCacheDir(), "logs");

            if (!outputDir.exists()) {
                outputDir.mkdirs();
                outputDir.mkdir();
            }

            String outputDirPath = outputDir.getAbsolutePath();
            String outputFilePath = outputDirPath + "/log.txt";

            // The attachment is added only when the write succeeds; the file is exposed as a
            // content URI with read permission granted, so the receiving app can open it.
            if (FileSystemUtils.writeStringAsFile(outputFilePath, logcat)) {
                File outputFile = new File(outputFilePath);
                Uri contentUri = BaseMiscUtils.getFileProviderFileUriForSharingDefault(
                        getMainActivity(), outputFile);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                i.putExtra(Intent.EXTRA_STREAM, contentUri);
            }
        }

        //-------
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, appInfoString);

        try {
            // If no app can handle the chooser intent, a toast is shown instead of sending the
            // mail.
            getMainActivity().startActivity(Intent.createChooser(i, "Send mail..."));
        } catch (android.content.ActivityNotFoundException ex) {
            MiscUtils.log("Exception: " + ex.getMessage(), true);
            ToastFactory.makeText(getMainActivity(), "Sorry, there are no email clients installed.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs "logcat -d", which dumps the current log buffer and exits, and appends each line of its
     * output followed by a newline; any IOException makes it return null.
     */
    private String getLogcat() {
        StringBuilder builder = new StringBuilder();
        Process process;
        try {
            process = Runtime.getRuntime().exec("logcat -d");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));


            while (true){
                final String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                builder.append(line).append("\n");
            }
        } catch (IOException e) {
            MiscUtils.log("Can't read logcat: " + e.toString(), true);
            return null;
        }

        return builder.toString();
    }
}
