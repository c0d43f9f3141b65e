package ru.elvodex.lockfree;

public final class R
{

	public static final class anim
	{
		public static final int alpha = 2130968576;
		public static final int alpha_arrow = 2130968577;
		public static final int alpha_arrow_down = 2130968578;
		public static final int alpha_arrow_up = 2130968579;
		public static final int alpha_circle = 2130968580;
		public static final int alpha_toast = 2130968581;
		public static final int app_scale = 2130968582;
		public static final int app_scale_up = 2130968583;
		public static final int app_up = 2130968584;
		public static final int apps_toleft = 2130968585;
		public static final int apps_toright = 2130968586;
		public static final int cycle_7 = 2130968587;
		public static final int delayed_fade_in = 2130968588;
		public static final int delayed_fade_out = 2130968589;
		public static final int delete = 2130968590;
		public static final int fade_in = 2130968591;
		public static final int fade_in_url = 2130968592;
		public static final int fade_out = 2130968593;
		public static final int fade_out_url = 2130968594;
		public static final int node_scale = 2130968595;
		public static final int node_scale_alpha_down = 2130968596;
		public static final int node_scale_down = 2130968597;
		public static final int shake = 2130968598;
		public static final int status_fade = 2130968599;

		public anim()
		{
		}
	}

	public static final class attr
	{
		public static final int customFont = 2130771968;
		public static final int forwardTiltOffset = 2130771974;
		public static final int intensity = 2130771972;
		public static final int scaledIntensity = 2130771975;
		public static final int textColorFocused = 2130771970;
		public static final int textColorNotFocused = 2130771969;
		public static final int textColorPressed = 2130771971;
		public static final int tiltSensitivity = 2130771973;

		public attr()
		{
		}
	}

	public static final class bool
	{
		public static final int ga_autoActivityTracking = 2131296256;
		public static final int ga_debug = 2131296257;
		public static final int ga_reportUncaughtExceptions = 2131296258;

		public bool()
		{
		}
	}

	public static final class color
	{
		public static final int article_title = 2131034135;
		public static final int articlecolor = 2131034134;
		public static final int black = 2131034128;
		public static final int blue = 2131034131;
		public static final int blueback = 2131034133;
		public static final int cachecolor = 2131034136;
		public static final int darkblue = 2131034142;
		public static final int darkgray = 2131034144;
		public static final int darkgreen = 2131034145;
		public static final int darktransblack = 2131034124;
		public static final int date_color = 2131034127;
		public static final int droid = 2131034118;
		public static final int extrablack = 2131034143;
		public static final int extragray = 2131034141;
		public static final int gold = 2131034132;
		public static final int gray = 2131034129;
		public static final int gray_for_lines = 2131034130;
		public static final int green = 2131034139;
		public static final int green_normal = 2131034147;
		public static final int green_pressed = 2131034150;
		public static final int green_simple = 2131034148;
		public static final int green_transparent = 2131034149;
		public static final int midtransblack = 2131034123;
		public static final int mycolor = 2131034140;
		public static final int orange = 2131034126;
		public static final int pink = 2131034138;
		public static final int pressed_swipe = 2131034146;
		public static final int red = 2131034137;
		public static final int swipeBackground = 2131034125;
		public static final int transblack = 2131034122;
		public static final int translucent_droid = 2131034117;
		public static final int translucent_white = 2131034120;
		public static final int transparent = 2131034121;
		public static final int vk_color = 2131034112;
		public static final int vk_grey_color = 2131034113;
		public static final int vk_light_color = 2131034116;
		public static final int vk_smoke_white = 2131034115;
		public static final int vk_white = 2131034114;
		public static final int white = 2131034119;

		public color()
		{
		}
	}

	public static final class dimen
	{
		public static final int activity_horizontal_margin = 2131099648;
		public static final int activity_vertical_margin = 2131099649;
		public static final int edit_text_height = 2131099650;
		public static final int margin_side = 2131099652;
		public static final int margin_top = 2131099653;
		public static final int text_size = 2131099654;
		public static final int title_height = 2131099651;

		public dimen()
		{
		}
	}

