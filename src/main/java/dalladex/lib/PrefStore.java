/*
 * Downloads the asset configuration for the organisation and vehicle stored in LM_rememberInfo and
 * keeps the response body there. A 404 answer instead sets a removed mark in LM_assetConfig, and a
 * later 200 clears it. Callers reach the mark store through of, which opens LM_assetConfig on the
 * application context.
 */
package dalladex.lib;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The asset configurations fetched for the fleet's vehicle. A configuration is kept in
 * LM_rememberInfo under BitUtil.prefKey; a vehicle the server no longer configures is marked here
 * under BitUtil.altKey.
 */
final class PrefStore
{
    final SharedPreferences preferences;

    private PrefStore(Context context)
    {
        preferences = context.getSharedPreferences("LM_assetConfig", Context.MODE_PRIVATE);
    }

    static PrefStore of(Context context)
    {
        return new PrefStore(context.getApplicationContext());
    }

    static boolean isSet(String value)
    {
        return value != null && value.length() > 0;
    }

    /**
     * Fetches the configuration of the stored organisation and vehicle from the configuration
     * server. Does nothing without fleet details or a server.
     */
    static void load(Context context)
    {
        SharedPreferences fleet = context.getSharedPreferences("LM_rememberInfo", Context.MODE_PRIVATE);
        String org = fleet.getString("pref_OrgAccountCode", ""), vehicle = fleet.getString("pref_vehicleId", "");
        String server = SdkGlobals.getServerUrl();
        // Any missing piece ends the call before a connection is opened.
        if (BitUtil.isEmpty(org) || BitUtil.isEmpty(vehicle) || BitUtil.isEmpty(server)) return;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(server + "/sdk/GetAssetConfiguration?customerid=" + URLEncoder.encode(org, "UTF-8")
                    + "&assetid=" + URLEncoder.encode(vehicle, "UTF-8"));
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("pass_string", "FROM_SDK");
            int code = conn.getResponseCode();
            // Answers other than 200 and 404 change neither store. An exception changes neither
            // store either and is only printed. The connection is disconnected in every case.
            SharedPreferences.Editor marks = of(context).preferences.edit();
            if (code == HttpURLConnection.HTTP_OK) {
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                // The whole body is read into memory and decoded as UTF-8 before it is stored.
                for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
                in.close();
                // Both writes use apply, so they are committed asynchronously. The configuration
                // is keyed per organisation and vehicle by BitUtil.prefKey.
                fleet.edit().putString(BitUtil.prefKey(org, vehicle), body.toString("UTF-8")).apply();
                marks.remove(BitUtil.altKey(org, vehicle)).apply();
            } else if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                marks.putString(BitUtil.altKey(org, vehicle), "removed").apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
