/*
 * Builds an app skills definition, made of a title and an ordered list of skills, from a JSON
 * string. It uses the alert's data first and the first group setting of the app skills type
 * otherwise, then matches that definition against completed skills stored as user settings to give
 * a percentage. calcAppSkillProgress is the call that loads everything; the instance getters
 * return what it last loaded, so they are empty before it runs. Static helpers check, record and
 * delete completion records in the user settings store, with changes marked for syncing later.
 * recordCatSkill links a viewed content category to a skill.
 */
package com.quanetix.android.alerts;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.sync.UBGroupSettingsDB;
import com.quanetix.android.sync.UBUserSetting;
import com.quanetix.android.sync.UBUserSettingsDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Holds the app skills data structure and does some manipulation.
public class AppSkillsManager {
    /**
     * An empty title makes getListTitle fall back to the app_skills string resource.
     */
    private String listTitle = "";

    /**
     * Skills are keyed by setting name, and definedAppSkillNames gives their order. If two skills
     * share a name, the map keeps the later one while the list holds the name twice, so the count
     * and the positions can disagree.
     */
    private HashMap<String, UBAppSkill> definedAppSkills = new HashMap<>();
    private ArrayList<String> definedAppSkillNames = new ArrayList<>();

    private ArrayList<String> completedAppSkillSettingNames = new ArrayList<>();

    private UBAlert appSkillsAlert = null;

    public AppSkillsManager(UBAlert appSkillsAlert) {
        this.appSkillsAlert = appSkillsAlert;
    }

    public String getListTitle(Context context) { return listTitle.length() == 0 ? context.getResources().getString(R.string.app_skills) : listTitle; }

    /**
     * Both collections are cleared first, so each call reloads from scratch. Group settings are
     * used only if the alert gives no appSkills array.
     */
    public int calcAppSkillProgress(Context context) {
        definedAppSkills.clear();
        definedAppSkillNames.clear();
        if (!getAppSkillsFromAppSkillsAlert()) {
            getAppSkillsFromGroupSettings(context);
        }

        getCompletedSkillsFromUserSettings(context);
        int numSkills = definedAppSkills.size();
        int numCompletedSkills = completedAppSkillSettingNames.size();

        // Integer truncation applies: 3 of 4 gives 75, and 2 of 3 gives 66.
        return numSkills <= 0 || numCompletedSkills <= 0 ? 0 : (int) (((float) numCompletedSkills / numSkills) * 100);
    }

    public boolean hasDefinedSkill(final String settingName) { return definedAppSkillNames.contains(settingName); }

    public static boolean isSkillCompleted(final Context context, final String skillName) {
        // Any stored record with this name counts as complete, whatever its value. This differs
        // from getCompletedSkillsFromUserSettings, which also checks the value.
        boolean isComplete = UBUserSettingsDB.getInstance(context).getSettingsOfTypeAndName(UBUserSetting.UserSettingType.app_skill.ordinal(), skillName).size() > 0;
        Log.i("UB_UserSetting", "isSkillComplete, skillName: " + skillName + ", is complete: " + isComplete);
        return isComplete;
    }

    public static void recordSkill(final Context context, final String skillName) {
        // The value "1" is one of the two values getCompletedSkillsFromUserSettings accepts as
        // complete.
        UBUserSettingsDB.getInstance(context).addUserSetting(new UBUserSetting(UBUserSetting.UserSettingType.app_skill.ordinal(), skillName, "1"), UBUserSettingsDB.SettingChangeProtocol.mark_for_syncing_later);
        Log.i("UB_UserSetting", "recordSkill, skillName: " + skillName);
    }

    public static void resetAllSkills(final Context context) {
        UBUserSettingsDB db = UBUserSettingsDB.getInstance(context);
        db.deleteMultipleUserSettings(db.getSettingsOfTypeAndName(UBUserSetting.UserSettingType.app_skill.ordinal(), null), UBUserSettingsDB.SettingChangeProtocol.mark_for_syncing_later);
    }

    public int getNumDefinedAppSkills() { return definedAppSkills.size(); }
    /**
     * An out-of-range index or an unknown name gives null, which the view holder skips.
     */
    public UBAppSkill getNthAppSkill(int n) {
        if (n >= 0 && n < definedAppSkillNames.size()) {
            String settingName = definedAppSkillNames.get(n);
            if (settingName != null && definedAppSkills.containsKey(settingName)) {
                return definedAppSkills.get(settingName);
            }
        }
        return null;
    }
    /**
     * The live field is returned, so callers see it change on the next calcAppSkillProgress.
     */
    public ArrayList<String> getCompletedAppSkillSettingNames() { return completedAppSkillSettingNames; }

