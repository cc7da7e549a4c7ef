package uts.sdk.modules.utsSeldanorWidget;

/**
 * Wrapper class for reference to resources in libs and aars
 */
public final class R {
  private R() {}

  public static final class color {
    public static int black = 2131034145;

    public static int seldanor_999 = 2131034204;

    public static int seldanor_bg = 2131034205;

    public static int seldanor_bg_dark = 2131034206;

    public static int seldanor_divider = 2131034207;

    public static int seldanor_divider_dark = 2131034208;

    public static int seldanor_light_red = 2131034209;

    public static int seldanor_org = 2131034210;

    public static int seldanor_org_dark = 2131034211;

    public static int seldanor_red = 2131034212;

    public static int seldanor_text_primary = 2131034213;

    public static int seldanor_text_secondary = 2131034214;

    public static int purple_200 = 2131034289;

    public static int purple_500 = 2131034290;

    public static int purple_700 = 2131034291;

    public static int teal_200 = 2131034307;

    public static int teal_700 = 2131034308;

    public static int white = 2131034345;

    private color() {}
  }

  public static final class dimen {
    public static int jz_dp_1 = 2131099757;

    public static int jz_dp_10 = 2131099758;

    public static int jz_dp_11 = 2131099759;

    public static int jz_dp_12 = 2131099760;

    public static int jz_dp_13 = 2131099761;

    public static int jz_dp_14 = 2131099762;

    public static int jz_dp_15 = 2131099763;

    public static int jz_dp_16 = 2131099764;

    public static int jz_dp_17 = 2131099765;

    public static int jz_dp_18 = 2131099766;

    public static int jz_dp_19 = 2131099767;

    public static int jz_dp_2 = 2131099768;

    public static int jz_dp_20 = 2131099769;

    public static int jz_dp_21 = 2131099770;

    public static int jz_dp_22 = 2131099771;

    public static int jz_dp_23 = 2131099772;

    public static int jz_dp_24 = 2131099773;

    public static int jz_dp_25 = 2131099774;

    public static int jz_dp_26 = 2131099775;

    public static int jz_dp_27 = 2131099776;

    public static int jz_dp_28 = 2131099777;

    public static int jz_dp_29 = 2131099778;

    public static int jz_dp_3 = 2131099779;

    public static int jz_dp_30 = 2131099780;

    public static int jz_dp_32 = 2131099781;

    public static int jz_dp_34 = 2131099782;

    public static int jz_dp_36 = 2131099783;

    public static int jz_dp_4 = 2131099784;

    public static int jz_dp_5 = 2131099785;

    public static int jz_dp_6 = 2131099786;

    public static int jz_dp_8 = 2131099787;

    public static int jz_dp_9 = 2131099788;

    private dimen() {}
  }

  public static final class drawable {
    public static int bg_action_button = 2131165280;

    public static int bg_action_button_dark = 2131165281;

    public static int bg_cover_radius = 2131165282;

    public static int bg_day_cell = 2131165283;

    public static int bg_day_right_bottom = 2131165284;

    public static int bg_day_right_bottom1 = 2131165285;

    public static int bg_day_today = 2131165286;

    public static int bg_days_left = 2131165287;

    public static int bg_days_left_dark = 2131165288;

    public static int bg_gray = 2131165289;

    public static int bg_menu_item = 2131165290;

    public static int bg_poster_icon = 2131165291;

    public static int bg_poster_name = 2131165292;

    public static int bg_radius_6 = 2131165293;

    public static int bg_search_bar = 2131165294;

    public static int bg_search_bar_dark = 2131165295;

    public static int bg_signin = 2131165296;

    public static int bg_signin_c = 2131165297;

    public static int bg_signin_c_dark = 2131165298;

    public static int bg_signin_dark = 2131165299;

    public static int bg_ticket_badge = 2131165300;

    public static int bg_ticket_badge_dark = 2131165301;

    public static int bg_txt_button = 2131165302;

    public static int bg_vip_signin = 2131165303;

    public static int ic_poster_house = 2131165468;

    public static int preview_ticket_release = 2131165810;

    public static int preview_widget_medium = 2131165811;

    public static int preview_widget_menu = 2131165812;

    public static int preview_widget_month = 2131165813;

    public static int preview_widget_poster = 2131165814;

    public static int preview_widget_small = 2131165815;

    public static int preview_widget_week = 2131165816;

    public static int rounded_gradient_bg = 2131165818;

    private drawable() {}
  }

  public static final class id {
    public static int btn_calendar = 2131230841;

    public static int btn_dark_test = 2131230846;

    public static int btn_discount = 2131230847;

    public static int btn_navigation = 2131230852;

