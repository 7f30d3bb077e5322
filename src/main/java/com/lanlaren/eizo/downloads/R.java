package com.lanlaren.eizo.downloads;

public final class R {
  private R() {}
}
