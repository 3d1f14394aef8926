package app.service;

import android.app.Service;

/**
 * Base Service für die App.
 */
public abstract class BaseService extends Service {

}
