/*
 * Joins a Wi-Fi network described by a URI and reports the result on a web fragment.
 * connectFromUri takes the SSID from the path, the key from the password part of the user info,
 * and the login and url values from the query. startConnect then shows a request dialog and runs
 * WifiConnectTask. The task adds or reuses a network configuration, enables it and polls for the
 * connection, then either registers a free tariff over HTTP or opens the given URL. onPostExecute
 * dismisses the dialog, tracks the outcome and shows a toast; isOnWifi separately checks whether
 * the active network uses Wi-Fi.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import app.featureconfig.AppLog;
import app.web.BaseWebFragment;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class WifiConnector {

    public static void connectFromUri(Uri uri, BaseWebFragment fragment) {

        String ssid = AppUris.pathWithoutSlash(uri);
        String key = null;

        String userInfo = uri.getUserInfo();
        if (userInfo != null) {
            // Only the part after the first colon is the key, so a user info of guest:pa:ss gives
            // the key pa:ss; a user info without a colon leaves the key null, and the network is
            // then set up as open.
            final String[] parts = userInfo.split(":", 2);
            if (parts.length == 2) {
                key = parts[1];
            }
        }

        String auth = uri.getQueryParameter("login");
        String url = uri.getQueryParameter("url");

        startConnect(ssid, key, auth, url, fragment);
    }

    private static void startConnect(String ssid, String key, String auth, String url, BaseWebFragment fragment) {
        fragment.requestDialog(10);
        // The parameter order auth, ssid, key, url must match the indexes read in doInBackground.
        new WifiConnectTask(fragment).execute(auth, ssid, key, url);
    }


    private static boolean isWifiConnected(ConnectivityManager connectivityManager) {
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        try {
            // Any exception while logging the state, including one from a null info, is swallowed
            // here; the return value alone deals with null.
            AppLog.logInfo("WiFi state: " + wifiInfo.getDetailedState().toString());
        } catch (Exception e) {
        }
        return (wifiInfo != null && wifiInfo.isConnected());
    }

    public static boolean isOnWifi() {
        ConnectivityManager conMan = (ConnectivityManager) EyeGuideCFApp.getInstance().getApplicationContext().getSystemService(
            Context.CONNECTIVITY_SERVICE);
        // From Android M on, the active network's capabilities are checked for the Wi-Fi
        // transport; when there is no active network the method falls through to false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = conMan.getActiveNetwork();
            if (network != null) {
                NetworkCapabilities nc = conMan.getNetworkCapabilities(network);
                if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return true;
                }
                return false;
            }
        } else {
            NetworkInfo activeInfo = conMan.getActiveNetworkInfo();
            return activeInfo != null && activeInfo.isConnected() &&
                   activeInfo.getType() == ConnectivityManager.TYPE_WIFI;
        }
        return false;
    }

    private static class WifiConnectTask extends AsyncTask<Object, Object, Object> {

        /**
         * The fragment is held weakly so that the task does not keep it alive; onPostExecute skips
         * the dialog and the toast once the fragment has been collected.
         */
        private WeakReference<BaseWebFragment> listenerRef;
        WifiManager wifiManager = (WifiManager)EyeGuideCFApp.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connectivityManager = (ConnectivityManager)EyeGuideCFApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

        public WifiConnectTask(BaseWebFragment fragment) {
            listenerRef = new WeakReference<BaseWebFragment>(fragment);
        }

        @Override
        protected void onPreExecute() {
        }


        /**
         * Set in doInBackground and read in onPostExecute for analytics.
         */
        String ssidName;
        /**
         * Creates a session that includes the tariff list, picks the first tariff marked free and
         * registers it with terms-only registration. A non-200 status, a response whose ok flag is
         * not true, or a list without a free tariff all throw, and doInBackground returns the
         * exception as a failure. The body of the second response is returned, but the caller does
         * not use it.
         */
        String registerFreeTariff() throws Exception {
            StringBuffer response = new StringBuffer();
            int result = HttpUtils.postString("https://portal.m3connect.de/api/v1/create-session/", "authorization=api_key%3DYOUR_API_KEY&with-tariffs=1", null, response);

            if (result != 200) {
                AppLog.logInfo("response: " + response.toString());
                throw new RuntimeException("unexpected response from server: " + result);
            }

            String serverResponse = response.toString();

            JSONObject jsonObject   = new JSONObject(serverResponse);

            if (!jsonObject.get("ok").equals(true)) {
                AppLog.logInfo("response: " + serverResponse);
                throw new RuntimeException("unexpected response from server");
            }

            JSONArray tariffs      = jsonObject.getJSONArray("tariffs");
            Integer tariffId = null;
            int i=0;
            // The loop stops at the first free tariff, so any later free tariffs are ignored.
            while (i < tariffs.length() && tariffId == null) {
                JSONObject tariff = tariffs.getJSONObject(i);
                if (tariff.getBoolean("is_free")) {
                    tariffId = (Integer) tariff.get("id");
                }
                i++;
            }

            if (tariffId == null) {
                AppLog.logInfo("response: " + serverResponse);
                throw new RuntimeException("no free tariff found");
            }

            response = new StringBuffer();
            String request = "authorization=session%3D" + jsonObject.get("session")
                    + "&tariff=" + tariffId
                    + "&registration_type=terms-only"
                    + "&registration[terms]=1";
            result = HttpUtils.postString("https://portal.m3connect.de/api/v1/register/free/", request, null, response);
            if (result != 200) {
                AppLog.logInfo("serverResponse: " + serverResponse);
                AppLog.logInfo("request: " + request);
                AppLog.logInfo("response: " + response.toString());
                throw new RuntimeException("unexpected response from server: " + result);
            }
            return response.toString();
        }

        @SuppressWarnings("UnnecessaryBoxing")
        @Override
        protected Object doInBackground(Object... params) {
            // -1 marks that no usable network id exists yet; it is also the value
            // WifiManager.addNetwork returns on failure.
            int netId =  -1;
            String auth = (String)params[0];
            ssidName = (String)params[1];
            // WifiConfiguration expects the SSID in double quotes, and this quoted form is also
            // what the existing configurations are compared against.
            String ssid = new StringBuilder().append('"').append(ssidName).append('"').toString();
            String key = (String)params[2];
            String url = (String)params[3];

            WifiConfiguration config = null;
            try {
                // set WiFi on
                wifiManager.setWifiEnabled(true);

                // Create Wifi configuration
                AppLog.logInfo("connecting with: " + "\"" + ssidName + "\"");
                config = new WifiConfiguration();
                config.hiddenSSID = true;
                config.status = WifiConfiguration.Status.ENABLED;
                config.SSID = ssid;

                //remove existing
                List<WifiConfiguration> currentList = netId  == -1 ? wifiManager.getConfiguredNetworks() : null;

                if (currentList  != null) {
                    for (WifiConfiguration old : currentList) {
                        // A saved configuration with the same SSID is removed so that the new key
                        // and settings take effect; if removal fails, netId keeps the old id and
                        // that configuration is reused without the setup below.
                        if (ssid.equals(old.SSID)) {
                            netId = old.networkId;
                            AppLog.logInfo("removing existing: " + netId);
                            if (!wifiManager.removeNetwork(netId)) {
                                AppLog.logInfo("removing failed: " + netId);
                            } else {
                                netId = -1;
                            }
                            break;
                        }
                    }
                }

                // setup security
                if (netId  == -1) {
                    // A non-empty key sets up WPA and WPA2 personal with TKIP and CCMP, using the
                    // quoted key as the passphrase; an empty or null key makes the network open.
                    if (!TextUtils.isEmpty(key)) {
                        config.preSharedKey = '"' + key + '"';
                        config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);

                        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                        config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                        config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    } else {
                        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    }

                    // Create Wifi network
                    netId = wifiManager.addNetwork(config);
                }

                // Connect to network
                if (netId != -1) {
                    // The current network is dropped and one second passes before enableNetwork,
                    // whose true argument disables the other saved networks so that the device
                    // connects to this one.
                    wifiManager.disconnect();
                    Thread.sleep(1000);

                    wifiManager.enableNetwork(netId, true);
                }
            } catch (Exception e) {
                AppLog.logUnknownThrowable(e);
            }
            if (netId  == -1) {
                // The exception is returned rather than thrown, so onPostExecute treats it as a
                // failure and logs it.
                return new RuntimeException("could not add WiFi connection");
            }

            boolean isM3 = auth != null && auth.equals("m3connect");
            int attempt = 0;
            try {
                // Polls every 250 ms up to 30 times, which is about 7.5 seconds; when isM3 is set,
                // the wait also ends as soon as the current network id equals netId, even before a
                // connection is reported.
                while (!isWifiConnected(connectivityManager) && !(isM3 && wifiManager.getConnectionInfo().getNetworkId() == netId) && attempt < 30) {
                    Thread.sleep(250);
                    attempt++;
                }

                // A timeout counts as a failure only if Wi-Fi is still down; a connection to a
                // different network fails at the next check instead.
                if (attempt >= 30 && !isWifiConnected(connectivityManager)) {
                    AppLog.logInfo("timeout waiting for WiFi connection");
                    return (Boolean.FALSE);
                }
                if (wifiManager.getConnectionInfo().getNetworkId() != netId) {
                    AppLog.logInfo("connected to network " + wifiManager.getConnectionInfo().getNetworkId() + " instead of " + netId);
                    return (Boolean.FALSE);
                }

                AppLog.logInfo("proceeding with network " + wifiManager.getConnectionInfo().getNetworkId());

                if (isM3) {
                    // request the WiFi network and bind the process to it once it is available
                    Thread.sleep(250);
                    // The requestNetwork callback binds the whole process to the Wi-Fi network, so
                    // the HTTP calls in registerFreeTariff go over it rather than over the default
                    // network; the callback then unregisters itself and wakes the waiting thread.
                    final Object lock = new Object();
                    NetworkRequest.Builder builder = new NetworkRequest.Builder();
                    builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

                    connectivityManager.requestNetwork(builder.build(), new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            AppLog.logInfo("network available");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                connectivityManager.bindProcessToNetwork(network);
                            } else {
                                ConnectivityManager.setProcessDefaultNetwork(network);
                            }
                            connectivityManager.unregisterNetworkCallback(this);
                            AppLog.logInfo("stopping wait");
                            synchronized (lock) {
                                lock.notifyAll();
                            }
                        }
                    });

                    AppLog.logInfo("starting wait");
                    synchronized (lock) {
                        // The wait lasts at most two seconds, and the code goes on even if the
                        // network never became available; if onAvailable runs before this wait
                        // starts, its notify is missed and the full two seconds pass.
                        lock.wait(TimeUnit.SECONDS.toMillis(2));
                    }
                    AppLog.logInfo("wait finished");

                    try {
                        registerFreeTariff();
                    } finally {
                        // The binding is cleared in finally, so later traffic uses the default
                        // network even when registration throws.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            connectivityManager.bindProcessToNetwork(null);
                        } else {
                            ConnectivityManager.setProcessDefaultNetwork(null);
                        }
                    }
                } else if (!TextUtils.isEmpty(url)) {
                    Intent intent = null;
                    try {
                        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from
                        // the application context rather than from an activity; failures here are
                        // logged, and the task still reports success.
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppUris.withHttpScheme(url)));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } catch (Exception e) {
                        AppLog.logUnknownThrowable(e);
                    }
                    if (intent != null) {
                        try {
                            EyeGuideCFApp.getInstance().startActivity(intent);
                        } catch (Exception e) {
                            AppLog.logUnknownThrowable(e);
                        }
                    }
                }
            } catch (Exception e) {
                return e;
            }
            return (Boolean.TRUE);
        }

        @Override
        protected void onPostExecute(Object result) {
            BaseWebFragment fragment = listenerRef.get();
            if (fragment != null) {
                fragment.dismissRequest();
            }
            boolean success = false;
            // Only Boolean.TRUE counts as success; Boolean.FALSE and a returned exception both
            // count as failures, and only the exception is logged.
            if (result instanceof Boolean) {
                success = ((Boolean)result).booleanValue();
            }
            if (success) {
                AnalyticsTracker.getInstance().trackWifiConnect(ssidName, success);
                if (fragment != null) {
                    Toast.makeText(fragment.getContext(), R.string.MSG_WIFI_CONNECTED, Toast.LENGTH_SHORT).show();
                }
            } else {
                AnalyticsTracker.getInstance().trackWifiConnect(ssidName, success);
                if (fragment != null) {
                    Toast.makeText(fragment.getContext(), R.string.MSG_WIFI_NOT_CONNECTED, Toast.LENGTH_SHORT).show();
                }
                if (result instanceof Exception) {
                    AppLog.logThrowable(WifiConnectTask.class, (Exception)result);
                }
            }
        }
    }
}
