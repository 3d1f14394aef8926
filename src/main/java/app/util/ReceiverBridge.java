package app.util;

import android.content.Context;
import android.content.Intent;

import de.teldatix.android.eyeguidecf.gcm.ReceiverService;

public abstract class ReceiverBridge
{
  public static String getRegistrationId()
  {
    return ReceiverService.getFcmToken();
  }
  
  // received intents are not handled here
  public static void onReceive(Context context, Intent intent)
  {
  
  }
  
  //don't create any Intent
  public static Intent createIntent(Context context)
  {
    return null;
  }
  
  public static void handleIntent(Context context, Intent intent)
  {
  
  }
  
  public static void startServices()
  {
    ReceiverService.resetRegistered();
    ReceiverService.checkRegistration();
  }
  
  public static void stopServices()
  {
    ReceiverService.checkRegistration();
  }
}
