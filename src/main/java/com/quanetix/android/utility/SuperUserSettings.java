/*
 * Builds a dialog that shows the app's creator, partner and inventory IDs, login method and
 * force-phone-mode setting, and lets the user pick a new login method and force-phone-mode value.
 * The login method spinner and the saved property both index the same LOGIN_METHOD_FLAGS array, so
 * a spinner position maps straight to a flag. Each of the two save buttons writes the settings
 * through saveSettings, which sets the static saveButtonPressed flag, and then sends an empty
 * message to the caller's handler; one button also deletes the data and app directories first.
 * When the dialog is later dismissed with that flag set, the activity sets a reset result,
 * finishes, and starts the package's launch intent again.
 */
package com.quanetix.android.utility;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

import java.io.File;

public class SuperUserSettings {

    private static boolean saveButtonPressed;//set when settings are saved; the app is restarted when the dialog is dismissed

    /**
     * Order matters: positions in this array are the spinner positions, and the fallback in
     * getLoginMethodFlagNum uses its last entry.
     */
    private static final String[] LOGIN_METHOD_FLAGS = {"up", "reg", "rego", "pre", "ck"};
    private static final String[] APP_TARGET_NAMES = { "-", "5MCC (amzn)", "5MCC", "ACMMobile", "Bates",
            "Bates (pre)", "CCDM", "DDG (amzn)", "DDG", "Diagnosaurus", "Diagnosaurus (amzn)", "EmergencyCentral",
            "EmergencyCentral (amzn)", "EvidenceCentral", "EvidenceCentral (amzn)", "Ferri", "GYNOB", "HarrisonsManual",
            "HarrisonsManual (amzn)", "JohnsHopkinsABX", "JohnsHopkinsABX (amzn)", "JohnsHopkinsDiabetes (amzn)",
            "JohnsHopkinsDiabetes", "JohnsHopkinsHIV", "JohnsHopkinsHIV (amzn)", "JohnsHopkinsPOCIT (amzn)",
            "JohnsHopkinsPOCIT", "Lavoisier", "Medl", "MGHPsych", "MGHPsych (amzn)", "MedicineCentral (amzn)",
            "MedicineCentral", "MedicinesUK (amzn)", "MedicinesUK", "MerckManual", "MerckManual (amzn)",
            "NursingCentral (amzn)", "NursingCentral", "NursingDrugHandbook", "NursingDrugHandbook (pre)", "OutdoorMed",
            "PediatricsCentral", "PediatricsCentral (amzn)", "ReliefCentral", "ReliefCentral (amzn)", "Tabers (amzn)",
            "Tabers", "Tabers (pre)", "TaylorSkills", "TaylorSkills (amzn)", "WashMan (amzn)", "WashMan",
            "uCentral (amzn)", "uCentral" };

    public static void showSuperuserOptionsDialog(final UBActivity activity,
                                                  final Handler saveButtonHandler) {
        // Reset on every show, so a save in an earlier dialog does not trigger a restart when this
        // one is dismissed.
        saveButtonPressed = false;

        // The return value is not kept here; the same call in saveSettings returns the object that
        // is then changed and saved.
        PropsLoader.getProperties(activity);
        String creatorId = PropsLoader.getCreatorId(activity);

        final Dialog dialog = new Dialog(activity);
        final RelativeLayout rl = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.superuser_options_view_rl, null);
        int position = 0;

        TextView creatorIdTV = (TextView) rl.findViewById(R.id.creator_id_tv);
        creatorIdTV.setText(creatorId);

        String partnerId = UBActivity.getPartnerId(activity);
        TextView partnerIdTV = (TextView) rl.findViewById(R.id.partner_id_tv);
        partnerIdTV.setText(partnerId);

        String inventoryId = UBActivity.getInventoryId(activity);
        TextView inventoryIdTV = (TextView) rl.findViewById(R.id.inventory_id_tv);
        inventoryIdTV.setText(inventoryId);

        String loginMethodFlag = UBActivity.getLoginMethodFlag(activity);
        // Spinner position of the current flag. An unknown flag selects the last entry, which
        // matches the "Customer Key" text shown for it.
        position = getLoginMethodFlagNum(activity);
        TextView loginMethodFlagTV = (TextView) rl.findViewById(R.id.login_method_tv);
        loginMethodFlagTV.setText(getLoginMethodDescription(activity, loginMethodFlag));

        boolean forcePhoneMode = UBActivity.getForcePhoneMode(activity);
        TextView forcePhoneModeTV = (TextView) rl.findViewById(R.id.force_phone_mode_tv);
        forcePhoneModeTV.setText(forcePhoneMode ? "true" : "false");

        Spinner sp;

