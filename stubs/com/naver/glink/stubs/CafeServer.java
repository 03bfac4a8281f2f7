/*
 * Runs an HTTP server on a free loopback port that keeps the cafe's channels, menus, members,
 * articles, comments, likes and uploads in memory, seeded at construction, so one request's
 * changes show in later answers. Each request is read into a Call from its query and its form or
 * multipart body, appended to calls, and matched, under a lock on the server, against the
 * registered "METHOD path" patterns in the order they were added; the first full match handles it.
 * Before a handler runs, paths under /plug/ other than the like paths must name this cafe and a
 * known channel, and a bearer token is turned into the user through SignInService. A handler
 * returns an Answer as it is or any other object as JSON with status 200. A thrown Failure becomes
 * an error body with its status (HTML for the web article page), and any other exception becomes a
 * 500.
 */
package com.naver.glink.stubs;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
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
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

/**
 * Stand-in for the cafe servers (stubs/): an in-memory HTTP server on 127.0.0.1 for all the SDK's hosts. It keeps what
 * it is sent, so a write is seen by the next read, and learns who is signed in from {@link SignInService}.
 */
public class CafeServer {
    public static final String LOGIN_ERROR_CODE = "024";
    static final int SERVICE_ID = 2027, SERVICE_ID_DEV = 22027;

    private final HttpServer http;
    private final Gson gson = new Gson();
    /** Handlers by "METHOD path" pattern, tried in order. */
    private final Map<Pattern, Handler> routes = new LinkedHashMap<>();

    final int cafeId;
    final Map<String, Integer> channels = new LinkedHashMap<>();
    final Map<Integer, Menu> menus = new LinkedHashMap<>();
    final Map<String, Member> members = new LinkedHashMap<>();
    final TreeMap<Integer, Article> articles = new TreeMap<>(Collections.reverseOrder());
    final Set<String> photoKeys = new HashSet<>();
    final Map<String, Map<Integer, byte[]>> attachments = new HashMap<>();
    final Map<String, VideoUpload> videoUploads = new HashMap<>();
    final Map<String, String> videoUrls = new HashMap<>();
    /** Every call, oldest first: what the SDK sent. */
    public final List<Call> calls = Collections.synchronizedList(new ArrayList<>());
    private int nextArticleId = 1, nextCommentNo = 1, nextAttachId = 100;

    record Menu(int menuId, String name, int commentLevel, String commentAuthDesc, int likeLevel, String likeAuthDesc) {
    }

    static class Member {
        String nickname, profileImageUrl;
        final int level;

        Member(String nickname, int level) {
            this.nickname = nickname;
            this.level = level;
        }
    }

    record Attach(int attachId, String type, String url) {
    }

    static class Article {
        int articleId, channelId, menuId;
        String subject, contents, writerId;
        final long writeDate = System.currentTimeMillis();
        final List<Attach> attaches = new ArrayList<>();
        final Set<String> likes = new HashSet<>(), reporters = new HashSet<>();
        final List<Comment> comments = new ArrayList<>();
    }

    static class Comment {
        int commentNo, parentNo = -1;
        String userId, content, mentionId;
        final long writeDate = System.currentTimeMillis();
        boolean deleted;
    }

    static class VideoUpload {
        long fileSize;
        String fileName;
        final Map<Integer, byte[]> chunks = new TreeMap<>();
        boolean complete;
    }

    public static class Call {
        public String method, path;
        public Map<String, String> params = new HashMap<>(), headers = new HashMap<>();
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

        String group(int group) {
            return match.group(group);
        }
    }

    record Answer(int status, String contentType, String body) {
    }

    /** A JSON object, its keys in the order they were put. */
    static class Json extends LinkedHashMap<String, Object> {
        Json with(Object... keysAndValues) {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return this;
        }
    }

    /** An error answered to the SDK; its code is the status, but LOGIN_ERROR_CODE for a 401. */
    static class Failure extends RuntimeException {
        final int status;
        final String code;

