package in.valberen.shop;

public final class R {
	public static final class color {
		public static final int bg           = 0x7f010000;
		public static final int brand        = 0x7f010001;
	}
	public static final class drawable {
		public static final int ic_back      = 0x7f020000;
		public static final int ic_bag       = 0x7f020001;
		public static final int ic_bell      = 0x7f020002;
		public static final int ic_cal       = 0x7f020003;
		public static final int ic_cam       = 0x7f020004;
		public static final int ic_cart      = 0x7f020005;
		public static final int ic_chat      = 0x7f020006;
		public static final int ic_check     = 0x7f020007;
		public static final int ic_clip      = 0x7f020008;
		public static final int ic_clock     = 0x7f020009;
		public static final int ic_copy      = 0x7f02000a;
		public static final int ic_down      = 0x7f02000b;
		public static final int ic_drive     = 0x7f02000c;
		public static final int ic_file      = 0x7f02000d;
		public static final int ic_folder    = 0x7f02000e;
		public static final int ic_full      = 0x7f02000f;
		public static final int ic_gear      = 0x7f020010;
		public static final int ic_grid      = 0x7f020011;
		public static final int ic_head      = 0x7f020012;
		public static final int ic_home      = 0x7f020013;
		public static final int ic_img       = 0x7f020014;
		public static final int ic_insta     = 0x7f020015;
		public static final int ic_list      = 0x7f020016;
		public static final int ic_lock      = 0x7f020017;
		public static final int ic_menu      = 0x7f020018;
		public static final int ic_mob       = 0x7f020019;
		public static final int ic_more      = 0x7f02001a;
		public static final int ic_mute      = 0x7f02001b;
		public static final int ic_nav       = 0x7f02001c;
		public static final int ic_new       = 0x7f02001d;
		public static final int ic_open      = 0x7f02001e;
		public static final int ic_pc        = 0x7f02001f;
		public static final int ic_phone     = 0x7f020020;
		public static final int ic_pin       = 0x7f020021;
		public static final int ic_play      = 0x7f020022;
		public static final int ic_qr        = 0x7f020023;
		public static final int ic_rec       = 0x7f020024;
		public static final int ic_redo      = 0x7f020025;
		public static final int ic_right     = 0x7f020026;
		public static final int ic_safe      = 0x7f020027;
		public static final int ic_search    = 0x7f020028;
		public static final int ic_send      = 0x7f020029;
		public static final int ic_share     = 0x7f02002a;
		public static final int ic_shield    = 0x7f02002b;
		public static final int ic_snap      = 0x7f02002c;
		public static final int ic_spark     = 0x7f02002d;
		public static final int ic_star      = 0x7f02002e;
		public static final int ic_stop      = 0x7f02002f;
		public static final int ic_text      = 0x7f020030;
		public static final int ic_tool      = 0x7f020031;
		public static final int ic_trash     = 0x7f020032;
		public static final int ic_truck     = 0x7f020033;
		public static final int ic_vol       = 0x7f020034;
		public static final int ic_wa        = 0x7f020035;
		public static final int ic_wifi      = 0x7f020036;
		public static final int ic_x         = 0x7f020037;
		public static final int splash       = 0x7f020038;
	}
	public static final class mipmap {
		public static final int ic_launcher  = 0x7f030000;
	}
	public static final class style {
		public static final int AppTheme   = 0x7f040000;
	}
	public static final class xml {
		public static final int data_rules=0x7f050000;
		public static final int network=0x7f050001;
	}
}
