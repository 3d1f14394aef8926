package app.util;

import android.content.Context;
import android.content.Intent;

import app.service.BaseService;
import de.teldatix.android.eyeguidecf.gcm.ReceiverService;

/**
 * Static pass-throughs to ReceiverService.
 */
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
  
  // the ringing of an incoming call (BaseService): the call screen stops it
  public static Intent createIntent(Context context)
  {
    // Only builds the explicit intent; nothing is started here.
    return new Intent(context, BaseService.class);
  }
  
  public static void handleIntent(Context context, Intent intent)
  {
  
  }
  
  public static void startServices()
  {
    // The reset comes first so that the check below starts from an unregistered state.
    ReceiverService.resetRegistered();
    ReceiverService.checkRegistration();
  }
  
  public static void stopServices()
  {
    // Unlike startServices, registration is only checked, not reset.
    ReceiverService.checkRegistration();
  }
}