        // Adapter over LOGIN_METHOD_FLAGS that shows each flag's description, so item ids equal
        // array positions.
        BaseAdapter loginMethodListAdapter = new BaseAdapter() {

            @Override
            public int getCount() {
                return LOGIN_METHOD_FLAGS.length;
            }

            @Override
            public Object getItem(int position) {
                return getLoginMethodDescription(activity, LOGIN_METHOD_FLAGS[position]);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = null;
                // Reuses the recycled row when the spinner supplies one, and inflates a new row
                // only otherwise.
                if (convertView == null) {
                    row = (TextView) activity.getLayoutInflater().inflate(R.layout.prof_list_item, null);
                } else {
                    row = (TextView) convertView;
                }
                String text = (String) getItem(position);
                row.setText(text);
                return row;
            }

        };

        sp = (Spinner) rl.findViewById(R.id.login_method_sp);
        sp.setAdapter(loginMethodListAdapter);
        sp.setSelection(position);

        CheckBox cb = (CheckBox) rl.findViewById(R.id.force_phone_mode_cb);
        cb.setChecked(forcePhoneMode);

        Button b = (Button) rl.findViewById(R.id.save_b);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wipes the data and app directories before saving; the other button saves the
                // same settings without deleting anything.
                UBActivity.deleteDir(new File(UBActivity.getDataDir(activity)));
                UBActivity.deleteDir(new File(UBActivity.getAppDir(activity)));
                saveSettings(activity, rl);
                // Neither button dismisses the dialog here; the restart waits for the dismiss
                // listener below.
                saveButtonHandler.sendEmptyMessage(0);
            }

        });

        b = (Button) rl.findViewById(R.id.save_keep_data_b);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings(activity, rl);
                saveButtonHandler.sendEmptyMessage(0);
                }

            });

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rl);
        // Touching outside dismisses the dialog, which runs the dismiss listener and, after a
        // save, the restart.
        dialog.setCanceledOnTouchOutside(true);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Set only by saveSettings, so dismissing without saving just closes the dialog.
                if (saveButtonPressed) {
                    Intent intent = new Intent();
                    intent.putExtra(UBActivity.IntentExtraField.reset_app.name(),
                            UBActivity.IntentExtraField.reset_app.name());
                    // Result code 1 with the reset_app extra is set as this activity's result
                    // before it finishes.
                    activity.setResult(1, intent);
                    activity.finish();
                        //next 2 lines relaunch the app
                    Intent mStartActivity = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
                    activity.startActivity(mStartActivity);
                }
            }
        });

        dialog.show();
    }

    /**
     * Maps a flag to its display text. Any value other than up, reg, rego and pre, including "ck",
     * gives "Customer Key". The flag must not be null, since equals is called on it.
     */
    private static String getLoginMethodDescription(Context context, String loginMethodFlag) {
        String result = "";
        if (loginMethodFlag.equals("up")) {
            result =  "Username/Password";
        } else if (loginMethodFlag.equals("reg")) {
            result =  "Registration";
        } else if (loginMethodFlag.equals("rego")) {
            result =  "Optional Registration";
        } else if (loginMethodFlag.equals("pre")) {
            result =  "Preview";
        } else {
            result =  "Customer Key";
        }
        return result;
    }

    /**
     * Returns the index of the stored flag; for example, "rego" gives 2. A flag not in the array,
     * including null, gives 4, the last index.
     */
    private static int getLoginMethodFlagNum(Context context) {
        String flag = UBActivity.getLoginMethodFlag(context);
        int position = 0;
        for (String f : LOGIN_METHOD_FLAGS) {
            if (f.equals(flag)) {
                return position;
            }
            position++;
        }
        return LOGIN_METHOD_FLAGS.length - 1;
    }



    /**
     * Reads the spinner and checkbox, stores the selected flag as the login_method property along
     * with the force-phone-mode value, then saves the properties. The position indexes
     * LOGIN_METHOD_FLAGS directly because the spinner adapter is built from that array.
     */
    private static void saveSettings(Activity activity, RelativeLayout rl) {
        Spinner sp = (Spinner) rl.findViewById(R.id.login_method_sp);
        int position = sp.getSelectedItemPosition();
        CheckBox cb = (CheckBox) rl.findViewById(R.id.force_phone_mode_cb);
        boolean forcePhoneMode = cb.isChecked();
        PropsLoader props = PropsLoader.getProperties(activity);
        props.setProperty(PropsLoader.Property.login_method, LOGIN_METHOD_FLAGS[position]);
        UBActivity.setForcePhoneMode(activity, forcePhoneMode);
        props.save(activity);

            //the following statements modify UI directly (i.e., change of text)
        TextView loginMethodFlagTV = (TextView) rl.findViewById(R.id.login_method_tv);
        loginMethodFlagTV.setText(getLoginMethodDescription(activity, LOGIN_METHOD_FLAGS[position]));

        // Set last, after the properties are saved, so the dismiss listener restarts only after a
        // completed save.
        saveButtonPressed = true;
    }

}
