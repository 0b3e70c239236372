/*
 * Maps drawable names to fixed int identifiers, one public static final int per name, with no
 * methods and no state beyond these constants. The names run in alphabetical order and the values
 * rise strictly from the first field to the last, so the order of declarations matches the order
 * of values. Every initializer is an int literal, so each field is a compile-time constant that
 * javac copies into any class that reads it. Changing a value here therefore has no effect on
 * those classes until they are recompiled. For the same reason, any of these fields can serve as a
 * case label in a switch.
 */
package app.drawable;

/**
 * Declared final, so no subclass can add or shadow entries, and callers read the fields
 * statically. Because the values strictly increase, no two fields share a value, so a value maps
 * back to exactly one name.
 */
public final class DrawableIds {
    /**
     * The abc_ entries form one unbroken run. This first value is 2131165184 and abc_vector_test
     * is 2131165267, a difference of 83, which matches the 84 fields from here to there counting
     * both ends. The k-th abc_ entry, counting from zero in declaration order, equals 2131165184 +
     * k. For example, abc_btn_check_material is the fourth entry (k = 3), giving 2131165184 + 3 =
     * 2131165187.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131165184;

    public static final int abc_action_bar_item_background_material = 2131165185;

    public static final int abc_btn_borderless_material = 2131165186;

    public static final int abc_btn_check_material = 2131165187;

    /**
     * Only the _000 and _015 suffixes exist for this name, and they sit on adjacent values,
     * 2131165188 and 2131165189. The numeric suffix belongs to the name only and does not scale
     * the value, so no other suffix can be computed from these two.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 2131165188;

    public static final int abc_btn_check_to_on_mtrl_015 = 2131165189;

    public static final int abc_btn_colored_material = 2131165190;

    public static final int abc_btn_default_mtrl_shape = 2131165191;

    public static final int abc_btn_radio_material = 2131165192;

    public static final int abc_btn_radio_to_on_mtrl_000 = 2131165193;

    public static final int abc_btn_radio_to_on_mtrl_015 = 2131165194;

    /**
     * As with the check fields above, the suffixes _00001 and _00012 land on adjacent values,
     * 2131165195 and 2131165196, regardless of the gap between the suffix numbers.
     */
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131165195;

    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131165196;

    public static final int abc_cab_background_internal_bg = 2131165197;

    public static final int abc_cab_background_top_material = 2131165198;

    public static final int abc_cab_background_top_mtrl_alpha = 2131165199;

    public static final int abc_control_background_material = 2131165200;

    public static final int abc_dialog_material_background = 2131165201;

    public static final int abc_edit_text_material = 2131165202;

    public static final int abc_ic_ab_back_material = 2131165203;

    public static final int abc_ic_arrow_drop_right_black_24dp = 2131165204;

    public static final int abc_ic_clear_material = 2131165205;

    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131165206;

    public static final int abc_ic_go_search_api_material = 2131165207;

    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131165208;

    public static final int abc_ic_menu_cut_mtrl_alpha = 2131165209;

    public static final int abc_ic_menu_overflow_material = 2131165210;

    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131165211;

    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131165212;

    public static final int abc_ic_menu_share_mtrl_alpha = 2131165213;

    public static final int abc_ic_search_api_material = 2131165214;

    public static final int abc_ic_star_black_16dp = 2131165215;

    public static final int abc_ic_star_black_36dp = 2131165216;

    public static final int abc_ic_star_black_48dp = 2131165217;

    public static final int abc_ic_star_half_black_16dp = 2131165218;

    public static final int abc_ic_star_half_black_36dp = 2131165219;

    public static final int abc_ic_star_half_black_48dp = 2131165220;

    public static final int abc_ic_voice_search_api_material = 2131165221;

    public static final int abc_item_background_holo_dark = 2131165222;

    public static final int abc_item_background_holo_light = 2131165223;

    public static final int abc_list_divider_material = 2131165224;

    public static final int abc_list_divider_mtrl_alpha = 2131165225;

    public static final int abc_list_focused_holo = 2131165226;

    public static final int abc_list_longpressed_holo = 2131165227;

    public static final int abc_list_pressed_holo_dark = 2131165228;

