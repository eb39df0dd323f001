package com.facebook.ads;

public final class R {
   public static final class style {
      public static final int TextAppearance_Compat_Notification = 2131296392;
      public static final int TextAppearance_Compat_Notification_Info = 2131296393;
      public static final int TextAppearance_Compat_Notification_Info_Media = 2131296394;
      public static final int TextAppearance_Compat_Notification_Line2 = 2131296564;
      public static final int TextAppearance_Compat_Notification_Line2_Media = 2131296565;
      public static final int TextAppearance_Compat_Notification_Media = 2131296395;
      public static final int TextAppearance_Compat_Notification_Time = 2131296396;
      public static final int TextAppearance_Compat_Notification_Time_Media = 2131296397;
      public static final int TextAppearance_Compat_Notification_Title = 2131296398;
      public static final int TextAppearance_Compat_Notification_Title_Media = 2131296399;
      public static final int Theme_IAPTheme = 2131296601;
      public static final int Widget_Compat_NotificationActionContainer = 2131296400;
      public static final int Widget_Compat_NotificationActionText = 2131296401;
   }

   public static final class styleable {
      public static final int[] AdsAttrs = new int[]{2130772012, 2130772013, 2130772014};
      public static final int AdsAttrs_adSize = 0;
      public static final int AdsAttrs_adSizes = 1;
      public static final int AdsAttrs_adUnitId = 2;
      public static final int[] FontFamily = new int[]{2130772288, 2130772289, 2130772290, 2130772291, 2130772292, 2130772293};
      public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 2130772294, 2130772295, 2130772296};
      public static final int FontFamilyFont_android_font = 0;
      public static final int FontFamilyFont_android_fontStyle = 2;
      public static final int FontFamilyFont_android_fontWeight = 1;
      public static final int FontFamilyFont_font = 4;
      public static final int FontFamilyFont_fontStyle = 3;
      public static final int FontFamilyFont_fontWeight = 5;
      public static final int FontFamily_fontProviderAuthority = 0;
      public static final int FontFamily_fontProviderCerts = 3;
      public static final int FontFamily_fontProviderFetchStrategy = 4;
      public static final int FontFamily_fontProviderFetchTimeout = 5;
      public static final int FontFamily_fontProviderPackage = 1;
      public static final int FontFamily_fontProviderQuery = 2;
      public static final int[] RecyclerView = new int[]{16842948, 16842993, 2130772348, 2130772349, 2130772350, 2130772351, 2130772352, 2130772353, 2130772354, 2130772355, 2130772356};
      public static final int RecyclerView_android_descendantFocusability = 1;
      public static final int RecyclerView_android_orientation = 0;
      public static final int RecyclerView_fastScrollEnabled = 6;
      public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 9;
      public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 10;
      public static final int RecyclerView_fastScrollVerticalThumbDrawable = 7;
      public static final int RecyclerView_fastScrollVerticalTrackDrawable = 8;
      public static final int RecyclerView_layoutManager = 2;
      public static final int RecyclerView_reverseLayout = 4;
      public static final int RecyclerView_spanCount = 3;
      public static final int RecyclerView_stackFromEnd = 5;
   }

   public static final class string {
      public static final int common_google_play_services_unknown_issue = 2131165201;
      public static final int fcm_fallback_notification_channel_label = 2131165202;
      public static final int s1 = 2131165203;
      public static final int s2 = 2131165204;
      public static final int s3 = 2131165205;
      public static final int s4 = 2131165206;
      public static final int s5 = 2131165207;
      public static final int s6 = 2131165208;
      public static final int status_bar_notification_info_overflow = 2131165210;
   }

   public static final class layout {
      public static final int notification_action = 2130903287;
      public static final int notification_action_tombstone = 2130903288;
      public static final int notification_media_action = 2130903289;
      public static final int notification_media_cancel_action = 2130903290;
      public static final int notification_template_big_media = 2130903291;
      public static final int notification_template_big_media_custom = 2130903292;
      public static final int notification_template_big_media_narrow = 2130903293;
      public static final int notification_template_big_media_narrow_custom = 2130903294;
      public static final int notification_template_custom_big = 2130903295;
      public static final int notification_template_icon_group = 2130903296;
      public static final int notification_template_lines_media = 2130903297;
      public static final int notification_template_media = 2130903298;
      public static final int notification_template_media_custom = 2130903299;
      public static final int notification_template_part_chronometer = 2130903300;
      public static final int notification_template_part_time = 2130903301;
   }

   public static final class integer {
      public static final int cancel_button_image_alpha = 2131361800;
      public static final int google_play_services_version = 2131361803;
      public static final int status_bar_notification_info_maxnum = 2131361807;
   }

   public static final class id {
      public static final int action0 = 2131624635;
      public static final int action_container = 2131624632;
      public static final int action_divider = 2131624639;
      public static final int action_image = 2131624633;
      public static final int action_text = 2131624634;
      public static final int actions = 2131624647;
      public static final int async = 2131624026;
      public static final int auto = 2131624008;
      public static final int blocking = 2131624027;
      public static final int cancel_action = 2131624636;
      public static final int center = 2131624009;
      public static final int chronometer = 2131624644;
      public static final int end_padder = 2131624650;
      public static final int forever = 2131624028;
      public static final int icon = 2131624060;
      public static final int icon_group = 2131624648;
      public static final int info = 2131624645;
      public static final int italic = 2131624029;
      public static final int item_touch_helper_previous_elevation = 2131623950;
      public static final int line1 = 2131623951;
      public static final int line3 = 2131623952;
      public static final int media_actions = 2131624638;
      public static final int none = 2131623984;
      public static final int normal = 2131623980;
      public static final int notification_background = 2131624646;
      public static final int notification_main_column = 2131624641;
      public static final int notification_main_column_container = 2131624640;
      public static final int radio = 2131624079;
      public static final int right_icon = 2131624649;
      public static final int right_side = 2131624642;
      public static final int status_bar_latest_event_content = 2131624637;
      public static final int text = 2131623965;
      public static final int text2 = 2131623966;
      public static final int time = 2131624643;
      public static final int title = 2131623969;
      public static final int toolbar = 2131624743;
      public static final int wrap_content = 2131624001;
   }

   public static final class drawable {
      public static final int notification_action_background = 2130837917;
      public static final int notification_bg = 2130837918;
      public static final int notification_bg_low = 2130837919;
      public static final int notification_bg_low_normal = 2130837920;
      public static final int notification_bg_low_pressed = 2130837921;
      public static final int notification_bg_normal = 2130837922;
      public static final int notification_bg_normal_pressed = 2130837923;
      public static final int notification_icon_background = 2130837924;
      public static final int notification_template_icon_bg = 2130837951;
      public static final int notification_template_icon_low_bg = 2130837952;
      public static final int notification_tile_bg = 2130837925;
      public static final int notify_panel_notification_icon_bg = 2130837926;
   }

   public static final class dimen {
      public static final int compat_button_inset_horizontal_material = 2131230821;
      public static final int compat_button_inset_vertical_material = 2131230822;
      public static final int compat_button_padding_horizontal_material = 2131230823;
      public static final int compat_button_padding_vertical_material = 2131230824;
      public static final int compat_control_corner_material = 2131230825;
      public static final int fastscroll_default_thickness = 2131230883;
      public static final int fastscroll_margin = 2131230884;
      public static final int fastscroll_minimum_range = 2131230885;
      public static final int item_touch_helper_max_drag_scroll_per_frame = 2131230893;
      public static final int item_touch_helper_swipe_escape_max_velocity = 2131230894;
      public static final int item_touch_helper_swipe_escape_velocity = 2131230895;
      public static final int notification_action_icon_size = 2131230897;
      public static final int notification_action_text_size = 2131230898;
      public static final int notification_big_circle_margin = 2131230899;
      public static final int notification_content_margin_start = 2131230748;
      public static final int notification_large_icon_height = 2131230900;
      public static final int notification_large_icon_width = 2131230901;
      public static final int notification_main_column_padding_top = 2131230749;
      public static final int notification_media_narrow_margin = 2131230750;
      public static final int notification_right_icon_size = 2131230902;
      public static final int notification_right_side_padding_top = 2131230746;
      public static final int notification_small_icon_background_padding = 2131230903;
      public static final int notification_small_icon_size_as_large = 2131230904;
      public static final int notification_subtext_size = 2131230905;
      public static final int notification_top_pad = 2131230906;
      public static final int notification_top_pad_large_text = 2131230907;
   }

   public static final class color {
      public static final int notification_action_color_filter = 2131492864;
      public static final int notification_icon_bg_color = 2131492950;
      public static final int notification_material_background_media_default_color = 2131492951;
      public static final int primary_text_default_material_dark = 2131492967;
      public static final int ripple_material_light = 2131492977;
      public static final int secondary_text_default_material_dark = 2131492979;
      public static final int secondary_text_default_material_light = 2131492980;
   }

   public static final class bool {
      public static final int abc_action_bar_embed_tabs = 2131427328;
   }

   public static final class attr {
      public static final int adSize = 2130772012;
      public static final int adSizes = 2130772013;
      public static final int adUnitId = 2130772014;
      public static final int fastScrollEnabled = 2130772352;
      public static final int fastScrollHorizontalThumbDrawable = 2130772355;
      public static final int fastScrollHorizontalTrackDrawable = 2130772356;
      public static final int fastScrollVerticalThumbDrawable = 2130772353;
      public static final int fastScrollVerticalTrackDrawable = 2130772354;
      public static final int font = 2130772295;
      public static final int fontProviderAuthority = 2130772288;
      public static final int fontProviderCerts = 2130772291;
      public static final int fontProviderFetchStrategy = 2130772292;
      public static final int fontProviderFetchTimeout = 2130772293;
      public static final int fontProviderPackage = 2130772289;
      public static final int fontProviderQuery = 2130772290;
      public static final int fontStyle = 2130772294;
      public static final int fontWeight = 2130772296;
      public static final int layoutManager = 2130772348;
      public static final int reverseLayout = 2130772350;
      public static final int spanCount = 2130772349;
      public static final int stackFromEnd = 2130772351;
   }
}