	public static final class drawable
	{
		public static final int abstr_img = 2130837504;
		public static final int all_img = 2130837505;
		public static final int animals_img = 2130837506;
		public static final int anime_img = 2130837507;
		public static final int arrow_left = 2130837508;
		public static final int arrow_right = 2130837509;
		public static final int attach_btn = 2130837510;
		public static final int attached_btn = 2130837511;
		public static final int background_rounded = 2130837512;
		public static final int black_alert_error = 2130837513;
		public static final int black_alert_info = 2130837514;
		public static final int black_alert_logout = 2130837515;
		public static final int black_alert_ok = 2130837516;
		public static final int black_dialog_bkg = 2130837517;
		public static final int black_dialog_btn = 2130837518;
		public static final int black_img = 2130837519;
		public static final int car_img = 2130837520;
		public static final int car_thin_img = 2130837521;
		public static final int cartoon_img = 2130837522;
		public static final int cat_img = 2130837523;
		public static final int check_box = 2130837524;
		public static final int checked_false_btn = 2130837525;
		public static final int checked_false_btn2 = 2130837526;
		public static final int checked_true_btn = 2130837527;
		public static final int chooser_left = 2130837528;
		public static final int chooser_right = 2130837529;
		public static final int circle_tab_off = 2130837530;
		public static final int circle_tab_on = 2130837531;
		public static final int city_img = 2130837532;
		public static final int close_btn = 2130837533;
		public static final int close_btn_normal = 2130837534;
		public static final int close_btn_pressed = 2130837535;
		public static final int comment_black = 2130837536;
		public static final int comment_btn = 2130837537;
		public static final int comment_btn_normal = 2130837538;
		public static final int comment_btn_pressed = 2130837539;
		public static final int comment_button = 2130837540;
		public static final int delete_btn = 2130837541;
		public static final int dload_btn = 2130837542;
		public static final int facebook2_btn = 2130837543;
		public static final int facebook_btn = 2130837544;
		public static final int facebook_img = 2130837545;
		public static final int file_broken = 2130837546;
		public static final int food_img = 2130837547;
		public static final int game_img = 2130837548;
		public static final int girl_img = 2130837549;
		public static final int girl_thin_img = 2130837550;
		public static final int gradient = 2130837551;
		public static final int gradient_shadow = 2130837552;
		public static final int gray_btn = 2130837553;
		public static final int gray_btn_normal = 2130837554;
		public static final int green_btn = 2130837555;
		public static final int green_grad_btn = 2130837556;
		public static final int green_grad_btn_normal = 2130837557;
		public static final int green_grad_btn_pressed = 2130837558;
		public static final int green_rounded_btn = 2130837559;
		public static final int ic_empty = 2130837560;
		public static final int ic_error = 2130837561;
		public static final int ic_launcher = 2130837562;
		public static final int icon = 2130837563;
		public static final int image_btn = 2130837564;
		public static final int inphone_img = 2130837565;
		public static final int instagram_btn = 2130837566;
		public static final int instagram_img = 2130837567;
		public static final int irrverbs_img = 2130837568;
		public static final int like_black = 2130837569;
		public static final int like_btn = 2130837570;
		public static final int like_btn_presed = 2130837571;
		public static final int load1 = 2130837572;
		public static final int load2 = 2130837573;
		public static final int load3 = 2130837574;
		public static final int load4 = 2130837575;
		public static final int loading_anim = 2130837576;
		public static final int lock_settings_screen = 2130837577;
		public static final int lockimage_btn = 2130837578;
		public static final int lockscreen_btn = 2130837579;
		public static final int lockscreen_btn_off = 2130837580;
		public static final int lockscreen_btn_on = 2130837581;
		public static final int logo_swipe = 2130837582;
		public static final int logout_img = 2130837583;
		public static final int macro_img = 2130837584;
		public static final int nature_img = 2130837585;
		public static final int new_calls_img = 2130837586;
		public static final int new_save_btn = 2130837587;
		public static final int new_sms_img = 2130837588;
		public static final int next_song = 2130837589;
		public static final int nextsong_btn_normal = 2130837590;
		public static final int nextsong_btn_pressed = 2130837591;
		public static final int ok_img = 2130837592;
		public static final int patt_btn = 2130837593;
		public static final int pattern_node = 2130837594;
		public static final int pause_btn_normal = 2130837595;
		public static final int pause_btn_pressed = 2130837596;
		public static final int pauseforbutton = 2130837597;
		public static final int photo_circle = 2130837598;
		public static final int photo_circle_white = 2130837599;
		public static final int pin_btn = 2130837600;
		public static final int pin_circle = 2130837601;
		public static final int pin_ring = 2130837602;
		public static final int play_btn_normal = 2130837603;
		public static final int play_btn_pressed = 2130837604;
		public static final int playforbutton = 2130837605;
		public static final int plus = 2130837606;
		public static final int presong_btn_normal = 2130837607;
		public static final int presong_btn_pressed = 2130837608;
		public static final int previous_song = 2130837609;
		public static final int progress = 2130837610;
		public static final int radio_btn_off = 2130837611;
		public static final int radio_btn_on = 2130837612;
		public static final int rect_radio_btn = 2130837613;
		public static final int red_btn = 2130837614;
		public static final int red_btn_normal = 2130837615;
		public static final int red_btn_pressed = 2130837616;
		public static final int reload_btn = 2130837617;
		public static final int send_comment_btn = 2130837618;
		public static final int share2_btn = 2130837619;
		public static final int share_black = 2130837620;
		public static final int share_btn = 2130837621;
		public static final int slide_next_btn = 2130837622;
		public static final int slide_next_btn_normal = 2130837623;
		public static final int slide_next_btn_pressed = 2130837624;
		public static final int slider = 2130837625;
		public static final int space_img = 2130837626;
		public static final int sport_img = 2130837627;
		public static final int star_btn_normal = 2130837628;
		public static final int star_btn_pressed = 2130837629;
		public static final int swipe_view_selector = 2130837630;
		public static final int swiping_img = 2130837631;
		public static final int ten_img = 2130837632;
		public static final int thumb = 2130837633;
		public static final int title = 2130837634;
		public static final int toggle_btn = 2130837635;
		public static final int toggle_off = 2130837636;
		public static final int toggle_on = 2130837637;
		public static final int tut_arrow = 2130837638;
		public static final int tut_arrow_down = 2130837639;
		public static final int tut_arrow_up = 2130837640;
		public static final int tut_circle = 2130837641;
		public static final int tut_circle_white = 2130837642;
		public static final int tut_phone = 2130837643;
		public static final int unlocking_img = 2130837644;
		public static final int update_btn_normal = 2130837645;
		public static final int update_btn_pressed = 2130837646;
		public static final int vk_btn = 2130837647;
		public static final int vk_gradient = 2130837648;
		public static final int vk_img = 2130837649;
		public static final int white_px = 2130837650;

