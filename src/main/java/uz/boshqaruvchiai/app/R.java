package uz.boshqaruvchiai.app;

public final class R {
  private R() {}

  public static final class string {
    private string() {}
    public static int app_name = 2131623964;
    public static int title_activity_main = 2131624019;
    public static int package_name = 2131624008;
    public static int custom_url_scheme = 2131623992;
    public static int sc_sale_short = 2131624016;
    public static int sc_sale_long = 2131624015;
    public static int sc_purchase_short = 2131624014;
    public static int sc_purchase_long = 2131624013;
    public static int sc_cash_in_short = 2131624010;
    public static int sc_cash_in_long = 2131624009;
    public static int sc_debts_short = 2131624012;
    public static int sc_debts_long = 2131624011;
  }

  public static final class xml {
    private xml() {}
    public static int config = 2131820544;
    public static int file_paths = 2131820546;
    public static int data_extraction_rules = 2131820545;
    public static int shortcuts = 2131820548;
  }

  public static final class color {
    private color() {}
    public static int splash_background = 2131099749;
    public static int window_background = 2131099758;
    public static int shortcut_background = 2131099748;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_monochrome = 2131230848;
    public static int ic_sc_sale = 2131230855;
    public static int ic_sc_sale_fg = 2131230856;
    public static int ic_sc_purchase = 2131230853;
    public static int ic_sc_purchase_fg = 2131230854;
    public static int ic_sc_cash_in = 2131230849;
    public static int ic_sc_cash_in_fg = 2131230850;
    public static int ic_sc_debts = 2131230851;
    public static int ic_sc_debts_fg = 2131230852;
    public static int splash_mark = 2131230871;
  }

  public static final class style {
    private style() {}
    public static int AppTheme = 2131689477;
    public static int AppTheme_NoActionBar = 2131689478;
    public static int AppTheme_NoActionBarLaunch = 2131689479;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131558400;
    public static int ic_launcher_round = 2131558403;
    public static int ic_launcher_foreground = 2131558402;
    public static int ic_launcher_background = 2131558401;
  }

  public static final class layout {
    private layout() {}
    public static int activity_main = 2131492892;
  }
}
