package app.product;

import de.teldatix.android.eyeguidecf.FileStorage;

/** The selfie feature: enabled when the content ships a selfie frame. */
public abstract class Selfie {

  public static boolean isEnabled() {
    return FileStorage.INSTANCE.getSelfieFile("1.png").exists();
  }
}