        Failure(int status, String message) {
            super(message);
            this.status = status;
            this.code = status == 401 ? LOGIN_ERROR_CODE : String.valueOf(status);
        }
    }

    static void check(boolean condition, int status, String message) {
        if (!condition) {
            throw new Failure(status, message);
        }
    }

    interface Handler {
        Object handle(Call call) throws Exception;
    }

    private CafeServer(int cafeId) throws IOException {
        this.cafeId = cafeId;
        seed();
        routes();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts a server for the cafe on 127.0.0.1, on a free port. */
    public static CafeServer start(int cafeId) throws IOException {
        return new CafeServer(cafeId);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void seed() {
        channels.put("ko", 1);
        channels.put("en", 2);
        menus.put(1, new Menu(1, "Notice", 99, "Only staff can comment on notices.", 1, ""));
        menus.put(2, new Menu(2, "Free board", 1, "", 1, ""));
        members.put("gamer1", new Member("Gamer", 1));
        members.put("staff1", new Member("Staff", 99));
        members.put("master1", new Member("Master", 999));
        Article welcome = article(2, 1, "master1", "Welcome", "Welcome to the cafe.");
        attach(welcome, "photo");
        attach(welcome, "photo");
        comment(welcome, -1, "staff1", "Thanks for the notice.", null);
        Article hello = article(2, 2, "gamer1", "Hello", "Hello, everyone.");
        videoUrls.put("v" + hello.articleId, attach(hello, "video").url());
        Comment thread = comment(hello, -1, "staff1", "Welcome aboard!", null);
        for (int i = 1; i <= 12; i++) {
            comment(hello, thread.commentNo, i % 2 == 0 ? "gamer1" : "master1", "Reply " + i, null);
        }
        comment(hello, -1, "master1", "Have fun.", null);
        article(1, 2, "staff1", "Annyeong", "Hello from the other channel.");
    }

    Article article(int channelId, int menuId, String writerId, String subject, String contents) {
        Article article = new Article();
        article.articleId = nextArticleId++;
        article.channelId = channelId;
        article.menuId = menuId;
        article.writerId = writerId;
        article.subject = subject;
        article.contents = contents;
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
        article.comments.add(comment);
        return comment;
    }

    private Attach attach(Article article, String type) {
        int attachId = nextAttachId++;
        Attach attach = new Attach(attachId, type, "/files/" + attachId);
        article.attaches.add(attach);
        return attach;
    }

    /** The level of a user in the cafe; -1 for a user who is not a member. */
    int level(String userId) {
        Member member = members.get(userId);
        return member == null ? -1 : member.level;
    }

    String nickname(String userId) {
        Member member = members.get(userId);
        return member == null ? userId : member.nickname;
    }

    Article article(String id) {
        Article article = articles.get(Integer.parseInt(id));
        check(article != null, 404, "The article does not exist.");
        return article;
    }

    Article writersArticle(Call call, String id) {
        Article article = article(id);
        check(article.writerId.equals(requireUser(call)), 403, "Only the writer can change the article.");
        return article;
    }

    static String requireUser(Call call) {
        check(call.user != null, 401, "Please sign in.");
        return call.user;
    }

    static Json map(Object... keysAndValues) {
        return new Json().with(keysAndValues);
    }

    static Json ok(Object... keysAndValues) {
        return map(keysAndValues).with("success", true);
    }

    Json summary(Article article) {
        return map("articleId", article.articleId, "menuId", article.menuId, "subject", article.subject,
                "writerId", article.writerId, "writerNickname", nickname(article.writerId),
                "commentCount", thread(article, -1).size(), "writeDate", article.writeDate);
    }

    Json articleAnswer(Article article, String user) {
        Menu menu = menus.get(article.menuId);
        int level = level(user);
        return ok("articleId", article.articleId, "menuId", article.menuId, "subject", article.subject,
                "contents", article.contents, "writerId", article.writerId,
                "writerNickname", nickname(article.writerId), "writerMemberLevel", level(article.writerId),
                "writeDate", article.writeDate, "isWriter", article.writerId.equals(user),
                "isLikeable", level >= menu.likeLevel(), "likeAuthDesc", menu.likeAuthDesc(),
                "isCommentWritable", level >= menu.commentLevel(), "commentAuthDesc", menu.commentAuthDesc(),
                "cafeMemberLevel", level)
                .with("commentCount", thread(article, -1).size());
    }

    /** The articles of the call's channel (or of all), newest first, that pass the filter. */
    List<Article> channelArticles(Call call, Predicate<Article> filter) {
        int channelId = call.intParam("channelId", -1);
        return articles.values().stream()
                .filter(article -> (channelId == -1 || article.channelId == channelId) && filter.test(article))
                .collect(Collectors.toList());
    }

    Json articlesAnswer(List<Article> list, int count) {
        List<Article> page = list.subList(0, Math.min(count, list.size()));
        return ok("articles", page.stream().map(this::summary).toList(), "hasNext", list.size() > count);
    }

    Json memberAnswer(String memberId) {
        Member member = members.get(memberId);
        return ok("memberId", memberId, "nickname", nickname(memberId),
                "profileImageUrl", member == null ? null : member.profileImageUrl,
                "cafeMemberLevel", level(memberId), "isCafeMember", member != null);
    }

    List<Json> menuList() {
        return menus.values().stream().map(menu -> map("menuId", menu.menuId(), "name", menu.name())).toList();
    }

    /** Photos or videos of the channel, newest first, after the cursor that the call gives. */
    Json mediaAnswer(Call call, String type) {
        int lastArticleId = call.intParam("lastArticleId", -1);
        int lastAttachId = call.intParam("lastAttachId", -1);
        int count = call.intParam("count", 10);
        List<Json> media = new ArrayList<>();
        for (Article article : channelArticles(call, article -> true)) {
            for (int i = article.attaches.size() - 1; i >= 0; i--) {
                Attach attach = article.attaches.get(i);
                boolean after = lastArticleId == -1 ? lastAttachId == -1 || attach.attachId() < lastAttachId
                        : article.articleId < lastArticleId || (article.articleId == lastArticleId
                        && lastAttachId != -1 && attach.attachId() < lastAttachId);
                if (attach.type().equals(type) && after) {
                    media.add(map("articleId", article.articleId, "attachId", attach.attachId(),
                            "type", attach.type(), "url", url() + attach.url()));
                }
            }
        }
        // A negative count gives them all.
        boolean hasNext = count >= 0 && media.size() > count;
        return ok("media", hasNext ? media.subList(0, count) : media, "hasNext", hasNext);
    }

    void route(String method, String pattern, Handler handler) {
        routes.put(Pattern.compile(method + " " + pattern), handler);
    }

    private void routes() {
        route("GET", "/gpop/v1/connections\\.json", call -> {
            check("plug".equals(call.param("serviceId")), 404, "Unknown service.");
            return ok("connections", List.of(map("name", "plug", "url", url() + "/plug")));
        });
        route("GET", "/plug/cafe", call -> {
            String lang = call.params.getOrDefault("cafeLangCode", call.param("langCode"));
            String langCode = channels.containsKey(lang) ? lang : channels.keySet().iterator().next();
            return ok("cafeId", cafeId, "cafeUrl", "cafe" + cafeId, "cafeName", "Cafe " + cafeId,
                    "channelId", channels.get(langCode), "langCode", langCode);
        });
        route("GET", "/plug/home", call -> articlesAnswer(channelArticles(call, article -> true), 5)
                .with("cafeName", "Cafe " + cafeId, "memberCount", members.size()));
        route("GET", "/plug/menus", call -> {
            List<Object> list = new ArrayList<>();
            if (Boolean.parseBoolean(call.param("search"))) {
                list.add(map("menuId", 0, "name", "All"));
            }
            list.addAll(menuList());
            return ok("menus", list);
        });
        route("GET", "/plug/articles/(\\d+)", call -> articleAnswer(article(call.group(1)), call.user));
        route("GET", "/plug/articles", call -> {
            int menuId = call.intParam("menuId", 0);
            int lastArticleId = call.intParam("lastArticleId", Integer.MAX_VALUE);
            List<Article> list = channelArticles(call,
                    article -> (menuId == 0 || article.menuId == menuId) && article.articleId < lastArticleId);
            return articlesAnswer(list, call.intParam("count", 10));
        });
        route("GET", "/plug/search", call -> {
            boolean menuScope = "MENU".equals(call.param("searchScope"));
            int menuId = call.intParam("menuId", 0);
            String query = call.param("query");
            int count = call.intParam("count", 10);
            List<Article> list = channelArticles(call, article -> (!menuScope || article.menuId == menuId)
                    && (article.subject.contains(query) || article.contents.contains(query)));
            int from = Math.min(list.size(), (call.intParam("page", 1) - 1) * count);
            return articlesAnswer(list.subList(from, list.size()), count);
        });
        route("GET", "/plug/photos", call -> mediaAnswer(call, "photo"));
        route("GET", "/plug/videos", call -> mediaAnswer(call, "video"));
        route("GET", "/plug/write/article",
                call -> ok("menus", level(requireUser(call)) >= 1 ? menuList() : List.of()));
        route("GET", "/plug/modify/article", call -> {
            Article article = writersArticle(call, call.param("articleId"));
            return ok("articleId", article.articleId, "menuId", article.menuId,
                    "subject", article.subject, "contents", article.contents);
        });
        route("POST", "/plug/articles", call -> {
            String user = requireUser(call);
            check(level(user) >= 1, 403, "Join the cafe to write.");
            Article article = article(call.intParam("channelId", channels.values().iterator().next()),
                    call.intParam("menuId", 0), user, call.param("subject"), call.param("contents"));
            return ok("articleId", article.articleId);
        });
        route("PUT", "/plug/articles/(\\d+)", call -> {
            Article article = writersArticle(call, call.group(1));
            article.menuId = call.intParam("menuId", article.menuId);
            article.subject = call.param("subject");
            article.contents = call.param("contents");
            return ok("articleId", article.articleId);
        });
        route("DELETE", "/plug/articles/(\\d+)", call -> {
            articles.remove(writersArticle(call, call.group(1)).articleId);
            return ok();
        });
        commentRoutes();
        webRoutes();
        route("POST", "/plug/report/articles/(\\d+)", call -> {
            article(call.group(1)).reporters.add(requireUser(call));
            return ok();
        });
        route("GET", "/plug/uploader/photo/key", call -> {
            requireUser(call);
            String key = UUID.randomUUID().toString();
            photoKeys.add(key);
            return ok("key", key, "index", 0);
        });
        route("POST", "/([0-9a-f-]+)/simpleUpload/(\\d+)", this::attachImage);
        route("GET", "/plug/member/", call -> memberAnswer(requireUser(call)));
        route("GET", "/plug/members/([^/]+)", call -> {
            check(members.containsKey(call.group(1)), 404, "The member does not exist.");
            return memberAnswer(call.group(1));
        });
        route("GET", "/plug/members/([^/]+)/articles", call -> {
            String memberId = call.group(1);
            int lastArticleId = call.intParam("lastArticleId", Integer.MAX_VALUE);
            List<Article> list = channelArticles(call,
                    article -> article.writerId.equals(memberId) && article.articleId < lastArticleId);
            int count = call.intParam("count", 10);
            return articlesAnswer(list, count)
                    .with("cursor", list.size() > count ? String.valueOf(list.get(count - 1).articleId) : "-1");
        });
        route("PUT", "/plug/members/([^/]+)", call -> {
            check(call.group(1).equals(requireUser(call)) && members.containsKey(call.user), 403,
                    "Only members can change their own profile.");
            Member member = members.get(call.user);
            member.nickname = call.param("nickname");
            if (call.params.containsKey("profileImageUrl")) {
                member.profileImageUrl = call.param("profileImageUrl");
            }
            return ok();
        });
        route("GET", "/plug/nicknameAvailable", call -> ok("available",
                members.values().stream().noneMatch(member -> member.nickname.equals(call.param("nickname")))));
        Handler signedIn = call -> {
            requireUser(call);
            return ok();
        };
        route("GET", "/plug/logout", signedIn);
        route("POST", "/plug/glinkUsers", signedIn);
        route("POST", "/plug/statistics(/game)?", call -> ok());
        route("GET", "/plug/playurl/video", call -> {
            String url = videoUrls.get(call.param("videoId"));
            check(url != null, 404, "The video does not exist.");
            return ok("url", url() + url);
        });
        route("GET", "/plug/like_neoid/v1/services/glink/contents/((\\d+)_-?\\d+_(\\d+))", this::like);
        route("POST", "/pc\\.nhn", call -> {
            Map<?, ?> log = gson.fromJson(call.param("p"), Map.class);
            check(log != null && log.get("vid") != null, 400, "No video id.");
            return ok();
        });
        videoRoutes();
    }

    /** Comments of the thread (-1 for the top level) that are not deleted, oldest first. */
    static List<Comment> thread(Article article, int parentNo) {
        return article.comments.stream().filter(comment -> comment.parentNo == parentNo && !comment.deleted).toList();
    }

    Json commentAnswer(Article article, Comment comment, String user) {
        return map("commentNo", comment.commentNo, "parentCommentNo", comment.parentNo,
                "userIdNo", comment.userId, "userName", nickname(comment.userId), "memberLevel", level(comment.userId),
                "content", comment.content, "mentionId", comment.mentionId,
                "mentionNickname", nickname(comment.mentionId), "writeDate", comment.writeDate,
                "isWriter", comment.userId.equals(user),
                "replyCount", thread(article, comment.commentNo).size(), "deleted", comment.deleted);
    }

    /** A page of ten comments of the thread; without a page, the last one. */
    Json commentsPage(Call call, Article article, int parentNo) {
        List<Comment> list = thread(article, parentNo);
        int lastPage = Math.max(1, (list.size() + 9) / 10);
        int page = Math.min(lastPage, Math.max(1, call.intParam("page", lastPage)));
        List<Comment> onPage = list.subList((page - 1) * 10, Math.min(list.size(), page * 10));
        List<Json> commentList = onPage.stream().map(comment -> commentAnswer(article, comment, call.user)).toList();
        return ok("result", map("commentList", commentList,
                "pageModel", map("page", page, "prevPage", page - 1, "lastPage", lastPage)));
    }

    /** The comments of the JSON API, and of the web API that answers returnValue for the page. */
    private void commentRoutes() {
        for (String api : new String[] {"/plug", "/plug/web"}) {
            String comments = api + "/articles/(\\d+)/comments";
            route("GET", comments, call -> {
                Json page = commentsPage(call, article(call.group(1)), -1);
                return api.equals("/plug") ? page : ok("returnValue", gson.toJson(page.get("result")));
            });
            route("POST", comments, call -> {
                Article article = article(call.group(1));
                Menu menu = menus.get(article.menuId);
                check(level(requireUser(call)) >= menu.commentLevel(), 403, menu.commentAuthDesc().isEmpty()
                        ? "You cannot write comments here." : menu.commentAuthDesc());
                Comment comment = comment(article, call.intParam("parentCommentNo", -1), call.user,
                        call.param("content"), call.param("mentionId"));
                return commentSaved(api, article, comment, call);
            });
            Handler change = call -> {
                Article article = article(call.group(1));
                Comment comment = writersComment(call, article, call.group(2));
                if (call.method.equals("PUT")) {
                    comment.content = call.param("content");
                } else {
                    comment.deleted = true;
                }
                return commentSaved(api, article, comment, call);
            };
            route("PUT", comments + "/(\\d+)", change);
            route("DELETE", comments + "/(\\d+)", change);
        }
        route("GET", "/plug/articles/(\\d+)/comments/(\\d+)/replies",
                call -> commentsPage(call, article(call.group(1)), Integer.parseInt(call.group(2))));
    }

    Comment writersComment(Call call, Article article, String commentNo) {
        for (Comment comment : article.comments) {
            if (comment.commentNo == Integer.parseInt(commentNo) && !comment.deleted) {
                check(comment.userId.equals(requireUser(call)), 403, "Only the writer can change the comment.");
                return comment;
            }
        }
        throw new Failure(404, "The comment does not exist.");
    }

    Json commentSaved(String api, Article article, Comment comment, Call call) {
        Json answer = commentAnswer(article, comment, call.user);
        return api.equals("/plug") ? ok("result", map("comment", answer)) : ok("returnValue", gson.toJson(answer));
    }

    /** The web API's article page: plain HTML holding the glink:// links it offers. */
    private void webRoutes() {
        route("GET", "/plug/web/articles/(\\d+)", call -> {
            Article article = article(call.group(1));
            String html = "<html><body><h1>" + article.subject + "</h1><p>" + article.contents + "</p>"
                    + link("goProfile?userId=" + article.writerId + "&isWriter=true", nickname(article.writerId));
            List<String> photos = article.attaches.stream().filter(attach -> attach.type().equals("photo"))
                    .map(attach -> "imgUrl=" + url() + attach.url()).toList();
            for (int i = 0; i < photos.size(); i++) {
                html += link("showArticlePhotoList?index=" + i + "&" + String.join("&", photos), "photo");
            }
            html += link("likeIt", "Like " + article.likes.size());
            if (article.writerId.equals(call.user)) {
                html += link("updateArticle", "Edit") + link("deleteArticle", "Delete");
            }
            html += call.user == null ? link("login", "Sign in") : level(call.user) < 1 ? link("joinCafe", "Join") : "";
            html += link("readComments?page=1", "Comments " + thread(article, -1).size())
                    + link("createComment", "Write a comment") + link("back", "Back") + "</body></html>";
            return new Answer(200, "text/html; charset=UTF-8", html);
        });
        route("GET", "/plug/web/articles/(\\d+)/meta", call -> {
            Menu menu = menus.get(article(call.group(1)).menuId);
            return ok("commentWritable", level(call.user) >= menu.commentLevel(),
                    "isCafeMember", level(call.user) >= 1);
        });
        route("POST", "/plug/web/articles/(\\d+)/likes", call -> {
            Article article = article(call.group(1));
            if (!article.likes.remove(requireUser(call))) {
                article.likes.add(call.user);
            }
            return ok("returnValue", gson.toJson(map("count", article.likes.size(),
                    "isReacted", article.likes.contains(call.user))));
        });
    }

    static String link(String action, String text) {
        return "<a href=\"glink://" + action + "\">" + text + "</a>";
    }

    private Object attachImage(Call call) throws IOException {
        String key = call.group(1);
        int index = Integer.parseInt(call.group(2));
        byte[] image = call.files.get("image");
        check(photoKeys.contains(key) && image != null && "plug".equals(call.param("serviceName")), 400, "Bad upload.");
        Map<Integer, byte[]> slots = attachments.computeIfAbsent(key, k -> new HashMap<>());
        check(!slots.containsKey(index), 409, "The slot is taken.");
        slots.put(index, image);
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(image));
        String fileName = call.fileNames.get("image");
        String path = "/" + key + "/" + index + "/" + fileName;
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><item><url>" + url() + path + "</url><path>"
                + path + "</path><fileName>" + fileName + "</fileName><fileSize>" + image.length
                + "</fileSize><width>" + (picture == null ? 0 : picture.getWidth()) + "</width><height>"
                + (picture == null ? 0 : picture.getHeight()) + "</height></item>";
        return new Answer(200, "text/xml; charset=UTF-8", xml);
    }

    /** The like server: counts, likes or unlikes for the signed-in user or a guest known by a guest token. */
    private Object like(Call call) {
        try {
            check(call.param("consumerKey") != null && "like".equals(call.param("reactionType")), 400,
                    "Bad like request.");
            check(Integer.parseInt(call.group(2)) == cafeId, 404, "Unknown contents.");
            Article article = article(call.group(3));
            String token = call.param("token");
            String who = SignInService.userOf(token);
            check(token == null || who != null && call.param("snsCode") != null, 401, "Please sign in.");
            if (who == null && call.param("guestToken") != null) {
                who = "guest:" + call.param("guestToken");
            }
            String method = call.param("_method");
            if (method == null) {
                return ok("contentsId", call.group(1), "guestToken", UUID.randomUUID().toString(),
                        "timestamp", String.valueOf(System.currentTimeMillis()), "reactions", List.of(map(
                                "reactionType", "like", "count", article.likes.size(),
                                "isReacted", article.likes.contains(who))));
            }
            check(who != null && call.param("timestamp") != null, 400, "No one to react.");
            if ("POST".equals(method)) {
                article.likes.add(who);
            } else {
                article.likes.remove(who);
            }
            return ok("contentsId", call.group(1), "count", article.likes.size(), "isReacted", "POST".equals(method));
        } catch (Failure failure) {
            if (!"true".equals(call.param("suppress_response_codes"))) {
                throw failure;
            }
            return error(failure);
        }
    }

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
        route("GET", "/video/getUploadInfo\\.nhn",
                call -> map("resultCode", true, "uploadedChunkNumber", videoUpload(call).chunks.size()));
        route("POST", "/video/multipartChunk\\.nhn", call -> {
            VideoUpload upload = videoUpload(call);
            byte[] chunk = call.files.get("file");
            check(chunk != null && chunk.length == Long.parseLong(call.param("ccs")), 400,
                    "The chunk is not the size it says.");
            upload.chunks.put(Integer.parseInt(call.param("cn")), chunk);
            return map("resultCode", true, "key", call.param("key"),
                    "data", map("chunkNum", call.param("cn"), "chunkSize", String.valueOf(chunk.length)));
        });
        route("GET", "/video/completeUploadFile\\.nhn", call -> {
            VideoUpload upload = videoUpload(call);
            long size = 0;
            for (String number : call.param("chunkList").split(",")) {
                byte[] chunk = upload.chunks.get(Integer.parseInt(number.trim()));
                size += chunk == null ? 0 : chunk.length;
            }
            upload.complete = size == upload.fileSize;
            return map("resultCode", upload.complete);
        });
        route("GET", "/video/getVideoInfo\\.nhn", call -> {
            VideoUpload upload = videoUpload(call);
            List<String> thumbnails = IntStream.range(0, upload.complete ? 3 : 0)
                    .mapToObj(i -> url() + "/video/" + call.param("key") + "/thumbnail" + i + ".jpg").toList();
            return map("resultCode", upload.complete, "data", map("thumbnailList", thumbnails));
        });
        route("POST", "/video/sendLogoImage\\.nhn", call -> {
            String key = call.param("key");
            VideoUpload upload = videoUpload(call);
            if (!upload.complete) {
                return map("resultCode", false);
            }
            videoUrls.put("v" + key, "/video/" + key + "/" + upload.fileName);
            return map("resultCode", true, "data", map("inKey", key, "videoId", "v" + key,
                    "logoImage", call.param("logoImage"), "fileSize", String.valueOf(upload.fileSize)));
        });
    }