    public static final int abc_list_pressed_holo_light = 2131165229;

    public static final int abc_list_selector_background_transition_holo_dark = 2131165230;

    public static final int abc_list_selector_background_transition_holo_light = 2131165231;

    public static final int abc_list_selector_disabled_holo_dark = 2131165232;

    public static final int abc_list_selector_disabled_holo_light = 2131165233;

    public static final int abc_list_selector_holo_dark = 2131165234;

    public static final int abc_list_selector_holo_light = 2131165235;

    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131165236;

    public static final int abc_popup_background_mtrl_mult = 2131165237;

    public static final int abc_ratingbar_indicator_material = 2131165238;

    public static final int abc_ratingbar_material = 2131165239;

    public static final int abc_ratingbar_small_material = 2131165240;

    public static final int abc_scrubber_control_off_mtrl_alpha = 2131165241;

    /**
     * The suffixes _000 and _005 sit on consecutive values, 2131165242 and 2131165243; the value
     * does not follow the suffix number.
     */
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131165242;

    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131165243;

    public static final int abc_scrubber_primary_mtrl_alpha = 2131165244;

    public static final int abc_scrubber_track_mtrl_alpha = 2131165245;

    public static final int abc_seekbar_thumb_material = 2131165246;

    public static final int abc_seekbar_tick_mark_material = 2131165247;

    public static final int abc_seekbar_track_material = 2131165248;

    public static final int abc_spinner_mtrl_am_alpha = 2131165249;

    public static final int abc_spinner_textfield_background_material = 2131165250;

    public static final int abc_switch_thumb_material = 2131165251;

    public static final int abc_switch_track_mtrl_alpha = 2131165252;

    public static final int abc_tab_indicator_material = 2131165253;

    public static final int abc_tab_indicator_mtrl_alpha = 2131165254;

    public static final int abc_text_cursor_material = 2131165255;

    public static final int abc_text_select_handle_left_mtrl_dark = 2131165256;

    public static final int abc_text_select_handle_left_mtrl_light = 2131165257;

    public static final int abc_text_select_handle_middle_mtrl_dark = 2131165258;

    public static final int abc_text_select_handle_middle_mtrl_light = 2131165259;

    public static final int abc_text_select_handle_right_mtrl_dark = 2131165260;

    public static final int abc_text_select_handle_right_mtrl_light = 2131165261;

    public static final int abc_textfield_activated_mtrl_alpha = 2131165262;

    public static final int abc_textfield_default_mtrl_alpha = 2131165263;

    public static final int abc_textfield_search_activated_mtrl_alpha = 2131165264;

    public static final int abc_textfield_search_default_mtrl_alpha = 2131165265;

    public static final int abc_textfield_search_material = 2131165266;

    /**
     * This is the last value of the abc_ run. The next field, ic_audiotrack_dark, jumps by 120 to
     * 2131165387, and no field in this class holds 2131165268 through 2131165386. Stepping a value
     * upward from here reaches numbers that match no name.
     */
    public static final int abc_vector_test = 2131165267;

    /**
     * Each _dark field precedes its _light partner. Here the two are adjacent (2131165387 and
     * 2131165388), which holds for every pair except the speaker pair further down.
     */
    public static final int ic_audiotrack_dark = 2131165387;

    public static final int ic_audiotrack_light = 2131165388;

    /**
     * No field holds 2131165389 through 2131165391, so this pair starts at 2131165392, four above
     * ic_audiotrack_light.
     */
    public static final int ic_dialog_close_dark = 2131165392;

    public static final int ic_dialog_close_light = 2131165393;

    /**
     * The sixteen collapse fields, _00 to _15, are consecutive, so ic_group_collapse_NN =
     * 2131165397 + NN. For NN = 15 that gives 2131165412, the value on ic_group_collapse_15. No
     * field holds 2131165394 through 2131165396, just before this run.
     */
    public static final int ic_group_collapse_00 = 2131165397;

    public static final int ic_group_collapse_01 = 2131165398;

    public static final int ic_group_collapse_02 = 2131165399;

    public static final int ic_group_collapse_03 = 2131165400;

