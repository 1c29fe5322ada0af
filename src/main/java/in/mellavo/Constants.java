/*
 * Shared names and numbers for notification channels, tracking labels, experiments, daily caps and
 * SDK tokens.
 */
package in.mellavo;

public class Constants {
    public static final String NOTIFICATION_CHANNEL = "solitaire_push";

    /**
     * Each numbered channel id pairs with the _NAME string of the same number, which is the title
     * shown for that channel.
     */
    public static final String NOTIFICATION_CHANNEL_1 = "solitaire_daily";
    public static final String NOTIFICATION_CHANNEL_1_NAME = "Daily reminders";
    public static final String NOTIFICATION_CHANNEL_2 = "solitaire_daily_challenge";
    public static final String NOTIFICATION_CHANNEL_2_NAME = "Daily challenge";
    public static final String NOTIFICATION_CHANNEL_3 = "solitaire_power_ups";
    public static final String NOTIFICATION_CHANNEL_3_NAME = "Power-ups";
    public static final String NOTIFICATION_CHANNEL_4 = "solitaire_events";
    public static final String NOTIFICATION_CHANNEL_4_NAME = "Events and rewards";
    public static final String NOTIFICATION_CHANNEL_5 = "solitaire_offers";
    public static final String NOTIFICATION_CHANNEL_5_NAME = "Offers";
    public static final String NOTIFICATION_CHANNEL_6 = "solitaire_quests";
    public static final String NOTIFICATION_CHANNEL_6_NAME = "Quests";

    // tracking labels of the channel checks
    public static final String CHANNEL_ACTIVE = "channel_active";
    public static final String CHANNEL_BLOCKED = "channel_blocked";
    public static final String GAME_BLOCKED = "game_blocked";

    // experiment names
    public static final String EXP_DAILY_CALENDAR_NEW = "dailyCalendarNew";
    public static final String EXP_ECONOMY = "economy";
    public static final String EXP_IMAGE_NOTIFS = "imageNotifs";
    public static final String EXP_MYSTERY_REWARD = "mysteryReward";
    public static final String EXP_REMOVING_SHUFFLE = "removingShuffle";

    // notifications a day
    public static final int OVERALL_NOTIF_CAP = 5;
    /**
     * Util compares today's count with these caps using <, so five notifications overall and one
     * power-up notification pass per day, and a sixth overall one is refused.
     */
    public static final int POWER_UP_NOTIF_CAP = 1;

    /**
     * MixpanelEvents passes this token to MixpanelAPI.getInstance.
     */
    public static final String MIXPANEL_TOKEN = "solitaire-mixpanel-token";
    /**
     * AppActivity hands this token to AdjustConfig together with the sandbox environment.
     */
    public static final String ADJUST_APP_TOKEN = "solitaireapp";
}