    public static int btn_refresh_widget = 2131230853;

    public static int btn_theater = 2131230857;

    public static int btn_ticket = 2131230858;

    public static int btn_view = 2131230860;

    public static int calendar_grid = 2131230863;

    public static int day_cell_bg = 2131230905;

    public static int day_poster = 2131230906;

    public static int day_poster_container = 2131230907;

    public static int day_root = 2131230908;

    public static int day_text = 2131230909;

    public static int fl_login = 2131231009;

    public static int fl_login_c = 2131231010;

    public static int header = 2131231046;

    public static int hot_item_1 = 2131231051;

    public static int hot_item_2 = 2131231052;

    public static int hot_item_3 = 2131231053;

    public static int hot_item_4 = 2131231054;

    public static int img1 = 2131231069;

    public static int img2 = 2131231070;

    public static int img3 = 2131231071;

    public static int img4 = 2131231072;

    public static int img_count = 2131231073;

    public static int img_divider = 2131231074;

    public static int iv_bg = 2131231090;

    public static int iv_channel_icon = 2131231092;

    public static int iv_cover = 2131231098;

    public static int iv_hot_title = 2131231106;

    public static int iv_hot_title_empty = 2131231107;

    public static int iv_left_bg = 2131231108;

    public static int iv_left_text_bg = 2131231109;

    public static int iv_location = 2131231117;

    public static int iv_location_empty = 2131231118;

    public static int iv_logo = 2131231119;

    public static int iv_menu_calendar = 2131231121;

    public static int iv_menu_discount = 2131231122;

    public static int iv_menu_theater = 2131231123;

    public static int iv_menu_ticket = 2131231124;

    public static int iv_middle_bg = 2131231125;

    public static int iv_nav_icon = 2131231127;

    public static int iv_next_show = 2131231128;

    public static int iv_poster = 2131231140;

    public static int iv_poster_bg = 2131231141;

    public static int iv_poster_icon = 2131231142;

    public static int iv_right_bg = 2131231144;

    public static int iv_search = 2131231146;

    public static int iv_seat = 2131231147;

    public static int iv_view_icon = 2131231150;

    public static int iv_week = 2131231151;

    public static int ll_action = 2131231895;

    public static int ll_bottom_info = 2131231897;

    public static int ll_content = 2131231901;

    public static int ll_empty = 2131231904;

    public static int ll_empty_title = 2131231905;

    public static int ll_hot_left = 2131231906;

    public static int ll_hot_list = 2131231907;

    public static int ll_hot_right = 2131231908;

    public static int ll_more = 2131231909;

    public static int ll_next_release = 2131231910;

    public static int ll_widget = 2131231916;

    public static int logo = 2131231922;

    public static int rl_content = 2131232010;

    public static int rl_poster = 2131232015;

    public static int row_container = 2131232036;

    public static int search_bar = 2131232076;

    public static int tv_actor_name = 2131232261;

    public static int tv_channel = 2131232276;

    public static int tv_datetime = 2131232282;

    public static int tv_days_left = 2131232283;

    public static int tv_empty = 2131232290;

    public static int tv_hot_clazz_1 = 2131232299;

    public static int tv_hot_clazz_2 = 2131232300;

    public static int tv_hot_clazz_3 = 2131232301;

    public static int tv_hot_clazz_4 = 2131232302;

    public static int tv_hot_index_1 = 2131232303;

    public static int tv_hot_index_2 = 2131232304;

    public static int tv_hot_index_3 = 2131232305;

    public static int tv_hot_index_4 = 2131232306;

    public static int tv_hot_time_1 = 2131232307;

    public static int tv_hot_time_2 = 2131232308;

    public static int tv_hot_time_3 = 2131232309;

    public static int tv_hot_time_4 = 2131232310;

    public static int tv_hot_title_1 = 2131232311;

    public static int tv_hot_title_2 = 2131232312;

    public static int tv_hot_title_3 = 2131232313;

    public static int tv_hot_title_4 = 2131232314;

    public static int tv_location = 2131232318;

    public static int tv_location_empty = 2131232319;

    public static int tv_login = 2131232320;

    public static int tv_menu_calendar = 2131232321;

    public static int tv_menu_discount = 2131232322;

    public static int tv_menu_theater = 2131232323;

    public static int tv_menu_ticket = 2131232324;

    public static int tv_month = 2131232325;

    public static int tv_nav = 2131232327;

    public static int tv_release_time = 2131232342;

    public static int tv_remark = 2131232344;

    public static int tv_search_hint = 2131232347;

    public static int tv_seat = 2131232348;

    public static int tv_title = 2131232357;

    public static int tv_view = 2131232358;

