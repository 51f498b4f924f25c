package com.belvilor.saha;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int brand_splash_background = 0x7f060022;
    public static int colorPrimary = 0x7f060037;
    public static int iconBackground = 0x7f060073;
    public static int splashscreen_background = 0x7f0603bd;
  }

  public static final class drawable {
    private drawable() {}

    public static int assets_hareketemblem = 0x7f080077;
    public static int assets_testlibrary_anklewalldorsiflexion = 0x7f080078;
    public static int assets_testlibrary_athletics30msprint = 0x7f080079;
    public static int assets_testlibrary_badmintonbadcamp = 0x7f08007a;
    public static int assets_testlibrary_basketballbjsat = 0x7f08007b;
    public static int assets_testlibrary_basketballlaneagility = 0x7f08007c;
    public static int assets_testlibrary_basketballrsa10x30 = 0x7f08007d;
    public static int assets_testlibrary_curlupcadence = 0x7f08007e;
    public static int assets_testlibrary_dropjumprsi = 0x7f08007f;
    public static int assets_testlibrary_flamingo = 0x7f080080;
    public static int assets_testlibrary_footballlspt = 0x7f080081;
    public static int assets_testlibrary_footballm505 = 0x7f080082;
    public static int assets_testlibrary_footballrssa6x40 = 0x7f080083;
    public static int assets_testlibrary_gripstrength = 0x7f080084;
    public static int assets_testlibrary_gymnasticsgfmthangingpikes = 0x7f080085;
    public static int assets_testlibrary_gymnasticsgfmtropeclimb = 0x7f080086;
    public static int assets_testlibrary_gymnasticshandstand = 0x7f080087;
    public static int assets_testlibrary_judosjftrecoveryv2 = 0x7f080088;
    public static int assets_testlibrary_judosjftstageav2 = 0x7f080089;
    public static int assets_testlibrary_judosjftstagebv2 = 0x7f08008a;
    public static int assets_testlibrary_judosjftstagecv2 = 0x7f08008b;
    public static int assets_testlibrary_karateksat = 0x7f08008c;
    public static int assets_testlibrary_kickboxingtechniquedensity = 0x7f08008d;
    public static int assets_testlibrary_ktkgeriyedengelemev2 = 0x7f08008e;
    public static int assets_testlibrary_ktktekayakengelsicramav2 = 0x7f08008f;
    public static int assets_testlibrary_ktkyanasicramav2 = 0x7f080090;
    public static int assets_testlibrary_ktkyanatransferv2 = 0x7f080091;
    public static int assets_testlibrary_leger20mshuttle = 0x7f080092;
    public static int assets_testlibrary_limbprofile = 0x7f080093;
    public static int assets_testlibrary_medicineballbackwardthrow = 0x7f080094;
    public static int assets_testlibrary_medicineballthrow = 0x7f080095;
    public static int assets_testlibrary_plank = 0x7f080096;
    public static int assets_testlibrary_platetapping = 0x7f080097;
    public static int assets_testlibrary_pushup30 = 0x7f080098;
    public static int assets_testlibrary_repeatedjump105 = 0x7f080099;
    public static int assets_testlibrary_screenreactiontime = 0x7f08009a;
    public static int assets_testlibrary_shuttle10x5 = 0x7f08009b;
    public static int assets_testlibrary_singlelegbalanceeyes = 0x7f08009c;
    public static int assets_testlibrary_singlelegheelrise = 0x7f08009d;
    public static int assets_testlibrary_singleleglandhold = 0x7f08009e;
    public static int assets_testlibrary_singleleglateralhophold = 0x7f08009f;
    public static int assets_testlibrary_sitreach = 0x7f0800a0;
    public static int assets_testlibrary_situp30 = 0x7f0800a1;
    public static int assets_testlibrary_sprint10sensor = 0x7f0800a2;
    public static int assets_testlibrary_sprint20 = 0x7f0800a3;
    public static int assets_testlibrary_squatjump = 0x7f0800a4;
    public static int assets_testlibrary_standinglongjumpv2 = 0x7f0800a5;
    public static int assets_testlibrary_swimming25msprint = 0x7f0800a6;
    public static int assets_testlibrary_tabletennissidestep = 0x7f0800a7;
    public static int assets_testlibrary_taekwondotsat = 0x7f0800a8;
    public static int assets_testlibrary_tennisspider = 0x7f0800a9;
    public static int assets_testlibrary_ttestagility = 0x7f0800aa;
    public static int assets_testlibrary_verticaljump = 0x7f0800ab;
    public static int assets_testlibrary_volleyballattackjump = 0x7f0800ac;
    public static int assets_testlibrary_volleyballblockjump = 0x7f0800ad;
    public static int assets_testlibrary_volleyballserveaccuracy = 0x7f0800ae;
    public static int assets_testlibrary_whoanthropometry = 0x7f0800af;
    public static int assets_testlibrary_wrestlingswftstage1v2 = 0x7f0800b0;
    public static int assets_testlibrary_wrestlingswftstage2v2 = 0x7f0800b1;
    public static int assets_testlibrary_wrestlingswftstage3v2 = 0x7f0800b2;
    public static int assets_testlibrary_wushucombination = 0x7f0800b3;
    public static int assets_testlibrary_ybalance = 0x7f0800b4;
    public static int assets_testlibrary_yoyoir1 = 0x7f0800b5;
    public static int brand_splash = 0x7f0800b9;
    public static int ic_launcher_background = 0x7f0800ea;
    public static int rn_edit_text_material = 0x7f080143;
    public static int splashscreen_logo = 0x7f080144;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0a0046;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_background = 0x7f0e0001;
    public static int ic_launcher_foreground = 0x7f0e0002;
    public static int ic_launcher_monochrome = 0x7f0e0003;
    public static int ic_launcher_round = 0x7f0e0004;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 0x7f100000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f11001d;
    public static int react_native_dev_server_ip = 0x7f1100f8;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f12000d;
    public static int Theme_App_SplashScreen = 0x7f12025a;
  }
}
