package com.brivolix.shuo;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher;

    static {
      ic_launcher = 0x7f070090;

    }
  }

  public static final class id {
    private id() {}

    public static int account;

    public static int btnClose;

    public static int btnEnable;

    public static int btnFavorites;

    public static int btnHelp;

    public static int btnMic;

    public static int btnPick;

    public static int btnRegister;

    public static int btnShare;

    public static int empty;

    public static int list;

    public static int pass;

    public static int signIn;

    public static int stepEnable;

    public static int stepMic;

    public static int stepPick;

    public static int user;

    public static int version;

    static {
      account = 0x7f080030;

      btnClose = 0x7f080063;

      btnEnable = 0x7f080064;

      btnFavorites = 0x7f080065;

      btnHelp = 0x7f080066;

      btnMic = 0x7f080067;

      btnPick = 0x7f080068;

      btnRegister = 0x7f080069;

      btnShare = 0x7f08006a;

      empty = 0x7f0800b8;

      list = 0x7f0800f9;

      pass = 0x7f080164;

      signIn = 0x7f080198;

      stepEnable = 0x7f0801b4;

      stepMic = 0x7f0801b5;

      stepPick = 0x7f0801b6;

      user = 0x7f0801f2;

      version = 0x7f0801f3;

    }
  }

  public static final class layout {
    private layout() {}

    public static int activity_favorites;

    public static int activity_main;

    static {
      activity_favorites = 0x7f0b001c;

      activity_main = 0x7f0b001d;

    }
  }

  public static final class string {
    private string() {}

    public static int app_name;

    public static int favorites;

    public static int ime_name;

    public static int subtype_label;

    static {
      app_name = 0x7f0e001c;

      favorites = 0x7f0e0034;

      ime_name = 0x7f0e0037;

      subtype_label = 0x7f0e00a9;

    }
  }

  public static final class style {
    private style() {}

    public static int Theme_Shuo;

    static {
      Theme_Shuo = 0x7f0f0274;

    }
  }

  public static final class xml {
    private xml() {}

    public static int method;

    static {
      method = 0x7f110000;
    }
  }
}
