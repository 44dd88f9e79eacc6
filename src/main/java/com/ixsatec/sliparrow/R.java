package com.ixsatec.sliparrow;

public final class R {
  private R() { }
  public static final class drawable { private drawable() { } public static int sliparrow = 0x7f05002f; }
  public static final class string { private string() { } public static int app_name = 0x7f0a0001; }
}