    public static int tv_view_more = 2131232359;

    public static int tv_week_1 = 2131232363;

    public static int tv_week_2 = 2131232364;

    public static int tv_week_3 = 2131232365;

    public static int tv_week_4 = 2131232366;

    public static int tv_week_5 = 2131232367;

    public static int tv_week_6 = 2131232368;

    public static int tv_week_7 = 2131232369;

    public static int week_container = 2131232426;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131427357;

    public static int include_login_btn = 2131427480;

    public static int include_logo = 2131427481;

    public static int item_day_poster1 = 2131427482;

    public static int item_day_poster2 = 2131427483;

    public static int item_day_poster3 = 2131427484;

    public static int item_day_poster4 = 2131427485;

    public static int item_month_day = 2131427486;

    public static int item_month_row = 2131427487;

    public static int widget_menu = 2131427780;

    public static int widget_message_medium = 2131427781;

    public static int widget_message_small = 2131427782;

    public static int widget_month_calendar = 2131427783;

    public static int widget_poster = 2131427787;

    public static int widget_ticket_release = 2131427788;

    public static int widget_week_calendar = 2131427789;

    private layout() {}
  }

  public static final class mipmap {
    public static int arrow_right = 2131558400;

    public static int fire_3d = 2131558410;

    public static int icon_hot = 2131558420;

    public static int icon_hot_dark = 2131558421;

    public static int icon_logo_dark = 2131558422;

    public static int icon_logo_light = 2131558423;

    public static int icon_menu_buy = 2131558424;

    public static int icon_menu_buy_dark = 2131558425;

    public static int icon_menu_jc = 2131558426;

    public static int icon_menu_jc_dark = 2131558427;

    public static int icon_menu_pp = 2131558428;

    public static int icon_menu_pp_dark = 2131558429;

    public static int icon_menu_rili = 2131558430;

    public static int icon_menu_rili_dark = 2131558431;

    public static int icon_nav = 2131558432;

    public static int icon_nav_dark = 2131558433;

    public static int icon_nav_tag = 2131558434;

    public static int icon_nav_tag_dark = 2131558435;

    public static int icon_search = 2131558436;

    public static int icon_search_dark = 2131558437;

    public static int icon_sf_tag = 2131558438;

    public static int icon_sf_tag_dark = 2131558439;

    public static int icon_shiye = 2131558440;

    public static int icon_shiye_dark = 2131558441;

    public static int icon_tag = 2131558442;

    public static int mebu_bg_item = 2131558449;

    public static int mebu_bg_item_dark = 2131558450;

    public static int mine_bg = 2131558451;

    public static int mine_bg_dark = 2131558452;

    public static int mine_vip_bg = 2131558453;

    public static int month_bg = 2131558454;

    public static int month_bg_dark = 2131558455;

    public static int month_vip_bg = 2131558456;

    public static int next_logo = 2131558457;

    public static int next_logo_dark = 2131558458;

    public static int next_show = 2131558459;

    public static int next_show_dark = 2131558460;

    public static int poster_test = 2131558461;

    public static int small_bg_1 = 2131558462;

    public static int small_bg_1_dark = 2131558463;

    public static int small_bg_2 = 2131558464;

    public static int small_bg_2_dark = 2131558465;

    public static int small_bg_3 = 2131558466;

    public static int small_bg_3_dark = 2131558467;

    public static int small_bg_txt = 2131558468;

    public static int small_bg_txt_dark = 2131558469;

    public static int week_show = 2131558470;

    public static int week_show_dark = 2131558471;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131689506;

    public static int days_left = 2131689542;

    public static int discount_ticket = 2131689883;

    public static int navigation = 2131690001;

    public static int performance_calendar = 2131690047;

    public static int search_placeholder = 2131690069;

    public static int theater_view = 2131690116;

    public static int ticket_center = 2131690117;

    public static int view_field = 2131690133;

    public static int view_more = 2131690134;

    public static int widget_medium = 2131690138;

    public static int widget_menu = 2131690139;

    public static int widget_month = 2131690140;

    public static int widget_poster = 2131690141;

    public static int widget_small = 2131690142;

    public static int widget_ticket_release = 2131690143;

    public static int widget_week = 2131690144;

    private string() {}
  }

  public static final class xml {
    public static int menu_widget_info = 2131886086;

    public static int message_medium_widget_info = 2131886087;

    public static int message_small_widget_info = 2131886088;

    public static int month_calendar_widget_info = 2131886089;

    public static int poster_widget_info = 2131886093;

    public static int ticket_release_widget_info = 2131886095;

    public static int week_calendar_widget_info = 2131886096;

    private xml() {}
  }
}
