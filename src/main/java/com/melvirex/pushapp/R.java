package com.melvirex.pushapp;

public final class R {
    public static final class xml {
        public static final int config=0x7f060000;
        public static final int provider_paths=0x7f060001;
    }
    public static final class style {
        public static final int MyTheme=0x7f080000;
    }
    public static final class string {
        public static final int activity_name=0x7f070000;
        public static final int app_name=0x7f070001;
        public static final int discard=0x7f070002;
        public static final int done=0x7f070003;
        public static final int error_database=0x7f070004;
        public static final int free_version_label=0x7f070005;
        public static final int launcher_name=0x7f070006;
        public static final int maximum_selection_count_error_header=0x7f070007;
        public static final int maximum_selection_count_error_message=0x7f070008;
        public static final int multi_app_name=0x7f070009;
        public static final int processing_images_header=0x7f07000a;
        public static final int processing_images_message=0x7f07000b;
        public static final int requesting_thumbnails=0x7f07000c;
    }
    public static final class mipmap {
        public static final int icon=0x7f030000;
    }
    public static final class layout {
        public static final int actionbar_custom_view_done_discard=0x7f040000;
        public static final int actionbar_discard_button=0x7f040001;
        public static final int actionbar_done_button=0x7f040002;
        public static final int multiselectorgrid=0x7f040003;
        public static final int webo_web_layout=0x7f040004;
    }

    public static final class id {
        public static final int actionbar_discard=0x7f090000;
        public static final int actionbar_discard_textview=0x7f090001;
        public static final int actionbar_done=0x7f090002;
        public static final int actionbar_done_textview=0x7f090003;
        public static final int gridview=0x7f090004;
        public static final int load_bar=0x7f090009;
        public static final int retry_btn=0x7f09000c;
        public static final int retry_layout=0x7f09000a;
        public static final int retry_title=0x7f09000b;
        public static final int title_layout=0x7f090005;
        public static final int title_left_btn=0x7f090006;
        public static final int title_text=0x7f090007;
        public static final int web_view=0x7f090008;
    }

    public static final class drawable {
        public static final int grid_background=0x7f020000;
        public static final int ic_action_discard_dark=0x7f020001;
        public static final int ic_action_discard_light=0x7f020002;
        public static final int ic_action_done_dark=0x7f020003;
        public static final int ic_action_done_light=0x7f020004;
        public static final int ic_action_next_item=0x7f020005;
        public static final int ic_action_previous_item=0x7f020006;
        public static final int ic_action_remove=0x7f020007;
        public static final int ic_launcher=0x7f020008;
        public static final int image_bg=0x7f020009;
        public static final int loading_icon=0x7f02000a;
        public static final int push=0x7f02000b;
        public static final int retry_btn_default=0x7f02000c;
        public static final int retry_btn_press=0x7f02000d;
        public static final int retry_btn_selector=0x7f02000e;
        public static final int screen=0x7f02000f;
        public static final int weibosdk_common_shadow_top=0x7f020010;
        public static final int weibosdk_empty_failed=0x7f020011;
    }

    public static final class attr {
    }

    public static final class anim {
        public static final int image_pop_in=0x7f050000;
    }

}
