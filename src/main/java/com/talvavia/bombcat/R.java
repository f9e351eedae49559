package com.talvavia.bombcat;

public final class R {
    /**
     * Private constructor to prevent instantiation.
     */
    private R() {}

    public static final class anim {
        public static int pop_win_content_fade_in=0x7f01001d;
        public static int pop_win_content_fade_out=0x7f01001e;

        /**
         * Private constructor to prevent instantiation.
         */
        private anim() {
        }
    }

    public static final class attr {
        public static int canLoop=0x7f040066;
        public static int centerTextColor=0x7f040068;
        public static int drawItemCount=0x7f0400ba;
        public static int initPosition=0x7f04010b;
        public static int lineColor=0x7f0401be;
        public static int textSize=0x7f040280;
        public static int topBottomTextColor=0x7f0402a9;

        /**
         * Private constructor to prevent instantiation.
         */
        private attr() {
        }
    }

    public static final class color {
        /**
         * 取消按钮颜色
         */
        public static int btn_cancel_color=0x7f06002c;
        /**
         * 确定按钮颜色
         */
        public static int btn_confirm_color=0x7f06002d;
        public static int colorAccent=0x7f060030;
        public static int colorPrimary=0x7f060031;
        public static int colorPrimaryDark=0x7f060032;
        /**
         * 版权信息颜色
         */
        public static int copy_right_text_color=0x7f060036;
        /**
         * 文字颜色_发送按钮_禁用
         */
        public static int text_color_send_disable=0x7f0600bc;
        /**
         * 文字颜色_发送按钮_可用
         */
        public static int text_color_send_enable=0x7f0600bd;
        /**
         * 文字颜色_分享说明
         */
        public static int text_color_share_label=0x7f0600be;

        /**
         * Private constructor to prevent instantiation.
         */
        private color() {
        }
    }

    public static final class dimen {
        /**
         * 按钮文字字号
         */
        public static int btn_text_size=0x7f070054;
        /**
         * 版权说明1字号
         */
        public static int copy_right_1_text_size=0x7f07005c;
        /**
         * 版权说明2字号
         */
        public static int copy_right_2_text_size=0x7f07005d;
        public static int grid_expected_size=0x7f070086;
        /**
         * 分享按钮字号
         */
        public static int share_action=0x7f07018e;
        public static int view_text_size=0x7f0701b8;

        /**
         * Private constructor to prevent instantiation.
         */
        private dimen() {
        }
    }

    public static final class drawable {
        public static int bg_dialog_content=0x7f080050;
        public static int bg_dialog_header_gradient=0x7f080051;
        public static int bg_dialog_version_update=0x7f080052;
        public static int bt_btn_bg=0x7f080057;
        /**
         * 返回按钮背景
         */
        public static int button_back=0x7f080060;
        /**
         * 按钮背景
         */
        public static int button_default=0x7f080061;
        public static int img_check_selector=0x7f0800d0;
        public static int layer_window_bg=0x7f0801c8;
        public static int progress_bar_bg=0x7f0801d5;
        public static int progress_bar_drawable=0x7f0801d6;
        /**
         * 圆角，白色背景
         */
        public static int shape_fff_r15=0x7f0801d8;
        public static int shape_progress=0x7f0801d9;
        public static int shape_share_bmp_border=0x7f0801da;

        /**
         * Private constructor to prevent instantiation.
         */
        private drawable() {
        }
    }

