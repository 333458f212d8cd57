package com.dorratro.client48;

public final class R {
    public static final class color {
        public static final int accent=0x7f050005;
        public static final int bar=0x7f050001;
        public static final int bg=0x7f050000;
        public static final int fg=0x7f050002;
        public static final int line=0x7f050004;
        public static final int muted=0x7f050003;
    }
    public static final class drawable {
        public static final int ic_card=0x7f020000;
        public static final int ic_chevron=0x7f020001;
        public static final int ic_dash=0x7f020002;
        public static final int ic_device=0x7f020003;
        public static final int ic_key=0x7f020004;
        public static final int ic_more=0x7f020005;
        public static final int ic_refresh=0x7f020006;
    }
    public static final class id {
        public static final int bottom=0x7f080006;
        public static final int btnRefresh=0x7f080001;
        public static final int moreList=0x7f080005;
        public static final int morePanel=0x7f080004;
        public static final int progress=0x7f080002;
        public static final int splash=0x7f080007;
        public static final int title=0x7f080000;
        public static final int web=0x7f080003;
    }
    public static final class layout { public static final int activity_main=0x7f040000; }
    public static final class mipmap { public static final int ic_launcher=0x7f030000; }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int btn_home=0x7f060002;
        public static final int btn_reload=0x7f060001;
        public static final int error_desc=0x7f060004;
        public static final int error_title=0x7f060003;
    }
    public static final class style { public static final int AppTheme=0x7f070000; }
    public static final class attr {}
}