    public static final int ic_group_collapse_04 = 2131165401;

    public static final int ic_group_collapse_05 = 2131165402;

    public static final int ic_group_collapse_06 = 2131165403;

    public static final int ic_group_collapse_07 = 2131165404;

    public static final int ic_group_collapse_08 = 2131165405;

    public static final int ic_group_collapse_09 = 2131165406;

    public static final int ic_group_collapse_10 = 2131165407;

    public static final int ic_group_collapse_11 = 2131165408;

    public static final int ic_group_collapse_12 = 2131165409;

    public static final int ic_group_collapse_13 = 2131165410;

    public static final int ic_group_collapse_14 = 2131165411;

    public static final int ic_group_collapse_15 = 2131165412;

    /**
     * The expand fields follow the collapse run with no gap, so ic_group_expand_NN = 2131165413 +
     * NN. Thus _00 is collapse_15 plus one, and _07 is 2131165413 + 7 = 2131165420.
     */
    public static final int ic_group_expand_00 = 2131165413;

    public static final int ic_group_expand_01 = 2131165414;

    public static final int ic_group_expand_02 = 2131165415;

    public static final int ic_group_expand_03 = 2131165416;

    public static final int ic_group_expand_04 = 2131165417;

    public static final int ic_group_expand_05 = 2131165418;

    public static final int ic_group_expand_06 = 2131165419;

    public static final int ic_group_expand_07 = 2131165420;

    public static final int ic_group_expand_08 = 2131165421;

    public static final int ic_group_expand_09 = 2131165422;

    public static final int ic_group_expand_10 = 2131165423;

    public static final int ic_group_expand_11 = 2131165424;

    public static final int ic_group_expand_12 = 2131165425;

    public static final int ic_group_expand_13 = 2131165426;

    public static final int ic_group_expand_14 = 2131165427;

    public static final int ic_group_expand_15 = 2131165428;

    /**
     * After ic_group_expand_15 (2131165428), no field holds 2131165429 through 2131165431. Within
     * the media fields, each dark and light pair is adjacent, but one unused value separates the
     * pairs: pause is 2131165432 and 2131165433, play is 2131165435 and 2131165436, and stop is
     * 2131165438 and 2131165439.
     */
    public static final int ic_media_pause_dark = 2131165432;

    public static final int ic_media_pause_light = 2131165433;

    public static final int ic_media_play_dark = 2131165435;

    public static final int ic_media_play_light = 2131165436;

    public static final int ic_media_stop_dark = 2131165438;

    public static final int ic_media_stop_light = 2131165439;

    /**
     * The connected fields interleave dark and light for each number NN from 00 to 30. That gives
     * 31 numbers and 62 consecutive values, after a gap where no field holds 2131165440 through
     * 2131165448. The dark value is 2131165449 + 2 × NN and the light value adds one. For NN = 12,
     * dark is 2131165449 + 24 = 2131165473 and light is 2131165474, matching the fields below.
     */
    public static final int ic_mr_button_connected_00_dark = 2131165449;

    public static final int ic_mr_button_connected_00_light = 2131165450;

    public static final int ic_mr_button_connected_01_dark = 2131165451;

    public static final int ic_mr_button_connected_01_light = 2131165452;

    public static final int ic_mr_button_connected_02_dark = 2131165453;

    public static final int ic_mr_button_connected_02_light = 2131165454;

    public static final int ic_mr_button_connected_03_dark = 2131165455;

    public static final int ic_mr_button_connected_03_light = 2131165456;

    public static final int ic_mr_button_connected_04_dark = 2131165457;

    public static final int ic_mr_button_connected_04_light = 2131165458;

    public static final int ic_mr_button_connected_05_dark = 2131165459;

    public static final int ic_mr_button_connected_05_light = 2131165460;

    public static final int ic_mr_button_connected_06_dark = 2131165461;

    public static final int ic_mr_button_connected_06_light = 2131165462;

    public static final int ic_mr_button_connected_07_dark = 2131165463;

    public static final int ic_mr_button_connected_07_light = 2131165464;

    public static final int ic_mr_button_connected_08_dark = 2131165465;

    public static final int ic_mr_button_connected_08_light = 2131165466;

