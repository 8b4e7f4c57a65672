package com.ralnotra.happystudio.eu.resources;

/**
 * All references to SDK resources are located in this file.
 */
public final class R
{
    private R()
    {

    }

    public static final class drawable
    {
        private drawable() {}
        public final static int notify_panel_notification_icon_bg = 2131099774;
        public final static int small_notification_icon = 2131099775;
    }

    public static final class id
    {
        private id() {}

        public final static int appIcon = 2131165250;
        public final static int approveCellular = 2131165251;
        public final static int buttonRow = 2131165263;
        public final static int cancelButton = 2131165264;
        public final static int description = 2131165277;
        public final static int downloaderDashboard = 2131165280;
        public final static int notificationLayout = 2131165307;
        public final static int pauseButton = 2131165314;
        public final static int progressAsFraction = 2131165315;
        public final static int progressAsPercentage = 2131165316;
        public final static int progressAverageSpeed = 2131165317;
        public final static int progressBar = 2131165318;
        public final static int progressTimeRemaining = 2131165319;
        public final static int progress_bar = 2131165320;
        public final static int progress_bar_frame = 2131165321;
        public final static int progress_text = 2131165324;
        public final static int resumeOverCellular = 2131165326;
        public final static int splashImage = 2131165349;
        public final static int statusText = 2131165355;
        public final static int textPausedParagraph1 = 2131165369;
        public final static int textPausedParagraph2 = 2131165370;
        public final static int time_remaining = 2131165374;
        public final static int title = 2131165375;
        public final static int wifiSettingsButton = 2131165386;
    }

    public static final class layout
    {
        private layout() {}

        public final static int main = 2131361824;
        public final static int status_bar_ongoing_event_progress_bar = 2131361834;
    }

    public static final class string
    {
        private string() {}

        public final static int app_name = 2131558443;
        public final static int kilobytes_per_second = 2131558466;
        public final static int notification_download_complete = 2131558467;
        public final static int notification_download_failed = 2131558468;
        public final static int state_completed = 2131558470;
        public final static int state_connecting = 2131558471;
        public final static int state_downloading = 2131558472;
        public final static int state_failed = 2131558473;
        public final static int state_failed_cancelled = 2131558474;
        public final static int state_failed_fetching_url = 2131558475;
        public final static int state_failed_sdcard_full = 2131558476;
        public final static int state_failed_unlicensed = 2131558477;
        public final static int state_fetching_url = 2131558478;
        public final static int state_idle = 2131558479;
        public final static int state_paused_by_request = 2131558480;
        public final static int state_paused_network_setup_failure = 2131558481;
        public final static int state_paused_network_unavailable = 2131558482;
        public final static int state_paused_roaming = 2131558483;
        public final static int state_paused_sdcard_unavailable = 2131558484;
        public final static int state_paused_wifi_disabled = 2131558485;
        public final static int state_paused_wifi_unavailable = 2131558486;
        public final static int state_unknown = 2131558487;
        public final static int text_button_cancel = 2131558489;
        public final static int text_button_pause = 2131558490;
        public final static int text_button_resume = 2131558491;
        public final static int text_button_wifi_settings = 2131558492;
        public final static int text_paused_cellular = 2131558493;
        public final static int text_paused_cellular_2 = 2131558494;
        public final static int time_remaining = 2131558495;
        public final static int time_remaining_notification = 2131558496;
    }

    public static final class style
    {
        private style() {}

        public final static int ButtonBackground = 2131624098;
        public final static int NotificationText = 2131624099;
        public final static int NotificationTextSecondary = 2131624100;
        public final static int NotificationTextShadow = 2131624101;
        public final static int NotificationTitle = 2131624102;
    }

    public static final class xml
    {
        private xml() {}

        public final static int network_security_config = 2131755009;
    }
}
