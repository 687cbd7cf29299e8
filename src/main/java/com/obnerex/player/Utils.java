package com.obnerex.player;

import android.content.res.Resources;

final class Utils {
  private Utils() {}

  /** Uses the system display density, so no Context is needed. */
  static int dpToPx(int dp) {
    return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
  }
}
