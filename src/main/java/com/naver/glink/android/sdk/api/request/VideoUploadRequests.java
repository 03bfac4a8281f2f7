/*
 * Builds requests for a chunked video upload service on a host set through setHost. The calls are
 * linked by the key the service returns. getUploadKey sends the chunk size, file size and name and
 * gets that key back, and getUploadInfo reports how many chunks have arrived. uploadMovieRequest
 * sends one chunk, and uploadSingleMovieRequest sends the whole file, each as a multipart POST.
 * checkCompleteUpload, getUploadedVideoInfo and sendLogoImage then act on the uploaded file. Every
 * request carries sid, the build-phase service id, and userId "plug". The host is static shared
 * state that stays null until setHost runs, as isNullHost reports.
 */
package com.naver.glink.android.sdk.api.request;

import com.android.volley.Request.Method;
import com.naver.glink.android.sdk.a.FileUtils;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.SdkCore;
import com.naver.glink.android.sdk.configure.SdkBuildPhase;
import com.navercorp.volleyextensions.volleyer.http.ContentType;
import com.navercorp.volleyextensions.volleyer.multipart.AbstractPart;
import com.navercorp.volleyextensions.volleyer.multipart.FilePart;
import com.navercorp.volleyextensions.volleyer.multipart.StringPart;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoUploadRequests {

    /**
     * 5 * 1024 * 1024 = 5242880 bytes. It is sent as cs with the key request and with every chunk.
     * Any chunk size up to this value fits the int cast in uploadMovieRequest.
     */
    public static final int CHUNK_SIZE = 5 * 1024 * 1024;

    public static final int SECONDS = 1000;
    public static final int MINUTES = SECONDS * 60;
    /**
     * 60000 ms. GRequests.attachImageRequest also uses it for photo uploads.
     */
    public static final int DEFAULT_ATTACHMENT_TIMEOUT_MS = MINUTES;

    /**
     * 5 * 60000 = 300000 ms, used only by sendLogoImage.
     */
    public static final int DEFAULT_SEND_LOGO_TIMEOUT_MS = MINUTES * 5;

    private static final String PREFIX_USER_ID = "plug";
    private static final String ENCODE_TYPE = "normal";

    static final int SERVICE_ID = 2027;
    static final int SERVICE_ID_DEV = 22027;
    /**
     * Static and shared by every request built here. It is read when each request is built, so
     * setHost must come first.
     */
    private static String host;

    /**
     * Used for both chunk uploads, which pass null params because every field, the file data
     * included, travels as a multipart part. The timeout is 60000 ms rather than 10000 ms.
     */
    private static <T extends Response> Request<T> attachRequest(String path,
                                                                 Map<String, String> params,
                                                                 List<AbstractPart> parts,
                                                                 Class<T> responseClass) {
        Builders.Builder gBuilder = Builders.videoUploadBuilder(Method.POST, host,
                path, params, parts, responseClass);
        return new Request<>(gBuilder, DEFAULT_ATTACHMENT_TIMEOUT_MS);
    }

    /**
     * chunkList is sent exactly as the caller formats it.
     */
    public static Request<CheckCompleteUploadResponse> checkCompleteUpload(String key, String fileName, String chunkList) {
        Map<String, String> parameters = defaultParameters();
        parameters.put("key", key);
        parameters.put("fn", fileName);
        parameters.put("userId", PREFIX_USER_ID);
        parameters.put("chunkList", chunkList);
        return get("completeUploadFile.nhn", parameters, CheckCompleteUploadResponse.class);
    }

    static Map<String, String> defaultParameters() {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("sid", String.valueOf(getServiceId()));
        return parameters;
    }

    private static <T extends Response> Request<T> get(String path, Map<String, String> params,
                                                      Class<T> responseClass) {
        return request(Method.GET, path, params, responseClass);
    }

    private static int getServiceId() {
        return (SdkCore.getInstance().buildPhase == SdkBuildPhase.DEV) ? SERVICE_ID_DEV : SERVICE_ID;
    }

    /**
     * key comes from the UploadKeyResponse that getUploadKey returned. The reply's
     * uploadedChunkNumber reports how far the upload has got.
     */
    public static Request<UploadInfoResponse> getUploadInfo(UploadKeyResponse response, int fileSize, String fileName) {
        Map<String, String> parameters = defaultParameters();
        parameters.put("key", response.key);
        parameters.put("fs", String.valueOf(fileSize));
        parameters.put("fn", fileName);
        parameters.put("userId", PREFIX_USER_ID);

        return get("getUploadInfo.nhn", parameters, UploadInfoResponse.class);
    }

    public static Request<UploadKeyResponse> getUploadKey(long fileSize, String fileName) {
        Map<String, String> parameters = defaultParameters();
        // The chunk size is declared up front, and each chunk request repeats the same value as
        // cs.
        parameters.put("cs", String.valueOf(CHUNK_SIZE));
        parameters.put("fs", String.valueOf(fileSize));
        parameters.put("fn", fileName);
        parameters.put("userId", PREFIX_USER_ID);

        return get("getUploadKey.nhn", parameters, UploadKeyResponse.class);
    }

    public static Request<VideoThumInfoResponse> getUploadedVideoInfo(String key, String fileName) {
        Map<String, String> parameters = defaultParameters();
        parameters.put("key", key);
        parameters.put("fn", fileName);
        // encodeType is fixed at "normal" for every video-info request.
        parameters.put("encodeType", ENCODE_TYPE);
        parameters.put("userId", PREFIX_USER_ID);

        return get("getVideoInfo.nhn", parameters, VideoThumInfoResponse.class);
    }

    public static boolean isNullHost() {
        return VideoUploadRequests.host == null;
    }

    private static <T extends Response> Request<T> post(String path, Map<String, String> params,
                                                       Class<T> responseClass) {
        return request(Method.POST, path, params, responseClass);
    }

    private static <T extends Response> Request<T> request(int method, String path,
                                                           Map<String, String> params,
                                                           Class<T> responseClass) {
        // All plain GET calls take a 10000 ms timeout. Only sendLogoImage uses the longer helper
        // below.
        Builders.Builder gBuilder = Builders.videoUploadBuilder(method, host, path,
                params, null, responseClass);
        return new Request<>(gBuilder, 10000);
    }

    private static <T extends Response> Request<T> sendLogoGetRequest(int method, String path,
                                                                      Map<String, String> params,
                                                                      Class<T> responseClass) {
        Builders.Builder gBuilder = Builders.videoUploadBuilder(method, host, path,
                params, null, responseClass);
        return new Request<>(gBuilder, DEFAULT_SEND_LOGO_TIMEOUT_MS);
    }

    public static Request<VideoInfoResponse> sendLogoImage(
            String key, String fileName, String logoImageUrl) {
        Map<String, String> parameters = defaultParameters();
        parameters.put("key", key);
        parameters.put("fn", fileName);
        parameters.put("logoImage", logoImageUrl);
        parameters.put("userId", PREFIX_USER_ID);

        // POST is passed directly; the helper only differs from request() in its 300000 ms
        // timeout.
        return sendLogoGetRequest(Method.POST, "sendLogoImage.nhn", parameters, VideoInfoResponse.class);
    }

    public static void setHost(String host) {
        VideoUploadRequests.host = host;
    }

    /**
     * Sends one chunk. fs is always the whole file's length, while ccs is this chunk's own size.
     * For example, for a 12582912-byte file, fs is 12582912 on every chunk, and a last chunk of
     * 2097152 bytes sends ccs=2097152. chunkSize is cast to int for BytePart alongside start.
     */
    public static Request<VideoChunkUploadResponse> uploadMovieRequest(int chunkNum,
                                                                       long chunkSize,
                                                                       String key,
                                                                       File file,
                                                                       int start) {
        List<AbstractPart> parts = new ArrayList<>();
        parts.add(new StringPart("key", key));
        parts.add(new StringPart("sid", String.valueOf(getServiceId())));
        parts.add(new StringPart("fs", String.valueOf(file.length())));
        parts.add(new StringPart("fn", file.getName()));
        parts.add(new StringPart("cn", String.valueOf(chunkNum)));
        parts.add(new StringPart("cs", String.valueOf(CHUNK_SIZE)));
        parts.add(new StringPart("ccs", String.valueOf(chunkSize)));
        parts.add(new StringPart("userId", PREFIX_USER_ID));

        parts.add(new BytePart("file", ContentType.createContentType(FileUtils.getContentType(file)),
                file, start, (int) chunkSize));

        return attachRequest("multipartChunk.nhn", null, parts, VideoChunkUploadResponse.class);
    }

    /**
     * Same fields as uploadMovieRequest, but the whole file goes in one FilePart with no offset.
     * ccs and cn are still sent as the caller gives them.
     */
    public static Request<VideoChunkUploadResponse> uploadSingleMovieRequest(
            int chunkNum, long chunkSize, String key, File file) {
        List<AbstractPart> parts = new ArrayList<>();
        parts.add(new StringPart("key", key));
        parts.add(new StringPart("sid", String.valueOf(getServiceId())));
        parts.add(new StringPart("fs", String.valueOf(file.length())));
        parts.add(new StringPart("fn", file.getName()));
        parts.add(new StringPart("cn", String.valueOf(chunkNum)));
        parts.add(new StringPart("cs", String.valueOf(CHUNK_SIZE)));
        parts.add(new StringPart("ccs", String.valueOf(chunkSize)));
        parts.add(new StringPart("userId", PREFIX_USER_ID));

        parts.add(new FilePart("file", file, ContentType.createContentType(FileUtils.getContentType(file))));

        return attachRequest("multipartChunk.nhn", null, parts, VideoChunkUploadResponse.class);
    }

    /**
     * Reply to a chunk upload; data echoes the chunk number and size as strings.
     */
    public static class VideoChunkUploadResponse extends Response {
        public String key;
        public Data data;
        public boolean resultCode;

        public class Data {
            public String chunkNum;
            public String chunkSize;
        }
    }

    /**
     * Reply to getUploadInfo, with the count of chunks the service has already received.
     */
    public static class UploadInfoResponse extends Response {
        public boolean resultCode;
        public int uploadedChunkNumber;
    }

    /**
     * Reply to getUploadKey; its key feeds every later call in the upload.
     */
    public static class UploadKeyResponse extends Response {
        public boolean resultCode;
        public String key;
    }

    /**
     * Reply to getUploadedVideoInfo, listing the thumbnails of the uploaded video.
     */
    public static class VideoThumInfoResponse extends Response {
        public boolean resultCode;
        public Data data;

        public static class Data {
            public List<String> thumbnailList;
        }
    }

    /**
     * Reply to sendLogoImage. Size, rate, duration and dimension fields all arrive as strings.
     */
    public static class VideoInfoResponse extends Response {
        public boolean resultCode;
        public Data data;

        public static class Data {
            public String inKey;
            public String videoId;
            public String logoImage;
            public String sourceWidth;
            public String sourceHeight;
            public String fps;
            public String playTime;
            public String audioBitrate;
            public String videoBitrate;
            public String fileSize;
        }

    }

    /**
     * Reply to checkCompleteUpload, holding only the result flag.
     */
    public static class CheckCompleteUploadResponse extends Response {
        public boolean resultCode;
    }
}