		public drawable()
		{
		}
	}

	public static final class id
	{
		public static final int action_settings = 2131427423;
		public static final int addSettings = 2131427391;
		public static final int animSettings = 2131427396;
		public static final int appIcon = 2131427333;
		public static final int appLabel = 2131427334;
		public static final int appsTitle = 2131427417;
		public static final int appsView = 2131427418;
		public static final int asd = 2131427405;
		public static final int birthdate_et = 2131427399;
		public static final int black_alert_btn_layout = 2131427338;
		public static final int black_alert_dialog_icon = 2131427336;
		public static final int black_alert_main_layout = 2131427335;
		public static final int black_alert_okbtn = 2131427339;
		public static final int black_alert_tv = 2131427340;
		public static final int black_bool_btn_layout = 2131427344;
		public static final int black_bool_cancelbtn = 2131427346;
		public static final int black_bool_dialog_icon = 2131427342;
		public static final int black_bool_main_layout = 2131427341;
		public static final int black_bool_okbtn = 2131427345;
		public static final int black_bool_tv = 2131427347;
		public static final int black_choose_main_layout = 2131427348;
		public static final int categoryButton = 2131427415;
		public static final int categoryImage = 2131427349;
		public static final int categoryTV = 2131427351;
		public static final int categoryToggle = 2131427350;
		public static final int captchaAnswer = 2131427363;
		public static final int captcha_container = 2131427360;
		public static final int categoriesView = 2131427354;
		public static final int cities_list = 2131427406;
		public static final int clockLayout = 2131427328;
		public static final int clockSettings = 2131427390;
		public static final int close_alert_btn = 2131427337;
		public static final int close_bool_btn = 2131427343;
		public static final int defLockNextBtn = 2131427359;
		public static final int fontChooser = 2131427356;
		public static final int goToSettingsBtn = 2131427358;
		public static final int idlesetup = 2131427424;
		public static final int image = 2131427368;
		public static final int imageView = 2131427362;
		public static final int imgAvatar = 2131427372;
		public static final int imgDisplay = 2131427370;
		public static final int infoTV = 2131427378;
		public static final int listview_background_shape = 2131427422;
		public static final int load_iv = 2131427398;
		public static final int loading = 2131427369;
		public static final int metChooser = 2131427329;
		public static final int mybkg_ll = 2131427384;
		public static final int mybkg_tb = 2131427385;
		public static final int nextPatternBtn = 2131427381;
		public static final int okBtn = 2131427420;
		public static final int pager = 2131427364;
		public static final int pagerTabStrip = 2131427371;
		public static final int pager_title_strip = 2131427365;
		public static final int patternLock = 2131427376;
		public static final int pattern_toggle_ll = 2131427407;
		public static final int pinLock = 2131427377;
		public static final int pinTB = 2131427412;
		public static final int pin_toggle_ll = 2131427411;
		public static final int placeChooser = 2131427357;
		public static final int player_ll = 2131427388;
		public static final int player_tb = 2131427389;
		public static final int preload_anim_rl = 2131427397;
		public static final int progressBar = 2131427361;
		public static final int radioFemale = 2131427403;
		public static final int radioMale = 2131427402;
		public static final int rechoosePatternBtn = 2131427380;
		public static final int reply = 2131427379;
		public static final int saveCatsBtn = 2131427353;
		public static final int saveClockBtn = 2131427332;
		public static final int saveSwipeBtn = 2131427416;
		public static final int scrollChooser = 2131427331;
		public static final int securityTB = 2131427408;
		public static final int sexRadioGroup = 2131427401;
		public static final int sex_ll = 2131427400;
		public static final int showlines_ll = 2131427409;
		public static final int showlines_tb = 2131427410;
		public static final int signupBtn = 2131427404;
		public static final int simpleTV = 2131427352;
		public static final int sizeChooser = 2131427355;
		public static final int slide_reg_button = 2131427367;
		public static final int status_ll = 2131427413;
		public static final int status_tb = 2131427414;
		public static final int superTV = 2131427419;
		public static final int swipeSettings = 2131427395;
		public static final int tb = 2131427383;
		public static final int title = 2131427392;
		public static final int toggle_ll = 2131427382;
		public static final int tvInfo = 2131427374;
		public static final int tvName = 2131427373;
		public static final int tvTime = 2131427375;
		public static final int velChooser = 2131427330;
		public static final int views_rbg = 2131427366;
		public static final int wave_ll = 2131427386;
		public static final int wave_tb = 2131427387;
		public static final int widgetsLayout = 2131427421;
		public static final int wifi_ll = 2131427393;
		public static final int wifi_tb = 2131427394;

