package com.quanetix.android.sync;

import android.text.TextUtils;

import com.quanetix.android.alerts.UBAlert;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * UBUserSetting
 * 
 * This class provides a basic container for a user setting.
 * A user setting is a (type,name,value) tuple.
 * The type and name are integer and string, respectively.
 * The value field is a string.
 * 
 *
 */
public class UBUserSetting {
	public static final String TAG = "UB_UserSetting";
    public enum UserSettingType {none, config, app_skill, hide_alert, hide_alert_type};
    public enum GroupSettingType { none, config, alert, sync_interval, app_skills}
	
	private int type; // setting type
	private int sid;  // server id  - value 0 means db_id not given by server -- i.e. this object may have been created in the client for insert to svr
	private String name; // name of the setting
	private String value; // value of the setting
	
	private UBUserSettingsDB.SyncAction syncAction = null; // the action that can be applied to this setting
	private long utcTS = -1; //utc time stamp

	public UBUserSetting(int _type, int _sid, String _name, String _value) {
		init(_type, _sid, _name, _value);
	}	

	// alternate constructor for when db id not given by server -- syncID set to 0
	public UBUserSetting(int _type, String _name, String _value) {
		int DEFAULT_SYNC_ID = 0;	
		init(_type, DEFAULT_SYNC_ID, _name, _value);
	}

	// alternate constructor for settings that server sends to client
	public UBUserSetting(int _type, String _name, String _value, UBUserSettingsDB.SyncAction sa, long ts) {
		int DEFAULT_SYNC_ID = 0;	
		init(_type, DEFAULT_SYNC_ID, _name, _value);
		syncAction = sa;
		utcTS = ts;
	}

    public UBUserSetting(JSONObject json) {
        // A null json leaves the defaults: type 0, sid 0, and null name and value. A missing
        // "type" reads as 0 and a missing "name" or "value" as "".
        if (json != null) {
            int t = json.optInt("type");
            String n = json.optString("name");
            String v = json.optString("value");
            init(t, 0, n, v);
        }
    }

    private void init(int _type, int _sid, String _name, String _value) {
		type = _type;
		sid = _sid;
		name = _name;
		value = _value;
	}

    @Override
    public boolean equals(Object o) {
        boolean eq = false;
        if (o instanceof UBUserSetting) {
            UBUserSetting other = (UBUserSetting) o;
            // Only this object's syncAction decides whether syncAction and utcTS are also
            // compared. When it is null, those two fields of the other object are ignored.
            if (syncAction != null) {
                eq = this.type == other.type && sid == other.sid &&
                        TextUtils.equals(name, other.name) && TextUtils.equals(value, other.value) &&
                        syncAction == other.syncAction &&
                        utcTS == other.utcTS;
            } else {
                eq = this.type == other.type && sid == other.sid &&
                        TextUtils.equals(name, other.name) && TextUtils.equals(value, other.value);
            }
        }
        return eq;
    }

    public UBAlert createAlertFromValueJSON() {
        UBAlert ubAlert = null;

        String jsonStr = getValue();
        try {
            JSONObject json = new JSONObject(jsonStr);
            // The setting name must parse as the integer alert id. Any parse or JSON failure makes
            // this method return null.
            int id = Integer.parseInt(getName());
            int type = json.optInt("type", 0);
            int catCode = json.optInt("catcode", -1);
            ubAlert = createAlertFromValueJSON(id, type, catCode, json); } catch (JSONException e) {
            e.printStackTrace();
            ubAlert = null;
        } catch (Throwable t) {
            ubAlert = null;
        }
        return ubAlert;
    }

    public UBAlert createAlertFromValueJSON(int id, int type, int catCode, JSONObject json) {

        // Types outside the AlertType range give null instead of an alert.
        if (type < 0 || type >= UBAlert.AlertType.values().length)
            return null;

        String path = json.optString("path","");
        String title = json.optString("title", "");
        String subTitle = json.optString("subTitle", "");
        String desc = json.optString("description", "");
        String bg = json.optString("background", "");
        String imagePath = json.optString("imagePath", "");
        // Only the exact string "true" enables dismissal.
        boolean canDismiss = json.optString("canDismiss", "false").equals("true");

        // The metadata holds eight fields joined by "^^^" in this fixed order. Missing strings
        // become "NO_VAL", a missing gsid becomes -1, for_campaigns becomes "false" and foreground
        // becomes "".
        String metadata = json.optString("isPublished", "NO_VAL") + "^^^" +
                json.optString("optDocTitle", "NO_VAL") + "^^^" +
                json.optString("campaign", "NO_VAL") + "^^^" +
                json.optString("data", "NO_VAL") + "^^^" +
                json.optInt("gsid", -1) + "^^^" +
                json.optString("classification", "NO_VAL") + "^^^" +
                (json.optBoolean("for_campaigns", false) ? "true" : "false") + "^^^" +
                json.optString("foreground", "");

        return new UBAlert(UBAlert.createFieldMap(id, type, path, title, subTitle, desc, bg, imagePath, canDismiss, catCode, metadata));
    }

    @Override
    public String toString() {
		return String.format("[%s,%s,%s,%s]", type + "", sid + "", name, value);
	}
	
	public int getType() {
		return type;
	}
	
	public int getSid() {
		return sid;
	}
	
	public String getName() {
		return name;
	}
	
	public String getValue() {
		return value;
	}

    public UBUserSettingsDB.SyncAction getSyncAction() {
        return syncAction;
    }

    public long getUtcTS() {
        return utcTS;
    }

    /**
     * Produces "type^name", or "type^name^value" when includeValue is set. For example, type 3,
     * name "a" and value "5" give "3^a^5".
     */
    public String toPostParamStr(boolean includeValue) {
		String ret = "";
		ret += type;
		ret += "^";
		ret += name;
		if (includeValue)
			ret += "^" + value;

		return ret;
	}
}
