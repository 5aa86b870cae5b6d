/*
 * Shared keys and codes: the preference file and key names for two settings, the four game type
 * numbers, and one leaderboard id per game type that MainViewModel pairs with each type.
 */
package eu.obdalia.merge;

public class Constants {

    public static String SETTINGS = "Settings";
    public static String SETTING_SOUND = "sound";
    public static String SETTING_SHOW_MAX_DIALOG = "maxdialog";

    public static final int TYPE_12 = 1;
    public static final int TYPE_NORMAL = 2;
    public static final int TYPE_HARD = 3;
    public static final int TYPE_SMALL = 4;

    public static final String LEADERBOARD_12 = "CgkI2MjMqI4EEAIQAQ";
    public static final String LEADERBOARD_NORMAL = "CgkI2MjMqI4EEAIQAg";
    public static final String LEADERBOARD_HARD = "CgkI2MjMqI4EEAIQAw";
    public static final String LEADERBOARD_SMALL = "CgkI2MjMqI4EEAIQBg";

    public static final int RC_LEADERBOARD_UI = 9004;
}