		public id()
		{
		}
	}

	public static final class layout
	{
		public static final int activity_main = 2130903040;
		public static final int anim_choose = 2130903041;
		public static final int app_item = 2130903042;
		public static final int black_alert_dialog = 2130903043;
		public static final int black_bool_dialog = 2130903044;
		public static final int black_choose_dialog = 2130903045;
		public static final int cat_elem = 2130903046;
		public static final int categories = 2130903047;
		public static final int clock_choose = 2130903048;
		public static final int custom_title = 2130903049;
		public static final int def_lock_settings = 2130903050;
		public static final int dialog_vkcaptcha = 2130903051;
		public static final int fake = 2130903052;
		public static final int info_slides = 2130903053;
		public static final int item_pager_image = 2130903054;
		public static final int layout_fullscreen_image = 2130903055;
		public static final int learn_slides = 2130903056;
		public static final int lock_learn1 = 2130903057;
		public static final int lock_learn2 = 2130903058;
		public static final int lock_learn3 = 2130903059;
		public static final int main_pager = 2130903060;
		public static final int my_list_item = 2130903061;
		public static final int pattern_choose = 2130903062;
		public static final int pin_choose = 2130903063;
		public static final int pref = 2130903064;
		public static final int pref_add = 2130903065;
		public static final int preload = 2130903066;
		public static final int reg_form = 2130903067;
		public static final int sdfsd = 2130903068;
		public static final int second_form = 2130903069;
		public static final int security = 2130903070;
		public static final int sub_cat_elem = 2130903071;
		public static final int sub_categories = 2130903072;
		public static final int swipe_choose = 2130903073;
		public static final int tut_settings = 2130903074;
		public static final int widgets_choose = 2130903075;

