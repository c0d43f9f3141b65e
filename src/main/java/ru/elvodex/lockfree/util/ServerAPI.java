/*
 * Wraps the app's HTTP traffic: form-encoded POSTs to its own backend with JSON replies, plus
 * plain URL fetches for images and outside photo and album lists. Backend calls go through two
 * synchronized helpers. Each helper loads the bundled BKS trust store, checks the server
 * certificate subject with Validator, and appends the stored userid and token pairs. On any
 * failure it returns a canned error object. Public wrappers build the request pairs, call a helper
 * and reduce the JSON to a string, map, list or flag. Registration and credentials live in
 * SharedPrefsAPI. A missing registration triggers signUp, and an expired token triggers
 * updateTokenAndID and a resend.
 */
package ru.elvodex.lockfree.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Pair;

import com.flurry.android.FlurryAgent;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.TreeMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.elvodex.lockfree.ads.BannerObject;
import ru.elvodex.lockfree.ads.Images;
import ru.elvodex.lockfree.ui.ProfileInfo;
import ru.elvodex.lockfree.ui.SwipeApp;

/**
 * Every member is static, and the only field is the constant below. Session state lives in
 * SharedPrefsAPI. The two synchronized helpers lock on ServerAPI.class, so backend requests from
 * different threads run one at a time.
 */
public class ServerAPI {
    /**
     * The string defaultAnswer returns when the reply's report is "success". Callers compare
     * against it with equals to tell success from an error explanation.
     */
    public static final String SUCCESS_RESPONSE = "true";

    /**
     * адрес сервера
     */
    public static String getServerURL() {

        // Base for every backend request. The helpers append the request name and a slash, so
        // "signin" becomes getServerURL() + "signin/".
        return "https://api.example/";
    }

