package jp.co.zenbelor.zippogirl;

public final class R {
    public static final class anim {
        public static final int link_mark=0x7f040000;
        public static final int overlay_fade_in=0x7f040001;
        public static final int overlay_fade_out=0x7f040002;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int base_background=0x7f050000;
        public static final int book_panel_background=0x7f050005;
        public static final int book_panel_foreground=0x7f050006;
        public static final int delete_button_foreground=0x7f050003;
        public static final int library_thumbnail_background=0x7f050004;
        public static final int progress_foreground=0x7f050002;
        public static final int screen_background=0x7f050001;
    }
    public static final class dimen {
        public static final int book_banner_close_button_size=0x7f060029;
        public static final int book_banner_height=0x7f060028;
        public static final int book_panel_button_margin=0x7f060026;
        public static final int book_panel_font_size=0x7f060027;
        public static final int book_panel_padding=0x7f060024;
        public static final int book_panel_text_margin=0x7f060025;
        public static final int delete_button_font_size=0x7f060004;
        public static final int delete_button_padding=0x7f060003;
        public static final int index_book_item_padding=0x7f06001d;
        public static final int index_book_large_font_size=0x7f060021;
        public static final int index_book_small_font_size=0x7f060022;
        public static final int index_book_text_margin=0x7f060020;
        public static final int index_book_thumbnail_margin=0x7f06001f;
        public static final int index_book_thumbnail_size=0x7f06001e;
        public static final int index_photo_thumbnail_margin=0x7f06001b;
        public static final int index_photo_thumbnail_size=0x7f06001a;
        public static final int index_photo_thumbnail_spacing=0x7f06001c;
        public static final int index_title_font_size=0x7f060019;
        public static final int index_title_text_margin=0x7f060018;
        public static final int information_image_margin=0x7f060023;
        public static final int library_book_description_margin=0x7f060016;
        public static final int library_book_font_size=0x7f060017;
        public static final int library_book_label_margin=0x7f060014;
        public static final int library_book_padding=0x7f060010;
        public static final int library_book_text_margin=0x7f060015;
        public static final int library_book_thumbnail_large_size=0x7f060012;
        public static final int library_book_thumbnail_margin=0x7f060013;
        public static final int library_book_thumbnail_size=0x7f060011;
        public static final int library_list_item_padding=0x7f060005;
        public static final int library_list_large_font_size=0x7f06000b;
        public static final int library_list_mark_margin=0x7f060008;
        public static final int library_list_medium_font_size=0x7f06000c;
        public static final int library_list_narrow_text_margin=0x7f06000a;
        public static final int library_list_size_font_size=0x7f06000f;
        public static final int library_list_size_padding=0x7f06000e;
        public static final int library_list_small_font_size=0x7f06000d;
        public static final int library_list_thumbnail_large_size=0x7f060007;
        public static final int library_list_thumbnail_size=0x7f060006;
        public static final int library_list_wide_text_margin=0x7f060009;
        public static final int progress_font_size=0x7f060001;
        public static final int progress_padding=0x7f060000;
        public static final int progress_text_space=0x7f060002;
    }
    public static final class drawable {
        public static final int arrow=0x7f020000;
        public static final int book_bookmark_add_button=0x7f020001;
        public static final int book_bookmark_remove_button=0x7f020002;
        public static final int book_facebook=0x7f020003;
        public static final int book_index_button=0x7f020004;
        public static final int book_information_button=0x7f020005;
        public static final int book_library_button=0x7f020006;
        public static final int book_reload_button=0x7f020007;
        public static final int book_slideshow_button=0x7f020008;
        public static final int book_twitter=0x7f020009;
        public static final int button_background=0x7f02000a;
        public static final int default_image=0x7f02000b;
        public static final int ic_launcher=0x7f02000c;
        public static final int ic_menu_refresh=0x7f02000d;
        public static final int information=0x7f02000e;
        public static final int library_book_button_gray=0x7f02000f;
        public static final int library_book_button_green=0x7f020010;
        public static final int library_book_button_red=0x7f020011;
        public static final int library_list_button_gray=0x7f020012;
        public static final int library_list_button_green=0x7f020013;
        public static final int library_list_button_red=0x7f020014;
        public static final int library_new=0x7f020015;
        public static final int library_up=0x7f020016;
        public static final int link_external=0x7f020017;
        public static final int progress_background=0x7f020018;
        public static final int seek_bar=0x7f020019;
        public static final int splash=0x7f02001a;
    }
    public static final class id {
        public static final int arrow_button=0x7f0a0024;
        public static final int author_text=0x7f0a0017;
        public static final int book_banner=0x7f0a000b;
        public static final int book_list=0x7f0a001c;
        public static final int book_pager=0x7f0a0000;
        public static final int bookmark_button=0x7f0a0008;
        public static final int cache_progress=0x7f0a0025;
        public static final int command_button=0x7f0a0014;
        public static final int date_text=0x7f0a0018;
        public static final int delete_button=0x7f0a0015;
        public static final int description_text=0x7f0a001a;
        public static final int download_progress=0x7f0a000d;
        public static final int facebook_button=0x7f0a0009;
        public static final int foot_panel=0x7f0a000c;
        public static final int head_panel=0x7f0a0002;
        public static final int index_button=0x7f0a0005;
        public static final int index_grid=0x7f0a0012;
        public static final int index_list=0x7f0a0011;
        public static final int information_button=0x7f0a0007;
        public static final int library_button=0x7f0a0004;
        public static final int mark_image=0x7f0a0022;
        public static final int menu_item_bookmark=0x7f0a0027;
        public static final int menu_item_index=0x7f0a0026;
        public static final int menu_item_reload=0x7f0a0028;
        public static final int overlay_screen=0x7f0a001b;
        public static final int page_seeker=0x7f0a000f;
        public static final int page_sequence=0x7f0a0021;
        public static final int page_text=0x7f0a000e;
        public static final int page_title=0x7f0a0020;
        public static final int price_text=0x7f0a0019;
        public static final int progressBar1=0x7f0a001f;
        public static final int progress_box=0x7f0a0001;
        public static final int progress_view=0x7f0a001e;
        public static final int reload_button=0x7f0a0006;
        public static final int size_text=0x7f0a0016;
        public static final int slideshow_button=0x7f0a0010;
        public static final int splash_image=0x7f0a001d;
        public static final int third_column=0x7f0a0023;
        public static final int thumbnail_image=0x7f0a0013;
        public static final int title_text=0x7f0a0003;
        public static final int twitter_button=0x7f0a000a;
    }
    public static final class layout {
        public static final int activity_book=0x7f030000;
        public static final int activity_index_page_list=0x7f030001;
        public static final int activity_index_photo_grid=0x7f030002;
        public static final int activity_information=0x7f030003;
        public static final int activity_library_book=0x7f030004;
        public static final int activity_library_list=0x7f030005;
        public static final int activity_splash=0x7f030006;
        public static final int view_index_book_list_item=0x7f030007;
        public static final int view_library_list_item=0x7f030008;
    }
    public static final class menu {
        public static final int menu_index=0x7f090000;
        public static final int menu_library_list=0x7f090001;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
        public static final int author_label=0x7f070017;
        public static final int completion_default=0x7f070015;
        public static final int completion_format=0x7f070014;
        public static final int date_label=0x7f070018;
        public static final int delete_button=0x7f07001a;
        public static final int dummy_description=0x7f07001b;
        public static final int index_title_bookmark=0x7f070002;
        public static final int index_title_index=0x7f070001;
        public static final int menu_bookmark=0x7f07000e;
        public static final int menu_index=0x7f07000d;
        public static final int menu_library=0x7f07000c;
        public static final int menu_referesh=0x7f07000b;
        public static final int msg_async_cache=0x7f070007;
        public static final int msg_async_library=0x7f070004;
        public static final int msg_async_library_cancelled=0x7f070006;
        public static final int msg_async_library_error=0x7f070005;
        public static final int msg_library_download_error=0x7f07000a;
        public static final int msg_library_empty=0x7f070009;
        public static final int msg_library_outdated=0x7f070008;
        public static final int msg_notification=0x7f070003;
        public static final int price_format=0x7f07000f;
        public static final int price_free=0x7f070010;
        public static final int price_label=0x7f070019;
        public static final int size_default=0x7f070013;
        public static final int size_format=0x7f070012;
        public static final int size_label=0x7f070011;
        public static final int title_label=0x7f070016;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
    }
}