		public layout()
		{
		}
	}

	public static final class menu
	{
		public static final int main = 2131361792;
		public static final int options_menu = 2131361793;

		public menu()
		{
		}
	}

	public static final class string
	{
		public static final int abstrac = 2131165213;
		public static final int accelerometer = 2131165231;
		public static final int action_settings = 2131165191;
		public static final int add_settings = 2131165288;
		public static final int add_settings2 = 2131165289;
		public static final int all = 2131165204;
		public static final int already_updating = 2131165256;
		public static final int animals = 2131165211;
		public static final int anime = 2131165207;
		public static final int are_you_like_photo = 2131165223;
		public static final int are_you_want_off_swipe = 2131165196;
		public static final int attach_photos = 2131165224;
		public static final int attached = 2131165267;
		public static final int begin1 = 2131165301;
		public static final int begin2 = 2131165304;
		public static final int big = 2131165247;
		public static final int black_and_white = 2131165209;
		public static final int cant_attach = 2131165269;
		public static final int cant_load_photo_from_gallery = 2131165284;
		public static final int cant_post = 2131165266;
		public static final int cant_save = 2131165262;
		public static final int cars = 2131165201;
		public static final int cartoons = 2131165214;
		public static final int categories = 2131165271;
		public static final int cats = 2131165197;
		public static final int center = 2131165253;
		public static final int change_photos_in_lockscreen = 2131165221;
		public static final int check_connection = 2131165255;
		public static final int choose_sex = 2131165218;
		public static final int city = 2131165200;
		public static final int clock_settings = 2131165308;
		public static final int comments = 2131165317;
		public static final int comments2 = 2131165318;
		public static final int contin = 2131165229;
		public static final int digits = 2131165189;
		public static final int disattached = 2131165268;
		public static final int download = 2131165322;
		public static final int easy_ten = 2131165208;
		public static final int enter_age = 2131165216;
		public static final int enter_number_in_field_for_age = 2131165215;
		public static final int enter_pattern = 2131165286;
		public static final int enter_pin = 2131165287;
		public static final int enter_please_normal_age = 2131165217;
		public static final int fast = 2131165235;
		public static final int fast_access = 2131165227;
		public static final int female = 2131165296;
		public static final int font = 2131165249;
		public static final int food = 2131165203;
		public static final int for_close_swipe_up = 2131165228;
		public static final int for_unlock_swipe_up = 2131165220;
		public static final int ga_appName = 2131165187;
		public static final int ga_dispatchPeriod = 2131165188;
		public static final int ga_trackingId = 2131165186;
		public static final int games = 2131165206;
		public static final int get_access = 2131165320;
		public static final int girls = 2131165202;
		public static final int go_to_settings = 2131165243;
		public static final int good_do_again = 2131165226;
		public static final int hello_world = 2131165192;
		public static final int hour_ago1 = 2131165313;
		public static final int hour_ago2 = 2131165314;
		public static final int in_posting = 2131165263;
		public static final int irr_verbs = 2131165205;
		public static final int left = 2131165252;
		public static final int likes = 2131165319;
		public static final int loading = 2131165219;
		public static final int lock_screen = 2131165306;
		public static final int macro = 2131165212;
		public static final int male = 2131165295;
		public static final int medium = 2131165234;
		public static final int medium_man = 2131165246;
		public static final int minute_ago1 = 2131165309;
		public static final int minute_ago2 = 2131165310;
		public static final int minute_ago3 = 2131165311;
		public static final int minute_ago4 = 2131165312;
		public static final int more_than_million = 2131165222;
		public static final int moving = 2131165291;
		public static final int my_bkg = 2131165307;
		public static final int nature = 2131165199;
		public static final int need_access_to_notifications = 2131165321;
		public static final int need_more_than_4 = 2131165282;
		public static final int news = 2131165270;
		public static final int next = 2131165225;
		public static final int no = 2131165195;
		public static final int not_right_write_pattern_again = 2131165275;
		public static final int not_right_write_pin_again = 2131165277;
		public static final int off = 2131165237;
		public static final int ok = 2131165193;
		public static final int on = 2131165236;
		public static final int pattern_key = 2131165297;
		public static final int pattern_set = 2131165274;
		public static final int pin_key = 2131165298;
		public static final int pin_set = 2131165276;
		public static final int player = 2131165292;
		public static final int posted = 2131165265;
		public static final int posting = 2131165264;
		public static final int recommend_off_lockscreen = 2131165241;
		public static final int repeat = 2131165285;
		public static final int repeat_pattern = 2131165281;
		public static final int repeat_pin = 2131165283;
		public static final int right = 2131165254;
		public static final int save_photo = 2131165230;
		public static final int saved_in_album = 2131165261;
		public static final int scroll_bar = 2131165240;
		public static final int scroll_method = 2131165238;
		public static final int scroll_vel = 2131165239;
		public static final int security = 2131165273;
		public static final int settings = 2131165272;
		public static final int simple_size = 2131165303;
		public static final int size = 2131165244;
		public static final int skip = 2131165242;
		public static final int slow = 2131165233;
		public static final int small = 2131165245;
		public static final int space = 2131165198;
		public static final int sports = 2131165210;
		public static final int state = 2131165251;
		public static final int status_bar = 2131165299;
		public static final int super_ = 2131165305;
		public static final int swimming = 2131165232;
		public static final int system = 2131165250;
		public static final int title_activity_main = 2131165190;
		public static final int today_in = 2131165315;
		public static final int update_end = 2131165259;
		public static final int update_photos = 2131165258;
		public static final int updating = 2131165257;
		public static final int updating_photos = 2131165260;
		public static final int use_only_wifi = 2131165290;
		public static final int very_big = 2131165248;
		public static final int visible_key = 2131165300;
		public static final int vk_enter_captcha_text = 2131165184;
		public static final int vk_retry = 2131165185;
		public static final int write_pattern = 2131165278;
		public static final int write_pin_for_recovery = 2131165280;
		public static final int write_pint = 2131165279;
		public static final int yes = 2131165194;
		public static final int yesterday_in = 2131165316;
		public static final int you_can_choose = 2131165302;
		public static final int your_age = 2131165293;
		public static final int your_sex = 2131165294;