    void checkServiceId(Call call) {
        int sid = call.intParam("sid", 0);
        check(sid == SERVICE_ID || sid == SERVICE_ID_DEV, 400, "Unknown service id.");
    }

    VideoUpload videoUpload(Call call) {
        checkServiceId(call);
        VideoUpload upload = videoUploads.get(call.param("key"));
        check(upload != null, 404, "Unknown upload key.");
        return upload;
    }

    private static Json error(Failure failure) {
        return map("success", false, "error", map("errorCode", failure.code, "errorMessage", failure.getMessage()));
    }

    private Answer json(int status, Object body) {
        return new Answer(status, "application/json; charset=UTF-8", gson.toJson(body));
    }

    private void serve(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            Call call = read(exchange);
            calls.add(call);
            answer = dispatch(call);
        } catch (Failure failure) {
            answer = exchange.getRequestURI().getPath().matches("/plug/web/articles/\\d+")
                    ? new Answer(failure.status, "text/html; charset=UTF-8", "<html><body>" + gson.toJson(
                            map("error_code", failure.code, "message", failure.getMessage())) + "</body></html>")
                    : json(failure.status, error(failure));
        } catch (Exception e) {
            answer = json(500, error(new Failure(500, String.valueOf(e))));
        }
        byte[] body = answer.body().getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer.contentType());
        exchange.sendResponseHeaders(answer.status(), body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Answer dispatch(Call call) throws Exception {
        synchronized (this) {
            for (Map.Entry<Pattern, Handler> route : routes.entrySet()) {
                call.match = route.getKey().matcher(call.method + " " + call.path);
                if (call.match.matches()) {
                    checkCafe(call);
                    Object result = route.getValue().handle(call);
                    return result instanceof Answer answer ? answer : json(200, result);
                }
            }
        }
        throw new Failure(404, "No such path: " + call.method + " " + call.path);
    }

    /** The cafe API answers only for this cafe, and only on its channels. */
    private void checkCafe(Call call) {
        if (!call.path.startsWith("/plug/") || call.path.startsWith("/plug/like_neoid/")) {
            return;
        }
        check(call.intParam("cafeId", -1) == cafeId, 404, "The cafe does not exist.");
        check(call.param("channelId") == null || channels.containsValue(call.intParam("channelId", -1)), 404,
                "The channel does not exist.");
        String authorization = call.headers.get("Authorization");
        if (authorization != null) {
            call.user = SignInService.userOf(authorization.substring("Bearer ".length()));
            check(call.user != null, 401, "Your sign-in has expired. Please sign in again.");
        }
    }

    private static Call read(HttpExchange exchange) throws IOException {
        Call call = new Call();
        call.method = exchange.getRequestMethod();
        call.path = exchange.getRequestURI().getRawPath();
        exchange.getRequestHeaders().forEach((name, values) -> call.headers.put(name, values.get(0)));
        parseForm(exchange.getRequestURI().getRawQuery(), call.params);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + "boundary=".length()), call);
        } else if (body.length > 0) {
            parseForm(new String(body, UTF_8), call.params);
        }
        return call;
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8);
            params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
    }

    /** Reads each part: a field goes to the params, a file to the files under its part's name. */
    private static void parseMultipart(byte[] body, String boundary, Call call) {
        String text = new String(body, ISO_8859_1);
        String delimiter = "--" + boundary;
        int at = text.indexOf(delimiter);
        while (at >= 0 && !text.startsWith("--", at + delimiter.length())) {
            int headStart = at + delimiter.length() + 2;
            int headEnd = text.indexOf("\r\n\r\n", headStart);
            int next = text.indexOf("\r\n" + delimiter, headEnd);
            String head = text.substring(headStart, headEnd);
            byte[] content = text.substring(headEnd + 4, next).getBytes(ISO_8859_1);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (name.find()) {
                if (fileName.find()) {
                    call.files.put(name.group(1), content);
                    call.fileNames.put(name.group(1), fileName.group(1));
                } else {
                    call.params.put(name.group(1), new String(content, UTF_8));
                }
            }
            at = next + 2;
        }
    }
}
