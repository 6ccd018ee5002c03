package com.calrozo.sharedresources;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int dark_29 = 2131034202;
        public static final int dark_42 = 2131034203;
        public static final int dark_51 = 2131034204;
        public static final int ldp_almost_black = 2131034255;
        public static final int ldp_almost_white = 2131034256;
        public static final int ldp_background_grey = 2131034257;
        public static final int ldp_background_grey_dark = 2131034258;
        public static final int ldp_background_grey_hold_area = 2131034259;
        public static final int ldp_background_grey_light = 2131034260;
        public static final int ldp_background_very_dark = 2131034261;
        public static final int ldp_bg_underlay = 2131034262;
        public static final int ldp_black = 2131034263;
        public static final int ldp_black_transparent = 2131034264;
        public static final int ldp_black_transparent_download_overlay = 2131034265;
        public static final int ldp_bottom_banner_container_color = 2131034266;
        public static final int ldp_coins_underlay = 2131034267;
        public static final int ldp_color_blue = 2131034268;
        public static final int ldp_color_blue_light = 2131034269;
        public static final int ldp_color_facebook_button = 2131034270;
        public static final int ldp_color_google_button = 2131034271;
        public static final int ldp_color_green = 2131034272;
        public static final int ldp_color_green_light = 2131034273;
        public static final int ldp_color_grey = 2131034274;
        public static final int ldp_color_icon_blue = 2131034275;
        public static final int ldp_color_icon_green = 2131034276;
        public static final int ldp_color_icon_grey = 2131034277;
        public static final int ldp_color_icon_orange = 2131034278;
        public static final int ldp_color_icon_purple = 2131034279;
        public static final int ldp_color_icon_red = 2131034280;
        public static final int ldp_color_main_menu_image_flipper_text_underlay = 2131034281;
        public static final int ldp_color_orange = 2131034282;
        public static final int ldp_color_orange_light = 2131034283;
        public static final int ldp_color_purple = 2131034284;
        public static final int ldp_color_purple_light = 2131034285;
        public static final int ldp_color_red_new_label = 2131034286;
        public static final int ldp_color_underlay = 2131034287;
        public static final int ldp_color_underlay_lighter = 2131034288;
        public static final int ldp_color_youtube_preview_overlay = 2131034289;
        public static final int ldp_dp24_color_main = 2131034290;
        public static final int ldp_dp24_color_main_light = 2131034291;

        public static final int ldp_feed_cover_placeholder_color = 2131034294;
        public static final int ldp_feed_new_label_in_drawer = 2131034295;
        public static final int ldp_feed_post_placeholder_color = 2131034296;
        public static final int ldp_feed_video_preview_background = 2131034297;
        public static final int ldp_font_color_body = 2131034298;
        public static final int ldp_font_color_primary = 2131034299;
        public static final int ldp_font_color_primary_black = 2131034300;
        public static final int ldp_font_color_secondary = 2131034301;
        public static final int ldp_font_color_secondary_black = 2131034302;
        public static final int ldp_font_color_subscription = 2131034303;
        public static final int ldp_font_color_tertiary = 2131034304;
        public static final int ldp_font_color_user_active_link = 2131034305;
        public static final int ldp_font_color_white = 2131034306;
        public static final int ldp_grey_light = 2131034307;
        public static final int ldp_grey_transparent = 2131034308;
        public static final int ldp_grey_transparent_highlight = 2131034309;
        public static final int ldp_grey_transparent_sound_selector = 2131034310;
        public static final int ldp_grey_transparent_underlay = 2131034311;
        public static final int ldp_grey_transparent_underlay_highlighted = 2131034312;
        public static final int ldp_hold_button_inactive = 2131034313;
        public static final int ldp_like_heart_color = 2131034314;
        public static final int ldp_login_button_background = 2131034315;
        public static final int ldp_main_background = 2131034316;
        public static final int ldp_main_background_light = 2131034317;
        public static final int ldp_main_background_lighter = 2131034318;
        public static final int ldp_menu_drawer_button_color = 2131034319;
        public static final int ldp_menu_item_grey_dark = 2131034320;
        public static final int ldp_menu_item_grey_light = 2131034321;
        public static final int ldp_menu_title_color = 2131034322;
        public static final int ldp_mic_record_button_outline = 2131034323;
        public static final int ldp_mic_record_button_red = 2131034324;
        public static final int ldp_mic_record_button_red_lighter = 2131034325;
        public static final int ldp_no_color = 2131034326;
        public static final int ldp_pads_editor_line_separator = 2131034327;
        public static final int ldp_pitch_slider_background = 2131034328;
        public static final int ldp_pitch_slider_background_light = 2131034329;
        public static final int ldp_separator_line_color = 2131034330;
        public static final int ldp_share_button_background = 2131034331;
        public static final int ldp_share_button_background_light = 2131034332;
        public static final int ldp_share_button_background_lighter = 2131034333;
        public static final int ldp_soundcloud_view_play_circle_color = 2131034334;
        public static final int ldp_spashscreen_bg = 2131034335;
        public static final int ldp_store_loading_transparent_background = 2131034336;
        public static final int ldp_text_color_black_20 = 2131034337;
        public static final int ldp_text_color_primary = 2131034338;
        public static final int ldp_text_color_primary_black = 2131034339;
        public static final int ldp_text_color_secondary = 2131034340;
        public static final int ldp_text_color_secondary_black = 2131034341;
        public static final int ldp_text_input_layout_error_color = 2131034342;
        public static final int ldp_top_menu_slider = 2131034343;
        public static final int ldp_tutorial_bg_color = 2131034344;
        public static final int ldp_white = 2131034345;
        public static final int ldp_white_alpha1 = 2131034346;
        public static final int ldp_white_alpha2 = 2131034347;

        public static final int soundcloud_track_background = 2131034443;
        public static final int soundcloud_track_foreground = 2131034444;
        public static final int text_grey = 2131034456;
        public static final int text_pad_label = 2131034457;
        public static final int transparent = 2131034460;
        public static final int white = 2131034461;
        public static final int white_text_main = 2131034462;

        private color() {
        }
    }

    public static final class dimen {
        public static final int default_padding = 2131099767;
        public static final int ldp_bigger_font_size = 2131099849;
        public static final int ldp_button_height = 2131099850;
        public static final int ldp_default_small_vertical_margin = 2131099854;

        public static final int ldp_default_vertical_margin = 2131099856;
        public static final int ldp_font_body_1 = 2131099870;
        public static final int ldp_font_body_2 = 2131099871;
        public static final int ldp_font_body_menu = 2131099872;
        public static final int ldp_font_button = 2131099873;
        public static final int ldp_font_caption = 2131099874;
        public static final int ldp_font_caption_tiny = 2131099875;
        public static final int ldp_font_coins_menu = 2131099876;
        public static final int ldp_font_custom_preset_cover_size = 2131099877;
        public static final int ldp_font_description = 2131099878;
        public static final int ldp_font_head_line = 2131099879;
        public static final int ldp_font_subheader = 2131099880;
        public static final int ldp_font_subheader_menu = 2131099881;
        public static final int ldp_font_title = 2131099882;


        public static final int ldp_menu_horizontal_margin = 2131099887;
        public static final int ldp_menu_item_font_size = 2131099888;
        public static final int ldp_menu_item_height = 2131099889;
        public static final int ldp_menu_preset_image_size = 2131099890;
        public static final int ldp_menu_preset_padding = 2131099891;

        public static final int ldp_menu_subitem_font_size = 2131099892;
        public static final int ldp_menu_subitem_height = 2131099893;
        public static final int ldp_menu_tiny_margin = 2131099894;
        public static final int ldp_menu_title_font_size = 2131099895;

        public static final int ldp_menu_vertical_margin = 2131099898;
        public static final int ldp_menu_video_feed_height = 2131099899;
        public static final int ldp_menu_video_feed_text_height = 2131099900;
        public static final int ldp_menu_video_feed_width = 2131099901;

        public static final int ldp_preset_progress_bar_height = 2131099930;
        public static final int ldp_pull_down_row_height = 2131099935;

        public static final int ldp_recycler_view_bottom_margin = 2131099942;
        public static final int ldp_small_subitem_font_size = 2131099958;
        public static final int ldp_soundcloud_play_button_padding = 2131099966;
        public static final int ldp_soundcloud_play_button_size = 2131099967;
        public static final int ldp_soundcloud_view_item_height = 2131099968;
        public static final int ldp_soundcloud_view_progressbar_size = 2131099969;
        public static final int ldp_video_play_button_height = 2131099983;
        public static final int ldp_video_play_button_width = 2131099984;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int splash_screen = 2131165689;

        private drawable() {
        }
    }

    public static final class string {

        public static final int error_downloading_presets = 2131755260;
        public static final int error_downloading_presets_try_again = 2131755261;
        public static final int install_youtube = 2131755414;

        public static final int onboarding_button_disableSound = 2131755521;
        public static final int onboarding_button_enableSound = 2131755522;
        public static final int onboarding_button_nextScreen = 2131755523;
        public static final int onboarding_button_skip = 2131755524;


        public static final int pref_is_onboarding_shown = 2131755575;
        public static final int preset_downloaded = 2131755580;
        public static final int preview_loading_error = 2131755604;
        public static final int preview_loading_error_io = 2131755605;

        private string() {
        }
    }

    public static final class style {
        public static final int Widget_YoutubePreviewText = 2131821269;

        private style() {
        }
    }
}