    /**
     * true если есть соединение с сетью
     */
    public static boolean isOnline() {
        // Any exception, such as an unset app context or a missing service, is reported as offline
        // rather than thrown.
        try {

            ConnectivityManager cm =
                    (ConnectivityManager) SwipeApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);


            // getActiveNetworkInfo returns null when there is no default network, which counts as
            // offline.
            if (cm.getActiveNetworkInfo() != null && (cm.getActiveNetworkInfo().isConnected())) {

                return true;
            }

            return false;
        } catch (Exception e) {

            return false;
        }
    }

    /**
     * true если есть подключение по Wi-Fi
     */
    public static boolean isWifiOnline() {
        ConnectivityManager cm = null;

        try {
            cm = (ConnectivityManager) SwipeApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            // Looks up the Wi-Fi network itself rather than the active one, so a connected Wi-Fi
            // counts even if another network is the default.
            NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // A null NetworkInfo, for example on a device without Wi-Fi, falls through to false.
            if (mWifi != null) {
                if (mWifi.isConnected()) {
                    return true;
                }
            }

        } catch (Exception e) {

            return false;
        }

        return false;
    }

    /**
     * true если есть подходящая сеть (только Wi-Fi, если так задано в настройках)
     */
    public static boolean haveNetwork() {
        // The initial true is always overwritten by one of the two branches below.
        boolean have = true;
        // With the only-Wi-Fi preference set, a mobile data connection counts as no network.
        if (SharedPrefsAPI.getOnlyWifi())
            have = isWifiOnline();
        else
            have = isOnline();

        return have;
    }

    /**
     * выполняет пост запрос и возвращает результат запроса
     * @param query название запроса
     * @param values данные в http запросе
     */
    synchronized private static JSONObject executeHttpPostResponse(String query, List<NameValuePair> values) {
        // Registration precheck. If the client was marked as signed up locally but the server
        // never confirmed it, signUp runs first with the saved profile. That call re-enters this
        // class's lock through executeHttpSignUpResponse, which works because Java monitors are
        // reentrant. Otherwise any query other than signin is reported to analytics before it is
        // sent.
        if (!SharedPrefsAPI.getRegistred()) {
            if (SharedPrefsAPI.getClientRegistred())
                signUp(SharedPrefsAPI.getProfileInfo());
            else if (!query.equals("signin") )
                AnalyticsAPI.sendFail("On send query", "Not registred on " + query);
        }

        // Loads "mystore.bks" from assets with no password, and any failure is swallowed. If
        // KeyStore.getInstance itself fails, ks stays null and tmf.init(null) falls back to the
        // platform's default trust anchors.
        KeyStore ks = null;
        try {
            ks = KeyStore.getInstance("BKS");
            InputStream inputStream = SwipeApp.getAppContext().getResources().getAssets().open("mystore.bks");
            try {
                ks.load(inputStream, null);
            } finally {
                inputStream.close();
            }
        } catch (Exception e) {
        }



        // The trust manager factory wraps the loaded store, so the connection trusts only what the
        // keystore holds. The key managers argument below is null, so no client certificate is
        // presented.
        String algorithm = TrustManagerFactory.getDefaultAlgorithm();

        TrustManagerFactory tmf = null;
        try {
            tmf = TrustManagerFactory.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        try {
            tmf.init(ks);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }

        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        try {
            // The null key managers and null SecureRandom arguments select no client keys and the
            // default random source.
            sslContext.init(null, tmf.getTrustManagers(), null);
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        URL url = null;
        try {
            // For example, query "get" gives getServerURL() + "get/".
            url = new URL(getServerURL() + query + "/");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        HttpsURLConnection urlConnection = null;
        try {
            urlConnection = (HttpsURLConnection) url.openConnection();
            // Five-second connect and read limits. A timeout surfaces as an IOException at
            // getResponseCode and yields the fallback object.
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            urlConnection.setRequestMethod("POST");
        } catch (ProtocolException e) {
            e.printStackTrace();
        }


        // The userid and token are appended last to the caller's list, which is modified in place.
        // The token-refresh branch below relies on this order and removes the last two entries
        // before resending, so the retry appends fresh credentials instead of duplicating them.
        SharedPrefsAPI.TempAccount ta = SharedPrefsAPI.getTempAccount();
        values.add(new BasicNameValuePair("userid", ta.userID));
        values.add(new BasicNameValuePair("token", ta.userToken));

        // Validator replaces the hostname check. It ignores the host name and compares the
        // certificate subject instead.
        urlConnection.setHostnameVerifier(new Validator());
        // The socket factory comes from the context built above, so the bundled trust store
        // applies to this connection only.
        urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
        try {
            // setDoOutput must come before getOutputStream. The body is the form-encoded string
            // from getQuery, written as UTF-8.
            urlConnection.setDoOutput(true);
            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(getQuery(values));

            writer.flush();
            writer.close();
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Fallback reply shaped like a server error ("Не удалось подключиться." means failed to
        // connect). It is returned on transport failures and unparsable bodies, so callers can
        // always read report and explanation.
        JSONObject js = null;
        js = new JSONObject();
        try {
            js.put("report", "error");
            js.put("explanation", "Не удалось подключиться.");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String s = null;
        try {
            // The first getResponseCode call sends the request and blocks for the status. A
            // connection or TLS failure throws here and returns the fallback.
            L.d("http", "203, " + query + " resp message " + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage());

            // Only status 200 has its body parsed. Any other status logs the error stream, when
            // one exists, and returns the fallback without reading the server's own error JSON.
            if (urlConnection.getResponseCode() == 200) {
                //read response
                InputStream in = urlConnection.getInputStream();

                s = convertStreamToString(in);
                L.d("http", "210, " + s);
            } else {
                InputStream in = urlConnection.getErrorStream();
                if (in != null) {
                    String mes = convertStreamToString(in);
                    L.d("myLogs", "203, " + query + " resp message " + mes);

                }
                L.d("myLogs", "");

                return js;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return js;
        }

        // A body that is not JSON, lacks "report", or holds a non-string report throws. The catch
        // below then returns the fallback.
        try {
            JSONObject jsonObj = new JSONObject(s);
            String report = (String) jsonObj.get("report");

            // The server may hand back a new token or userid. Each is compared with the stored
            // value, and the temp account is saved only when one differs, so unchanged replies
            // cost no write.
            if (report.equals("success")) {
                boolean changed = false;

                if (jsonObj.has("token")) {
                    if (!ta.userToken.equals((String) jsonObj.get("token"))) {
                        changed = true;
                        ta.userToken = (String) jsonObj.get("token");
                    }
                }

                if (jsonObj.has("userid")) {
                    if (!ta.userID.equals((String) jsonObj.get("userid"))) {
                        ta.userID = (String) jsonObj.get("userid");
                        changed = true;
                    }
                }

                if (changed)
                    SharedPrefsAPI.saveTempAccount(ta);

            }
            else if (report.equals("error")) {
                // устаревший токен: убираем userid и token, обновляем их и повторяем запрос
                if (jsonObj.get("errorid").equals("100") || jsonObj.get("errorid").equals("10")) {
                    // The two removals drop token, then userid, the pairs this method appended
                    // last.
                    values.remove(values.size() - 1);
                    values.remove(values.size() - 1);
                    // updateTokenAndID posts signin through this same method, whose success branch
                    // saves the new credentials. The recursive call then reads them fresh from
                    // SharedPrefsAPI. If the refresh does not report success, the original error
                    // body is returned.
                    if (updateTokenAndID(SharedPrefsAPI.getAccount()).equals(SUCCESS_RESPONSE))
                        return executeHttpPostResponse(query,values);
                }

            }
            // Returns a fresh parse of the raw body, unless a renewed token sent the call again:
            // then the caller gets that call's answer.
            return new JSONObject(s);

        } catch (Exception e) {
            // A parse or cast failure here returns the fallback error object instead.
            e.printStackTrace();
        }

        return js;
    }

    /**
     * выполняет пост запрос и возвращает результат запроса (для регистрации)
     * @param query название запроса
     * @param values данные в http запросе
     */
    synchronized private static JSONObject executeHttpSignUpResponse(String query, List<NameValuePair> values) {
        // Same transport as executeHttpPostResponse with three differences. It has no registration
        // precheck, so signUp can call it without recursing. Its timeouts are four seconds. An
        // error reply with errorid "15" marks the client as registered, and there is no token
        // refresh or retry.
        KeyStore ks = null;
        try {
            ks = KeyStore.getInstance("BKS");
            InputStream inputStream = SwipeApp.getAppContext().getResources().getAssets().open("mystore.bks");
            try {
                ks.load(inputStream, null);
            } finally {
                inputStream.close();
            }
        } catch (Exception e) {
            L.d("Your_Function_Name", "Exception - " + e.toString());
        }


        String algorithm = TrustManagerFactory.getDefaultAlgorithm();

        TrustManagerFactory tmf = null;
        try {
            tmf = TrustManagerFactory.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        try {
            tmf.init(ks);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }

        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        try {
            sslContext.init(null, tmf.getTrustManagers(), null);
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        URL url = null;
        try {
            url = new URL(getServerURL() + query + "/");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }


        HttpsURLConnection urlConnection = null;
        try {
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(4000);
            urlConnection.setReadTimeout(4000);


        } catch (IOException e) {
            e.printStackTrace();
        }


        try {
            urlConnection.setRequestMethod("POST");
        } catch (ProtocolException e) {
            e.printStackTrace();
        }


        // The stored credentials are sent here too, whatever the temp account holds at sign-up
        // time.
        SharedPrefsAPI.TempAccount ta = SharedPrefsAPI.getTempAccount();
        values.add(new BasicNameValuePair("userid", ta.userID));
        values.add(new BasicNameValuePair("token", ta.userToken));

        urlConnection.setHostnameVerifier(new Validator());
        urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
        try {
            urlConnection.setDoOutput(true);
            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(getQuery(values));

            writer.flush();
            writer.close();
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        JSONObject js = null;
        js = new JSONObject();
        try {
            js.put("report", "error");
            js.put("explanation", "Не удалось подключиться.");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String s = null;
        try {
            L.d("http", "203, " + query + " resp message " + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage());

            if (urlConnection.getResponseCode() == 200) {
                //read response
                InputStream in = urlConnection.getInputStream();

                s = convertStreamToString(in);
                L.d("http", "210, " + s);
            } else {
                // A non-200 status returns the fallback at once, and the error stream is not read.
                return js;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return js;
        }

        try {
            JSONObject jsonObj = new JSONObject(s);
            String report = (String) jsonObj.get("report");

            if (report.equals("success")) {
                boolean changed = false;

                if (jsonObj.has("token")) {
                    if (!ta.userToken.equals((String) jsonObj.get("token"))) {
                        changed = true;
                        ta.userToken = (String) jsonObj.get("token");
                    }
                }

                if (jsonObj.has("userid")) {
                    if (!ta.userID.equals((String) jsonObj.get("userid"))) {
                        ta.userID = (String) jsonObj.get("userid");
                        changed = true;
                    }
                }

                if (changed)
                    SharedPrefsAPI.saveTempAccount(ta);

            } else if (report.equals("error")) {
                // setRegistred here makes later executeHttpPostResponse calls skip the sign-up
                // step in their precheck.
                if (jsonObj.get("errorid").equals("15")) {
                    SharedPrefsAPI.setRegistred();
                }
            }

            // The caller gets a fresh parse of the raw body, so defaultAnswer sees the server's
            // own report and explanation.
            return new JSONObject(s);

        } catch (Exception e) {
            e.printStackTrace();
            L.d("http", "256 " + s);
        }

        return js;
    }

    /**
     * превращает параметры в строку
     * @param params данные в http запросе
     */
    private static String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException {
        // Builds an application/x-www-form-urlencoded body. Each name and value is URL-encoded as
        // UTF-8 and pairs are joined with "&". For example, [("email","a b@x"),("token",null)]
        // gives "email=a+b%40x&token=". An empty list gives "".
        try {
            StringBuilder result = new StringBuilder();
            // The first flag puts the separator before every pair but the first.
            boolean first = true;

            for (NameValuePair pair : params) {
                if (first)
                    first = false;
                else
                    result.append("&");

                result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
                result.append("=");
                // A missing value is sent empty, so the other pairs still go.
                if (pair.getValue() != null)
                    result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }

            return result.toString();
        } catch (Exception e) {
            // On failure the body becomes "", so the request is still sent, just with no
            // parameters.
            L.d("increment", "getquery fail");
            AnalyticsAPI.sendFail("getQuery", params.toString());
            return "";
        }

    }

    /**
     * превращает поток в строку
     * @param is поток для чтения
     */
    public static String convertStreamToString(InputStream is) {
        // The "\\A" delimiter matches only at the start of input, so next() returns the whole
        // stream as one token. An empty stream has no token and yields "". Bytes are decoded with
        // the platform's default charset, and the stream is left open.
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * вход по аккаунту
     * @param ga аккаунт для входа
     */
    public static String signin(SharedPrefsAPI.GoogleAccount ga ) {
        // Posts the account email to signin. The registration precheck skips its analytics report
        // for this query name. Only a "true" answer marks the client as registered.
        String req = "signin";
        List<NameValuePair> nvps = new ArrayList<>();

        nvps.add(new BasicNameValuePair("email", ga.googleEmail));
        String resp = defaultAnswer(executeHttpPostResponse(req, nvps));
        if (resp.equals(SUCCESS_RESPONSE))
            SharedPrefsAPI.setRegistred();
        return resp;
    }

    /**
     * Asks signin for fresh credentials via the isGetTokenAndID flag. It does not store anything
     * itself: executeHttpPostResponse saves any changed token or userid from a success reply.
     * Returns "true" or the server's explanation.
     */
    private static String updateTokenAndID(SharedPrefsAPI.GoogleAccount ga) {
        String req = "signin";
        List<NameValuePair> nvps = new ArrayList<>();

        nvps.add(new BasicNameValuePair("email", ga.googleEmail));
        nvps.add(new BasicNameValuePair("isGetTokenAndID", "true"));

        return defaultAnswer(executeHttpPostResponse(req, nvps));
    }

    /**
     * разбор стандартного ответа сервера
     */
    private static String defaultAnswer(JSONObject jsonObj) {
        // Returns SUCCESS_RESPONSE when report is "success", otherwise the server's explanation.
        // Both keys must be present. A reply lacking "explanation" throws before the report check,
        // so it yields "Неизвестная ошибка" (unknown error) even when report is success.
        String expl = "Неизвестная ошибка";
        try {
            String report = (String) jsonObj.get("report");
            expl = (String) jsonObj.get("explanation");

            if (report.equals("success")) {
                expl = SUCCESS_RESPONSE;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return expl;
    }

    /**
     * проверка на существование email в бд
     */
    public static String checkMail(String mail) {

        // Same shape as defaultAnswer, except that on success the string form of "match" is
        // returned. getString turns a boolean or number into its text, e.g. true becomes "true".
        String req = "checkEmailExists";
        List<NameValuePair> nvps = new ArrayList<>();

        nvps.add(new BasicNameValuePair("email", mail));
        JSONObject jsonObj = executeHttpPostResponse(req, nvps);
        String expl = "Неизвестная ошибка";
        try {
            String report = (String) jsonObj.get("report");
            expl = (String) jsonObj.get("explanation");

            if (report.equals("success")) {
                expl = jsonObj.getString("match");
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

        return expl;
    }

    /**
     * добавление юзера
     * @param profile информация о профиле
     */
    public static String signUp(SharedPrefsAPI.Profile profile) {

        // Registers the user with addUser. Sex always comes from the static ProfileInfo fields,
        // even when a profile is passed.
        String req = "addUser";
        List<NameValuePair> nvps = new ArrayList<>();

        nvps.add(new BasicNameValuePair("sex", ProfileInfo.sex));

        // A null profile, as when the precheck passes a profile that was never saved, is rebuilt
        // from ProfileInfo. Its age field carries the birthday.
        if (profile == null) {
            profile = new SharedPrefsAPI.Profile();
            profile.cityName = ProfileInfo.cityName;
            profile.countryName = ProfileInfo.countryName;
            profile.sex = ProfileInfo.sex;
            profile.age = ProfileInfo.birthday;
        }

        L.d("myLogs", "country " + profile.countryName + " city " + profile.cityName);


        TelephonyManager tm = (TelephonyManager) SwipeApp.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        nvps.add(new BasicNameValuePair("cityName", profile.cityName));
        nvps.add(new BasicNameValuePair("countryName", profile.countryName));
        nvps.add(new BasicNameValuePair("birthday", profile.age));
        // getDeviceId can return null, for example on a device without telephony. getQuery then
        // sends deviceid empty.
        nvps.add(new BasicNameValuePair("deviceid", tm.getDeviceId()));

        // The email comes from the stored account, not from the profile.
        SharedPrefsAPI.GoogleAccount ga = SharedPrefsAPI.getAccount();

        nvps.add(new BasicNameValuePair("email", ga.googleEmail));

        String resp = "";
        // The request is sent only when online, and offline calls return "". In every case the
        // client is flagged as signed up locally and the profile is stored.
        // executeHttpPostResponse therefore keeps retrying signUp until setRegistred is reached.
        if (isOnline()) {
            resp = defaultAnswer(executeHttpSignUpResponse(req, nvps));
            if (resp.equals(SUCCESS_RESPONSE)) {
                FlurryAgent.logEvent("Registration Complete");
                AnalyticsAPI.sendEvent("Registration", "Registration Complete", null, null);
                SharedPrefsAPI.setRegistred();
            }

        }
        SharedPrefsAPI.setClientRegistred();
        SharedPrefsAPI.setProfileInfo(profile);
        return resp;

    }

    /**
     *  достаем список стран
     */
    public static TreeMap<String, String> getCountries() {
        // The countries object is flattened by text edits. Braces and quotes are stripped, the
        // rest is split on commas, and each part is split on a colon. For example
        // {"RU":"Russia","FR":"France"} becomes "RU:Russia,FR:France", giving map RU→Russia,
        // FR→France with keys sorted. Keys and names must contain none of , : { } ". An empty
        // object leaves one "" part with no second half, so the index error is caught and null is
        // returned.
        String req = "get";
        List<NameValuePair> nvps = new ArrayList<>();

        nvps.add(new BasicNameValuePair("what", "countries"));

        JSONObject jsonObj = executeHttpPostResponse(req, nvps);

        try {
            String report = (String) jsonObj.get("report");
            if (report.equals("success")) {
                String countriesJson =  jsonObj.get("countries").toString();
                countriesJson = countriesJson.replace("{", "");
                countriesJson = countriesJson.replace("}", "");
                countriesJson = countriesJson.replace("\"", "");
                TreeMap<String, String> map = new TreeMap<>();
                String[] pairs = countriesJson.split(",");
                for (int i = 0; i < pairs.length; i++) {
                    String pair = pairs[i];
                    String[] keyValue = pair.split(":");
                    map.put(keyValue[0],keyValue[1]);
                }

                return map;
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

        return null;
    }

    /**
     * достаем список всех городов
     * @param countryID страна (в запросе не используется)
     */
    public static TreeMap<String, String> getCities(String countryID)  {
        // Same flattening as getCountries, applied to "cities". The allCities request fetches
        // every city, and an empty object or a malformed pair returns null.
        String req = "get";
        List<NameValuePair> nvps = new ArrayList<>();

        nvps.add(new BasicNameValuePair("what", "allCities"));

        JSONObject jsonObj = executeHttpPostResponse(req, nvps);

        try {
            String report = (String) jsonObj.get("report");

            if (report.equals("success")) {
                String citiesJson =  jsonObj.get("cities").toString();
                citiesJson = citiesJson.replace("{", "");
                citiesJson = citiesJson.replace("}", "");
                citiesJson = citiesJson.replace("\"", "");

                TreeMap<String, String> map = new TreeMap<>();
                String[] pairs = citiesJson.split(",");
                for (int i = 0; i < pairs.length; i++) {
                    String pair = pairs[i];
                    String[] keyValue = pair.split(":");

                    map.put(keyValue[0],keyValue[1]);
                }

                return map;
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

        return null;

    }

    /**
     * отправка на сервер местоположения
     */
    public static String sendLocation() {
        // Sends the country and city names stored in the saved profile, and returns "true" or the
        // server's explanation.
        FlurryAgent.logEvent("Send Location");

        SharedPrefsAPI.Profile profile = SharedPrefsAPI.getProfileInfo();

        String req = "change_user_city";
        List<NameValuePair> nvps = new ArrayList<>();

        nvps.add(new BasicNameValuePair("countryName", profile.countryName));
        nvps.add(new BasicNameValuePair("cityName", profile.cityName));

        return defaultAnswer(executeHttpPostResponse(req, nvps));
    }

    /**
     * отправляем на сервер статистику баннера
     * @param id id баннера
     * @param isClick перешли на баннер или нет
     */
    public static String clickBanner(int id, boolean isClick) {
        // The view is recorded locally before the request, so it counts even if the post fails.
        // isClick is sent as "true" or "false".
        SharedPrefsAPI.lookBanner(id);
        String req = "look";
        List<NameValuePair> nvps = new ArrayList<>();

        nvps.add(new BasicNameValuePair("bannerid", String.valueOf(id)));
        nvps.add(new BasicNameValuePair("isClick", String.valueOf(isClick)));

        try {
            SwipeApp.getAppContext().getPackageManager().getPackageInfo(SwipeApp.getAppContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        return defaultAnswer(executeHttpPostResponse(req, nvps));
    }

    /**
     * можем показать или нет этот баннер
     * @param id id баннера
     */
    public static Boolean canIsee(int id) {
        // Three-way result. Answer "yes" gives true, and any other answer string gives false. A
        // missing answer, a non-success report or any exception gives null, so callers must check
        // for null before unboxing.
        String req = "can_i_see";
        List<NameValuePair> nvps = new ArrayList<>();

        nvps.add(new BasicNameValuePair("bannerid", String.valueOf(id)));


        JSONObject jsonObj = executeHttpPostResponse(req, nvps);

        try {
            String report = (String) jsonObj.get("report");

            if (report.equals("success")) {
                String info =  (String) jsonObj.opt("answer");
                return info == null ? null : info.equals("yes") ? true : false;
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

        return null;
    }

    /**
     *  запрос списка актуальных баннеров и добавление в sharedPrefs
     */
    public static void refreshBanners() {
        // The cache is replaced only when the fetch returned a list. The last-update time is
        // stamped either way, so a failed fetch still counts as a refresh.
        ArrayList<BannerObject> al = getAvailableBanners();
        L.d("myLogs", "refresh banners");
        if (al != null)
            SharedPrefsAPI.updateBanners(al);

        SharedPrefsAPI.setLastBannerUpdate(System.currentTimeMillis());
    }

    /**
     * доступный баннер из кеша,
     * если его нет, то null,
     * иначе загрузить его картинку
     */

    public static BannerObject getBanner() {
        // Takes a banner from the cache and downloads its picture synchronously. Because this does
        // network I/O it belongs off the UI thread. The bitmap may stay null if the download
        // fails, while the object is still returned.
        BannerObject bo = SharedPrefsAPI.getAvailableBanner();

        if (bo == null) {
            return null;
        }

        else L.d("banner", "shared get available " + bo.name);

        String uri = ServerAPI.getBannerUri(bo.url, bo.name);
        bo.banner = ServerAPI.loadBitmap(uri);

        return bo;
    }


    /**
     * запрос актуальных баннеров
     */
    public static ArrayList<BannerObject> getAvailableBanners() {
        String req = "get";
        List<NameValuePair> nvps = new ArrayList<>();

        nvps.add(new BasicNameValuePair("what", "available_banners"));
        // The two-letter locale prefix is only logged and not sent.
        L.d("myLogs", "locale " + Locale.getDefault().toString().substring(0, 2));
        String version = "";
        PackageInfo pInfo = null;
        try {
            pInfo = SwipeApp.getAppContext().getPackageManager().getPackageInfo(SwipeApp.getAppContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        // The app's versionName is sent so the server can pick banners. If the package lookup
        // fails, an empty version goes instead.
        if (pInfo != null)
            version = pInfo.versionName;

        nvps.add(new BasicNameValuePair("version", version));

        JSONObject jsonObj = executeHttpPostResponse(req, nvps);

        try {
            String report = (String) jsonObj.get("report");

            L.d("myLogs", "banners " + report);

            // Returns a list, which is empty when "banners" is an empty array. A missing "banners"
            // key, a non-success report or any element that fails to parse returns null,
            // discarding the whole list.
            if (report.equals("success")) {
                if (jsonObj.has("banners")) {
                    ArrayList<BannerObject> list = new ArrayList<BannerObject>();

                    JSONArray banners = jsonObj.getJSONArray("banners");
                    for (int i = 0; i < banners.length(); i++) {
                        JSONObject object = (JSONObject) banners.get(i);
                        BannerObject bo = BannerObject.parseFromServer(object);
                        list.add(bo);
                    }
                    return list;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

        return null;
    }
    /** получить ссылку баннера, в зависимости от плотности
     * @param url ссылка баннера (получаем с сервера стандартную)
     */
    private static String getBannerUri(String url, String name) {
        // Picks a density folder for the banner image. For example, url "base/", name "b1" and
        // densityDpi 240 give "base/hdpi/b1.jpg". Any density not listed, including in-between and
        // higher values, falls to xxhdpi. The url must end with "/", since the folder is appended
        // directly.
        DisplayMetrics metrics = SwipeApp.getAppContext().getResources().getDisplayMetrics();
        switch( metrics.densityDpi) {
            case( DisplayMetrics.DENSITY_LOW):
                url += "ldpi/" + name + ".jpg";
                break;
            case(DisplayMetrics.DENSITY_MEDIUM):
                url += "mdpi/" + name + ".jpg";
                break;
            case(DisplayMetrics.DENSITY_HIGH):
                url += "hdpi/" + name + ".jpg";
                break;
            case(DisplayMetrics.DENSITY_XHIGH): //320
                url += "xhdpi/" + name + ".jpg";
                break;
            default:
                url += "xxhdpi/" + name + ".jpg";
                break;
        }

        return url;
    }

    /**
     * запрос актуальных рекомендаций категор
     */
    public static ArrayList<Images.CategoryInfo> getNeededCategories(ArrayList<String> categories) {
        String req = "get";
        List<NameValuePair> nvps = new ArrayList<>();
        nvps.add(new BasicNameValuePair("what", "categoriesPlace"));


        // The JSON text is built by hand and each entry is inserted raw. ["3","5"] gives
        // {"categories":[3,5]}, so entries must already be valid JSON literals, and an empty list
        // gives {"categories":[]}.
        String cats = "{\"categories\":[";

        for (int i = 0; i < categories.size(); i++) {
            cats += categories.get(i);
            if (i != categories.size() - 1)
                cats += ",";
        }

        cats += "]}";
        nvps.add(new BasicNameValuePair("categories", cats));

        try {
            // The helper never returns null, so a failed request reaches the report check as the
            // fallback error. That yields an empty list rather than null, and null comes only from
            // a JSONException while reading fields.
            JSONObject jsonObj = executeHttpPostResponse(req, nvps);
            ArrayList<Images.CategoryInfo> list = new ArrayList<Images.CategoryInfo>();
            if (jsonObj.getString("report").equals("success")) {

                JSONArray array = jsonObj.getJSONArray("categories");
            for (int i = 0; i < array.length(); i++) {
                JSONObject jo = array.getJSONObject(i);
                Images.CategoryInfo ci = new Images.CategoryInfo();
                ci.count = jo.getInt("countImages");
                ci.link = jo.getString("placeURL");
                ci.name = jo.getString("id");
                list.add(ci);
                }
            }

                return list;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * запросить по урлу bitmap
     * @param url ссылка баннера
     */
    public static Bitmap loadBitmap(String url) {
        // Four-second limits on connect and read. decodeStream returns null for data it cannot
        // decode. An OutOfMemoryError is caught, a garbage collection is requested, and null is
        // returned.
        Bitmap bitmap = null;
        try {
            InputStream in;
            URLConnection conn = new URL(url).openConnection();
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(4000);
            in = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (OutOfMemoryError outofmemory) {
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }


    /**
     * запрос списка альбомов данной категории
     * @param categories ид категорий
     * @param v_map куда выловить результат запроса
     * @return количество найденных альбомов
     */
    public static int getVKAlbums(ArrayList<Integer> categories, HashMap<Integer, ArrayList<Pair<Integer, Integer>>> v_map) {
        String req = "get";
        List<NameValuePair> nvps = new ArrayList<>();
        nvps.add(new BasicNameValuePair("what", "vk_albums"));


        // Built the same way as in getNeededCategories, so [1,2] gives {"categories":[1,2]}.
        String cats = "{\"categories\":[";

        for (int i = 0; i < categories.size(); i++) {
            cats += categories.get(i);
            if (i != categories.size() - 1)
                cats += ",";
        }

        cats += "]}";
        nvps.add(new BasicNameValuePair("categories", cats));

        try {

            JSONObject jsonObj = executeHttpPostResponse(req, nvps);
            if (jsonObj.getString("report").equals("success")) {

                // Each album adds a (vk_group_id, vk_album_id) pair to the caller's map under
                // category_id, creating the list on first use. The map is not cleared, so existing
                // entries count toward the cap.
                JSONArray array = jsonObj.getJSONArray("albums");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jo = array.getJSONObject(i);
                    Pair<Integer, Integer> p = new Pair<>(jo.getInt("vk_group_id"), jo.getInt("vk_album_id"));

                    int cid = jo.getInt("category_id");
                    if (!v_map.containsKey(cid))
                        v_map.put(cid, new ArrayList<Pair<Integer, Integer>>());

                    // не больше трёх альбомов на категорию
                    if (v_map.get(cid).size() < 3)
                    v_map.get(cid).add(p);
                }
                // Counts every album in the reply, including ones dropped by the cap. Five albums
                // for one category leave three in the map but return 5. A JSONException partway
                // leaves the pairs already added and returns 0.
                return array.length();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    private static ArrayList<Pair<Integer, Integer>> getVkAlbum(int cat) {
        String req = "get";
            List<NameValuePair> nvps = new ArrayList<>();

            nvps.add(new BasicNameValuePair("what", "get_vk_albums"));
            nvps.add(new BasicNameValuePair("categories_id", String.valueOf(cat)));

        JSONObject object = executeHttpPostResponse(req, nvps);
        try {
            if (object.getString("report").equals("success")) {

            }
        } catch (JSONException e) {

            e.printStackTrace();
        }

        return new ArrayList<Pair<Integer, Integer>>();

    }

    /**
     * проверка ошибки авторизации Instagram
     * @param in поток для проверки
     * @return true если получен и сохранён новый токен
     */
    public static boolean checkError(InputStream in) {
        // Reads the whole error body and looks for meta.error_type. On "OAuthParameterException" a
        // new token is fetched through InstagramAPI and saved. A true result tells deleteResponse
        // and postResponse to retry once. A body without "meta", or one that is not JSON, gives
        // false.
        try {
            StringBuilder ap = readStream(in);
            L.d("vkapaper", "getError " + ap);
            if (ap == null)
                return false;

            JSONObject meta = new JSONObject(ap.toString()).getJSONObject("meta");
            if (meta.getString("error_type").equals("OAuthParameterException")) {
                JSONObject answer = InstagramAPI.getToken();
                SharedPrefsAPI.saveInstToken(answer.getString("access_token"));
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * преревод потока в билдер
     * @param in поток для чтения
     * @return возвращает строчку преобразованного потока
     */
    private static StringBuilder readStream(InputStream in) {
        // Reads one char at a time with the platform's default charset until end of stream. An
        // empty stream gives an empty builder, and only an IOException gives null. The stream is
        // not closed.
        try {
            InputStreamReader isw = new InputStreamReader(in);
            int data = isw.read();
            StringBuilder builder = new StringBuilder();

            while (data != -1) {
                char current = (char) data;
                data = isw.read();
                builder.append(current);
            }
            return builder;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * удалить данные
     * @param surl имя запроса
     * @return результат запроса
     */
    public static StringBuilder deleteResponse(String surl) {
        return deleteResponse(surl, false);
    }

    /**
     * The secondTime flag limits the token retry to one. When an error stream exists and
     * checkError refreshed the token, the DELETE is repeated once. Otherwise an error leaves null.
     * getInputStream throws for error statuses, which the IOException catch turns into null.
     */
    public static StringBuilder deleteResponse(String surl, boolean secondTime) {
        StringBuilder ap = null;
        try {
            URL url = new URL(surl);

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("DELETE");
            InputStream in = urlConnection.getErrorStream();
            if (in == null) {
                ap = readStream(urlConnection.getInputStream());
            }
            else if ((!secondTime) && (checkError(in)))
                ap = deleteResponse(surl, true);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ap;
    }

    /**
     * пост запрос в виде билдера
     * @param surl имя запроса
     * @param nvps данные запроса
     * @return результат запроса
     */
    public static StringBuilder postResponse(String surl, List<NameValuePair> nvps) {
        return postResponse(surl, nvps, false);
    }

    /**
     * Same retry rule as deleteResponse, for a form-encoded POST. The same nvps list is resent on
     * retry, since getQuery does not modify it.
     */
    public static StringBuilder postResponse(String surl, List<NameValuePair> nvps, boolean secondTime) {
        StringBuilder ap = null;
        try {
            URL url = new URL(surl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(getQuery(nvps));

            writer.flush();
            writer.close();
            os.close();

            InputStream in = urlConnection.getErrorStream();
            if (in == null) {
                ap = readStream(urlConnection.getInputStream());
            }
            else if ((!secondTime) && (checkError(in)))
                ap = postResponse(surl, nvps, true);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ap;
    }

    /**
     * Plain GET with no retry. On an error the error body is sent to analytics and null is
     * returned.
     */
    public static StringBuilder getResponseVK(String surl) {
        StringBuilder ap = null;
        try {
            URL url = new URL(surl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            InputStream in = urlConnection.getErrorStream();
            if (in == null) {
                ap = readStream(urlConnection.getInputStream());

            } else {
                StringBuilder builder = readStream(in);
                AnalyticsAPI.sendFail("vk api request", builder.toString());
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ap;
    }

    public static StringBuilder getResponse(String surl) {
        return getResponse(surl, false);
    }

    /**
     * Plain GET with a four-second connect limit that returns the body or null on any I/O failure.
     */
    public static StringBuilder getResponse(String surl, boolean secondTime) {
        try {
            URL url = new URL(surl);

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            L.d("bannertest", "create connection");
            L.d("bannertest", "getInput stream");

            urlConnection.setConnectTimeout(4000);

            InputStream in = urlConnection.getInputStream();
            L.d("bannertest", "return stream");

            return readStream(in);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Builds a photos.get URL with the group id negated. For example gid 123, aid 45, limit 50,
     * offset 100 give "owner_id=-123&album_id=45&count=50&v=5&offset=100" after the fixed rev=1
     * prefix.
     */
    public static String buildVkQuery(int gid, int aid , int limit, int offset) {
        L.d("bannertest", "http://api.vk.com/method/photos.get?rev=1&owner_id=-" + gid + "&album_id=" + aid + "&count=" + limit + "&v=5&offset=" + offset);
        return "http://api.vk.com/method/photos.get?rev=1&owner_id=-" + gid + "&album_id=" + aid + "&count=" + limit + "&v=5&offset=" + offset;
    }

    /**
     * запрос списка фоток категории
     * @param cat категория для поиска фоток
     * @param count запрашиваемое количество фоток
     * @return возвращает список фоток
     */

    public static TreeMap<String,String> get500pxPhotos(String cat, int count) {
        URL url = null;
        StringBuilder ap = new StringBuilder();
        try {
            // Any category except "Popular" adds an only= filter and skips the first 50 results.
            // "Popular" takes the unfiltered feed from the start. rpp asks for count photos.
            if (!cat.equals("Popular")) {
                url = new URL("https://api.500px.com/v1/photos?offset=50&feature=popular"
                        + "&only=" + cat + "&image_size=4"+ "&rpp="+ count + "&sort=rating&consumer_key=YOUR_500PX_CONSUMER_KEY");
            }
            else{
                url = new URL("https://api.500px.com/v1/photos?feature=popular"
                        + "&image_size=4"+ "&rpp="+ count + "&sort=rating&consumer_key=YOUR_500PX_CONSUMER_KEY");            }


            // A network failure leaves ap empty. new JSONObject("") then throws and the method
            // returns null.
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();


            InputStream in = urlConnection.getInputStream();

            InputStreamReader isw = new InputStreamReader(in);
            int data = isw.read();

                while (data != -1) {
                    char current = (char) data;
                    data = isw.read();
                    ap.append(current);
                }

            } catch (Exception e) {
            e.printStackTrace();
        }

        JSONObject object = null;
        try {
            object = new JSONObject(ap.toString());
            try {
                JSONArray array = object.getJSONArray("photos");
                TreeMap<String,String> map = new TreeMap<>();
                // Iterates at most count entries. If the server returns fewer photos, only those
                // are read.
                for (int i = 0; i < count && i < array.length(); i++) {
                    JSONObject photo = array.getJSONObject(i);
                    Integer h = photo.getInt("height");
                    // Keeps photos whose doubled height exceeds the window height. With a window
                    // height of 1920, height 1000 gives 2000 and is kept, while 900 gives 1800 and
                    // is skipped. The result is keyed by photo id, sorted as strings.
                    if (CommonUtils.getWindowSize().y < h * 2) {
                        map.put(photo.getString("id"), photo.getString("image_url"));
                    }
                }

                return map;
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * запрос списка актуальных категорий VK
     */

    public static JSONArray getAllVkCategories() {
        // Only the reply's report is read. On success a locally built array is returned, and
        // otherwise null.
        String req = "get";
        List<NameValuePair> nvps = new ArrayList<>();
        nvps.add(new BasicNameValuePair("what", "get_all_vk_categories"));

        JSONObject object = executeHttpPostResponse(req, nvps);
        try {
            String report = (String) object.get("report");
            if (report.equals("success")) {

                JSONArray array = new JSONArray();
                JSONObject o1 = new JSONObject();
                o1.put("id", "1");
                o1.put("name", "Города");
                o1.put("preview", "https://pp.vk.me/c616224/v616224158/7167/-96xDnTjr_Q.jpg");
                JSONObject o2 = new JSONObject();
                o2.put("id", "1");
                o2.put("name", "Города");
                o2.put("preview", "https://pp.vk.me/c616224/v616224158/7167/-96xDnTjr_Q.jpg");
                JSONObject o3 = new JSONObject();
                o3.put("id", "1");
                o3.put("name", "Города");
                o3.put("preview", "https://pp.vk.me/c616224/v616224158/7167/-96xDnTjr_Q.jpg");
                array.put(o1);
                array.put(o2);
                array.put(o3);
                return array;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * сверяет субъект сертификата сервера с ожидаемым
     */
    private static class Validator implements HostnameVerifier {
        /**
         * Compares the peer certificate's subject, as an RFC 2253 name from
         * X500Principal.getName(), with one fixed string. The hostName argument is ignored. Any
         * exception, such as an unverified peer or a principal of another type, leaves false and
         * rejects the connection.
         */
        @Override
        public boolean verify(String hostName, SSLSession session) {
            boolean state = false;
            try {

                X500Principal hostID = (X500Principal) session.getPeerPrincipal();
                String hostname = hostID.getName();


                // The whole subject must match exactly, including attribute order and case. If the
                // server certificate's subject changes at all, every backend call fails and
                // returns the fallback error object.
                state = hostname.equals("1.2.840.113549.1.9.1=#1610646576406d61696c2e6578616d706c65,CN=203.0.113.10,O=Internet Widgits Pty Ltd,ST=Some-State,C=RU");

            } catch (Exception e) {
            }

            return state;
        }
    }

}