    public static final int ic_mr_button_connected_09_dark = 2131165467;

    public static final int ic_mr_button_connected_09_light = 2131165468;

    public static final int ic_mr_button_connected_10_dark = 2131165469;

    public static final int ic_mr_button_connected_10_light = 2131165470;

    public static final int ic_mr_button_connected_11_dark = 2131165471;

    public static final int ic_mr_button_connected_11_light = 2131165472;

    public static final int ic_mr_button_connected_12_dark = 2131165473;

    public static final int ic_mr_button_connected_12_light = 2131165474;

    public static final int ic_mr_button_connected_13_dark = 2131165475;

    public static final int ic_mr_button_connected_13_light = 2131165476;

    public static final int ic_mr_button_connected_14_dark = 2131165477;

    public static final int ic_mr_button_connected_14_light = 2131165478;

    public static final int ic_mr_button_connected_15_dark = 2131165479;

    public static final int ic_mr_button_connected_15_light = 2131165480;

    public static final int ic_mr_button_connected_16_dark = 2131165481;

    public static final int ic_mr_button_connected_16_light = 2131165482;

    public static final int ic_mr_button_connected_17_dark = 2131165483;

    public static final int ic_mr_button_connected_17_light = 2131165484;

    public static final int ic_mr_button_connected_18_dark = 2131165485;

    public static final int ic_mr_button_connected_18_light = 2131165486;

    public static final int ic_mr_button_connected_19_dark = 2131165487;

    public static final int ic_mr_button_connected_19_light = 2131165488;

    public static final int ic_mr_button_connected_20_dark = 2131165489;

    public static final int ic_mr_button_connected_20_light = 2131165490;

    public static final int ic_mr_button_connected_21_dark = 2131165491;

    public static final int ic_mr_button_connected_21_light = 2131165492;

    public static final int ic_mr_button_connected_22_dark = 2131165493;

    public static final int ic_mr_button_connected_22_light = 2131165494;

    public static final int ic_mr_button_connected_23_dark = 2131165495;

    public static final int ic_mr_button_connected_23_light = 2131165496;

    public static final int ic_mr_button_connected_24_dark = 2131165497;

    public static final int ic_mr_button_connected_24_light = 2131165498;

    public static final int ic_mr_button_connected_25_dark = 2131165499;

    public static final int ic_mr_button_connected_25_light = 2131165500;

    public static final int ic_mr_button_connected_26_dark = 2131165501;

    public static final int ic_mr_button_connected_26_light = 2131165502;

    public static final int ic_mr_button_connected_27_dark = 2131165503;

    public static final int ic_mr_button_connected_27_light = 2131165504;

    public static final int ic_mr_button_connected_28_dark = 2131165505;

    public static final int ic_mr_button_connected_28_light = 2131165506;

    public static final int ic_mr_button_connected_29_dark = 2131165507;

    public static final int ic_mr_button_connected_29_light = 2131165508;

    public static final int ic_mr_button_connected_30_dark = 2131165509;

    public static final int ic_mr_button_connected_30_light = 2131165510;

    /**
     * The connecting fields follow connected_30_light (2131165510) directly and use the same
     * layout: dark = 2131165511 + 2 × NN, and light = dark + 1. For NN = 30, dark is 2131165511 +
     * 60 = 2131165571, the value on connecting_30_dark. Every value is a literal, so these
     * formulas describe the current literals; nothing in the code computes or enforces them.
     */
    public static final int ic_mr_button_connecting_00_dark = 2131165511;

    public static final int ic_mr_button_connecting_00_light = 2131165512;

    public static final int ic_mr_button_connecting_01_dark = 2131165513;

    public static final int ic_mr_button_connecting_01_light = 2131165514;

    public static final int ic_mr_button_connecting_02_dark = 2131165515;

    public static final int ic_mr_button_connecting_02_light = 2131165516;

    public static final int ic_mr_button_connecting_03_dark = 2131165517;

    public static final int ic_mr_button_connecting_03_light = 2131165518;

    public static final int ic_mr_button_connecting_04_dark = 2131165519;

    public static final int ic_mr_button_connecting_04_light = 2131165520;