    public static final class id {
        /**
         * 同意
         */
        public static int btn_agree=0x7f0a0066;
        /**
         * 支付宝
         */
        public static int btn_ali_pay=0x7f0a0067;
        /**
         * 绑定手机
         */
        public static int btn_bind_phone=0x7f0a0068;
        /**
         * 取消
         */
        public static int btn_cancel=0x7f0a0069;
        /**
         * 确认
         */
        public static int btn_confirm=0x7f0a006a;
        /**
         * 手机号登录按钮
         */
        public static int btn_login_phone=0x7f0a006c;
        /**
         * 打开游戏
         */
        public static int btn_open_game=0x7f0a006d;
        public static int btn_safe_area=0x7f0a006e;
        public static int btn_share_bmp=0x7f0a006f;
        /**
         * 登录
         */
        public static int btn_show_login=0x7f0a0070;
        /**
         * 更新按钮
         */
        public static int btn_update=0x7f0a0071;
        public static int btn_vibrate_long=0x7f0a0072;
        /**
         * 开启短震动
         */
        public static int btn_vibrate_short=0x7f0a0073;
        /**
         * 微信支付
         */
        public static int btn_wx_pay=0x7f0a0074;
        public static int container_picker=0x7f0a0094;
        public static int container_toolbar=0x7f0a0095;
        public static int content_panel=0x7f0a0098;
        /**
         * 输入验证码
         */
        public static int edt_code=0x7f0a00c1;
        /**
         * 输入手机号
         */
        public static int edt_phone=0x7f0a00c2;
        /**
         * 礼物svga播放容器
         */
        public static int gift_svga_container=0x7f0a010e;
        /**
         * 礼物视频播放容器
         */
        public static int gift_video_container=0x7f0a010f;
        /**
         * 播放礼物视频
         */
        public static int gift_video_view=0x7f0a0110;
        public static int id_cascade_1=0x7f0a011f;
        public static int id_cascade_2=0x7f0a0120;
        public static int id_cascade_3=0x7f0a0121;
        public static int img_back=0x7f0a0133;
        public static int img_bmp=0x7f0a0134;
        public static int img_bmp_border=0x7f0a0135;
        public static int img_check=0x7f0a0136;
        public static int img_close=0x7f0a0137;
        /**
         * 手机号登录图标
         */
        public static int img_login_phone=0x7f0a0139;
        /**
         * 微信登录图标
         */
        public static int img_login_wx=0x7f0a013a;
        /**
         * 厂商的icon
         */
        public static int iv_brand_icon=0x7f0a0140;
        public static int layout_action_moment=0x7f0a03e5;
        public static int layout_action_qq=0x7f0a03e6;
        public static int layout_action_qzone=0x7f0a03e7;
        public static int layout_action_root=0x7f0a03e8;
        public static int layout_action_save=0x7f0a03e9;
        public static int layout_action_wx=0x7f0a03ea;
        public static int layout_content=0x7f0a03ec;
        public static int layout_copyright=0x7f0a03ed;
        public static int layout_login_view=0x7f0a03ee;
        public static int layout_progress=0x7f0a03ef;
        public static int ll_title=0x7f0a0402;
        public static int ll_title_background=0x7f0a0403;
        /**
         * 加载中视图
         */
        public static int loading_view=0x7f0a0407;
        public static int picker_day=0x7f0a0450;
        public static int picker_hour=0x7f0a0451;
        public static int picker_meridian=0x7f0a045e;
        public static int picker_minute=0x7f0a045f;
        public static int picker_month=0x7f0a0460;
        public static int picker_year=0x7f0a0468;
        public static int progress=0x7f0a046f;
        public static int progress_bar=0x7f0a0470;
        public static int rl_title=0x7f0a0482;
        public static int splash_bg_image_view=0x7f0a04f5;
        public static int svga_view=0x7f0a0513;
        /**
         * 同意
         */
        public static int tv_agree=0x7f0a0583;
        /**
         * 取消
         */
        public static int tv_cancel=0x7f0a0584;
        /**
         * 确认
         */
        public static int tv_confirm=0x7f0a0586;
        public static int tv_content=0x7f0a0587;
        public static int tv_error=0x7f0a0589;
        public static int tv_hello=0x7f0a058c;
        public static int tv_progress=0x7f0a0593;
        public static int tv_read=0x7f0a0594;
        public static int tv_reject=0x7f0a0595;
        /**
         * 发送验证码
         */
        public static int tv_send_verify_code=0x7f0a0597;
        public static int tv_title=0x7f0a0599;
        public static int tv_version=0x7f0a059a;
        public static int tv_web_page_1=0x7f0a059b;
        public static int tv_web_page_2=0x7f0a059c;
        public static int web_view=0x7f0a05c4;

        /**
         * Private constructor to prevent instantiation.
         */
        private id() {
        }
    }

    public static final class layout {
        public static int bind_phone=0x7f0d0021;
        /**
         * 版本更新
         */
        public static int dialog_version_update=0x7f0d0025;
        public static int layout_date_picker=0x7f0d00e9;
        public static int layout_date_picker_inverted=0x7f0d00ea;
        public static int layout_share_action=0x7f0d00eb;
        public static int layout_time_picker=0x7f0d00ec;
        /**
         * 加载进度视图
         */
        public static int loading_view=0x7f0d00ed;
        public static int login_phone=0x7f0d00ee;
        /**
         * 登录视图
         */
        public static int login_view=0x7f0d00ef;
        public static int play_gift_svga_container=0x7f0d0102;
        public static int play_gift_video_container=0x7f0d0103;
        public static int pop_cascade_picker=0x7f0d0104;
        /**
         * 隐私弹窗
         */
        public static int privacy_dialog=0x7f0d0108;
        public static int share_bmp=0x7f0d010c;
        /**
         * 测试页面
         */
        public static int test_activity=0x7f0d0122;
        public static int web_view_activity=0x7f0d0131;

        /**
         * Private constructor to prevent instantiation.
         */
        private layout() {
        }
    }

