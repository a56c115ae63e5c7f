/*
 * Sends the app's server API calls and turns each JSON reply into a typed ServiceResult, or null
 * on any failure. Most public methods build a string map of form fields, look up the endpoint URL
 * in ZangiWrapper by an ApiMethod ordinal, and hand both to requestResponse. When its flag is
 * false, the fields are form-posted directly over HttpURLConnection. When it is true, the map goes
 * as JSON through the engine and the calling thread blocks until RequestCallback answers. Pending
 * engine requests live in the shared pendingRequests map, keyed by request id. The contact import,
 * add and update calls instead post a raw JSON body through getResponse.
 */
package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.api.ApiMethod;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiContactsSet;
import com.zalrebex.zangi.core.model.http.CallBackCallOutPriceName;
import com.zalrebex.zangi.core.model.http.ListItem;
import com.zalrebex.zangi.core.model.http.LoginResultItem;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.StickerListItem;
import com.zalrebex.zangi.core.model.http.StickersServiceResultItem;
import com.zalrebex.zangi.core.model.http.UserProfileObject;
import com.zalrebex.zangi.core.model.http.ZangiRoamingNumber;
import com.zalrebex.zangi.core.model.http.ZangiUserBalance;
import com.zalrebex.zangi.core.services.SyncService;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.zalrebex.zangi.core.wrapper.StatusListener;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ZangiHttpService implements SyncService {

    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference to a
     * half-built instance to another thread.
     */
    private static volatile ZangiHttpService instance;
    private static final String TAG = ZangiHttpService.class.getCanonicalName();

    /**
     * Registers the reply listener with ZangiWrapper. Replies to engine-routed requests reach
     * pendingRequests only once this has run, which getInstance ensures on first use.
     */
    protected ZangiHttpService() {
        ZangiWrapper.setRequestCallBack(new RequestCallback());
    }

    /**
     * Lazily creates the single instance. The unlocked read serves the common case, and the second
     * read inside the lock stops two racing threads from each constructing one.
     */
    public static ZangiHttpService getInstance() {
        ZangiHttpService result = instance;
        if (result == null) {
            synchronized (ZangiHttpService.class) {
                result = instance;
                if (result == null) {
                    instance = result = new ZangiHttpService();
                }
            }
        }
        return result;
    }

    /**
     * Form-posts the fields and returns the raw reply bytes. It is synchronized on the instance,
     * like postBody, so all direct HTTP calls through the singleton run one at a time and a slow
     * server delays the others.
     */
    protected synchronized byte[] postForm(String url, Map<String, String> parameters) throws IOException {

        StringBuffer parameter = new StringBuffer();
        Set<Map.Entry<String, String>> set = parameters.entrySet();
        // Each pair is written as key=encodedValue followed by "&", including after the last pair.
        // For example, {to=123, message=hi there} becomes "to=123&message=hi+there&" (in HashMap
        // order). Keys are not encoded. A null value makes the encoder throw, and requestResponse
        // then returns null.
        for (Map.Entry<String, String> m : set) {
            parameter.append((String) m.getKey());
            parameter.append("=");
            parameter.append(URLEncoder.encode((String) m.getValue()));
            parameter.append("&");
        }

        // Content-Length must count bytes, not characters, so it is taken from the UTF-8 array. A
        // value such as "é" is first percent-encoded, so it adds six bytes here. An empty map
        // gives an empty body of length 0.
        byte[] data = parameter.toString().getBytes("UTF-8");
        int postDataLength = data.length;

        URL valUrl = new URL(url);
        HttpURLConnection con = (HttpURLConnection) valUrl.openConnection();
        // Both the connect and read waits are capped at 20000 ms. A stalled server surfaces as an
        // IOException rather than holding the lock indefinitely.
        con.setConnectTimeout(20000);
        con.setReadTimeout(20000);
        // Redirects are not followed, so the reply read below is whatever the first URL returns.
        con.setInstanceFollowRedirects(false);
        con.setRequestMethod("POST");
        // The number and token headers are read on every call, so credentials saved after login
        // apply to the next request without rebuilding the service.
        con.setRequestProperty("x-access-number", PhoneNumbers.getDisplayName());
        con.setRequestProperty("x-access-token", ZangiEngine.getInstance().getConfigurationService().getString("x_access_token", ""));
        con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.15 (KHTML, like Gecko) Chrome/24.0.1295.0 Safari/537.15");
        con.setRequestProperty("Accept", "text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
        con.setRequestProperty("Accept-Charset", "utf-8");
        con.setRequestProperty("Content-Length", Integer.toString(postDataLength));
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        con.setUseCaches(false);
        con.setDoInput(true);
        con.setDoOutput(true);

        // The body is written before the response is requested. Asking for the input stream is
        // what sends the request and waits for the status.
        DataOutputStream wr = new DataOutputStream(con.getOutputStream());
        wr.write(data);

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];

        int n;
        // Reads the reply in 16384-byte chunks until end of stream. For a status of 400 or above,
        // getInputStream throws an IOException, which the callers log and turn into a null result.
        while ((n = con.getInputStream().read(buffer, 0, buffer.length)) != -1) {
            output.write(buffer, 0, n);
        }
        output.flush();
        return output.toByteArray();
    }

    /**
     * Same flow as postForm, but it sends a ready-made string body instead of encoded fields. It
     * sets no explicit timeouts or content type, so the connection's defaults apply.
     */
    protected synchronized byte[] postBody(String url, String body) throws IOException {
        // Content-Length comes from the UTF-8 byte count, so JSON with non-ASCII names is sized
        // correctly.
        byte[] postData = body.getBytes("UTF-8");
        int postDataLength = postData.length;
        URL valUrl = new URL(url);
        HttpURLConnection con = (HttpURLConnection) valUrl.openConnection();
        con.setDoOutput(true);
        con.setInstanceFollowRedirects(false);
        con.setRequestMethod("POST");
        con.setRequestProperty("x-access-number", PhoneNumbers.getDisplayName());
        con.setRequestProperty("x-access-token", ZangiEngine.getInstance().getConfigurationService().getString("x_access_token", ""));
        con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.15 (KHTML, like Gecko) Chrome/24.0.1295.0 Safari/537.15");
        con.setRequestProperty("Accept", "text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
        con.setRequestProperty("Accept-Charset", "utf-8");
        con.setRequestProperty("Content-Length", Integer.toString(postDataLength));
        con.setUseCaches(false);
        DataOutputStream wr = new DataOutputStream(con.getOutputStream());
        wr.write(postData);

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];

        int n;
        while ((n = con.getInputStream().read(buffer, 0, buffer.length)) != -1) {
            output.write(buffer, 0, n);
        }
        output.flush();
        return output.toByteArray();
    }

    /**
     * Posts a JSON body directly and parses the reply. The typ argument decides the result type,
     * and the cast to T is unchecked, so it must match the type the caller assigns to. Any
     * failure, from network to parsing, is logged and yields null rather than an exception.
     */
    protected <T> T getResponse(String url, String request, TypeReference typ) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            // Reply fields with no matching property are skipped, so the server can add fields
            // without breaking parsing.
            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            Logger.debug(TAG, "!!!!!getResponse HTTP start URL=" + url);

            byte[] buf = postBody(url, request);
            Logger.debug(TAG, "!!!!!getResponse HTTP end, length=" + buf.length);

            return (T) mapper.readValue(buf, typ);
        } catch (Exception e) {
            // Some exceptions carry no message, so fixed text is logged in its place to keep the
            // log line non-null.
            String message = e.getMessage() == null ? "NullPointerException" : e.getMessage();
            Logger.error(TAG, message);
            Logger.logException(TAG, message, e);
            return null;
        }
    }

    // With wait set the request goes through the engine and blocks until its callback answers;
    // otherwise the form is posted directly over HTTP.
    protected <T> T requestResponse(String url, Map<String, String> request, TypeReference typ, boolean wait) {
        // The flag that callers name isAsync lands here as wait. True selects the blocking engine
        // route and false the direct form post.
        if (wait) {
            // The id is the current time in milliseconds as decimal text. It keys both the pending
            // entry and the reply that RequestCallback matches on.
            String requestId = String.valueOf(System.currentTimeMillis());
            try {
                // Without an engine connection, the request is never sent and null is returned at
                // once.
                if (ZangiEngine.getInstance().getConnectionService().isConnected()) {
                    PendingResponse response = new PendingResponse();
                    ObjectMapper mapper = new ObjectMapper();
                    // The field map is sent as a JSON object, for example {"number":"123"},
                    // instead of form encoding.
                    String req = mapper.writeValueAsString(request);
                    // The entry is registered before the request goes out, so a reply that arrives
                    // quickly still finds its slot.
                    pendingRequests.put(requestId, response);
                    Logger.debug(TAG, "!!!!!getResponse RTMP start URL=" + url);
                    ZangiWrapper.httpRequest(requestId, url, req);
                    // Waits at most 20000 ms. The result is read from the field afterwards,
                    // whether the wait ended by notification or by timeout. A reply delivered
                    // before the wait began is therefore still picked up once the timeout passes.
                    synchronized (response) {
                        response.wait(20000L);
                    }
                    Logger.debug(TAG, "!!!!!getResponse RTMP end");
                    // This mapper keeps Jackson's default of failing on unknown properties, so a
                    // reply with extra fields throws here, is logged, and gives null.
                    mapper = new ObjectMapper();
                    // A null field means no reply arrived in time.
                    if (response.response == null)
                        return null;

                    return (T) mapper.readValue(response.response, typ);
                } else {
                    Logger.debug(TAG, "!!!!!HTTP SERVICE  httpRequest engine is NOT CONNECTED skipping");
                }
            } catch (Exception e) {
                String message = e.getMessage() == null ? "NullPointerException" : e.getMessage();
                Logger.error(TAG, message);
                Logger.logException(TAG, message, e);
            } finally {
                // Always drops the entry, so a reply arriving after the timeout finds no slot in
                // RequestCallback and is discarded.
                pendingRequests.remove(requestId);
            }
            return null;
        }

        // Direct route: form-post over HTTP, then parse while ignoring unknown fields, with any
        // failure turned into null.
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            Logger.debug(TAG, "!!!!!getResponse HTTP start URL=" + url);

            byte[] buf = postForm(url, request);
            Logger.debug(TAG, "!!!!!getResponse HTTP end, length=" + buf.length);

            return (T) mapper.readValue(buf, typ);
        } catch (Exception e) {
            String message = e.getMessage() == null ? "NullPointerException" : e.getMessage();
            Logger.error(TAG, message);
            Logger.logException(TAG, message, e);
            return null;
        }
    }

    // ----------- authentication services

    public ServiceResult<LoginResultItem> registerUser(String userNumber, String password, String version) {
        // Always uses the direct form post, since it passes false.
        Map<String, String> request = new HashMap<>();
        request.put("password", password);
        request.put("version", version);
        request.put("username", userNumber);
        request.put("android", "1");
        String url = ZangiWrapper.getUrlByType(ApiMethod.REGISTER_USER.ordinal());
        return (ServiceResult<LoginResultItem>) requestResponse(url, request, new TypeReference<ServiceResult<LoginResultItem>>() {
        }, false);
    }

    /**
     * The server answers with an integer body, which is converted to a Boolean result with the
     * same message and status.
     */
    public ServiceResult<Boolean> setBlockedContacts(List<String> contactList, String action, boolean isAsync) throws IOException {

        Map<String, String> request = new HashMap<String, String>();
        ObjectMapper mapper = new ObjectMapper();
        String jsonContacts = mapper.writeValueAsString(contactList);
        request.put("contacts", jsonContacts);
        request.put("action", action);
        String url = ZangiWrapper.getUrlByType(ApiMethod.BLOCK_CONTACTS.ordinal());
        // The flag is forwarded as requestResponse's wait argument, as in the other methods that
        // take it.
        ServiceResult<Integer> result = requestResponse(url, request, new TypeReference<ServiceResult<Integer>>() {
        }, isAsync);
        ServiceResult<Boolean> response = null;
        // Null from the transport, meaning failure or timeout, stays null instead of becoming an
        // empty result.
        if (result != null) {
            response = new ServiceResult<Boolean>();
            response.setMessage(result.getMessage());
            response.setStatus(result.getStatus());
            if (result.getBody() != null) {
                // Only a body of 1 maps to true. For example, 0 or 2 gives false, and a missing
                // body leaves the Boolean null.
                response.setBody(result.getBody() == 1);
            }
        }
        return response;
    }

    /**
     * Sends the reseller under the key "reseller". The mapper built here is not used for the
     * request.
     */
    public ServiceResult<String> addReseller(String reseller, boolean isAsync) throws IOException {
        Map<String, String> request = new HashMap<String, String>();
        ObjectMapper mapper = new ObjectMapper();
        request.put("reseller", reseller);
        String url = ZangiWrapper.getUrlByType(ApiMethod.ADD_RESSELLER.ordinal());
        return (ServiceResult<String>) requestResponse(url, request, new TypeReference<ServiceResult<String>>() {
        }, isAsync);
    }

    /**
     * Sends the card text as the single field "card".
     */
    public ServiceResult<Boolean> chargeCard(String card, boolean isAsync) throws IOException {
        Map<String, String> request = new HashMap<String, String>();
        ObjectMapper mapper = new ObjectMapper();
        request.put("card", card);
        String url = ZangiWrapper.getUrlByType(ApiMethod.CHARGING_CARD.ordinal());
        return (ServiceResult<Boolean>) requestResponse(url, request, new TypeReference<ServiceResult<Boolean>>() {
        }, isAsync);
    }

    /**
     * Uses the same endpoint and field layout as setBlockedContacts but reads the reply as a list
     * of strings. The contact list travels as a JSON array string inside a form field.
     */
    public ServiceResult<List<String>> getBlockedContacts(List<String> contactList, String action, boolean isAsync) throws IOException {
        Map<String, String> request = new HashMap<String, String>();
        ObjectMapper mapper = new ObjectMapper();
        String jsonContacts = mapper.writeValueAsString(contactList);
        request.put("contacts", jsonContacts);
        request.put("action", action);
        String url = ZangiWrapper.getUrlByType(ApiMethod.BLOCK_CONTACTS.ordinal());
        return (ServiceResult<List<String>>) requestResponse(url, request, new TypeReference<ServiceResult<List<String>>>() {
        }, isAsync);
    }

    /**
     * Sends one number under "number" and parses the reply into CallBackCallOutPriceName.
     */
    public ServiceResult<CallBackCallOutPriceName> getCallPrice(String number, boolean isAsync) throws IOException {
        Map<String, String> request = new HashMap<String, String>();
        ObjectMapper mapper = new ObjectMapper();
        request.put("number", number);
        String url = ZangiWrapper.getUrlByType(ApiMethod.GET_CALL_PRICE.ordinal());
        return (ServiceResult<CallBackCallOutPriceName>) requestResponse(url, request, new TypeReference<ServiceResult<CallBackCallOutPriceName>>() {
        }, isAsync);
    }

    /**
     * The sticker and Facebook ids go out under the short keys "stId" and "fbId".
     */
    public ServiceResult<Boolean> shareStickerOnFacebook(String username, String action, String stickerId, String facebookId, boolean isAsync) throws IOException {
        Map<String, String> request = new HashMap<String, String>();
        ObjectMapper mapper = new ObjectMapper();
        request.put("username", username);
        request.put("action", action);
        request.put("stId", stickerId);
        request.put("fbId", facebookId);
        String url = ZangiWrapper.getUrlByType(ApiMethod.FB_STSHARE.ordinal());
        return (ServiceResult<Boolean>) requestResponse(url, request, new TypeReference<ServiceResult<Boolean>>() {
        }, isAsync);
    }

    /**
     * The friend list and the user are each serialized to JSON text and carried as form fields, so
     * the server receives JSON nested inside form encoding.
     */
    public ServiceResult<Boolean> shareOnFacebook(List<ListItem> friendsList, ListItem user, String promotionId, boolean isAsync) throws IOException {
        Map<String, String> request = new HashMap<String, String>();
        ObjectMapper mapper = new ObjectMapper();
        request.put("friends", mapper.writeValueAsString(friendsList));
        request.put("user", mapper.writeValueAsString(user));
        request.put("promotionId", promotionId);
        String url = ZangiWrapper.getUrlByType(ApiMethod.FB_SHARE.ordinal());
        return (ServiceResult<Boolean>) requestResponse(url, request, new TypeReference<ServiceResult<Boolean>>() {
        }, isAsync);
    }

    /**
     * Sends the number under "number". The Boolean body carries the answer.
     */
    public ServiceResult<Boolean> isUserRegistered(String number, boolean isAsync) {
        Map<String, String> request = new HashMap<String, String>();
        request.put("number", number);
        String url = ZangiWrapper.getUrlByType(ApiMethod.IS_USER_REGISTERED.ordinal());
        return (ServiceResult<Boolean>) requestResponse(url, request, new TypeReference<ServiceResult<Boolean>>() {
        }, isAsync);
    }

    /**
     * The numbers go as a JSON array under "contacts". The "list" field is the JSON form of the
     * integer 1, which is the text "1".
     */
    public ServiceResult<List<String>> checkNumbers(List<String> numbers, boolean isAsync) {
        Map<String, String> request = new HashMap<String, String>();
        ObjectMapper mapper = new ObjectMapper();
        try {
            request.put("contacts", mapper.writeValueAsString(numbers));
            request.put("list", mapper.writeValueAsString(1));
        } catch (JsonProcessingException e) {
            ThrowableExtension.printStackTrace(e);
        }
        String url = ZangiWrapper.getUrlByType(ApiMethod.CHECK_NUMBERS.ordinal());
        return (ServiceResult<List<String>>) requestResponse(url, request, new TypeReference<ServiceResult<List<String>>>() {
        }, isAsync);
    }

    /**
     * Only some of the arguments become fields. The region code and old username are not sent.
     */
    public ServiceResult<String> setVerify(String phone, String password, String verifyCode, String regionCode, String device_token, String device_name, String platform_version, String app_version, String engine_version, String language, String platform, String oldUsername, String pushToken, String countryCode, boolean dev, boolean isAsync) {
        Map<String, String> request = new HashMap<String, String>();
        request.put("username", phone);
        // An empty password is left out of the request entirely. A null password throws here,
        // before any request is made.
        if (password.length() != 0)
            request.put("password", password);
        request.put("verifyCode", verifyCode);
        request.put("device_token", device_token);
        request.put("device_name", device_name);
        request.put("platform_version", platform_version);
        request.put("app_version", app_version);
        request.put("engine_version", engine_version);
        request.put("language", language);
        request.put("platform", platform);
        request.put("pushToken", pushToken);
        request.put("countryCode", countryCode);
        // The dev flag is sent as the text "1" or "0".
        if (dev) {
            request.put("dev", "1");
        } else {
            request.put("dev", "0");
        }
        String url = ZangiWrapper.getUrlByType(ApiMethod.SET_VERIFY.ordinal());
        return (ServiceResult<String>) requestResponse(url, request, new TypeReference<ServiceResult<String>>() {
        }, isAsync);
    }

    /**
     * The code is sent under the lowercase key "verifycode". As in setVerify, an empty password is
     * omitted.
     */
    public ServiceResult<String> setVerifyCall(String username, String password, String verifyCode, String oldUsername, boolean isAsync) {
        Map<String, String> request = new HashMap<String, String>();
        request.put("username", username);
        // A null password throws NullPointerException here, before anything is sent.
        if (password.length() != 0)
            request.put("password", password);
        request.put("verifycode", verifyCode);
        String url = ZangiWrapper.getUrlByType(ApiMethod.SET_VERIFY_CALL.ordinal());
        return (ServiceResult<String>) requestResponse(url, request, new TypeReference<ServiceResult<String>>() {
        }, isAsync);
    }

    // ----------- webServer

    public ServiceResult<List<Integer>> getMyStickers(boolean isAsync) {
        // An empty field map posts an empty body on the direct route, or "{}" on the engine route.
        HashMap<String, String> request = new HashMap<String, String>();
        String url = ZangiWrapper.getUrlByType(ApiMethod.GET_MY_STICKERS.ordinal());
        return (ServiceResult<List<Integer>>) requestResponse(url, request, new TypeReference<ServiceResult<List<Integer>>>() {
        }, isAsync);
    }

    // Stikers services
    public ServiceResult<StickersServiceResultItem> getPackageByCountryVirus(String tab, String os, String language, String country, boolean isAsync) {
        // Sends four filter fields, including tab, to the package-by-country endpoint.
        Map<String, String> request = new HashMap<String, String>();
        request.put("language", language);
        request.put("country", country);
        request.put("tab", tab);
        request.put("os", os);
        String url = ZangiWrapper.getUrlByType(ApiMethod.PACKAGE_BY_COUNTRY_VIRUS.ordinal());
        return (ServiceResult<StickersServiceResultItem>) requestResponse(url, request, new TypeReference<ServiceResult<StickersServiceResultItem>>() {
        }, isAsync);
    }

    /**
     * Shares getPackageByCountryVirus's endpoint but sends no tab field.
     */
    public ServiceResult<StickersServiceResultItem> getPackageByCountry(String language, String country, String os, boolean isAsync) {
        Map<String, String> request = new HashMap<String, String>();
        request.put("language", language);
        request.put("country", country);
        request.put("os", os);
        String url = ZangiWrapper.getUrlByType(ApiMethod.PACKAGE_BY_COUNTRY_VIRUS.ordinal());
        return (ServiceResult<StickersServiceResultItem>) requestResponse(url, request, new TypeReference<ServiceResult<StickersServiceResultItem>>() {
        }, isAsync);
    }

    /**
     * No fields are sent. The reply body is a list of strings.
     */
    public ServiceResult<List<String>> getStickersCountries(boolean isAsync) {
        HashMap<String, String> request = new HashMap<String, String>();
        String url = ZangiWrapper.getUrlByType(ApiMethod.GET_STICKERS_COUNTRY.ordinal());
        return (ServiceResult<List<String>>) requestResponse(url, request, new TypeReference<ServiceResult<List<String>>>() {
        }, isAsync);
    }

    /**
     * The flag comes before os here, unlike the other sticker calls, so callers must keep that
     * argument order.
     */
    public ServiceResult<StickerListItem> getStickerPackage(String stickerPackageId, String language, boolean isAsync, String os) {
        Map<String, String> request = new HashMap<String, String>();
        request.put("stickerPackageId", stickerPackageId);
        request.put("language", language);
        request.put("os", os);
        String url = ZangiWrapper.getUrlByType(ApiMethod.GET_PACKAGE.ordinal());
        return (ServiceResult<StickerListItem>) requestResponse(url, request, new TypeReference<ServiceResult<StickerListItem>>() {
        }, isAsync);
    }

    /**
     * The tag argument is sent under the key "bucketId".
     */
    public ServiceResult<Boolean> checkAndroidPayments(String tag, boolean isAsync) {
        Map<String, String> request = new HashMap<String, String>();
        request.put("bucketId", tag);
        String url = ZangiWrapper.getUrlByType(ApiMethod.ANDROID_PAYMENTS.ordinal());
        return (ServiceResult<Boolean>) requestResponse(url, request, new TypeReference<ServiceResult<Boolean>>() {
        }, isAsync);
    }

    // sms services
    public ServiceResult<String> sendSms(String to, String message, boolean isAsync) {
        // The message text is percent-encoded on the direct route, so spaces and non-ASCII
        // characters survive form encoding.
        Map<String, String> request = new HashMap<String, String>();
        request.put("to", to);
        request.put("message", message);
        String url = ZangiWrapper.getUrlByType(ApiMethod.SEND_SMS.ordinal());
        return (ServiceResult<String>) requestResponse(url, request, new TypeReference<ServiceResult<String>>() {
        }, isAsync);
    }

    // profile services
    public ServiceResult<Boolean> editProfile(String fName, String lName, String imgXml, boolean isAsync) {
        // Sends the first name, last name and image text under "fName", "lName" and "img".
        Map<String, String> request = new HashMap<String, String>();
        request.put("fName", fName);
        request.put("lName", lName);
        request.put("img", imgXml);
        String url = ZangiWrapper.getUrlByType(ApiMethod.PROFILE_EDIT.ordinal());
        return (ServiceResult<Boolean>) requestResponse(url, request, new TypeReference<ServiceResult<Boolean>>() {
        }, isAsync);
    }

    /**
     * Looks up a profile by the username field and parses the body into UserProfileObject.
     */
    public ServiceResult<UserProfileObject> getUserProfile(String username, boolean isAsync) {
        Map<String, String> request = new HashMap<String, String>();
        request.put("username", username);
        String url = ZangiWrapper.getUrlByType(ApiMethod.PROFILE_GET.ordinal());
        return (ServiceResult<UserProfileObject>) requestResponse(url, request, new TypeReference<ServiceResult<UserProfileObject>>() {
        }, isAsync);
    }

    // rate user services
    public ServiceResult<Boolean> rateUser(boolean isAsync) {
        // No fields are sent. The reply carries a Boolean body.
        HashMap<String, String> request = new HashMap<String, String>();
        String url = ZangiWrapper.getUrlByType(ApiMethod.RATE_USER.ordinal());
        return (ServiceResult<Boolean>) requestResponse(url, request, new TypeReference<ServiceResult<Boolean>>() {
        }, isAsync);
    }
    /**
     * No fields are sent. The body is read as a plain string.
     */
    public ServiceResult<String> getUserMining(boolean isAsync) {
        HashMap<String, String> request = new HashMap<String, String>();
        String url = ZangiWrapper.getUrlByType(ApiMethod.GET_USER_MINING.ordinal());
        return (ServiceResult<String>) requestResponse(url, request, new TypeReference<ServiceResult<String>>() {
        }, isAsync);
    }
    // roaming
    public ServiceResult<String> deleteRoamingNumber(String country, boolean isAsync) {
        // Sends the country under "country" to the delete endpoint.
        Map<String, String> request = new HashMap<String, String>();
        request.put("country", country);
        String url = ZangiWrapper.getUrlByType(ApiMethod.DELETE_ROAMING_NUMBER_ISO.ordinal());
        return (ServiceResult<String>) requestResponse(url, request, new TypeReference<ServiceResult<String>>() {
        }, isAsync);
    }

    /**
     * The whole roaming number object is serialized to JSON text and sent as one form field.
     */
    public ServiceResult<String> editRoamingNumber(ZangiRoamingNumber number, boolean isAsync) throws IOException {
        Map<String, String> request = new HashMap<String, String>();
        ObjectMapper mapper = new ObjectMapper();
        String roamingNumber = mapper.writeValueAsString(number);
        request.put("roamingNumber", roamingNumber);
        String url = ZangiWrapper.getUrlByType(ApiMethod.EDIT_ROAMING_NUMBER_ISO.ordinal());
        return (ServiceResult<String>) requestResponse(url, request, new TypeReference<ServiceResult<String>>() {
        }, isAsync);
    }

    /**
     * The reply body is parsed into a Set, so entries the set treats as equal are kept only once.
     */
    public ServiceResult<Set<ZangiRoamingNumber>> getRoamingList(boolean isAsync) throws IOException {
        HashMap<String, String> request = new HashMap<String, String>();
        String url = ZangiWrapper.getUrlByType(ApiMethod.GET_ROAMING_LIST_ISO.ordinal());
        return (ServiceResult<Set<ZangiRoamingNumber>>) requestResponse(url, request, new TypeReference<ServiceResult<Set<ZangiRoamingNumber>>>() {
        }, isAsync);
    }

    /**
     * Sends only the country field to the activation endpoint.
     */
    public ServiceResult<String> setRoamingActive(String country, boolean isAsync) throws IOException {
        Map<String, String> request = new HashMap<String, String>();
        request.put("country", country);
        String url = ZangiWrapper.getUrlByType(ApiMethod.SET_ROAMING_ACTIVE_ISO.ordinal());
        return (ServiceResult<String>) requestResponse(url, request, new TypeReference<ServiceResult<String>>() {
        }, isAsync);
    }

    // contacts services
    public ServiceResult<ZangiContactsSet> importContacts(Collection<ZangiContact> contacts) throws IOException {
        // Unlike most calls, this posts the JSON array itself as the request body through
        // getResponse. There is no engine route and no flag.
        ObjectMapper mapper = new ObjectMapper();
        String jsonContacts = mapper.writeValueAsString(contacts);
        String url = ZangiWrapper.getUrlByType(ApiMethod.IMPORT_CONTACTS.ordinal());
        return (ServiceResult<ZangiContactsSet>) getResponse(url, jsonContacts, new TypeReference<ServiceResult<ZangiContactsSet>>() {
        });
    }

    /**
     * Same raw JSON body route as importContacts, but the reply is read as a contact list.
     */
    public ServiceResult<List<ZangiContact>> addContacts(Collection<ZangiContact> contacts) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        String jsonContacts = mapper.writeValueAsString(contacts);
        String url = ZangiWrapper.getUrlByType(ApiMethod.ADD_CONTACTS.ordinal());
        return (ServiceResult<List<ZangiContact>>) getResponse(url, jsonContacts, new TypeReference<ServiceResult<List<ZangiContact>>>() {
        });
    }

    /**
     * Ids are sent as a JSON array string, for example [3,7], in the "contacts" field.
     */
    public ServiceResult<Boolean> deleteContacts(Collection<Long> contactIds, boolean isAsync) throws IOException {
        Map<String, String> request = new HashMap<String, String>();
        ObjectMapper mapper = new ObjectMapper();
        String jsonContacts = mapper.writeValueAsString(contactIds);
        request.put("contacts", jsonContacts);
        String url = ZangiWrapper.getUrlByType(ApiMethod.DELETE_CONTACTS.ordinal());
        return (ServiceResult<Boolean>) requestResponse(url, request, new TypeReference<ServiceResult<Boolean>>() {
        }, isAsync);
    }

    /**
     * Raw JSON body over direct HTTP, like importContacts and addContacts.
     */
    public ServiceResult<List<ZangiContact>> updateContacts(Collection<ZangiContact> contacts) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        String jsonContacts = mapper.writeValueAsString(contacts);
        String url = ZangiWrapper.getUrlByType(ApiMethod.UPDATE_CONTACTS.ordinal());
        return (ServiceResult<List<ZangiContact>>) getResponse(url, jsonContacts, new TypeReference<ServiceResult<List<ZangiContact>>>() {
        });
    }

    public ServiceResult<ZangiContactsSet> getContactsDiff(long lastSyncTime, boolean isAsync) throws IOException {
        Map<String, String> request = new HashMap<String, String>();
        // The time goes out as decimal text. For example, 1500 becomes "1500".
        request.put(Constants.LAST_SYNC_TIME_KEY, String.valueOf(lastSyncTime));
        String url = ZangiWrapper.getUrlByType(ApiMethod.DIFF_CONTACTS.ordinal());
        return (ServiceResult<ZangiContactsSet>) requestResponse(url, request, new TypeReference<ServiceResult<ZangiContactsSet>>() {
        }, isAsync);
    }

    // favorite services
    public ServiceResult<String> addToFavorite(ZangiContact contact, boolean isAsync) throws IOException {
        // The single contact is serialized to JSON and carried in the "contact" field.
        Map<String, String> request = new HashMap<String, String>();
        ObjectMapper mapper = new ObjectMapper();
        String jsonContact = mapper.writeValueAsString(contact);
        request.put("contact", jsonContact);
        String url = ZangiWrapper.getUrlByType(ApiMethod.ADD_TO_FAVORITE.ordinal());
        return (ServiceResult<String>) requestResponse(url, request, new TypeReference<ServiceResult<String>>() {
        }, isAsync);
    }

    // payment services
    public ServiceResult<ZangiUserBalance> getUserBalance(boolean isAsync) {

        // The isAsync argument is ignored. The balance is always fetched by direct form post.
        HashMap<String, String> request = new HashMap<String, String>();
        String url = ZangiWrapper.getUrlByType(ApiMethod.GET_USER_BALANCE.ordinal());
        return (ServiceResult<ZangiUserBalance>) requestResponse(url, request, new TypeReference<ServiceResult<ZangiUserBalance>>() {
        }, false);
    }

    // verify services
    public ServiceResult<String> getVerify(String username, final String countryCode, String country, String regionCode, boolean isAsync) {
        // The country argument is not sent. Username, country code and region code are the only
        // fields.
        Map<String, String> request = new HashMap<String, String>();
        request.put("username", username);
        request.put("countryCode", countryCode);
        request.put("regionCode", regionCode);
        String url = ZangiWrapper.getUrlByType(ApiMethod.GET_VERIFY.ordinal());
        return (ServiceResult<String>) requestResponse(url, request, new TypeReference<ServiceResult<String>>() {
        }, isAsync);
    }

    public ServiceResult<String> getVerifyAudio(String username, String language, String country, String audio, boolean isAsync) {
        // Uses the same endpoint as getVerify. The country argument travels under the key
        // "countryCode".
        Map<String, String> request = new HashMap<String, String>();

        request.put("username", username);
        request.put("language", language);
        request.put("audio", audio);
        request.put("android", "1");
        request.put("countryCode", country);
        String url = ZangiWrapper.getUrlByType(ApiMethod.GET_VERIFY.ordinal());
        return (ServiceResult<String>) requestResponse(url, request, new TypeReference<ServiceResult<String>>() {
        }, isAsync);
    }

    // other
    public ServiceResult<String> requestCallback(String callee, boolean isAsync) throws IOException {
        // Sends the callee number as the only field.
        Map<String, String> request = new HashMap<String, String>();
        request.put("callee", callee);
        String url = ZangiWrapper.getUrlByType(ApiMethod.CALLBACK.ordinal());
        return (ServiceResult<String>) requestResponse(url, request, new TypeReference<ServiceResult<String>>() {
        }, isAsync);
    }

    /**
     * The reply body is parsed as a map of string keys to string values.
     */
    public ServiceResult<Map<String, String>> getSettings(String version, boolean isAsync) throws IOException {
        Map<String, String> request = new HashMap<String, String>();
        request.put("version", version);
        String url = ZangiWrapper.getUrlByType(ApiMethod.SETTINGS.ordinal());
        return (ServiceResult<Map<String, String>>) requestResponse(url, request, new TypeReference<ServiceResult<Map<String, String>>>() {
        }, isAsync);
    }

    /**
     * No fields are sent. The reply body is a string-to-string map.
     */
    public ServiceResult<Map<String, String>> getLocation(boolean isAsync) throws IOException {
        HashMap<String, String> request = new HashMap<String, String>();
        String url = ZangiWrapper.getUrlByType(ApiMethod.LOCATION.ordinal());
        return (ServiceResult<Map<String, String>>) requestResponse(url, request, new TypeReference<ServiceResult<Map<String, String>>>() {
        }, isAsync);
    }

    /**
     * Sends the text id and language and reads a string map back.
     */
    public ServiceResult<Map<String, String>> getFacebookText(String textId, String language, boolean isAsync) throws IOException {
        Map<String, String> request = new HashMap<String, String>();
        request.put("textId", textId);
        request.put("language", language);
        String url = ZangiWrapper.getUrlByType(ApiMethod.FB_TEXT.ordinal());
        return (ServiceResult<Map<String, String>>) requestResponse(url, request, new TypeReference<ServiceResult<Map<String, String>>>() {
        }, isAsync);
    }

    /**
     * Sends the scanned code with the credentials under "qrcode", "username" and "password".
     */
    public ServiceResult<String> qrCodeLogin(String code, String username, String password, boolean isAsync) throws IOException {
        Map<String, String> request = new HashMap<String, String>();
        request.put("qrcode", code);
        request.put("username", username);
        request.put("password", password);
        String url = ZangiWrapper.getUrlByType(ApiMethod.QR_CODE.ordinal());
        return (ServiceResult<String>) requestResponse(url, request, new TypeReference<ServiceResult<String>>() {
        }, isAsync);
    }

    @Override
    public boolean isActive() {
        return false;
    }


    /**
     * The voip token is always sent empty and the platform field is fixed. The call always uses
     * the direct form post.
     */
    public ServiceResult<String> registerPushNotification(String pushToken, String engineVersion, String platform_version, String appVersion) throws IOException {
        Logger.debug(TAG, "registerPushNotification");
        Map<String, String> request = new HashMap<String, String>();
        request.put("pushToken", pushToken);
        request.put("voipPushToken", "");
        request.put("engineVersion", engineVersion);
        request.put("appVersion", appVersion);
        request.put("platform_version", platform_version);
        request.put("platform", "2");
        String url = ZangiWrapper.getUrlByType(ApiMethod.REGISTER_PUSH_NOTIFICATION.ordinal());

        return (ServiceResult<String>) requestResponse(url, request, new TypeReference<ServiceResult<String>>() {
        }, false);
    }

    public ServiceResult<String> unregisterPushNotification(String deviceID, boolean isAsync) {
        Logger.debug(TAG, "unRegisterPushNotification");
        Map<String, String> request = new HashMap<String, String>();
        request.put("deviceID", deviceID);
        request.put("android", "true");
        return null;
    }

    /**
     * Always goes through the engine and blocks up to 20000 ms. It returns null at once when the
     * engine is not connected.
     */
    public ServiceResult<Boolean> setUserSettings(boolean join) throws IOException {
        Map<String, String> request = new HashMap<String, String>();
        request.put("join", join ? "1" : "0");
        String url = ZangiWrapper.getUrlByType(ApiMethod.SET_USER_SETTINGS.ordinal());
        return (ServiceResult<Boolean>) requestResponse(url, request, new TypeReference<ServiceResult<Boolean>>() {
        }, true);
    }

    public ServiceResult<Boolean> verifyAndroidPurchase(String packageName, String productId, String token, String amount, String currency) throws IOException {
        Map<String, String> request = new HashMap<String, String>();
        request.put("packageName", packageName);
        request.put("productId", productId);
        request.put("token", token);
        // Amount and currency are added only together. If either one is null, neither is sent.
        if (amount != null && currency != null) {
            request.put("amount", amount);
            request.put("currency", currency);
        }
        String url = ZangiWrapper.getUrlByType(ApiMethod.ANDROID_PURCHASES.ordinal());
        return (ServiceResult<Boolean>) requestResponse(url, request, new TypeReference<ServiceResult<Boolean>>() {
        }, false);
    }

    /**
     * No fields, direct form post. The Boolean body carries the answer.
     */
    public ServiceResult<Boolean> checkPurchasesLimit() throws IOException {
        HashMap<String, String> request = new HashMap<String, String>();
        String url = ZangiWrapper.getUrlByType(ApiMethod.CHECK_PURCHASES_LIMIT.ordinal());
        return (ServiceResult<Boolean>) requestResponse(url, request, new TypeReference<ServiceResult<Boolean>>() {
        }, false);
    }

    /**
     * No fields are sent. The body is read as a string over the direct route.
     */
    public ServiceResult<String> getStripeKey() {
        Logger.debug(TAG, "getStripeKey");
        HashMap<String, String> request = new HashMap<String, String>();
        String url = ZangiWrapper.getUrlByType(ApiMethod.STRIPE_KEY.ordinal());
        return (ServiceResult<String>) requestResponse(url, request, new TypeReference<ServiceResult<String>>() {
        }, false);
    }

    public ServiceResult<String> makeStripePayment(String paymentToken, long amount) {
        Logger.debug(TAG, "makeStripePayment");
        Map<String, String> request = new HashMap<String, String>();
        request.put("token", paymentToken);
        // The amount is sent as decimal text with no scaling. For example, 500 goes out as "500".
        request.put("amount", String.valueOf(amount));
        String url = ZangiWrapper.getUrlByType(ApiMethod.STRIPE_PAYMENT.ordinal());
        return (ServiceResult<String>) requestResponse(url, request, new TypeReference<ServiceResult<String>>() {
        }, false);
    }

    /**
     * The account number is sent under the key "user", always by direct form post.
     */
    public ServiceResult<String> deleteAccount(String accountNumber) {
        Logger.debug(TAG, "deleteAccount");
        Map<String, String> request = new HashMap<String, String>();
        request.put("user", accountNumber);
        String url = ZangiWrapper.getUrlByType(ApiMethod.DELETE_USER.ordinal());
        return (ServiceResult<String>) requestResponse(url, request, new TypeReference<ServiceResult<String>>() {
        }, false);
    }
    /**
     * The inviter value is sent as "code" and the invite value as "description".
     */
    public ServiceResult<String> addCreditAfterInvite(String amount,String currency,String inviter,String invite,boolean isAsync) {
        Logger.debug(TAG, "addCreditAfterInvite");
        Map<String, String> request = new HashMap<String, String>();
        request.put("amount", amount);
        request.put("currency", currency);
        request.put("code", inviter);
        request.put("description", invite);

        String url = ZangiWrapper.getUrlByType(ApiMethod.ADD_CREDIT.ordinal());
        return (ServiceResult<String>) requestResponse(url, request, new TypeReference<ServiceResult<String>>() {
        }, isAsync);
    }
    /**
     * Bucket, method and path are sent as three fields. The body is read as a string.
     */
    public ServiceResult<String> getSignedUrl(String bucket, String method, String path, boolean isAsync) {
        Map<String, String> request = new HashMap<String, String>();
        request.put("bucket", bucket);
        request.put("method", method);
        request.put("path", path);

        String url = ZangiWrapper.getUrlByType(ApiMethod.GET_SIGNED_URL.ordinal());
        return (ServiceResult<String>) requestResponse(url, request, new TypeReference<ServiceResult<String>>() {
        }, isAsync);
    }
    /**
     * Receives engine replies and hands each one to the thread waiting in requestResponse.
     */
    static class RequestCallback implements StatusListener {

        @Override
        public void onStatus(String requestId, String response) {
            // Removing the entry means each id is answered once. Unknown or expired ids are
            // ignored.
            PendingResponse r = pendingRequests.remove(requestId);
            if (r != null) {
                r.response = response;
                // notifyAll must hold the object's monitor, and the field is set first so the
                // waiter sees the reply when it wakes.
                synchronized (r) {
                    r.notifyAll();
                }
            }
        }
    }

    /**
     * Serves as both the lock the requester waits on and the slot for the raw JSON reply. The slot
     * stays null until a reply arrives.
     */
    static class PendingResponse {
        public String response = null;
    }

    /**
     * Shared by requesting threads and the callback thread, hence the synchronized wrapper.
     * Entries live only from just before the send until requestResponse's finally block.
     */
    static Map<String, PendingResponse> pendingRequests = Collections.synchronizedMap(new HashMap<String, PendingResponse>());

    /**
     * Reports network reachability, not the engine connection that requestResponse's waiting route
     * checks. This can be true while that route still skips requests.
     */
    @Override
    public boolean isConnected() {
        return ZangiEngine.getInstance().getNetworkService().isOnline(); // its requests go out while a network is up
    }
}