		public string()
		{
		}
	}

	public static final class style
	{
		public static final int AppBaseTheme = 2131230720;
		public static final int AppTheme = 2131230721;
		public static final int MyDefault = 2131230723;
		public static final int MyTheme = 2131230728;
		public static final int Theme_DarkTransparent = 2131230727;
		public static final int Theme_FullTransparent = 2131230726;
		public static final int Theme_MidTransparent = 2131230724;
		public static final int Theme_Transparent = 2131230725;
		public static final int WindowTitleBackground = 2131230722;

		public style()
		{
		}
	}

	public static final class styleable
	{
		public static final int ParallaxImageView[] = {
			2130771972, 2130771973, 2130771974, 2130771975
		};
		public static final int ParallaxImageView_forwardTiltOffset = 2;
		public static final int ParallaxImageView_intensity = 0;
		public static final int ParallaxImageView_scaledIntensity = 3;
		public static final int ParallaxImageView_tiltSensitivity = 1;
		public static final int TextOnlyButton[] = {
			2130771969, 2130771970, 2130771971
		};
		public static final int TextOnlyButton_textColorFocused = 1;
		public static final int TextOnlyButton_textColorNotFocused = 0;
		public static final int TextOnlyButton_textColorPressed = 2;
		public static final int TextViewPlus[] = {
			2130771968
		};
		public static final int TextViewPlus_customFont = 0;

		public styleable()
		{
		}
	}


	public R()
	{
	}
}
