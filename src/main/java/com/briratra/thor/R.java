package com.briratra.thor;

/** Automatically generated file. DO NOT MODIFY
 * 
 */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int button1=0x7f060005;
        public static final int close=0x7f060004;
        public static final int forget=0x7f060002;
        public static final int mainLayout=0x7f060000;
        public static final int report=0x7f060003;
        public static final int txtView=0x7f060001;
    }
    public static final class layout {
        public static final int crashhandler=0x7f030000;
        public static final int main=0x7f030001;
        public static final int testing=0x7f030002;
    }
    public static final class raw {
        public static final int music_set_0a=0x7f040000;
        public static final int music_set_0b=0x7f040001;
        public static final int music_set_0c=0x7f040002;
        public static final int music_set_1=0x7f040003;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int crash_toast_text=0x7f050002;
        public static final int hello=0x7f050000;
    }
}
