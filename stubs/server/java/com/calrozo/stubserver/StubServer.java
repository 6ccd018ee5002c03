// Stand-in of the app's own HTTP server (and of the outside APIs it reads), on 127.0.0.1, JDK HTTP server only.
package com.calrozo.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

/**
 * start binds the JDK HttpServer to the loopback address and sends every path through serve. serve
 * parses a Request, lets route pick a handler while holding the StubState lock, and writes the
 * Reply. Because of that lock, handlers run one at a time even on the eight-thread pool. The
 * seeding and reading calls for tests take the same lock, so they never interleave with a request.
 */
public final class StubServer {

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final StubState mState;
    private final String mBaseUrl;
    private final File mOwnedStateDir;
    private volatile boolean mLogRequests;

    private StubServer(HttpServer server, ExecutorService executor, StubState state, File ownedStateDir) {
        mServer = server;
        mExecutor = executor;
        mState = state;
        mOwnedStateDir = ownedStateDir;
        mBaseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Starts on a free port; stateDir holds uploaded files (a temp dir, removed on stop, if null). */
    public static StubServer start(File stateDir) throws IOException {
        return start(stateDir, 0);
    }

    public static StubServer start(File stateDir, int port) throws IOException {
        File ownedStateDir = null;
        if (stateDir == null) {
            stateDir = Files.createTempDirectory("stubserver").toFile();
            ownedStateDir = stateDir;
        }
        Files.createDirectories(stateDir.toPath());
        StubState state = new StubState(findDataDir(), stateDir);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService executor = Executors.newFixedThreadPool(8, runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        StubServer stub = new StubServer(server, executor, state, ownedStateDir);
        server.createContext("/", stub::serve);
        server.start();
        return stub;
    }

    /** "http://127.0.0.1:<port>", without a trailing slash. */
    public String getBaseUrl() {
        return mBaseUrl;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
        if (mOwnedStateDir != null) {
            try (Stream<java.nio.file.Path> paths = Files.walk(mOwnedStateDir.toPath())) {
                paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (IOException e) {
                // a temp dir left behind does no harm
            }
        }
    }

    // ---------- test-only calls that seed or read the state ----------

    /** Adds coins to a user (made if unknown, as getUserData would). */
    public void addCoins(String userId, int coins) {
        synchronized (mState) {
            mState.userOrCreate(userId).coins += coins;
        }
    }

    /** Coins of a user, -1 if the server does not know him. */
    public int getCoins(String userId) {
        synchronized (mState) {
            StubState.User user = mState.user(userId);
            return user == null ? -1 : user.coins;
        }
    }

    /** A promo code any number of users may apply once each. */
    public void addPromoCode(String code, int coins, boolean removesAds) {
        addPromoCode(code, coins, removesAds, 0);
    }

    /** A promo code that stops working after maxUses applications (0 = no limit). */
    public void addPromoCode(String code, int coins, boolean removesAds, int maxUses) {
        synchronized (mState) {
            mState.promos.put(code, new StubState.Promo(coins, removesAds, maxUses));
        }
    }

    /** Marks a feed post as featured (the featured feed shows only these). */
    public void setPostFeatured(String postId, boolean featured) {
        synchronized (mState) {
            StubState.Post post = mState.posts.get(Integer.parseInt(postId));
            if (post != null) {
                post.featured = featured;
            }
        }
    }

    // ---------- serving ----------

    private void serve(HttpExchange exchange) throws IOException {
        try {
            Request request = new Request(exchange, mBaseUrl);
            Reply reply;
            try {
                reply = route(request);
            } catch (Exception e) {
                e.printStackTrace();
                reply = Reply.json(500, Json.map("error", Json.map("code", "500", "message", "server error",
                        "details", e.toString())));
            }
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            boolean noBody = reply.body.length == 0 || "HEAD".equals(request.method);
            exchange.sendResponseHeaders(reply.code, noBody ? -1 : reply.body.length);
            if (!noBody) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply.body);
                }
            }
            if (mLogRequests) {
                System.err.println("[stub server] " + request.method + " " + exchange.getRequestURI() + " -> "
                        + reply.code + (reply.contentType.startsWith("application/json") && reply.body.length < 400
                        ? " " + new String(reply.body, StandardCharsets.UTF_8) : " (" + reply.body.length + " bytes)"));
            }
        } finally {
            exchange.close();
        }
    }

