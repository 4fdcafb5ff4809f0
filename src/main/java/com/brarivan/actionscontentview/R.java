package com.brarivan.actionscontentview;

public final class R {
    public static final class attr {
        public static final int actions_layout = 0x7f010025;
        public static final int actions_spacing = 0x7f010024;
        public static final int color_view_color = 0x7f01002f;
        public static final int content_layout = 0x7f010026;
        public static final int effect_actions = 0x7f01002c;
        public static final int effect_content = 0x7f01002d;
        public static final int effects = 0x7f010021;
        public static final int effects_interpolator = 0x7f01002e;
        public static final int fade_max_value = 0x7f010029;
        public static final int fade_type = 0x7f010020;
        public static final int fling_duration = 0x7f01002a;
        public static final int shadow_drawable = 0x7f010027;
        public static final int shadow_width = 0x7f010028;
        public static final int spacing = 0x7f010023;
        public static final int spacing_type = 0x7f01001f;
        public static final int swiping_edge_width = 0x7f01002b;
        public static final int swiping_type = 0x7f010022;
    }
    public static final class bool {
        public static final int default_pref_show_shadow = 0x7f090000;
    }
    public static final class dimen {
        public static final int actions_spacing = 0x7f0a0008;
        public static final int activity_horizontal_margin = 0x7f0a0003;
        public static final int activity_vertical_margin = 0x7f0a0004;
        public static final int cinemalist_size = 0x7f0a0014;
        public static final int cogratulations = 0x7f0a0015;
        public static final int container2_text = 0x7f0a0016;
        public static final int credit_layout_padding = 0x7f0a0012;
        public static final int credit_size = 0x7f0a000a;
        public static final int default_actionscontentview_actions_spacing = 0x7f0a0001;
        public static final int default_actionscontentview_spacing = 0x7f0a0000;
        public static final int default_actionscontentview_swiping_edge_width = 0x7f0a0002;
        public static final int divider_large_size = 0x7f0a0007;
        public static final int divider_size = 0x7f0a0006;
        public static final int home_container_height = 0x7f0a000f;
        public static final int home_credtits_Text = 0x7f0a0010;
        public static final int home_free_cinema = 0x7f0a000e;
        public static final int home_to_claim = 0x7f0a000d;
        public static final int home_width = 0x7f0a000b;
        public static final int home_you_need = 0x7f0a000c;
        public static final int log_home_create_account = 0x7f0a0011;
        public static final int loyalty_barcode_fname = 0x7f0a0009;
        public static final int movie_item_image_height = 0x7f0a0018;
        public static final int movie_item_image_width = 0x7f0a0017;
        public static final int redeemticket_size = 0x7f0a0013;
        public static final int tab_host_default_height = 0x7f0a0005;
    }
    public static final class drawable {
        public static final int ic_launcher = 0x7f0200b2;
    }
    public static final class id {
        public static final int actions = 0x7f050006;
        public static final int actions_width = 0x7f050004;
        public static final int all = 0x7f05000f;
        public static final int both = 0x7f050008;
        public static final int content = 0x7f050007;
        public static final int edge = 0x7f050011;
        public static final int fling = 0x7f05000e;
        public static final int fling_closing = 0x7f05000d;
        public static final int fling_opening = 0x7f05000c;
        public static final int full = 0x7f050010;
        public static final int none = 0x7f050005;
        public static final int right_offset = 0x7f050003;
        public static final int scroll = 0x7f05000b;
        public static final int scroll_closing = 0x7f05000a;
        public static final int scroll_opening = 0x7f050009;
    }
    public static final class integer {
        public static final int default_actionscontentview_fade_max_value = 0x7f0b0000;
        public static final int default_actionscontentview_fling_duration = 0x7f0b0001;
    }
    public static final class string {
        public static final int app_name = 0x7f070000;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f080000;
        public static final int AppTheme = 0x7f080001;
    }
    public static final class styleable {
        public static final int ActionsContentView_actions_layout = 6;
        public static final int ActionsContentView_actions_spacing = 5;
        public static final int ActionsContentView_content_layout = 7;
        public static final int ActionsContentView_effect_actions = 13;
        public static final int ActionsContentView_effect_content = 14;
        public static final int ActionsContentView_effects = 2;
        public static final int ActionsContentView_effects_interpolator = 15;
        public static final int ActionsContentView_fade_max_value = 10;
        public static final int ActionsContentView_fade_type = 1;
        public static final int ActionsContentView_fling_duration = 11;
        public static final int ActionsContentView_shadow_drawable = 8;
        public static final int ActionsContentView_shadow_width = 9;
        public static final int ActionsContentView_spacing = 4;
        public static final int ActionsContentView_spacing_type = 0;
        public static final int ActionsContentView_swiping_edge_width = 12;
        public static final int ActionsContentView_swiping_type = 3;
        public static final int ColorView_color_view_color = 0;
        public static final int[] ActionsContentView = {
            0x7f01001f, 0x7f010020, 0x7f010021, 0x7f010022,
            0x7f010023, 0x7f010024, 0x7f010025, 0x7f010026,
            0x7f010027, 0x7f010028, 0x7f010029, 0x7f01002a,
            0x7f01002b, 0x7f01002c, 0x7f01002d, 0x7f01002e
        };
        public static final int[] ColorView = {
            0x7f01002f
        };
    }
}
