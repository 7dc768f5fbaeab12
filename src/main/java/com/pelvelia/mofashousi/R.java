package com.pelvelia.mofashousi;

public final class R {
    public static final class attr {
        public static final int backgroundColor=0x7f010000;
        public static final int isTesting=0x7f010004;
        public static final int primaryTextColor=0x7f010001;
        public static final int refreshInterval=0x7f010003;
        public static final int secondaryTextColor=0x7f010002;
    }
    public static final class color {
        public static final int black=0x7f050000;
        public static final int blue=0x7f050002;
        public static final int modcolor=0x7f050003;
        public static final int red=0x7f050005;
        public static final int valuecolor=0x7f050004;
        public static final int white=0x7f050001;
    }
    public static final class drawable {
        public static final int bg=0x7f020000;
        public static final int bottom3=0x7f020001;
        public static final int buttonbg=0x7f020002;
        public static final int cake1=0x7f020003;
        public static final int cake2=0x7f020004;
        public static final int cake3=0x7f020005;
        public static final int cake4=0x7f020006;
        public static final int cake5=0x7f020007;
        public static final int cake6=0x7f020008;
        public static final int cake7=0x7f020009;
        public static final int cake8=0x7f02000a;
        public static final int currscore=0x7f02000b;
        public static final int cursor1=0x7f02000c;
        public static final int cursor2=0x7f02000d;
        public static final int help=0x7f02000e;
        public static final int help_down=0x7f02000f;
        public static final int helpbutton=0x7f020010;
        public static final int icon=0x7f020011;
        public static final int main_bg=0x7f020012;
        public static final int musicoff=0x7f020013;
        public static final int musicoff_down=0x7f020014;
        public static final int musicon=0x7f020015;
        public static final int musicon_down=0x7f020016;
        public static final int option=0x7f020017;
        public static final int option_down=0x7f020018;
        public static final int optionbutton=0x7f020019;
        public static final int progressbarstyle=0x7f02001a;
        public static final int radio=0x7f02001b;
        public static final int radio_off=0x7f02001c;
        public static final int radio_on=0x7f02001d;
        public static final int start=0x7f02001e;
        public static final int start_down=0x7f02001f;
        public static final int startbutton=0x7f020020;
        public static final int top3=0x7f020021;
        public static final int topscore=0x7f020022;
    }
    public static final class id {
        public static final int about=0x7f080003;
        public static final int aboutText=0x7f080000;
        public static final int musicMod=0x7f080004;
        public static final int musicOff=0x7f080006;
        public static final int musicOn=0x7f080005;
        public static final int option=0x7f080002;
        public static final int start=0x7f080001;
        public static final int titleprogress=0x7f080007;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int main=0x7f030001;
        public static final int option=0x7f030002;
        public static final int titlelayout=0x7f030003;
    }
    public static final class raw {
        public static final int music=0x7f040000;
    }
    public static final class string {
        public static final int about=0x7f060003;
        public static final int app_name=0x7f060000;
        public static final int end=0x7f06000f;
        public static final int fail=0x7f06000c;
        public static final int gamelog=0x7f060007;
        public static final int help=0x7f060002;
        public static final int musicmod=0x7f060008;
        public static final int musicoff=0x7f06000a;
        public static final int musicon=0x7f060009;
        public static final int ok=0x7f060005;
        public static final int option=0x7f060006;
        public static final int score=0x7f06000e;
        public static final int seccess=0x7f06000b;
        public static final int shuoming=0x7f060010;
        public static final int start=0x7f060001;
        public static final int thanks=0x7f060011;
        public static final int tryhard=0x7f06000d;
        public static final int version=0x7f060004;
    }
    public static final class style {
        public static final int CustomWindowTitleBackground=0x7f070000;
        public static final int titlestyle=0x7f070001;
    }
    public static final class styleable {
        public static final int[] com_adwo_adsdk_AdwoAdView = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004
        };
        public static final int com_adwo_adsdk_AdwoAdView_backgroundColor = 0;
        public static final int com_adwo_adsdk_AdwoAdView_isTesting = 4;
        public static final int com_adwo_adsdk_AdwoAdView_primaryTextColor = 1;
        public static final int com_adwo_adsdk_AdwoAdView_refreshInterval = 3;
        public static final int com_adwo_adsdk_AdwoAdView_secondaryTextColor = 2;
    };
}
