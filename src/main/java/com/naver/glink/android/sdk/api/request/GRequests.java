/*
 * Builds the SDK's cafe API requests for articles, members, menus, search, media lists, statistics
 * and photo upload. Most public factories start from defaultParameters(), add their own fields and
 * pass through get, post, put or delete. Those four all reach request(), which targets the API
 * host's "/plug" path with a 10000 ms timeout. Two factories bypass it: connectionsRequest uses
 * commentBuilder with only a serviceId parameter, and attachImageRequest posts multipart parts to
 * the attach-upload host and parses XML. Factories only build requests for callers to run;
 * executeStaticsRequest is the one method that also starts one.
 */
package com.naver.glink.android.sdk.api.request;

import android.app.Activity;
import android.text.TextUtils;

import com.android.volley.Request.Method;
import com.naver.glink.android.sdk.a.FileUtils;
import com.naver.glink.android.sdk.api.CacheRequests;
import com.naver.glink.android.sdk.api.GResponses;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.response.AllMediaResponse;
import com.naver.glink.android.sdk.SdkCore;
import com.naver.glink.android.sdk.ui.write.model.WritingArticle;
import com.navercorp.volleyextensions.volleyer.http.ContentType;
import com.navercorp.volleyextensions.volleyer.multipart.AbstractPart;
import com.navercorp.volleyextensions.volleyer.multipart.StringPart;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GRequests {

    /**
     * Shared by photosRequest and videosRequest, which differ only in path. Exactly -1 for either
     * cursor leaves that key out. For example, (20, -1, -1) sends only count=20 beside the
     * defaults, while (20, 57, 3) also sends lastArticleId=57 and lastAttachId=3.
     */
    private static Request<AllMediaResponse> allMediaRequest(String path, int count, int lastArticleId, int lastAttachId) {
        Map<String, String> parameters = defaultParameters();
        parameters.put("count", String.valueOf(count));
        if (lastArticleId != -1) {
            parameters.put("lastArticleId", String.valueOf(lastArticleId));
        }
        if (lastAttachId != -1) {
            parameters.put("lastAttachId", String.valueOf(lastAttachId));
        }
        return get(path, parameters, AllMediaResponse.class);
    }

    /**
     * The id goes into the path, and only the default parameters are sent.
     */
    public static Request<GResponses.ArticleResponse> articleRequest(int articleId) {
        String path = "/articles/" + articleId;
        return get(path, defaultParameters(), GResponses.ArticleResponse.class);
    }

    /**
     * A menuId of 0 omits the menu key. lastArticleId is sent only when it is 0 or more, so any
     * negative value leaves it out, unlike allMediaRequest, which checks for exactly -1. count is
     * always sent.
     */
    public static Request<Responses.ArticlesResponse> articlesRequest(int menuId, int lastArticleId,
                                                                      int count) {
        Map<String, String> parameters = defaultParameters();
        if (menuId != 0) {
            parameters.put("menuId", String.valueOf(menuId));
        }
        if (lastArticleId > -1) {
            parameters.put("lastArticleId", String.valueOf(lastArticleId));
        }
        parameters.put("count", String.valueOf(count));
        return get("/articles", parameters, Responses.ArticlesResponse.class);
    }

    public static Request<GResponses.AttachImageResponse> attachImageRequest(
            Responses.AttachAuthResponse auth, File file) {
        String key = auth.key;
        // auth.index is read and then incremented on the caller's AttachAuthResponse. Successive
        // uploads with the same auth object therefore get distinct paths: an index of 2 gives
        // ".../simpleUpload/2" and leaves 3 for the next file.
        String path = "/" + key + "/simpleUpload/" + auth.index++ + "?extractAnimatedCnt=true";

        List<AbstractPart> parts = new ArrayList<>();
        parts.add(new StringPart("serviceName", "plug"));
        // The part's content type is worked out from the file by FileUtils.getContentType.
        parts.add(new RenameFilePart("image", file,
                ContentType.createContentType(FileUtils.getContentType(file))));

        // Uses the attach-upload host, not the "/plug" base URL that request() builds, and POST
        // with the file sent as multipart parts.
        Builders.Builder gBuilder = Builders.commonBuilder(
                Method.POST, SdkCore.getInstance().hosts.attachUpload, path, null, parts,
                GResponses.AttachImageResponse.class);
        // The response is parsed as XML, and the timeout is DEFAULT_ATTACHMENT_TIMEOUT_MS, 60000
        // ms, instead of the usual 10000 ms.
        XmlNetworkResponseParser parser = new XmlNetworkResponseParser();
        return new Request<>(gBuilder, VideoUploadRequests.DEFAULT_ATTACHMENT_TIMEOUT_MS, parser);
    }

    public static Request<Responses.CafeResponse> cafeRequest(String cafeLangCode) {
        Map<String, String> parameters = defaultParameters();
        // defaultParameters() may have added channelId, and removing it keeps the cafe request
        // free of any channel. cafeLangCode is added only when it is neither null nor empty.
        parameters.remove("channelId");
        if (!TextUtils.isEmpty(cafeLangCode)) {
            parameters.put("cafeLangCode", cafeLangCode);
        }
        return get("/cafe", parameters, Responses.CafeResponse.class);
    }

    public static Request<GResponses.ConnectionsResponse> connectionsRequest() {
        // Starts from a fresh map holding only serviceId, without the cafe defaults. The path sits
        // directly under the API host, with no "/plug".
        Map<String, String> parameters = new HashMap<>();
        parameters.put("serviceId", "plug");

        String host = SdkCore.getInstance().hosts.api;
        String path = "/gpop/v1/connections.json";

        Builders.Builder gBuilder = Builders.commentBuilder(
                Method.GET, host, path, parameters, null,
                GResponses.ConnectionsResponse.class);
        return new Request<>(gBuilder, 10000);
    }

    /**
     * Returns a new HashMap on each call, so callers may add, overwrite or remove keys without
     * affecting other requests. channelId is left out while CacheRequests reports -1. Time zone
     * and language are read from RequestHelper each time this runs.
     */
    static Map<String, String> defaultParameters() {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("cafeId", String.valueOf(SdkCore.getInstance().cafe.id));
        if (CacheRequests.getChannelId() != -1) {
            parameters.put("channelId", String.valueOf(CacheRequests.getChannelId()));
        }
        parameters.put("timeZoneId", RequestHelper.getTimeZoneId());
        parameters.put("langCode", RequestHelper.getSystemLangCode());
        return parameters;
    }

    private static <T extends Response> Request<T> delete(String path, Map<String, String> params,
                                                         Class<T> responseClass) {
        return request(Method.DELETE, path, params, responseClass);
    }

    public static Request<Responses.SuccessResponse> deleteArticleRequest(int articleId) {
        String path = "/articles/" + articleId;
        return delete(path, defaultParameters(), Responses.SuccessResponse.class);
    }


    /**
     * Builds the statistics request for the given type and starts it at once against the activity.
     * The method returns nothing, so the caller cannot observe the outcome here.
     */
    public static void executeStaticsRequest(Activity activity, String type) {
        Request<Responses.SuccessResponse> request = statisticsRequest(type);
        request.execute(activity, 0, null);
    }

    public static Request<Responses.SuccessResponse> gameStatisticsRequest(Map<String, String> configMap) {
        Map<String, String> parameters = defaultParameters();
        // configMap is merged after the defaults, so any key it shares with them wins. For
        // example, a configMap holding langCode replaces the system language code.
        parameters.putAll(configMap);
        return post("/statistics/game", parameters, Responses.SuccessResponse.class);
    }

    private static <T extends Response> Request<T> get(String path, Map<String, String> params,
                                                      Class<T> responseClass) {
        return request(Method.GET, path, params, responseClass);
    }

    public static Request<Responses.SuccessResponse> glinkUsersRequest(String gameUserId) {
        Map<String, String> parameters = defaultParameters();
        parameters.put("gameUserId", gameUserId);
        Request<Responses.SuccessResponse> request = post("/glinkUsers", parameters, Responses.SuccessResponse.class);
        // The login-error retry flag is switched off here. No other factory in this class calls
        // setRetryLoginError.
        request.setRetryLoginError(false);
        return request;
    }

    public static Request<Responses.HomeResponse> homeRequest() {
        return get("/home", defaultParameters(), Responses.HomeResponse.class);
    }

    public static Request<Responses.SuccessResponse> logoutRequest() {
        return get("/logout", defaultParameters(), Responses.SuccessResponse.class);
    }

    public static Request<Responses.MemberArticlesResponse> memberArticleRequest(String articleType, String cursor, String cursorKey,String memberId) {
        Map<String, String> parameters = defaultParameters();
        parameters.put("articleType", articleType);
        // cursor is a string, and the text "-1" means no cursor, so the key is omitted. Any other
        // value is sent under whatever name cursorKey gives. The page size is fixed at 10.
        if (!String.valueOf(-1).equals(cursor)) {
            parameters.put(cursorKey, cursor);
        }
        parameters.put("count", String.valueOf(10));

        String path = "/members/" + memberId + "/articles";
        return get(path, parameters, Responses.MemberArticlesResponse.class);
    }

    public static Request<Responses.MemberResponse> memberRequest() {
        return get("/member/", defaultParameters(), Responses.MemberResponse.class);
    }

	public static Request<Response> membersRequest(String memberId, String nickname, String
            profile_image_url, String profile_image_status) {
        Map<String, String> parameters = defaultParameters();
        // nickname and profileImageStatus are always put, even when null. profileImageUrl is put
        // only when it is non-null.
        parameters.put("nickname", nickname);
        parameters.put("profileImageStatus", profile_image_status);
        if (profile_image_url != null)
            parameters.put("profileImageUrl", profile_image_url);
        String path = "/members/" + memberId;
        return put(path, parameters, Response.class);
    }

    public static Request<Responses.MenusResponse> menusRequest(boolean showSearchMenu) {
        Map<String, String> parameters = defaultParameters();
        // Sent as the text "true" or "false".
        parameters.put("search", String.valueOf(showSearchMenu));

        return get("/menus", parameters, Responses.MenusResponse.class);
    }

    public static Request<Responses.WriteArticleResponse> modifyArticleRequest(int articleId) {
        Map<String, String> parameters = defaultParameters();
        // The id travels as a query parameter here, while articleRequest puts it in the path.
        parameters.put("articleId", String.valueOf(articleId));
        return get("/modify/article", parameters, Responses.WriteArticleResponse.class);
    }

    public static Request<Responses.AvailableResponse> nicknameAvailableRequest(String nickname) {
        Map<String, String> parameters = defaultParameters();
        parameters.put("nickname", nickname);
        return get("/nicknameAvailable", parameters, Responses.AvailableResponse.class);
    }

    public static Request<Responses.MemberResponse> otherMemberRequest(String memberId) {
        Map<String, String> parameters = defaultParameters();
        String path = "/members/" + memberId;
        return get(path, parameters, Responses.MemberResponse.class);
    }

    /**
     * The returned AttachAuthResponse supplies the key and index that attachImageRequest builds
     * its upload path from.
     */
    public static Request<Responses.AttachAuthResponse> photoKeyRequest() {
        return get("/uploader/photo/key", defaultParameters(),
                Responses.AttachAuthResponse.class);
    }

    public static Request<AllMediaResponse> photosRequest(int count, int lastArticleId, int lastAttachId) {
        return allMediaRequest("/photos", count, lastArticleId, lastAttachId);
    }

    public static Request<Responses.PlayUrlResponse> playUrlRequest(String videoId) {
        Map<String, String> parameters = defaultParameters();
        parameters.put("videoId", videoId);
        return get("/playurl/video", parameters, Responses.PlayUrlResponse.class);
    }

    private static <T extends Response> Request<T> post(String path, Map<String, String> params,
                                                       Class<T> responseClass) {
        return request(Method.POST, path, params, responseClass);
    }

    private static <T extends Response> Request<T> put(String path, Map<String, String> params, Class<T> responseClass) {
        return request(Method.PUT, path, params, responseClass);
    }

    public static Request<Responses.SuccessResponse> reportArticleRequest(int articleId) {
        Map<String, String> parameters = defaultParameters();
        String path = "/report/articles/" + articleId;
        return post(path, parameters, Responses.SuccessResponse.class);
    }

    /**
     * All share the "/plug" path under the API host and a 10000 ms timeout.
     */
    private static <T extends Response> Request<T> request(int method, String path,
                                                           Map<String, String> params,
                                                           Class<T> responseClass) {
        // The API host is read on every call, so later changes to SdkCore's hosts affect only
        // requests built after them.
        String baseUrl = SdkCore.getInstance().hosts.api + "/plug";
        Builders.Builder gBuilder = Builders.gBuilder(method, baseUrl, path, params, null, responseClass);
        return new Request<>(gBuilder, 10000);
    }

    public static Request<Responses.SaveArticleResponse> saveArticleRequest(WritingArticle writingArticle) {
        Map<String, String> parameters = defaultParameters();
        parameters.put("menuId", String.valueOf(writingArticle.getMenuId()));
        parameters.put("subject", writingArticle.getSubject());
        parameters.put("contents", writingArticle.getContents());
        Request<Responses.SaveArticleResponse> request;
        // A new article is created with POST; an existing one is replaced with PUT.
        if (writingArticle.isNewArticle()) {
            request = post("/articles", parameters, Responses.SaveArticleResponse.class);
        } else {
            request = put("/articles/" + writingArticle.getArticleId(), parameters, Responses.SaveArticleResponse.class);
        }
        // Raises the 10000 ms timeout set by request() to 20000 ms, for both the POST and the PUT
        // branch.
        request.setTimeoutMs(20000);
        return request;
    }

    public static Request<Responses.ArticlesResponse> searchRequest(int menuId, String query,
                                                                    int page, int count) {
        Map<String, String> parameters = defaultParameters();
        // A menuId of 0 is still sent, but without searchScope. Any other menu adds
        // searchScope=MENU. query, page and count are always sent.
        if (menuId == 0) {
            parameters.put("menuId", String.valueOf(0));
        } else {
            parameters.put("menuId", String.valueOf(menuId));
            parameters.put("searchScope", "MENU");
        }
        parameters.put("query", query);
        parameters.put("page", String.valueOf(page));
        parameters.put("count", String.valueOf(count));

        return get("/search", parameters, Responses.ArticlesResponse.class);
    }

    /**
     * Package-private; executeStaticsRequest builds its request through this method.
     */
    static Request<Responses.SuccessResponse> statisticsRequest(String type) {
        Map<String, String> parameters = defaultParameters();
        parameters.put("type", type);
        return post("/statistics", parameters, Responses.SuccessResponse.class);
    }

    public static Request<AllMediaResponse> videosRequest(int count, int lastArticleId, int lastAttachId) {
        return allMediaRequest("/videos", count, lastArticleId, lastAttachId);
    }

    public static Request<Responses.WriteArticleResponse> writeArticleRequest() {
        return get("/write/article", defaultParameters(), Responses.WriteArticleResponse.class);
    }

}
