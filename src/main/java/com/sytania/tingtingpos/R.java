package com.sytania.tingtingpos;

public final class R {

    public static final class color {
        public static int white = 2131034721;

        private color() {
        }
    }

    public static final class drawable {
        public static int assets_images_coffeshop = 2131165269;
        public static int assets_images_scanqrcode = 2131165270;
        public static int ic_notification = 2131165318;
        public static int node_modules_reactnavigation_elements_src_assets_backicon = 2131165349;
        public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 2131165350;
        public static int rn_edit_text_material = 2131165368;

        private drawable() {
        }
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131296308;

        private integer() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_monochrome = 2131492867;
        public static int ic_launcher_round = 2131492868;
        public static int ic_notification = 2131492869;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int assets_sounds_bell = 2131623936;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131689502;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131755018;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131886082;

        private xml() {
        }
    }

    private R() {
    }
}
