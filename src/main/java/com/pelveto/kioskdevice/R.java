package com.pelveto.kioskdevice;

public final class R {
  private R() {}

  public static final class xml {
    private xml() {}

    public static int kiosk_device_admin = 2132017154;
  }
}
