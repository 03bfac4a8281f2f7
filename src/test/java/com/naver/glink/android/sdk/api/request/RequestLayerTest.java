/*
 * Exercises the SDK's request builders end to end against the server that Net exposes. Each
 * request goes through Net.send, and the test then reads back the call the server recorded,
 * through Net.last or server.calls, to check its path, method and parameters beside the parsed
 * response. Most tests first call loadCafe, because the cached cafe answer supplies the channel id
 * that later requests carry. Write-side tests also call signIn before sending. Some tests change
 * global settings, such as the build phase, the hosts, the upload host and a system property, and
 * every test runs between Net.start and Net.stop.
 */
package com.naver.glink.android.sdk.api.request;

import static com.naver.glink.android.sdk.Net.activity;
import static com.naver.glink.android.sdk.Net.last;
import static com.naver.glink.android.sdk.Net.send;
import static com.naver.glink.android.sdk.Net.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.naver.glink.android.sdk.Net;
import com.naver.glink.android.sdk.Net.Result;
import com.naver.glink.android.sdk.api.CacheRequests;
import com.naver.glink.android.sdk.api.GResponses;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.response.AllMediaResponse;
import com.naver.glink.android.sdk.SdkCore;
import com.naver.glink.android.sdk.configure.SdkBuildPhase;
import com.naver.glink.android.sdk.login.LoginHelper;
import com.naver.glink.android.sdk.login.neoid.NeoIdSdkManager;
import com.naver.glink.android.sdk.ui.write.model.WritingArticle;
import com.naver.glink.stubs.CafeServer;
import com.naver.glink.stubs.SignInService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Runs under Robolectric so that the Android classes the requests touch, such as the activity
 * passed as a context, work on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestLayerTest {

    /**
     * Paired with tearDown, so every test runs between one Net.start and one Net.stop.
     */
    @Before
    public void setUp() throws Exception {
        Net.start();
    }

    @After
    public void tearDown() {
        Net.stop();
    }

    /**
     * Signs in through NeoIdSdkManager with the shared activity and no callback. Later assertions
     * compare the tokens sent in requests against NeoIdSdkManager.getToken().
     */
    private static void signIn() {
        NeoIdSdkManager.login(activity, null);
    }

    /**
     * CacheRequests answers through a listener rather than a return value. The listener therefore
     * stores the response and a done flag in a Result, and Net.await polls that flag before the
     * response is returned.
     */
    private static Responses.CafeResponse loadCafe() {
        final Result<Responses.CafeResponse> result = new Result<>();
        CacheRequests.loadCafeResponse(activity, new RequestListener<Responses.CafeResponse>() {
            @Override
            public void onSuccess(Responses.CafeResponse response) {
                result.response = response;
                // Set after the response, so that once Net.await sees done, result.response
                // already holds the value.
                result.done = true;
            }
        });
        Net.await(() -> result.done);
        return result.response;
    }

    @Test
    public void cafeIsCachedAndItsChannelGoesWithEveryRequest() {
        // Before any cafe load the cached channel id is -1, and a home request sent at that point
        // carries no channelId parameter at all.
        assertEquals(-1, CacheRequests.getChannelId());
        assertNull(send(GRequests.homeRequest()).error);
        assertNull(last("/plug/home").param("channelId"));

        assertEquals(2, loadCafe().channelId);
        // The first load reached the server, so the second load must leave the number of recorded
        // calls unchanged to prove it came from the cache.
        int cafeCalls = server.calls.size();
        assertEquals(2, loadCafe().channelId);
        assertEquals("the second load is answered from the cache", cafeCalls, server.calls.size());

        // Once the cafe is cached, its channel id 2 is added to later requests such as home, as
        // the string "2".
        Responses.HomeResponse home = send(GRequests.homeRequest()).response;
        assertEquals("2", last("/plug/home").param("channelId"));
        assertEquals(2, home.articles.size());
        // The cafe lookup still sends cafeId 10.
        send(GRequests.cafeRequest("ko"));
        assertNull("the cafe lookup never carries the channel", last("/plug/cafe").param("channelId"));
        assertEquals("10", last("/plug/cafe").param("cafeId"));

        assertEquals("plug", send(GRequests.connectionsRequest()).response.connections.get(0).name);
        // The whole params map is compared, so the connections call must send exactly one
        // parameter, serviceId.
        assertEquals(Collections.singletonMap("serviceId", "plug"), last("/gpop/v1/connections.json").params);
        // menusRequest(false) returns two menus, while menusRequest(true) returns a list whose
        // first menu has id 0.
        assertEquals(2, send(GRequests.menusRequest(false)).response.menus.size());
        assertEquals(0, send(GRequests.menusRequest(true)).response.menus.get(0).menuId);
    }

    @Test
    public void articlesListsSearchAndMediaFollowTheirCursorRules() {
        loadCafe();
        GResponses.ArticleResponse article = send(GRequests.articleRequest(2)).response;
        assertEquals("Hello", article.subject);
        assertFalse(article.isWriter);

        // Menu 0 with cursor -1 means no filter and no cursor, so neither menuId nor lastArticleId
        // is sent.
        assertEquals(2, send(GRequests.articlesRequest(0, -1, 10)).response.articles.size());
        assertFalse(last("/plug/articles").params.containsKey("menuId"));
        assertFalse(last("/plug/articles").params.containsKey("lastArticleId"));
        send(GRequests.articlesRequest(0, -7, 10));
        assertFalse("any negative cursor is left out", last("/plug/articles").params.containsKey("lastArticleId"));
        // With lastArticleId 2 the page starts after article 2, so article 1 comes first.
        Responses.ArticlesResponse older = send(GRequests.articlesRequest(0, 2, 10)).response;
        assertEquals(1, older.articles.get(0).articleId);
        // Filtering by menu 2 leaves one article.
        assertEquals(1, send(GRequests.articlesRequest(2, -1, 10)).response.articles.size());

        // Search sends menuId even when it is 0. searchScope=MENU is added for menu 1 and left out
        // for menu 0.
        assertEquals(2, send(GRequests.searchRequest(0, "e", 1, 10)).response.articles.size());
        assertEquals("0", last("/plug/search").param("menuId"));
        assertNull(last("/plug/search").param("searchScope"));
        assertEquals(1, send(GRequests.searchRequest(1, "e", 1, 10)).response.articles.size());
        assertEquals("MENU", last("/plug/search").param("searchScope"));

        // The first photo page, with count 1 and cursor (-1, -1), sends no lastArticleId and
        // returns one item with hasNext set.
        AllMediaResponse photos = send(GRequests.photosRequest(1, -1, -1)).response;
        assertEquals(1, photos.media.size());
        assertTrue(photos.hasNext);
        assertFalse(last("/plug/photos").params.containsKey("lastArticleId"));
        AllMediaResponse.Media first = photos.media.get(0);
        // The next page is keyed by both the article id and the attach id of the last item. The
        // item that comes back has a lower attach id, so paging runs from high attach ids to low
        // ones.
        AllMediaResponse next = send(GRequests.photosRequest(5, first.articleId, first.attachId)).response;
        assertEquals(1, next.media.size());
        assertTrue(next.media.get(0).attachId < first.attachId);
        assertEquals(1, send(GRequests.videosRequest(5, -1, -1)).response.media.size());
        // Videos after article 2 come back empty.
        assertEquals(0, send(GRequests.videosRequest(5, 2, -1)).response.media.size());
    }

    @Test
    public void writeModifySaveDeleteAndReport() {
        loadCafe();
        signIn();
        // The write form lists two menus for the signed-in user.
        assertEquals(2, send(GRequests.writeArticleRequest()).response.menus.size());

        // A WritingArticle with id -1 is new and goes out as a POST to /plug/articles. One with an
        // existing id goes out as a PUT to /plug/articles/{id}. Saves carry a 20000 ms timeout.
        Request<Responses.SaveArticleResponse> save =
                GRequests.saveArticleRequest(new WritingArticle(-1, 2, "New", "Fresh"));
        assertEquals(20000, save.timeoutMs);
        int articleId = send(save).response.articleId;
        assertEquals("POST", last("/plug/articles").method);

        Responses.WriteArticleResponse form = send(GRequests.modifyArticleRequest(articleId)).response;
        assertEquals("Fresh", form.contents);
        send(GRequests.saveArticleRequest(new WritingArticle(articleId, 2, "New", "Changed")));
        assertEquals("PUT", last("/plug/articles/" + articleId).method);
        assertEquals("Changed", send(GRequests.articleRequest(articleId)).response.contents);
        // After the change, the fetched article marks the signed-in user as its writer.
        assertTrue(send(GRequests.articleRequest(articleId)).response.isWriter);

        // Article 1 was not written by this user, so the modify form fails. Its error text is read
        // from the response body through Response.getErrorMessage.
        Result<Responses.WriteArticleResponse> notWriter = send(GRequests.modifyArticleRequest(1));
        assertNotNull(notWriter.error);
        assertEquals("Only the writer can change the article.",
                Response.getErrorMessage(activity, notWriter.response));

        assertTrue(send(GRequests.reportArticleRequest(1)).response.success);
        assertTrue(send(GRequests.deleteArticleRequest(articleId)).response.success);
        // After deletion, fetching the same id answers with the not-found message.
        Result<GResponses.ArticleResponse> gone = send(GRequests.articleRequest(articleId));
        assertEquals("The article does not exist.", Response.getErrorMessage(activity, gone.response));
    }

    @Test
    public void photoKeyThenImagesAttachToTheNextSlots() throws Exception {
        loadCafe();
        signIn();
        // The photo key holds a key and a slot index that each attachImageRequest advances.
        // Uploaded paths take the form /{key}/{slot}/{file name}: the first image lands in slot 0,
        // auth.index becomes 1, and the second image lands in slot 1.
        Responses.AttachAuthResponse auth = send(GRequests.photoKeyRequest()).response;
        File image = File.createTempFile("shot", ".png");
        // A real 3x2 PNG is written so that the reported width, height, size and name can be
        // compared with the file itself.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", image);

        Request<GResponses.AttachImageResponse> upload = GRequests.attachImageRequest(auth, image);
        // Image uploads get 60000 ms, three times the 20000 ms that article saves get.
        assertEquals(60000, upload.timeoutMs);
        GResponses.AttachImageResponse first = send(upload).response;
        assertTrue(first.success);
        assertEquals(3, first.width);
        assertEquals(2, first.height);
        assertEquals(image.length(), first.fileSize);
        assertEquals(image.getName(), first.fileName);
        assertEquals("/" + auth.key + "/0/" + image.getName(), first.path);
        assertEquals(1, auth.index);
        GResponses.AttachImageResponse second = send(GRequests.attachImageRequest(auth, image)).response;
        assertEquals("/" + auth.key + "/1/" + image.getName(), second.path);
    }

    @Test
    public void membersNicknameLogoutAndGameUserLink() {
        loadCafe();
        assertEquals("a login error signs in and sends again", "Gamer", send(GRequests.memberRequest()).response.nickname);
        assertEquals(999, send(GRequests.otherMemberRequest("master1")).response.cafeMemberLevel);

        // memberArticleRequest takes the cursor value and the name of the cursor parameter as
        // strings. The value "-1" leaves the parameter out, and "2" sends lastArticleId=2. count
        // 10 is sent in both cases.
        Responses.MemberArticlesResponse written =
                send(GRequests.memberArticleRequest("article", "-1", "lastArticleId", "gamer1")).response;
        assertFalse(last("/plug/members/gamer1/articles").params.containsKey("lastArticleId"));
        assertEquals("10", last("/plug/members/gamer1/articles").param("count"));
        assertEquals(1, written.articles.size());
        send(GRequests.memberArticleRequest("article", "2", "lastArticleId", "gamer1"));
        assertEquals("2", last("/plug/members/gamer1/articles").param("lastArticleId"));

        // After the nickname is changed to Player, that name is reported as unavailable and the
        // member lookup returns it.
        assertTrue(send(GRequests.nicknameAvailableRequest("Player")).response.available);
        assertTrue(send(GRequests.membersRequest("gamer1", "Player", null, "NORMAL")).response.success);
        // A null profile image URL is left out of the update rather than sent empty.
        assertFalse(last("/plug/members/gamer1").params.containsKey("profileImageUrl"));
        assertFalse(send(GRequests.nicknameAvailableRequest("Player")).response.available);
        assertEquals("Player", send(GRequests.memberRequest()).response.nickname);

        assertTrue(send(GRequests.glinkUsersRequest("game-7")).response.success);
        assertEquals("game-7", last("/plug/glinkUsers").param("gameUserId"));
        assertTrue(send(GRequests.logoutRequest()).response.success);

        // A negative token lifetime makes this sign-in yield a token that already needs a refresh.
        // The lifetime is restored right after, so later sign-ins get a lasting token.
        SignInService.setTokenLifetime(-1);
        signIn();
        SignInService.setTokenLifetime(3600000);
        assertTrue(LoginHelper.getInstance().isNeedRefreshToken(activity));
        // glinkUsersRequest returns the login error as it stands, whereas memberRequest signed in
        // again. The token therefore still needs a refresh afterwards.
        Result<Responses.SuccessResponse> expired = send(GRequests.glinkUsersRequest("game-8"));
        assertTrue("the game user link does not sign in again", expired.response.isLoginError());
        assertTrue(LoginHelper.getInstance().isNeedRefreshToken(activity));
    }

    @Test
    public void statisticsGameStatisticsAndPlayUrl() {
        loadCafe();
        // executeStaticsRequest returns nothing to wait on, so the test polls until the newest
        // recorded call is to /plug/statistics. The isEmpty check keeps get(size - 1) from running
        // on an empty list.
        GRequests.executeStaticsRequest(activity, "open");
        Net.await(() -> !server.calls.isEmpty() && "/plug/statistics".equals(server.calls.get(server.calls.size() - 1).path));
        assertEquals("open", last("/plug/statistics").param("type"));

        // An entry passed in the map replaces the SDK's own value for the same key, and cafeId 10
        // is still added.
        send(GRequests.gameStatisticsRequest(Collections.singletonMap("langCode", "game")));
        assertEquals("config entries win", "game", last("/plug/statistics/game").param("langCode"));
        assertEquals("10", last("/plug/statistics/game").param("cafeId"));

        // v2 resolves to a URL ending in /files/102, and an unknown video id yields an error.
        assertTrue(send(GRequests.playUrlRequest("v2")).response.url.endsWith("/files/102"));
        assertNotNull(send(GRequests.playUrlRequest("none")).error);
    }

    @Test
    public void likeCountLikeAndUnlike() {
        loadCafe();
        // Before sign-in, the count request sends neither token nor guestToken, only categoryId,
        // which here is the argument 2.
        GResponses.LikeCountResponse guest = send(LikeRequests.likeCountRequest(2)).response;
        assertEquals("10_2_2", guest.contentsId);
        CafeServer.Call count = last("/plug/like_neoid/v1/services/glink/contents/10_2_2");
        assertFalse(count.params.containsKey("token"));
        assertFalse(count.params.containsKey("guestToken"));
        assertEquals("2", count.param("categoryId"));

        signIn();
        GResponses.LikeCountResponse before = send(LikeRequests.likeCountRequest(2)).response;
        assertFalse(before.isLike());
        // The like request reuses guestToken and timestamp from the count answer and adds the
        // sign-in token and snsCode. It sends the verb as a _method parameter. The count goes from
        // 0 to 1 on the like and back to 0 on the unlike.
        GResponses.LikeResponse liked = send(LikeRequests.likeRequest(2, before)).response;
        CafeServer.Call like = last("/plug/like_neoid/v1/services/glink/contents/10_2_2");
        assertEquals(NeoIdSdkManager.getToken(), like.param("token"));
        assertEquals("email", like.param("snsCode"));
        assertEquals(before.guestToken, like.param("guestToken"));
        assertEquals(before.timestamp, like.param("timestamp"));
        assertEquals("POST", like.param("_method"));
        assertTrue(liked.isReacted);
        assertEquals(1, liked.count);

        GResponses.LikeCountResponse after = send(LikeRequests.likeCountRequest(2)).response;
        assertTrue(after.isLike());
        assertEquals(1, after.getLikeReaction().count);
        GResponses.LikeResponse unliked = send(LikeRequests.deleteLikeRequest(2, after)).response;
        assertEquals("DELETE", last("/plug/like_neoid/v1/services/glink/contents/10_2_2").param("_method"));
        assertFalse(unliked.isReacted);
        assertEquals(0, unliked.count);
    }

    @Test
    public void playLogIsOneJsonFieldAndNeedsItsHost() {
        // The build phase is set on the shared SdkCore before the play log request is built.
        SdkCore.getInstance().buildPhase = SdkBuildPhase.DEV;
        assertTrue(send(VideoPlayLogRequests.sendPlayLogRequest("v2")).response.success);
        // The whole log travels as one parameter, p, holding JSON. It is parsed with Gson to check
        // vid, sid and an empty vt.
        Map<?, ?> log = new Gson().fromJson(last("/pc.nhn").param("p"), Map.class);
        assertEquals(Collections.singleton("p"), last("/pc.nhn").params.keySet());
        assertEquals("v2", log.get("vid"));
        assertEquals("22027", log.get("sid"));
        assertEquals("", log.get("vt"));

        // With no play log host, sendPlayLogRequest returns null instead of a request.
        SdkCore.getInstance().hosts.playLog = null;
        assertNull(VideoPlayLogRequests.sendPlayLogRequest("v2"));
    }

    @Test
    public void videoUploadsInChunksThenCompletes() throws Exception {
        // The upload host starts unset. It is pointed at the server's /video/ path here and set to
        // null again at the end, so later tests see it unset.
        assertTrue(VideoUploadRequests.isNullHost());
        VideoUploadRequests.setHost(server.url() + "/video/");
        assertFalse(VideoUploadRequests.isNullHost());
        File movie = File.createTempFile("clip", ".mp4");
        // A 10-byte file lets the upload be split into chunks of 6 and 4 bytes.
        Files.write(movie.toPath(), "0123456789".getBytes("UTF-8"));

        VideoUploadRequests.UploadKeyResponse key = send(VideoUploadRequests.getUploadKey(10, movie.getName())).response;
        assertTrue(key.resultCode);
        assertEquals("5242880", last("/video/getUploadKey.nhn").param("cs"));
        // Chunk 0 covers 6 bytes from offset 0. Chunk 1 then covers 4 bytes from offset 6, and fs
        // carries the whole file size, 10.
        VideoUploadRequests.VideoChunkUploadResponse chunk =
                send(VideoUploadRequests.uploadMovieRequest(0, 6, key.key, movie, 0)).response;
        assertEquals("6", chunk.data.chunkSize);
        send(VideoUploadRequests.uploadMovieRequest(1, 4, key.key, movie, 6));
        assertEquals("10", last("/video/multipartChunk.nhn").param("fs"));
        // After two chunks the upload info reports 2, and completion is checked with the list of
        // chunk indexes "0,1".
        assertEquals(2, send(VideoUploadRequests.getUploadInfo(key, 10, movie.getName())).response.uploadedChunkNumber);
        assertTrue(send(VideoUploadRequests.checkCompleteUpload(key.key, movie.getName(), "0,1")).response.resultCode);
        assertEquals(3, send(VideoUploadRequests.getUploadedVideoInfo(key.key, movie.getName())).response.data.thumbnailList.size());

        // Sending the logo image gets a 300000 ms timeout and returns the video id. The play URL
        // lookup then resolves that id to a URL ending in the file name.
        Request<VideoUploadRequests.VideoInfoResponse> logo =
                VideoUploadRequests.sendLogoImage(key.key, movie.getName(), "http://logo");
        assertEquals(300000, logo.timeoutMs);
        String videoId = send(logo).response.data.videoId;
        assertTrue(send(GRequests.playUrlRequest(videoId)).response.url.endsWith(movie.getName()));

        // A second key, uploaded in one piece, completes with the chunk list "0". The first key,
        // whose upload had chunks 0 and 1, is refused for "0" alone.
        VideoUploadRequests.UploadKeyResponse single = send(VideoUploadRequests.getUploadKey(10, movie.getName())).response;
        send(VideoUploadRequests.uploadSingleMovieRequest(0, 10, single.key, movie));
        assertTrue(send(VideoUploadRequests.checkCompleteUpload(single.key, movie.getName(), "0")).response.resultCode);
        assertFalse(send(VideoUploadRequests.checkCompleteUpload(key.key, movie.getName(), "0")).response.resultCode);
        VideoUploadRequests.setHost(null);
    }

    @Test
    public void noServerReachesOnFailureWithTheGenericMessage() {
        // Re-initialises the SDK against port 1 on the loopback address, where no server is
        // expected. The home request then fails with no response, and getErrorMessage falls back
        // to the generic text.
        System.setProperty(SdkCore.HOST_SETTING, "http://127.0.0.1:1");
        SdkCore.init(activity, Net.CAFE_ID, "consumer-key");
        Result<Responses.HomeResponse> result = send(GRequests.homeRequest());
        assertNotNull(result.error);
        assertNull(result.response);
        assertEquals("Please try again in a moment.", Response.getErrorMessage(activity, result.response));
    }
}
