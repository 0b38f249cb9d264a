/*
 * Holds six text fields read once from a settings JSON object, exposed through getters only; any
 * key missing from the JSON yields an empty string.
 */
package com.quanetix.android.alerts;

import org.json.JSONObject;

/**
 * Text snippets describing an app skill, read from a settings JSON object.
 */
public class UBAppSkill
{
   public enum SkillType { appinstall, quicksearch, favorites, crosslinks, notes, calculators, glimpse };
   
   /**
    * The constructor always overwrites this default, so a missing "settingName" key gives an empty
    * string, not "no setting".
    */
   private String settingName = "no setting";
   private String titlePrefix = "";
   private String titleIcon = "";
   private String titleSuffix = "";
   private String descriptionPrefix = "";
   private String descriptionSuffix = "";
   
   public UBAppSkill( final JSONObject settingsJSON )
   {
      settingName = settingsJSON.optString( "settingName", "" );
      titlePrefix = settingsJSON.optString( "titlePrefix", "" );
      titleIcon = settingsJSON.optString( "titleIcon", "" );
      titleSuffix = settingsJSON.optString( "titleSuffix", "" );
      descriptionPrefix = settingsJSON.optString( "descriptionPrefix", "" );
      descriptionSuffix = settingsJSON.optString( "descriptionSuffix", "" );
   }
   
   public String getSettingName()
   {
      return settingName;
   }
   public String getTitlePrefix()
   {
      return titlePrefix;
   }
   public String getTitleIcon()
   {
      return titleIcon;
   }
   public String getTitleSuffix()
   {
      return titleSuffix;
   }
   public String getDescriptionPrefix()
   {
      return descriptionPrefix;
   }
   public String getDescriptionSuffix()
   {
      return descriptionSuffix;
   }
}