    public static final int ic_mr_button_connecting_05_dark = 2131165521;

    public static final int ic_mr_button_connecting_05_light = 2131165522;

    public static final int ic_mr_button_connecting_06_dark = 2131165523;

    public static final int ic_mr_button_connecting_06_light = 2131165524;

    public static final int ic_mr_button_connecting_07_dark = 2131165525;

    public static final int ic_mr_button_connecting_07_light = 2131165526;

    public static final int ic_mr_button_connecting_08_dark = 2131165527;

    public static final int ic_mr_button_connecting_08_light = 2131165528;

    public static final int ic_mr_button_connecting_09_dark = 2131165529;

    public static final int ic_mr_button_connecting_09_light = 2131165530;

    public static final int ic_mr_button_connecting_10_dark = 2131165531;

    public static final int ic_mr_button_connecting_10_light = 2131165532;

    public static final int ic_mr_button_connecting_11_dark = 2131165533;

    public static final int ic_mr_button_connecting_11_light = 2131165534;

    public static final int ic_mr_button_connecting_12_dark = 2131165535;

    public static final int ic_mr_button_connecting_12_light = 2131165536;

    public static final int ic_mr_button_connecting_13_dark = 2131165537;

    public static final int ic_mr_button_connecting_13_light = 2131165538;

    public static final int ic_mr_button_connecting_14_dark = 2131165539;

    public static final int ic_mr_button_connecting_14_light = 2131165540;

    public static final int ic_mr_button_connecting_15_dark = 2131165541;

    public static final int ic_mr_button_connecting_15_light = 2131165542;

    public static final int ic_mr_button_connecting_16_dark = 2131165543;

    public static final int ic_mr_button_connecting_16_light = 2131165544;

    public static final int ic_mr_button_connecting_17_dark = 2131165545;

    public static final int ic_mr_button_connecting_17_light = 2131165546;

    public static final int ic_mr_button_connecting_18_dark = 2131165547;

    public static final int ic_mr_button_connecting_18_light = 2131165548;

    public static final int ic_mr_button_connecting_19_dark = 2131165549;

    public static final int ic_mr_button_connecting_19_light = 2131165550;

    public static final int ic_mr_button_connecting_20_dark = 2131165551;

    public static final int ic_mr_button_connecting_20_light = 2131165552;

    public static final int ic_mr_button_connecting_21_dark = 2131165553;

    public static final int ic_mr_button_connecting_21_light = 2131165554;

    public static final int ic_mr_button_connecting_22_dark = 2131165555;

    public static final int ic_mr_button_connecting_22_light = 2131165556;

    public static final int ic_mr_button_connecting_23_dark = 2131165557;

    public static final int ic_mr_button_connecting_23_light = 2131165558;

    public static final int ic_mr_button_connecting_24_dark = 2131165559;

    public static final int ic_mr_button_connecting_24_light = 2131165560;

    public static final int ic_mr_button_connecting_25_dark = 2131165561;

    public static final int ic_mr_button_connecting_25_light = 2131165562;

    public static final int ic_mr_button_connecting_26_dark = 2131165563;

    public static final int ic_mr_button_connecting_26_light = 2131165564;

    public static final int ic_mr_button_connecting_27_dark = 2131165565;

    public static final int ic_mr_button_connecting_27_light = 2131165566;

    public static final int ic_mr_button_connecting_28_dark = 2131165567;

    public static final int ic_mr_button_connecting_28_light = 2131165568;

    public static final int ic_mr_button_connecting_29_dark = 2131165569;

    public static final int ic_mr_button_connecting_29_light = 2131165570;

    public static final int ic_mr_button_connecting_30_dark = 2131165571;

    /**
     * This is the last field of the connecting run, at 2131165572. ic_mr_button_disabled_dark
     * continues at 2131165573 with no gap.
     */
    public static final int ic_mr_button_connecting_30_light = 2131165572;

    /**
     * The five single-state button drawables that follow are consecutive. ic_mr_button_grey is
     * 2131165577, and the next entry is 2131165583.
     */
    public static final int ic_mr_button_disabled_dark = 2131165573;

    public static final int ic_mr_button_disabled_light = 2131165574;

