package cn.quarovo.Fish;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static final int videoview=0x7f050000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int videoplay=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f040006;
        public static final int back_game=0x7f040002;
        public static final int fullscreen=0x7f040003;
        public static final int quit_game=0x7f040001;
        public static final int quit_game_title=0x7f040000;
        public static final int sefladjust=0x7f040004;
        public static final int update=0x7f040005;
    }
}
