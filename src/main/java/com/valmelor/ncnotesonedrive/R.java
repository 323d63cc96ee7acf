package com.valmelor.ncnotesonedrive;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 0x7f050021;

    public static int ic_launcher_background = 0x7f05004e;

    public static int purple_200 = 0x7f050066;

    public static int purple_500 = 0x7f050067;

    public static int purple_700 = 0x7f050068;

    public static int teal_200 = 0x7f050075;

    public static int teal_700 = 0x7f050076;

    public static int white = 0x7f05007b;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f070074;

    public static int ic_launcher_foreground = 0x7f070075;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_foreground = 0x7f0c0001;

    public static int ic_launcher_round = 0x7f0c0002;

    private mipmap() {}
  }

  public static final class raw {
    public static int auth_config = 0x7f0d0000;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 0x7f0e0021;

    private string() {}
  }

  public static final class style {
    public static int Theme_NCNotesOneDrive = 0x7f0f0111;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f110000;

    public static int data_extraction_rules = 0x7f110001;

    public static int file_paths = 0x7f110002;

    private xml() {}
  }
}
