package com.belvilor.saha;

public final class R {
    private R() {
    }

    public static final class color {
        public static int brand_splash_background = 2131099682;
        public static int colorPrimary = 2131099703;
        public static int iconBackground = 2131099763;
        public static int splashscreen_background = 2131100605;

        private color() {
        }
    }

    public static final class drawable {
        public static int assets_hareketemblem = 2131230839;
        public static int assets_testlibrary_anklewalldorsiflexion = 2131230840;
        public static int assets_testlibrary_athletics30msprint = 2131230841;
        public static int assets_testlibrary_badmintonbadcamp = 2131230842;
        public static int assets_testlibrary_basketballbjsat = 2131230843;
        public static int assets_testlibrary_basketballlaneagility = 2131230844;
        public static int assets_testlibrary_basketballrsa10x30 = 2131230845;
        public static int assets_testlibrary_curlupcadence = 2131230846;
        public static int assets_testlibrary_dropjumprsi = 2131230847;
        public static int assets_testlibrary_flamingo = 2131230848;
        public static int assets_testlibrary_footballlspt = 2131230849;
        public static int assets_testlibrary_footballm505 = 2131230850;
        public static int assets_testlibrary_footballrssa6x40 = 2131230851;
        public static int assets_testlibrary_gripstrength = 2131230852;
        public static int assets_testlibrary_gymnasticsgfmthangingpikes = 2131230853;
        public static int assets_testlibrary_gymnasticsgfmtropeclimb = 2131230854;
        public static int assets_testlibrary_gymnasticshandstand = 2131230855;
        public static int assets_testlibrary_judosjftrecoveryv2 = 2131230856;
        public static int assets_testlibrary_judosjftstageav2 = 2131230857;
        public static int assets_testlibrary_judosjftstagebv2 = 2131230858;
        public static int assets_testlibrary_judosjftstagecv2 = 2131230859;
        public static int assets_testlibrary_karateksat = 2131230860;
        public static int assets_testlibrary_kickboxingtechniquedensity = 2131230861;
        public static int assets_testlibrary_ktkgeriyedengelemev2 = 2131230862;
        public static int assets_testlibrary_ktktekayakengelsicramav2 = 2131230863;
        public static int assets_testlibrary_ktkyanasicramav2 = 2131230864;
        public static int assets_testlibrary_ktkyanatransferv2 = 2131230865;
        public static int assets_testlibrary_leger20mshuttle = 2131230866;
        public static int assets_testlibrary_limbprofile = 2131230867;
        public static int assets_testlibrary_medicineballbackwardthrow = 2131230868;
        public static int assets_testlibrary_medicineballthrow = 2131230869;
        public static int assets_testlibrary_plank = 2131230870;
        public static int assets_testlibrary_pushup30 = 2131230871;
        public static int assets_testlibrary_repeatedjump105 = 2131230872;
        public static int assets_testlibrary_shuttle10x5 = 2131230873;
        public static int assets_testlibrary_singlelegbalanceeyes = 2131230874;
        public static int assets_testlibrary_singlelegheelrise = 2131230875;
        public static int assets_testlibrary_singleleglandhold = 2131230876;
        public static int assets_testlibrary_singleleglateralhophold = 2131230877;
        public static int assets_testlibrary_sitreach = 2131230878;
        public static int assets_testlibrary_situp30 = 2131230879;
        public static int assets_testlibrary_sprint10sensor = 2131230880;
        public static int assets_testlibrary_sprint20 = 2131230881;
        public static int assets_testlibrary_squatjump = 2131230882;
        public static int assets_testlibrary_standinglongjumpv2 = 2131230883;
        public static int assets_testlibrary_swimming25msprint = 2131230884;
        public static int assets_testlibrary_tabletennissidestep = 2131230885;
        public static int assets_testlibrary_taekwondotsat = 2131230886;
        public static int assets_testlibrary_tennisspider = 2131230887;
        public static int assets_testlibrary_verticaljump = 2131230888;
        public static int assets_testlibrary_volleyballattackjump = 2131230889;
        public static int assets_testlibrary_volleyballblockjump = 2131230890;
        public static int assets_testlibrary_volleyballserveaccuracy = 2131230891;
        public static int assets_testlibrary_whoanthropometry = 2131230892;
        public static int assets_testlibrary_wrestlingswftstage1v2 = 2131230893;
        public static int assets_testlibrary_wrestlingswftstage2v2 = 2131230894;
        public static int assets_testlibrary_wrestlingswftstage3v2 = 2131230895;
        public static int assets_testlibrary_wushucombination = 2131230896;
        public static int brand_splash = 2131230900;
        public static int ic_launcher_background = 2131230949;
        public static int rn_edit_text_material = 2131231038;
        public static int splashscreen_logo = 2131231039;

        private drawable() {
        }
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131361862;

        private integer() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_background = 2131623937;
        public static int ic_launcher_foreground = 2131623938;
        public static int ic_launcher_monochrome = 2131623939;
        public static int ic_launcher_round = 2131623940;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int keep = 2131755008;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131820573;
        public static int react_native_dev_server_ip = 2131820792;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131886093;
        public static int Theme_App_SplashScreen = 2131886682;

        private style() {
        }
    }
}
