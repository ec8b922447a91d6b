package ralrero.si.spider;

public final class R {
    public static final class array {
        public static final int scorpio_typename = 0x7f050002;
        public static final int scorpio_typeprefix = 0x7f050003;
        public static final int spider_1_pics = 0x7f050004;
        public static final int spider_1_picsstill = 0x7f050005;
        public static final int spider_background = 0x7f050000;
        public static final int spider_bkgname = 0x7f050001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int bg01 = 0x7f020000;
        public static final int bg02 = 0x7f020001;
        public static final int bg_main = 0x7f020002;
        public static final int icon = 0x7f020003;
        public static final int icon_ladybug = 0x7f020004;
        public static final int icon_scorpio = 0x7f020005;
        public static final int letter = 0x7f020006;
        public static final int p01 = 0x7f020007;
        public static final int p02 = 0x7f020008;
        public static final int p03 = 0x7f020009;
        public static final int p04 = 0x7f02000a;
        public static final int p05 = 0x7f02000b;
        public static final int p06 = 0x7f02000c;
        public static final int p07 = 0x7f02000d;
        public static final int p08 = 0x7f02000e;
        public static final int p09 = 0x7f02000f;
        public static final int p10 = 0x7f020010;
        public static final int p11 = 0x7f020011;
        public static final int p12 = 0x7f020012;
        public static final int p13 = 0x7f020013;
        public static final int pm01 = 0x7f020014;
        public static final int pm02 = 0x7f020015;
        public static final int pm03 = 0x7f020016;
        public static final int pm04 = 0x7f020017;
        public static final int pm05 = 0x7f020018;
    }
    public static final class id {
        public static final int About = 0x7f070002;
        public static final int Button = 0x7f070006;
        public static final int IntroContent = 0x7f070000;
        public static final int Ladybug = 0x7f070008;
        public static final int Logo = 0x7f07000b;
        public static final int Logo_content = 0x7f07000a;
        public static final int Scorpio = 0x7f070009;
        public static final int Set_1 = 0x7f070004;
        public static final int Set_2 = 0x7f070005;
        public static final int Set_title = 0x7f070003;
        public static final int Set_title_other = 0x7f070007;
        public static final int Title = 0x7f070001;
    }
    public static final class layout {
        public static final int border = 0x7f030000;
        public static final int main = 0x7f030001;
    }
    public static final class string {
        public static final int app_name = 0x7f040001;
        public static final int description = 0x7f040002;
        public static final int intro = 0x7f040000;
        public static final int spider_settings = 0x7f040003;
        public static final int spider_settings_summary = 0x7f040005;
        public static final int spider_settings_title = 0x7f040004;
        public static final int spider_settings_vibrate_summary = 0x7f040007;
        public static final int spider_settings_vibrate_title = 0x7f040006;
        public static final int steps = 0x7f040008;
    }
    public static final class style {
        public static final int TextView_Title = 0x7f060001;
        public static final int Theme_Transparent = 0x7f060000;
    }
    public static final class xml {
        public static final int spider_settings = 0x7f010000;
        public static final int wallpaper = 0x7f010001;
    }
}
