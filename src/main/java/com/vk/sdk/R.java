package com.vk.sdk;

public final class R {

	public static final class drawable {
		public static final int ic_launcher = 0x7f02003a;
	}

	public static final class id {
		public static final int asd = 0x7f0b004d;

		public static final int captcha_container = 0x7f0b0020;
		public static final int captchaAnswer = 0x7f0b0023;
		public static final int progressBar = 0x7f0b0021;
		public static final int imageView = 0x7f0b0022;
	}

	public static final class layout {
		public static final int sdfsd = 0x7f03001c;
		public static final int dialog_vkcaptcha = 0x7f03000b;
	}

	public static final class string {
		public static final int vk_enter_captcha_text = 0x7f070000;
		public static final int vk_retry = 0x7f070001;
	}

	public static final class dimen {
		public static final int activity_horizontal_margin = 0x7f060000;
		public static final int activity_vertical_margin = 0x7f060001;
	}

	public static final class style {
		public static final int AppBaseTheme = 0x7f080000;
		public static final int AppTheme = 0x7f080001;
	}

	public static final class color {
		public static final int vk_light_color = 0x7f050004;
		public static final int vk_color = 0x7f050000;
		public static final int vk_grey_color = 0x7f050001;
		public static final int vk_white = 0x7f050002;
		public static final int vk_smoke_white = 0x7f050003;
	}
	
}