    public static final class mipmap {
        /**
         * 绑定手机按钮
         */
        public static int btn_bind_phone=0x7f0f0000;
        /**
         * 登录按钮
         */
        public static int btn_login=0x7f0f0001;
        /**
         * 手机号登录
         */
        public static int btn_login_phone=0x7f0f0002;
        /**
         * qq登录
         */
        public static int btn_login_qq=0x7f0f0003;
        /**
         * 微信登录
         */
        public static int btn_login_wx=0x7f0f0004;
        public static int check_no=0x7f0f0005;
        public static int check_yes=0x7f0f0006;
        /**
         * App Logo
         */
        public static int ic_launcher=0x7f0f0007;
        /**
         * 返回按钮图标
         */
        public static int icon_back=0x7f0f0008;
        public static int icon_bomb_cat=0x7f0f0009;
        public static int icon_bomb_cat_text=0x7f0f000a;
        public static int icon_close=0x7f0f000b;
        public static int icon_logo=0x7f0f000c;
        public static int login_edt_bg=0x7f0f000d;
        /**
         * 手机号登录背景
         */
        public static int login_phone_bg_1=0x7f0f000e;
        public static int login_phone_bg_2=0x7f0f000f;
        public static int share_icon_donwload=0x7f0f0010;
        /**
         * 分享到朋友圈
         */
        public static int share_icon_moment=0x7f0f0011;
        /**
         * 分享到qq
         */
        public static int share_icon_qq=0x7f0f0012;
        /**
         * 分享到qq空间
         */
        public static int share_icon_qzone=0x7f0f0013;
        /**
         * 分享到微信
         */
        public static int share_icon_wx=0x7f0f0014;
        /**
         * 底部插画
         */
        public static int splash_bottom=0x7f0f0015;
        public static int text_phone_bind=0x7f0f0016;
        public static int text_phone_login=0x7f0f0017;
        /**
         * 背景
         */
        public static int window_bg=0x7f0f0018;

        /**
         * Private constructor to prevent instantiation.
         */
        private mipmap() {
        }
    }

    public static final class string {
        public static int am=0x7f12001c;
        public static int and=0x7f12001d;
        public static int app_name=0x7f12001f;
        public static int cancel=0x7f120028;
        public static int confirm=0x7f120029;
        public static int copy_right_1=0x7f12002a;
        public static int copy_right_2=0x7f12002b;
        public static int error_gif=0x7f12002f;
        public static int game_tip_1=0x7f12006c;
        public static int game_tip_2=0x7f12006d;
        public static int hint_input_phone=0x7f12006f;
        public static int hint_input_verify=0x7f120070;
        public static int label_phone=0x7f120099;
        public static int label_swipe_down=0x7f12009a;
        public static int label_verify=0x7f12009b;
        public static int label_verify_code=0x7f12009c;
        public static int label_verify_code_left=0x7f12009d;
        public static int login_success=0x7f12009e;
        public static int no_install_QQ=0x7f1200a0;
        public static int no_install_WX=0x7f1200a1;
        public static int pay_success=0x7f1200a2;
        public static int pm=0x7f1200a4;
        public static int privacy_agree=0x7f1200a5;
        public static int privacy_content=0x7f1200a6;
        public static int privacy_content_link1=0x7f1200a7;
        public static int privacy_content_link2=0x7f1200a8;
        public static int privacy_content_link3=0x7f1200a9;
        public static int privacy_hello=0x7f1200aa;
        public static int privacy_info_agree=0x7f1200ab;
        public static int privacy_policy=0x7f1200ac;
        public static int privacy_policy_tip=0x7f1200ad;
        public static int privacy_reject_and_exit=0x7f1200ae;
        public static int privacy_title=0x7f1200af;
        public static int read_agree=0x7f1200b0;
        public static int save_success=0x7f1200b1;
        public static int share_label_moment=0x7f1200b5;
        public static int share_label_qq=0x7f1200b6;
        public static int share_label_qzone=0x7f1200b7;
        public static int share_label_save=0x7f1200b8;
        public static int share_label_wx=0x7f1200b9;
        public static int user_protocol=0x7f1200e6;

        /**
         * Private constructor to prevent instantiation.
         */
        private string() {
        }
    }

    public static final class style {
        public static int AppTheme=0x7f130006;
        public static int AppTheme_AppBarOverlay=0x7f130007;
        public static int AppTheme_CocosGame=0x7f130008;
        public static int AppTheme_Launcher=0x7f130009;
        public static int AppTheme_NoActionBar=0x7f13000a;
        public static int AppTheme_PopupOverlay=0x7f13000b;
        public static int BCTranslucentTheme=0x7f13000c;
        /**
         * Dialog
         */
        public static int CustomDialog=0x7f1300b0;
        public static int FadeInPopWin=0x7f1300d1;

        /**
         * Private constructor to prevent instantiation.
         */
        private style() {
        }
    }

    public static final class styleable {
        public static int LoopView_canLoop=0;
        public static int LoopView_centerTextColor=1;
        public static int LoopView_drawItemCount=2;
        public static int LoopView_initPosition=3;
        public static int LoopView_lineColor=4;
        public static int LoopView_textSize=5;
        public static int LoopView_topBottomTextColor=6;
        public static int[] LoopView={
            0x7f040066, 0x7f040068, 0x7f0400ba, 0x7f04010b,
            0x7f0401be, 0x7f040280, 0x7f0402a9
        };

        /**
         * Private constructor to prevent instantiation.
         */
        private styleable() {
        }
    }

    public static final class xml {
        public static int file_paths=0x7f150000;

        /**
         * Private constructor to prevent instantiation.
         */
        private xml() {
        }
    }
}
