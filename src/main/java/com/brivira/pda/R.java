package com.brivira.pda;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int accent = 0x7f050019;

    public static int bg_card = 0x7f050022;

    public static int bg_page = 0x7f050023;

    public static int black = 0x7f050024;

    public static int divider = 0x7f05005d;

    public static int primary = 0x7f0502f4;

    public static int primary_dark = 0x7f0502f5;

    public static int status_0 = 0x7f050304;

    public static int status_1 = 0x7f050305;

    public static int status_2 = 0x7f050306;

    public static int status_3 = 0x7f050307;

    public static int status_4 = 0x7f050308;

    public static int status_5 = 0x7f050309;

    public static int text_primary = 0x7f050310;

    public static int text_secondary = 0x7f050311;

    public static int white = 0x7f050314;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_app = 0x7f070086;
  }

  public static final class id {
    private id() {}

    public static int btnAddDamage = 0x7f080062;

    public static int btnBack = 0x7f080063;

    public static int btnDel = 0x7f080064;

    public static int btnLogin = 0x7f080065;

    public static int btnLogout = 0x7f080066;

    public static int btnMore = 0x7f080067;

    public static int btnPhoto = 0x7f080068;

    public static int btnPhotoMain = 0x7f080069;

    public static int btnQuery = 0x7f08006a;

    public static int btnSave = 0x7f08006b;

    public static int btnScan = 0x7f08006c;

    public static int btnScanTest = 0x7f08006d;

    public static int btnSearch = 0x7f08006e;

    public static int btnSettings = 0x7f08006f;

    public static int btnSubmit = 0x7f080070;

    public static int btnViewDetail = 0x7f080071;

    public static int cbRemember = 0x7f080077;

    public static int etAction = 0x7f0800c5;

    public static int etBatch = 0x7f0800c6;

    public static int etBattery = 0x7f0800c7;

    public static int etBrand = 0x7f0800c8;

    public static int etColor = 0x7f0800c9;

    public static int etDesc = 0x7f0800ca;

    public static int etExtra = 0x7f0800cb;

    public static int etFrame = 0x7f0800cc;

    public static int etKeyTest = 0x7f0800cd;

    public static int etModel = 0x7f0800ce;

    public static int etMotor = 0x7f0800cf;

    public static int etProdDate = 0x7f0800d0;

    public static int etPwd = 0x7f0800d1;

    public static int etRemark = 0x7f0800d2;

    public static int etSearch = 0x7f0800d3;

    public static int etServer = 0x7f0800d4;

    public static int etUser = 0x7f0800d5;

    public static int glChecks = 0x7f0800ec;

    public static int ivBig = 0x7f080109;

    public static int llDamages = 0x7f080116;

    public static int llImages = 0x7f080117;

    public static int llPhotos = 0x7f080118;

    public static int pbLoading = 0x7f080184;

    public static int rbManager = 0x7f080190;

    public static int rbMerchant = 0x7f080191;

    public static int rgType = 0x7f080195;

    public static int rv = 0x7f08019c;

    public static int spLevel = 0x7f0801c3;

    public static int spPart = 0x7f0801c4;

    public static int spPreset = 0x7f0801c5;

    public static int spStatus = 0x7f0801c6;

    public static int srl = 0x7f0801d2;

    public static int swDamaged = 0x7f0801df;

    public static int tvDamage = 0x7f080211;

    public static int tvDesc = 0x7f080212;

    public static int tvEmpty = 0x7f080213;

    public static int tvExists = 0x7f080214;

    public static int tvFrame = 0x7f080215;

    public static int tvInfo = 0x7f080216;

    public static int tvLastBroadcast = 0x7f080217;

    public static int tvMeta = 0x7f080218;

    public static int tvNo = 0x7f080219;

    public static int tvPhotoCount = 0x7f08021a;

    public static int tvReview = 0x7f08021b;

    public static int tvScanHint = 0x7f08021c;

    public static int tvStatus = 0x7f08021d;

    public static int tvStore = 0x7f08021e;

    public static int tvTitle = 0x7f08021f;

    public static int tvUrl = 0x7f080220;

    public static int tvVehicle = 0x7f080221;

    public static int tvVersion = 0x7f080222;
  }

  public static final class layout {
    private layout() {}

    public static int activity_detail = 0x7f0b001c;

    public static int activity_list = 0x7f0b001d;

    public static int activity_login = 0x7f0b001e;

    public static int activity_precheck = 0x7f0b001f;

    public static int activity_settings = 0x7f0b0020;

    public static int dialog_image = 0x7f0b0031;

    public static int item_damage = 0x7f0b0034;

    public static int item_damage_detail = 0x7f0b0035;

    public static int item_precheck = 0x7f0b0036;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0e001c;

    public static int btn_add_damage = 0x7f0e0024;

    public static int btn_login = 0x7f0e0025;

    public static int btn_logout = 0x7f0e0026;

    public static int btn_query = 0x7f0e0027;

    public static int btn_save = 0x7f0e0028;

    public static int btn_scan_precheck = 0x7f0e0029;

    public static int btn_scan_test = 0x7f0e002a;

    public static int btn_search = 0x7f0e002b;

    public static int btn_submit = 0x7f0e002c;

    public static int btn_take_photo = 0x7f0e002d;

    public static int empty_data = 0x7f0e0039;

    public static int hint_batch = 0x7f0e0040;

    public static int hint_battery = 0x7f0e0041;

    public static int hint_brand = 0x7f0e0042;

    public static int hint_color = 0x7f0e0043;

    public static int hint_damage_desc = 0x7f0e0044;

    public static int hint_frame = 0x7f0e0045;

    public static int hint_model = 0x7f0e0046;

    public static int hint_motor = 0x7f0e0047;

    public static int hint_password = 0x7f0e0048;

    public static int hint_prod_date = 0x7f0e0049;

    public static int hint_remark = 0x7f0e004a;

    public static int hint_search_frame = 0x7f0e004b;

    public static int hint_server = 0x7f0e004c;

    public static int hint_username = 0x7f0e004d;

    public static int level_1 = 0x7f0e0050;

    public static int level_2 = 0x7f0e0051;

    public static int level_3 = 0x7f0e0052;

    public static int load_more = 0x7f0e0053;

    public static int menu_logout = 0x7f0e007a;

    public static int menu_settings = 0x7f0e007b;

    public static int remember_account = 0x7f0e00bf;

    public static int section_check = 0x7f0e00c4;

    public static int section_damage = 0x7f0e00c5;

    public static int section_vehicle = 0x7f0e00c6;

    public static int status_all = 0x7f0e00c9;

    public static int switch_damaged = 0x7f0e00cb;

    public static int title_detail = 0x7f0e00cc;

    public static int title_list = 0x7f0e00cd;

    public static int title_precheck = 0x7f0e00ce;

    public static int title_settings = 0x7f0e00cf;

    public static int type_manager = 0x7f0e00d0;

    public static int type_merchant = 0x7f0e00d1;
  }

  public static final class style {
    private style() {}

    public static int CardBg = 0x7f0f011f;

    public static int SectionTitle = 0x7f0f0156;

    public static int Theme_Pda = 0x7f0f0276;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f110000;

    public static int network_security_config = 0x7f110001;
  }
}
