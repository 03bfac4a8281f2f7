package com.naver.glink.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

/**
 * Stand-in for the cafe servers (stubs/): one in-memory HTTP server on 127.0.0.1 that answers the
 * paths the SDK sends to its API host (/plug/..., the like server's /plug/like_neoid/..., the
 * connections list), its attach host (/{key}/simpleUpload/{index}), its play-log host (/pc.nhn)
 * and the video upload host (/video/...). It keeps what it is sent, so a write is seen by the next
 * read, and it learns who is signed in from {@link SignInService}. Started by the tests and by
 * the start example; every answer comes from its data.
 */
public class CafeServer {
    public static final String LOGIN_ERROR_CODE = "024";
    static final int SERVICE_ID = 2027;
    static final int SERVICE_ID_DEV = 22027;

    private final HttpServer http;
    private final Gson gson = new Gson();
    private final List<Route> routes = new ArrayList<>();

    final int cafeId;
    final String cafeUrl;
    final Map<String, Integer> channels = new LinkedHashMap<>();
    final Map<Integer, Menu> menus = new LinkedHashMap<>();
    final Map<String, Member> members = new LinkedHashMap<>();
    final TreeMap<Integer, Article> articles = new TreeMap<>(Collections.<Integer>reverseOrder());
    final Map<String, Integer> photoKeys = new HashMap<>();
    final Map<String, Map<Integer, byte[]>> attachments = new HashMap<>();
    final Map<String, VideoUpload> videoUploads = new HashMap<>();
    final Map<String, String> videoUrls = new HashMap<>();
    final Map<String, Integer> statistics = new HashMap<>();
    final List<Map<String, String>> gameStatistics = new ArrayList<>();
    final List<Map<?, ?>> playLogs = new ArrayList<>();
    final Map<String, String> gameUsers = new HashMap<>();
    /** Every call, oldest first: what the SDK sent. */
    public final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
    private int nextArticleId = 1;
    private int nextCommentNo = 1;
    private int nextAttachId = 100;

    static class Menu {
        int menuId;
        String name;
        int commentLevel;
        String commentAuthDesc;
        int likeLevel;
        String likeAuthDesc;
    }

    static class Member {
        String memberId;
        String nickname;
        String profileImageUrl;
        String profileImageStatus;
        int level;
    }

    static class Attach {
        int attachId;
        String type;
        String url;
        String videoId;
    }

    static class Article {
        int articleId;
        int channelId;
        int menuId;
        String subject;
        String contents;
        String writerId;
        long writeDate;
        final List<Attach> attaches = new ArrayList<>();
        final Set<String> likes = new HashSet<>();
        final Set<String> reporters = new HashSet<>();
        final List<Comment> comments = new ArrayList<>();
    }

    static class Comment {
        int commentNo;
        int parentNo = -1;
        String userId;
        String content;
        String mentionId;
        long writeDate;
        boolean deleted;
    }

    static class VideoUpload {
        long fileSize;
        String fileName;
        final Map<Integer, byte[]> chunks = new TreeMap<>();
        boolean complete;
        String videoId;
    }

    /** One call the server received. */
    public static class Call {
        public String method;
        public String path;
        public Map<String, String> params = new HashMap<>();
        public Map<String, String> headers = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();
        Matcher match;
        String user;

        public String param(String name) {
            return params.get(name);
        }

        int intParam(String name, int byDefault) {
            String value = params.get(name);
            return value == null ? byDefault : Integer.parseInt(value);
        }
    }

    static class Answer {
        final int status;
        final String contentType;
        final String body;