    /**
     * This returns false when there is no alert, when its data is null, or when the JSON fails to
     * parse or has no appSkills array. Any of these triggers the group settings fallback.
     */
    private boolean getAppSkillsFromAppSkillsAlert() {
        if (appSkillsAlert != null) {
            String settingValue = appSkillsAlert.getData();
            if (settingValue != null) {
                return getAppSkillsFromJSON(settingValue);
            }
        }
        return false;
    }

    private void getAppSkillsFromGroupSettings(Context context) {
        // Get the app skills data structure from the group settings.
        List<UBUserSetting> list = UBGroupSettingsDB.getInstance(context).getSettingsOfTypeAndName(UBUserSetting.GroupSettingType.app_skills.ordinal(), null);
        // Only the first group setting is used, and an empty value leaves the skill list empty.
        if (list.size() > 0) {
            String settingValue = list.get(0).getValue();
            if (settingValue != null && settingValue.length() > 0) {
                getAppSkillsFromJSON(settingValue);
            }
        }
    }

    private boolean getAppSkillsFromJSON(String settingValue) {
        try {
            JSONObject json = new JSONObject(settingValue);
            // The title is set before the array is checked, so a JSON with a title but no skills
            // still changes listTitle until a later parse replaces it.
            listTitle = json.optString("listTitle", "");
            JSONArray jsonSkills = json.optJSONArray("appSkills");

            if (jsonSkills != null) {
                int n = jsonSkills.length();
                for (int i = 0; i < n; i++) {
                    // A non-object entry reaches the UBAppSkill constructor as null.
                    UBAppSkill appSkill = new UBAppSkill(jsonSkills.optJSONObject(i));
                    String settingName = appSkill.getSettingName();
                    definedAppSkills.put(settingName, appSkill);
                    definedAppSkillNames.add(settingName);
                    Log.i("UB_UserSetting", "getAppSkillsFromGroupSettings(), settingName: " + settingName);
                }

                return true;
            }
        } catch (JSONException j) {
            Log.e("UB_UserSetting", "AppSkillsManager.getAppSkillsFromGroupSettings exception: " + j.toString());
        }

        return false;
    }

    private void getCompletedSkillsFromUserSettings(Context context) {
        completedAppSkillSettingNames.clear();

        // Get the completed skills from the user settings
        List<UBUserSetting> list = UBUserSettingsDB.getInstance(context).getSettingsOfTypeAndName(UBUserSetting.UserSettingType.app_skill.ordinal(), null);
        for (UBUserSetting setting : list) {
            String settingName = setting.getName();
            String settingValue = setting.getValue();

            // Only names in the current definition count, and the value must be "1" or "true" in
            // any case.
            if (hasDefinedSkill(settingName) && settingValue != null && settingValue.length() > 0 && (settingValue.equalsIgnoreCase("true") || settingValue.equals("1"))) {
                completedAppSkillSettingNames.add(settingName);
            }
        }
    }

    /**
     * This only acts for a ContentCategory, and only when some group alert setting is a
     * skills_prog alert; the first such alert is used.
     */
    public static void recordCatSkill(final Context context, Category cat) {
        if (cat == null || !(cat instanceof ContentCategory)) {
            return;
        }

        int catCode = ((ContentCategory) cat).getCatCode();

        // Gets the skills alert from group settings, if there is one
        UBGroupSettingsDB gsDB = UBGroupSettingsDB.getInstance(context);
        List<UBUserSetting> settingsList = gsDB.getSettingsOfTypeAndName(UBUserSetting.GroupSettingType.alert.ordinal(), null);

        UBAlert skillsAlert = null;
        for (UBUserSetting setting : settingsList) {
            UBAlert alert = setting.createAlertFromValueJSON();
            if (alert != null && alert.getType() == UBAlert.AlertType.skills_prog) {
                skillsAlert = alert;
                break;
            }
        }

        if (skillsAlert != null) {
            // The category code as text is the skill name. For example, code 12 matches a skill
            // named "12".
            String catCodeSkill = (catCode + "");
            String calcSkill = UBAppSkill.SkillType.calculators.name();

            AppSkillsManager asm = new AppSkillsManager(skillsAlert);
            // This load is needed so that hasDefinedSkill can see the skill names.
            asm.calcAppSkillProgress(context);

            // At most one skill is recorded per call. The calculators skill is tried only when the
            // category's own code skill is undefined or already complete.
            if (asm.hasDefinedSkill(catCodeSkill) && !isSkillCompleted(context, catCodeSkill)) {
                recordSkill(context, catCodeSkill);
            } else if (catCode == ContentCategory.CALCULATORS_CAT_CODE && asm.hasDefinedSkill(calcSkill) && !isSkillCompleted(context, calcSkill)) {
                recordSkill(context, calcSkill);
            }
        }
    }



}