    private Reply route(Request r) throws IOException {
        String path = r.path;
        synchronized (mState) {
            if (path.startsWith("/userApi/")) {
                return UserApi.handle(mState, tail(path, "/userApi/"), r);
            } else if (path.startsWith("/feed/")) {
                return FeedApi.posts(mState, tail(path, "/feed/"), r);
            } else if (path.startsWith("/feedStats/")) {
                return FeedApi.stats(mState, tail(path, "/feedStats/"), r);
            } else if (path.equals("/customPresets") || path.equals("/customPresets/upload")) {
                return CustomPresetsApi.handle(mState, r);
            } else if (path.startsWith("/config/")) {
                return config(tail(path, "/config/"), r);
            } else if (path.startsWith("/files/")) {
                return file(tail(path, "/files/"));
            } else if (path.startsWith("/youtube/v3/")) {
                return OutsideApis.youtube(mState, tail(path, "/youtube/v3/"), r);
            } else if (path.startsWith("/ytimg/vi/")) {
                return OutsideApis.thumbnail(mState, tail(path, "/ytimg/vi/"));
            } else if (path.startsWith("/soundcloud/")) {
                return OutsideApis.soundcloud(mState, tail(path, "/soundcloud/"), r);
            } else if (path.equals("/branch/v1/url")) {
                return OutsideApis.branch(mState, r);
            }
        }
        return Reply.notFound(path);
    }

    private static String tail(String path, String prefix) {
        String rest = path.substring(prefix.length());
        return rest.endsWith("/") ? rest.substring(0, rest.length() - 1) : rest;
    }

    private static boolean safeName(String name) {
        return !name.isEmpty() && !name.contains("..") && !name.contains("\\") && !name.startsWith("/");
    }

    /** A shipped config file with "{base}" replaced by the base URL this request came in on. */
    private Reply config(String name, Request r) throws IOException {
        File file = new File(mState.dataDir, "config/" + name);
        if (!safeName(name) || name.contains("/") || !file.isFile()) {
            return Reply.notFound("config " + name);
        }
        return Reply.text(200, "application/json; charset=utf-8", mState.readDataText("config/" + name)
                .replace("{base}", r.baseUrl));
    }

    private Reply file(String name) throws IOException {
        if (!safeName(name)) {
            return Reply.notFound(name);
        }
        File file = null;
        if (name.startsWith("presets/") || name.startsWith("covers/") || name.startsWith("images/") || name.startsWith("sounds/")) {
            file = new File(mState.dataDir, name);
        } else if (name.startsWith("custom/")) {
            String[] parts = name.split("/");
            StubState.CustomPreset preset = parts.length == 3 ? mState.customPresets.get(parts[1]) : null;
            if (preset != null) {
                file = new File(mState.customPresetDir(preset), parts[2]);
            }
        } else if (name.startsWith("avatars/")) {
            file = new File(mState.stateDir, name);
        }
        if (file == null || !file.isFile()) {
            return Reply.notFound(name);
        }
        return new Reply(200, contentType(name), Files.readAllBytes(file.toPath()));
    }

    private static String contentType(String name) {
        if (name.endsWith(".zip")) {
            return "application/zip";
        } else if (name.endsWith(".png")) {
            return "image/png";
        } else if (name.endsWith(".jpg")) {
            return "image/jpeg";
        } else if (name.endsWith(".wav")) {
            return "audio/wav";
        }
        return "application/octet-stream";
    }

    /** data/ next to the sources: -Dstubserver.data, else stubs/server/data under the working dir or a parent of the classes. */
    private static File findDataDir() throws IOException {
        String property = System.getProperty("stubserver.data");
        if (property != null) {
            return new File(property);
        }
        File fromWorkDir = new File("stubs/server/data");
        if (new File(fromWorkDir, "config/presets_config.json").isFile()) {
            return fromWorkDir.getAbsoluteFile();
        }
        try {
            File dir = new File(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (; dir != null; dir = dir.getParentFile()) {
                File candidate = new File(dir, "stubs/server/data");
                if (new File(candidate, "config/presets_config.json").isFile()) {
                    return candidate;
                }
            }
        } catch (URISyntaxException | SecurityException | NullPointerException e) {
            // fall through
        }
        throw new IOException("stub server data not found: run from the project folder or set -Dstubserver.data");
    }

    /** java com.calrozo.stubserver.StubServer [port (default 8080)] [state folder] */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File stateDir = args.length > 1 ? new File(args[1]) : null;
        StubServer server = start(stateDir, port);
        server.mLogRequests = true;
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println(server.getBaseUrl());
        System.out.flush();
        // the executor threads are daemons: keep the JVM up until it is killed
        while (true) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