        Answer(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    /** An error answered to the SDK: the status and the error's code and text. */
    static class Failure extends RuntimeException {
        final int status;
        final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    interface Handler {
        Object handle(Call call) throws Exception;
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(pattern);
            this.handler = handler;
        }
    }

    private CafeServer(int cafeId) throws IOException {
        this.cafeId = cafeId;
        this.cafeUrl = "cafe" + cafeId;
        seed();
        routes();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts a server for the cafe with this id on 127.0.0.1, on a free port. */
    public static CafeServer start(int cafeId) throws IOException {
        return new CafeServer(cafeId);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    // ---------------------------------------------------------------- data

    private void seed() {
        channels.put("ko", 1);
        channels.put("en", 2);
        menu(1, "Notice", 99, "Only staff can comment on notices.", 1, "");
        menu(2, "Free board", 1, "", 1, "");
        member("gamer1", "Gamer", 1);
        member("staff1", "Staff", 99);
        member("master1", "Master", 999);
        Article welcome = article(2, 1, "master1", "Welcome", "Welcome to the cafe.");
        attach(welcome, "photo", null);
        attach(welcome, "photo", null);
        comment(welcome, -1, "staff1", "Thanks for the notice.", null);
        Article hello = article(2, 2, "gamer1", "Hello", "Hello, everyone.");
        attach(hello, "video", "v" + hello.articleId);
        Comment thread = comment(hello, -1, "staff1", "Welcome aboard!", null);
        for (int i = 1; i <= 12; i++) {
            comment(hello, thread.commentNo, i % 2 == 0 ? "gamer1" : "master1", "Reply " + i, null);
        }
        comment(hello, -1, "master1", "Have fun.", null);
        article(1, 2, "staff1", "Annyeong", "Hello from the other channel.");
    }

    private void menu(int menuId, String name, int commentLevel, String commentAuthDesc,
                      int likeLevel, String likeAuthDesc) {
        Menu menu = new Menu();
        menu.menuId = menuId;
        menu.name = name;
        menu.commentLevel = commentLevel;
        menu.commentAuthDesc = commentAuthDesc;
        menu.likeLevel = likeLevel;
        menu.likeAuthDesc = likeAuthDesc;
        menus.put(menuId, menu);
    }

    private void member(String memberId, String nickname, int level) {
        Member member = new Member();
        member.memberId = memberId;
        member.nickname = nickname;
        member.level = level;
        members.put(memberId, member);
    }

    Article article(int channelId, int menuId, String writerId, String subject, String contents) {
        Article article = new Article();
        article.articleId = nextArticleId++;
        article.channelId = channelId;
        article.menuId = menuId;
        article.writerId = writerId;
        article.subject = subject;
        article.contents = contents;
        article.writeDate = System.currentTimeMillis();
        articles.put(article.articleId, article);
        return article;
    }

    Comment comment(Article article, int parentNo, String userId, String content, String mentionId) {
        Comment comment = new Comment();
        comment.commentNo = nextCommentNo++;
        comment.parentNo = parentNo;
        comment.userId = userId;
        comment.content = content;
        comment.mentionId = mentionId;
        comment.writeDate = System.currentTimeMillis();
        article.comments.add(comment);
        return comment;
    }

    private void attach(Article article, String type, String videoId) {
        Attach attach = new Attach();
        attach.attachId = nextAttachId++;
        attach.type = type;
        attach.url = "/files/" + attach.attachId;
        attach.videoId = videoId;
        article.attaches.add(attach);
        if (videoId != null) {
            videoUrls.put(videoId, attach.url);
        }
    }

    /** The level of a user in the cafe; -1 for a user who is not a member. */
    int level(String userId) {
        Member member = userId == null ? null : members.get(userId);
        return member == null ? -1 : member.level;
    }

    String nickname(String userId) {
        Member member = members.get(userId);
        return member == null ? userId : member.nickname;
    }

    Article article(Call call, String id) {
        Article article = articles.get(Integer.parseInt(id));
        if (article == null) {
            throw new Failure(404, "404", "The article does not exist.");
        }
        return article;
    }

    // ---------------------------------------------------------------- answers

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static Map<String, Object> ok(Object... keysAndValues) {
        Map<String, Object> map = map(keysAndValues);
        map.put("success", true);
        return map;
    }

    static String requireUser(Call call) {
        if (call.user == null) {
            throw new Failure(401, LOGIN_ERROR_CODE, "Please sign in.");
        }
        return call.user;
    }

    Map<String, Object> summary(Article article) {
        return map("articleId", article.articleId, "menuId", article.menuId, "subject", article.subject,
                "writerId", article.writerId, "writerNickname", nickname(article.writerId),
                "commentCount", thread(article, -1).size(), "writeDate", article.writeDate);
    }

    Map<String, Object> articleAnswer(Article article, String user) {
        Menu menu = menus.get(article.menuId);
        int level = level(user);
        Map<String, Object> answer = ok("articleId", article.articleId, "menuId", article.menuId,
                "subject", article.subject, "contents", article.contents, "writerId", article.writerId,
                "writerNickname", nickname(article.writerId), "writerMemberLevel", level(article.writerId),
                "writeDate", article.writeDate, "isWriter", article.writerId.equals(user),
                "isLikeable", level >= menu.likeLevel, "likeAuthDesc", menu.likeAuthDesc,
                "isCommentWritable", level >= menu.commentLevel, "commentAuthDesc", menu.commentAuthDesc,
                "cafeMemberLevel", level);
        answer.putAll(summary(article));
        return answer;
    }

    List<Article> channelArticles(Call call) {
        int channelId = call.intParam("channelId", -1);
        List<Article> list = new ArrayList<>();
        for (Article article : articles.values()) {
            if (channelId == -1 || article.channelId == channelId) {
                list.add(article);
            }
        }
        return list;
    }

    Map<String, Object> articlesAnswer(List<Article> list, int count) {
        List<Object> page = new ArrayList<>();
        for (Article article : list.subList(0, Math.min(count, list.size()))) {
            page.add(summary(article));
        }
        return ok("articles", page, "hasNext", list.size() > count);
    }

    Map<String, Object> memberAnswer(String memberId) {
        Member member = members.get(memberId);
        return ok("memberId", memberId, "nickname", nickname(memberId),
                "profileImageUrl", member == null ? null : member.profileImageUrl,
                "cafeMemberLevel", level(memberId), "isCafeMember", member != null);
    }

    /** Photos or videos of the channel, newest first, after the cursor that the call gives. */
    Map<String, Object> mediaAnswer(Call call, String type) {
        int lastArticleId = call.intParam("lastArticleId", -1);
        int lastAttachId = call.intParam("lastAttachId", -1);
        int count = call.intParam("count", 10);
        List<Object> media = new ArrayList<>();
        boolean hasNext = false;
        for (Article article : channelArticles(call)) {
            List<Attach> attaches = new ArrayList<>(article.attaches);
            Collections.reverse(attaches);
            for (Attach attach : attaches) {
                boolean after = lastArticleId == -1 ? lastAttachId == -1 || attach.attachId < lastAttachId
                        : article.articleId < lastArticleId || (article.articleId == lastArticleId
                        && lastAttachId != -1 && attach.attachId < lastAttachId);
                if (!attach.type.equals(type) || !after) {
                    continue;
                }
                if (media.size() == count) {
                    hasNext = true;
                } else {
                    media.add(map("articleId", article.articleId, "attachId", attach.attachId,
                            "type", attach.type, "url", url() + attach.url));
                }
            }
        }
        return ok("media", media, "hasNext", hasNext);
    }

    // ---------------------------------------------------------------- routes

    void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    private void routes() {
        route("GET", "/gpop/v1/connections\\.json", call -> {
            if (!"plug".equals(call.param("serviceId"))) {
                throw new Failure(404, "404", "Unknown service.");
            }
            return ok("connections", Collections.singletonList(map("name", "plug", "url", url() + "/plug")));
        });
        route("GET", "/plug/cafe", call -> {
            String lang = call.param("cafeLangCode") != null ? call.param("cafeLangCode") : call.param("langCode");
            String langCode = channels.containsKey(lang) ? lang : channels.keySet().iterator().next();
            return ok("cafeId", cafeId, "cafeUrl", cafeUrl, "cafeName", "Cafe " + cafeId,
                    "channelId", channels.get(langCode), "langCode", langCode);
        });
        route("GET", "/plug/home", call -> {
            Map<String, Object> answer = articlesAnswer(channelArticles(call), 5);
            answer.put("cafeName", "Cafe " + cafeId);
            answer.put("memberCount", members.size());
            return answer;
        });
        route("GET", "/plug/menus", call -> {
            List<Object> list = new ArrayList<>();
            if (Boolean.parseBoolean(call.param("search"))) {
                list.add(map("menuId", 0, "name", "All"));
            }
            for (Menu menu : menus.values()) {
                list.add(map("menuId", menu.menuId, "name", menu.name));
            }
            return ok("menus", list);
        });
        route("GET", "/plug/articles/(\\d+)", call -> articleAnswer(article(call, call.match.group(1)), call.user));
        route("GET", "/plug/articles", call -> {
            int menuId = call.intParam("menuId", 0);
            int lastArticleId = call.intParam("lastArticleId", Integer.MAX_VALUE);
            List<Article> list = new ArrayList<>();
            for (Article article : channelArticles(call)) {
                if ((menuId == 0 || article.menuId == menuId) && article.articleId < lastArticleId) {
                    list.add(article);
                }
            }
            return articlesAnswer(list, call.intParam("count", 10));
        });
        route("GET", "/plug/search", call -> {
            boolean menuScope = "MENU".equals(call.param("searchScope"));
            int menuId = call.intParam("menuId", 0);
            String query = call.param("query");
            int count = call.intParam("count", 10);
            List<Article> list = new ArrayList<>();
            for (Article article : channelArticles(call)) {
                if ((!menuScope || article.menuId == menuId)
                        && (article.subject.contains(query) || article.contents.contains(query))) {
                    list.add(article);
                }
            }
            int from = Math.min(list.size(), (call.intParam("page", 1) - 1) * count);
            return articlesAnswer(list.subList(from, list.size()), count);
        });
        route("GET", "/plug/photos", call -> mediaAnswer(call, "photo"));
        route("GET", "/plug/videos", call -> mediaAnswer(call, "video"));
        route("GET", "/plug/write/article", call -> {
            requireUser(call);
            List<Object> list = new ArrayList<>();
            for (Menu menu : menus.values()) {
                if (level(call.user) >= 1) {
                    list.add(map("menuId", menu.menuId, "name", menu.name));
                }
            }
            return ok("menus", list);
        });
        route("GET", "/plug/modify/article", call -> {
            Article article = writersArticle(call, call.param("articleId"));
            return ok("articleId", article.articleId, "menuId", article.menuId,
                    "subject", article.subject, "contents", article.contents);
        });
        route("POST", "/plug/articles", call -> {
            String user = requireUser(call);
            if (level(user) < 1) {
                throw new Failure(403, "403", "Join the cafe to write.");
            }
            Article article = article(call.intParam("channelId", channels.values().iterator().next()),
                    call.intParam("menuId", 0), user, call.param("subject"), call.param("contents"));
            return ok("articleId", article.articleId);
        });
        route("PUT", "/plug/articles/(\\d+)", call -> {
            Article article = writersArticle(call, call.match.group(1));
            article.menuId = call.intParam("menuId", article.menuId);
            article.subject = call.param("subject");
            article.contents = call.param("contents");
            return ok("articleId", article.articleId);
        });
        route("DELETE", "/plug/articles/(\\d+)", call -> {
            articles.remove(writersArticle(call, call.match.group(1)).articleId);
            return ok();
        });
        commentRoutes();
        webRoutes();
        route("POST", "/plug/report/articles/(\\d+)", call -> {
            article(call, call.match.group(1)).reporters.add(requireUser(call));
            return ok();
        });
        route("GET", "/plug/uploader/photo/key", call -> {
            requireUser(call);
            String key = UUID.randomUUID().toString();
            photoKeys.put(key, 0);
            return ok("key", key, "index", 0);
        });
        route("POST", "/([0-9a-f-]+)/simpleUpload/(\\d+)", this::attachImage);
        route("GET", "/plug/member/", call -> memberAnswer(requireUser(call)));
        route("GET", "/plug/members/([^/]+)", call -> {
            if (!members.containsKey(call.match.group(1))) {
                throw new Failure(404, "404", "The member does not exist.");
            }
            return memberAnswer(call.match.group(1));
        });
        route("GET", "/plug/members/([^/]+)/articles", call -> {
            String memberId = call.match.group(1);
            int lastArticleId = call.intParam("lastArticleId", Integer.MAX_VALUE);
            List<Article> list = new ArrayList<>();
            for (Article article : channelArticles(call)) {
                if (article.writerId.equals(memberId) && article.articleId < lastArticleId) {
                    list.add(article);
                }
            }
            int count = call.intParam("count", 10);
            Map<String, Object> answer = articlesAnswer(list, count);
            answer.put("cursor", list.size() > count ? String.valueOf(list.get(count - 1).articleId) : "-1");
            return answer;
        });
        route("PUT", "/plug/members/([^/]+)", call -> {
            if (!call.match.group(1).equals(requireUser(call)) || !members.containsKey(call.user)) {
                throw new Failure(403, "403", "Only members can change their own profile.");
            }
            Member member = members.get(call.user);
            member.nickname = call.param("nickname");
            member.profileImageStatus = call.param("profileImageStatus");
            if (call.params.containsKey("profileImageUrl")) {
                member.profileImageUrl = call.param("profileImageUrl");
            }
            return ok();
        });
        route("GET", "/plug/nicknameAvailable", call -> {
            for (Member member : members.values()) {
                if (member.nickname.equals(call.param("nickname"))) {
                    return ok("available", false);
                }
            }
            return ok("available", true);
        });
        route("GET", "/plug/logout", call -> {
            requireUser(call);
            return ok();
        });
        route("POST", "/plug/glinkUsers", call -> {
            gameUsers.put(call.param("gameUserId"), requireUser(call));
            return ok();
        });
        route("POST", "/plug/statistics", call -> {
            statistics.merge(call.param("type"), 1, Integer::sum);
            return ok();
        });
        route("POST", "/plug/statistics/game", call -> {
            gameStatistics.add(call.params);
            return ok();
        });
        route("GET", "/plug/playurl/video", call -> {
            String url = videoUrls.get(call.param("videoId"));
            if (url == null) {
                throw new Failure(404, "404", "The video does not exist.");
            }
            return ok("url", url() + url);
        });
        route("GET", "/plug/like_neoid/v1/services/glink/contents/(\\d+)_(-?\\d+)_(\\d+)", this::like);
        route("POST", "/pc\\.nhn", call -> {
            Map<?, ?> log = gson.fromJson(call.param("p"), Map.class);
            if (log == null || log.get("vid") == null) {
                throw new Failure(400, "400", "No video id.");
            }
            playLogs.add(log);
            return ok();
        });
        videoRoutes();
    }

    /** Comments of the thread (-1 for the top level) that are not deleted, oldest first. */
    static List<Comment> thread(Article article, int parentNo) {
        List<Comment> list = new ArrayList<>();
        for (Comment comment : article.comments) {
            if (comment.parentNo == parentNo && !comment.deleted) {
                list.add(comment);
            }
        }
        return list;
    }

    Map<String, Object> commentAnswer(Article article, Comment comment, String user) {
        return map("commentNo", comment.commentNo, "parentCommentNo", comment.parentNo,
                "userIdNo", comment.userId, "userName", nickname(comment.userId), "memberLevel", level(comment.userId),
                "content", comment.content, "mentionId", comment.mentionId,
                "mentionNickname", comment.mentionId == null ? null : nickname(comment.mentionId),
                "writeDate", comment.writeDate, "isWriter", comment.userId.equals(user),
                "replyCount", thread(article, comment.commentNo).size(), "deleted", comment.deleted);
    }

    /** A page of ten comments of the thread; without a page, the last one. */
    Map<String, Object> commentsPage(Call call, Article article, int parentNo) {
        List<Comment> list = thread(article, parentNo);
        int lastPage = Math.max(1, (list.size() + 9) / 10);
        int page = Math.min(lastPage, Math.max(1, call.intParam("page", lastPage)));
        List<Object> commentList = new ArrayList<>();
        for (Comment comment : list.subList((page - 1) * 10, Math.min(list.size(), page * 10))) {
            commentList.add(commentAnswer(article, comment, call.user));
        }
        return ok("result", map("commentList", commentList,
                "pageModel", map("page", page, "prevPage", page - 1, "lastPage", lastPage)));
    }

    Comment writersComment(Call call, Article article, String commentNo) {
        for (Comment comment : article.comments) {
            if (comment.commentNo == Integer.parseInt(commentNo) && !comment.deleted) {
                if (!comment.userId.equals(requireUser(call))) {
                    throw new Failure(403, "403", "Only the writer can change the comment.");
                }
                return comment;
            }
        }
        throw new Failure(404, "404", "The comment does not exist.");
    }

    /** The comment paths of the JSON API, and of the web API that answers returnValue for the page. */
    private void commentRoutes() {
        for (final String api : new String[] {"/plug", "/plug/web"}) {
            String comments = api + "/articles/(\\d+)/comments";
            route("GET", comments, call -> {
                Map<String, Object> page = commentsPage(call, article(call, call.match.group(1)), -1);
                return api.equals("/plug") ? page : ok("returnValue", gson.toJson(page.get("result")));
            });
            route("POST", comments, call -> {
                Article article = article(call, call.match.group(1));
                Menu menu = menus.get(article.menuId);
                if (level(requireUser(call)) < menu.commentLevel) {
                    throw new Failure(403, "403", menu.commentAuthDesc.isEmpty()
                            ? "You cannot write comments here." : menu.commentAuthDesc);
                }
                Comment comment = comment(article, call.intParam("parentCommentNo", -1), call.user,
                        call.param("content"), call.param("mentionId"));
                return commentSaved(api, article, comment, call);
            });
            route("PUT", comments + "/(\\d+)", call -> {
                Article article = article(call, call.match.group(1));
                Comment comment = writersComment(call, article, call.match.group(2));
                comment.content = call.param("content");
                return commentSaved(api, article, comment, call);
            });
            route("DELETE", comments + "/(\\d+)", call -> {
                Article article = article(call, call.match.group(1));
                Comment comment = writersComment(call, article, call.match.group(2));
                comment.deleted = true;
                return commentSaved(api, article, comment, call);
            });
        }
        route("GET", "/plug/articles/(\\d+)/comments/(\\d+)/replies", call ->
                commentsPage(call, article(call, call.match.group(1)), Integer.parseInt(call.match.group(2))));
    }

    Map<String, Object> commentSaved(String api, Article article, Comment comment, Call call) {
        Map<String, Object> answer = commentAnswer(article, comment, call.user);
        return api.equals("/plug") ? ok("result", map("comment", answer)) : ok("returnValue", gson.toJson(answer));
    }

    /** The web API's article page: plain HTML holding the glink:// links that the page offers. */
    private void webRoutes() {
        route("GET", "/plug/web/articles/(\\d+)", call -> {
            Article article = article(call, call.match.group(1));
            StringBuilder html = new StringBuilder("<html><body><h1>").append(article.subject).append("</h1><p>")
                    .append(article.contents).append("</p><a href=\"glink://goProfile?userId=").append(article.writerId)
                    .append("&isWriter=true\">").append(nickname(article.writerId)).append("</a>");
            List<String> photos = new ArrayList<>();
            for (Attach attach : article.attaches) {
                if (attach.type.equals("photo")) {
                    photos.add("imgUrl=" + url() + attach.url);
                }
            }
            for (int i = 0; i < photos.size(); i++) {
                html.append("<a href=\"glink://showArticlePhotoList?index=").append(i).append('&')
                        .append(String.join("&", photos)).append("\">photo</a>");
            }
            html.append("<a href=\"glink://likeIt\">Like ").append(article.likes.size()).append("</a>");
            if (article.writerId.equals(call.user)) {
                html.append("<a href=\"glink://updateArticle\">Edit</a><a href=\"glink://deleteArticle\">Delete</a>");
            }
            html.append(call.user == null ? "<a href=\"glink://login\">Sign in</a>"
                    : level(call.user) < 1 ? "<a href=\"glink://joinCafe\">Join</a>" : "")
                    .append("<a href=\"glink://readComments?page=1\">Comments ").append(thread(article, -1).size())
                    .append("</a><a href=\"glink://createComment\">Write a comment</a>")
                    .append("<a href=\"glink://back\">Back</a></body></html>");
            return new Answer(200, "text/html; charset=UTF-8", html.toString());
        });
        route("GET", "/plug/web/articles/(\\d+)/meta", call -> {
            Menu menu = menus.get(article(call, call.match.group(1)).menuId);
            return ok("commentWritable", level(call.user) >= menu.commentLevel, "isCafeMember", level(call.user) >= 1);
        });
        route("POST", "/plug/web/articles/(\\d+)/likes", call -> {
            Article article = article(call, call.match.group(1));
            if (!article.likes.remove(requireUser(call))) {
                article.likes.add(call.user);
            }
            return ok("returnValue", gson.toJson(map("count", article.likes.size(),
                    "isReacted", article.likes.contains(call.user))));
        });
    }

    Article writersArticle(Call call, String id) {
        Article article = article(call, id);
        if (!article.writerId.equals(requireUser(call))) {
            throw new Failure(403, "403", "Only the writer can change the article.");
        }
        return article;
    }

    private Object attachImage(Call call) throws IOException {
        String key = call.match.group(1);
        int index = Integer.parseInt(call.match.group(2));
        byte[] image = call.files.get("image");
        if (!photoKeys.containsKey(key) || image == null || !"plug".equals(call.param("serviceName"))) {
            throw new Failure(400, "400", "Bad upload.");
        }
        Map<Integer, byte[]> slots = attachments.computeIfAbsent(key, k -> new HashMap<>());
        if (slots.containsKey(index)) {
            throw new Failure(409, "409", "The slot is taken.");
        }
        slots.put(index, image);
        photoKeys.put(key, slots.size());
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(image));
        String fileName = call.fileNames.get("image");
        String path = "/" + key + "/" + index + "/" + fileName;
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><item><url>" + url() + path + "</url><path>"
                + path + "</path><fileName>" + fileName + "</fileName><fileSize>" + image.length
                + "</fileSize><width>" + (picture == null ? 0 : picture.getWidth()) + "</width><height>"
                + (picture == null ? 0 : picture.getHeight()) + "</height></item>";
        return new Answer(200, "text/xml; charset=UTF-8", xml);
    }

    /**
     * The like server: counts, likes and unlikes by the _method parameter. The one who reacts is
     * the signed-in user, or a guest known by the guest token that a count gave.
     */
    private Object like(Call call) {
        boolean suppress = "true".equals(call.param("suppress_response_codes"));
        try {
            if (call.param("consumerKey") == null || !"like".equals(call.param("reactionType"))) {
                throw new Failure(400, "400", "Bad like request.");
            }
            if (Integer.parseInt(call.match.group(1)) != cafeId) {
                throw new Failure(404, "404", "Unknown contents.");
            }
            Article article = article(call, call.match.group(3));
            String token = call.param("token");
            String who = SignInService.userOf(token);
            if (token != null && (who == null || call.param("snsCode") == null)) {
                throw new Failure(401, LOGIN_ERROR_CODE, "Please sign in.");
            }
            if (who == null && call.param("guestToken") != null) {
                who = "guest:" + call.param("guestToken");
            }
            String contentsId = call.match.group(1) + "_" + call.match.group(2) + "_" + call.match.group(3);
            String method = call.param("_method");
            if (method == null) {
                Map<String, Object> reaction = map("reactionType", "like", "count", article.likes.size(),
                        "isReacted", article.likes.contains(who));
                return ok("contentsId", contentsId, "guestToken", UUID.randomUUID().toString(),
                        "timestamp", String.valueOf(System.currentTimeMillis()),
                        "reactions", Collections.singletonList(reaction));
            }
            if (who == null || call.param("timestamp") == null) {
                throw new Failure(400, "400", "No one to react.");
            }
            if ("POST".equals(method)) {
                article.likes.add(who);
            } else {
                article.likes.remove(who);
            }
            return ok("contentsId", contentsId, "count", article.likes.size(), "isReacted", "POST".equals(method));
        } catch (Failure failure) {
            if (!suppress) {
                throw failure;
            }
            return error(failure);
        }
    }

    /** The video upload host: a key, chunks counted under it, the completion and the video's info. */
    private void videoRoutes() {
        route("GET", "/video/getUploadKey\\.nhn", call -> {
            checkServiceId(call);
            VideoUpload upload = new VideoUpload();
            upload.fileSize = Long.parseLong(call.param("fs"));
            upload.fileName = call.param("fn");
            String key = UUID.randomUUID().toString();
            videoUploads.put(key, upload);
            return map("resultCode", true, "key", key);
        });
        route("GET", "/video/getUploadInfo\\.nhn", call -> {
            VideoUpload upload = videoUpload(call, call.param("key"));
            return map("resultCode", true, "uploadedChunkNumber", upload.chunks.size());
        });
        route("POST", "/video/multipartChunk\\.nhn", call -> {
            VideoUpload upload = videoUpload(call, call.param("key"));
            byte[] chunk = call.files.get("file");
            if (chunk == null || chunk.length != Long.parseLong(call.param("ccs"))) {
                throw new Failure(400, "400", "The chunk is not the size it says.");
            }
            upload.chunks.put(Integer.parseInt(call.param("cn")), chunk);
            return map("resultCode", true, "key", call.param("key"),
                    "data", map("chunkNum", call.param("cn"), "chunkSize", String.valueOf(chunk.length)));
        });
        route("GET", "/video/completeUploadFile\\.nhn", call -> {
            VideoUpload upload = videoUpload(call, call.param("key"));
            long size = 0;
            for (String number : call.param("chunkList").split(",")) {
                byte[] chunk = upload.chunks.get(Integer.parseInt(number.trim()));
                size += chunk == null ? 0 : chunk.length;
            }
            upload.complete = size == upload.fileSize;
            return map("resultCode", upload.complete);
        });
        route("GET", "/video/getVideoInfo\\.nhn", call -> {
            String key = call.param("key");
            VideoUpload upload = videoUpload(call, key);
            List<String> thumbnails = new ArrayList<>();
            for (int i = 0; upload.complete && i < 3; i++) {
                thumbnails.add(url() + "/video/" + key + "/thumbnail" + i + ".jpg");
            }
            return map("resultCode", upload.complete, "data", map("thumbnailList", thumbnails));
        });
        route("POST", "/video/sendLogoImage\\.nhn", call -> {
            String key = call.param("key");
            VideoUpload upload = videoUpload(call, key);
            if (!upload.complete) {
                return map("resultCode", false);
            }
            upload.videoId = "v" + key;
            videoUrls.put(upload.videoId, "/video/" + key + "/" + upload.fileName);
            return map("resultCode", true, "data", map("inKey", key, "videoId", upload.videoId,
                    "logoImage", call.param("logoImage"), "fileSize", String.valueOf(upload.fileSize)));
        });
    }

    void checkServiceId(Call call) {
        int sid = call.intParam("sid", 0);
        if (sid != SERVICE_ID && sid != SERVICE_ID_DEV) {
            throw new Failure(400, "400", "Unknown service id.");
        }
    }

    VideoUpload videoUpload(Call call, String key) {
        checkServiceId(call);
        VideoUpload upload = key == null ? null : videoUploads.get(key);
        if (upload == null) {
            throw new Failure(404, "404", "Unknown upload key.");
        }
        return upload;
    }

    // ---------------------------------------------------------------- HTTP

    private static Map<String, Object> error(Failure failure) {
        return map("success", false, "error", map("errorCode", failure.code, "errorMessage", failure.getMessage()));
    }

    private void serve(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            Call call = read(exchange);
            calls.add(call);
            answer = dispatch(call);
        } catch (Failure failure) {
            answer = new Answer(failure.status, "application/json; charset=UTF-8", gson.toJson(error(failure)));
            if (exchange.getRequestURI().getPath().matches("/plug/web/articles/\\d+")) {
                answer = new Answer(failure.status, "text/html; charset=UTF-8", "<html><body>" + gson.toJson(
                        map("error_code", failure.code, "message", failure.getMessage())) + "</body></html>");
            }
        } catch (Exception e) {
            answer = new Answer(500, "application/json; charset=UTF-8",
                    gson.toJson(error(new Failure(500, "500", String.valueOf(e)))));
        }
        byte[] body = answer.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer.contentType);
        exchange.sendResponseHeaders(answer.status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Answer dispatch(Call call) throws Exception {
        synchronized (this) {
            for (Route route : routes) {
                Matcher matcher = route.pattern.matcher(call.path);
                if (route.method.equals(call.method) && matcher.matches()) {
                    call.match = matcher;
                    checkCafe(call);
                    Object result = route.handler.handle(call);
                    return result instanceof Answer ? (Answer) result
                            : new Answer(200, "application/json; charset=UTF-8", gson.toJson(result));
                }
            }
        }
        throw new Failure(404, "404", "No such path: " + call.method + " " + call.path);
    }

    /** The cafe API answers only for this cafe, and only on its channels. */
    private void checkCafe(Call call) {
        if (!call.path.startsWith("/plug/") || call.path.startsWith("/plug/like_neoid/")) {
            return;
        }
        if (call.intParam("cafeId", -1) != cafeId) {
            throw new Failure(404, "404", "The cafe does not exist.");
        }
        if (call.param("channelId") != null && !channels.containsValue(call.intParam("channelId", -1))) {
            throw new Failure(404, "404", "The channel does not exist.");
        }
        String authorization = call.headers.get("Authorization");
        if (authorization != null) {
            call.user = SignInService.userOf(authorization.substring("Bearer ".length()));
            if (call.user == null) {
                throw new Failure(401, LOGIN_ERROR_CODE, "Your sign-in has expired. Please sign in again.");
            }
        }
    }

    private static Call read(HttpExchange exchange) throws IOException {
        Call call = new Call();
        call.method = exchange.getRequestMethod();
        call.path = exchange.getRequestURI().getRawPath();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            call.headers.put(header.getKey(), header.getValue().get(0));
        }
        parseForm(exchange.getRequestURI().getRawQuery(), call.params);
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + "boundary=".length()), call);
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), call.params);
        }
        return call;
    }

    private static void parseForm(String form, Map<String, String> params) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** Reads each part: a field goes to the params, a file to the files under its part's name. */
    private static void parseMultipart(byte[] body, String boundary, Call call) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int at = text.indexOf(delimiter);
        while (at >= 0 && !text.startsWith("--", at + delimiter.length())) {
            int headStart = at + delimiter.length() + 2;
            int headEnd = text.indexOf("\r\n\r\n", headStart);
            int next = text.indexOf("\r\n" + delimiter, headEnd);
            String head = text.substring(headStart, headEnd);
            String content = text.substring(headEnd + 4, next);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (name.find()) {
                if (fileName.find()) {
                    call.files.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
                    call.fileNames.put(name.group(1), fileName.group(1));
                } else {
                    call.params.put(name.group(1),
                            new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
            at = next + 2;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
