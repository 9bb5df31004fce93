package com.telnevel.agdisplays;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f050021;
        public static int white = 0x7f05027e;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f07008b;
        public static int ic_launcher_foreground = 0x7f07008c;
        public static int ic_launcher_round = 0x7f07008d;
    }

    public static final class id {
        private id() {}

        public static int AppNameTextView = 0x7f080001;
        public static int PriDisDensity = 0x7f080008;
        public static int PriDisHeight = 0x7f080009;
        public static int PriDisWidth = 0x7f08000a;
        public static int VirDisDensity = 0x7f080012;
        public static int VirDisHeight = 0x7f080013;
        public static int VirDisWidth = 0x7f080014;
        public static int buttonBlack = 0x7f080069;
        public static int buttonCapture = 0x7f08006a;
        public static int buttonClose = 0x7f08006b;
        public static int buttonNotification = 0x7f08006c;
        public static int buttonPause = 0x7f08006e;
        public static int buttonPlay = 0x7f08006f;
        public static int buttonPull = 0x7f080070;
        public static int buttonShow = 0x7f080071;
        public static int gridView = 0x7f0800da;
        public static int iconImageView = 0x7f0800e5;
        public static int main = 0x7f080100;
        public static int myRecycleView = 0x7f08013c;
        public static int surfaceView = 0x7f0801bb;
        public static int switch0 = 0x7f0801bc;
        public static int switch1 = 0x7f0801bd;
        public static int switch2 = 0x7f0801be;
        public static int switch3 = 0x7f0801bf;
        public static int switch4 = 0x7f0801c0;
        public static int switch5 = 0x7f0801c1;
        public static int textView = 0x7f0801d7;
        public static int textView2 = 0x7f0801d8;
        public static int textView3 = 0x7f0801d9;
        public static int textView4 = 0x7f0801da;
        public static int textView5 = 0x7f0801db;
        public static int textView6 = 0x7f0801dc;
        public static int textView7 = 0x7f0801dd;
        public static int textViewId = 0x7f0801de;
    }

    public static final class layout {
        private layout() {}

        public static int activity_desktop = 0x7f0b001c;
        public static int activity_main = 0x7f0b001d;
        public static int activity_virtual_display = 0x7f0b001e;
        public static int app_icon_layout = 0x7f0b001f;
        public static int floating_control = 0x7f0b0030;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0f001c;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_VirtualDisplayCreation = 0x7f100072;
        public static int Theme_VirtualDisplayCreation = 0x7f100263;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
        public static int network_security_config = 0x7f120002;
    }
}