    public static final int ic_mr_button_disconnected_dark = 2131165575;

    public static final int ic_mr_button_disconnected_light = 2131165576;

    public static final int ic_mr_button_grey = 2131165577;

    /**
     * The vol_type fields are sorted by full name, and "speaker_dark" sorts before
     * "speaker_group_dark". So speaker_group_dark and speaker_group_light (2131165584 and
     * 2131165585) fall between speaker_dark at 2131165583 and speaker_light at 2131165586.
     */
    public static final int ic_vol_type_speaker_dark = 2131165583;

    public static final int ic_vol_type_speaker_group_dark = 2131165584;

    public static final int ic_vol_type_speaker_group_light = 2131165585;

    /**
     * This field sits three above its dark partner rather than one, making it the only dark and
     * light pair in the class that is not adjacent. Code that derives a light value by adding one
     * to a dark value gets speaker_group_dark (2131165584) here instead.
     */
    public static final int ic_vol_type_speaker_light = 2131165586;

    public static final int ic_vol_type_tv_dark = 2131165587;

    public static final int ic_vol_type_tv_light = 2131165588;

    /**
     * No field holds 2131165589 through 2131165591. The six mr_button fields then run
     * consecutively from 2131165592. mr_button_dark and mr_button_light come last, at 2131165596
     * and 2131165597, because "connected" and "connecting" sort before "dark".
     */
    public static final int mr_button_connected_dark = 2131165592;

    public static final int mr_button_connected_light = 2131165593;

    public static final int mr_button_connecting_dark = 2131165594;

    public static final int mr_button_connecting_light = 2131165595;

    public static final int mr_button_dark = 2131165596;

    public static final int mr_button_light = 2131165597;

    public static final int mr_dialog_close_dark = 2131165598;

    public static final int mr_dialog_close_light = 2131165599;

    public static final int mr_dialog_material_background_dark = 2131165600;

    public static final int mr_dialog_material_background_light = 2131165601;

    /**
     * The mr_ fields from 2131165592 to 2131165611 form one run with no gaps. Here
     * mr_group_collapse is 2131165602 and mr_group_expand is one higher, because "collapse" sorts
     * before "expand".
     */
    public static final int mr_group_collapse = 2131165602;

    public static final int mr_group_expand = 2131165603;

    public static final int mr_media_pause_dark = 2131165604;

    public static final int mr_media_pause_light = 2131165605;

    public static final int mr_media_play_dark = 2131165606;

    public static final int mr_media_play_light = 2131165607;

    public static final int mr_media_stop_dark = 2131165608;

    public static final int mr_media_stop_light = 2131165609;

    public static final int mr_vol_type_audiotrack_dark = 2131165610;

    public static final int mr_vol_type_audiotrack_light = 2131165611;

    /**
     * No field holds 2131165612 or 2131165613. The twelve notification and notify_ fields then run
     * without gaps from 2131165614 to 2131165625. notify_panel_notification_icon_bg comes last
     * because "notify" sorts after "notification".
     */
    public static final int notification_action_background = 2131165614;

    public static final int notification_bg = 2131165615;

    public static final int notification_bg_low = 2131165616;

    public static final int notification_bg_low_normal = 2131165617;

    public static final int notification_bg_low_pressed = 2131165618;

    public static final int notification_bg_normal = 2131165619;

    public static final int notification_bg_normal_pressed = 2131165620;

    public static final int notification_icon_background = 2131165621;

    public static final int notification_template_icon_bg = 2131165622;

    public static final int notification_template_icon_low_bg = 2131165623;

    public static final int notification_tile_bg = 2131165624;

    public static final int notify_panel_notification_icon_bg = 2131165625;

    /**
     * This is the largest jump in the class. The 150 values from 2131165626 through 2131165775 lie
     * between notify_panel_notification_icon_bg and this field, and no field holds any of them.
     */
    public static final int tooltip_frame_dark = 2131165776;

    /**
     * 2131165777 is the highest value in the class, so every field lies between 2131165184 and
     * 2131165777 inclusive. A value outside that range matches no name here.
     */
    public static final int tooltip_frame_light = 2131165777;
}
