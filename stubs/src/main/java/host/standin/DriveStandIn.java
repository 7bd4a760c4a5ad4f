/*
 * Stand-in for Google Drive and its sign-in (Google's servers cannot be reached here), serving
 * what DriveClientService calls. Drive, on files it keeps in a folder it is given: the v3 files
 * list for queries of "'<id>' in parents", "trashed = false", "name = '<x>'", "name contains
 * '<x>'", "mimeType = '<x>'" and "mimeType != '<x>'" joined by "and"; v2 file metadata whose
 * downloadUrl points back here; the download; the resumable upload (POST answering with a
 * Location, then PUT); media update and rename (POST with X-HTTP-Method-Override: PATCH); v2
 * DELETE answering 204; folder creation. Each needs a current access token, as access_token or
 * "Authorization: Bearer". Sign-in, plainly: newCode() stands for the user's consent in the
 * browser; the token endpoints take that code (authorization_code) or a refresh token
 * (refresh_token); tokeninfo and userinfo describe an access token. Point the client at it with
 * the googledrive.api.url and googledrive.accounts.url system properties.
 */
package host.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class DriveStandIn extends StandInServer {
    public static final String FOLDER = "application/vnd.google-apps.folder";
    public static final String USER = "drive.user@example.test";
    private static final Pattern CLAUSE = Pattern.compile(
            "'([^']*)' in parents|trashed = (true|false)|(name|mimeType) (=|!=|contains) '([^']*)'");

    private final File store;
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();
    private final Map<String, Entry> sessions = new ConcurrentHashMap<>();
    private final Set<String> codes = ConcurrentHashMap.newKeySet();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();

    private static class Entry {
        String id, name, mimeType, parent;
    }

    public DriveStandIn(File store) {
        this.store = store;
    }

    /** The code that the browser sign-in hands to the app after the user's consent. */
    public String newCode() {
        String code = "code-" + UUID.randomUUID();
        codes.add(code);
        return code;
    }

    private File content(Entry e) {
        return new File(store, e.id);
    }

    private String token(HttpExchange exchange, Map<String, String> query) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : query.get("access_token");
    }

    @SuppressWarnings("unchecked")
    private JSONObject v3(Entry e) {
        JSONObject f = new JSONObject();
        f.put("kind", "drive#file");
        f.put("id", e.id);
        f.put("name", e.name);
        f.put("mimeType", e.mimeType);
        return f;
    }

    @SuppressWarnings("unchecked")
    private JSONObject v2(Entry e) {
        JSONObject f = new JSONObject();
        f.put("kind", "drive#file");
        f.put("id", e.id);
        f.put("title", e.name);
        f.put("mimeType", e.mimeType);
        JSONObject parent = new JSONObject();
        parent.put("id", e.parent);
        JSONArray parents = new JSONArray();
        parents.add(parent);
        f.put("parents", parents);
        if (!e.mimeType.equals(FOLDER)) {
            f.put("fileSize", String.valueOf(content(e).length()));
            f.put("downloadUrl", baseUrl() + "/download/" + e.id);
        }
        return f;
    }

    private Entry create(JSONObject meta, String mimeType) {
        Entry e = new Entry();
        e.id = UUID.randomUUID().toString().replace("-", "");
        e.name = (String) meta.get("name");
        e.mimeType = mimeType;
        JSONArray parents = (JSONArray) meta.get("parents");
        e.parent = parents == null ? "root" : (String) parents.get(0);
        return e;
    }

    private boolean matches(Entry e, String query) {
        for (String clause : query.split(" and ")) {
            Matcher m = CLAUSE.matcher(clause.trim());
            if (!m.matches()) {
                throw new IllegalArgumentException("Invalid query: " + clause);
            }
            boolean ok;
            if (m.group(1) != null) {
                ok = m.group(1).equals(e.parent);
            } else if (m.group(2) != null) {
                // "trashed = true" matches nothing here, because deletion removes entries
                // outright. Drive keeps trashed files and lists them for that clause.
                ok = m.group(2).equals("false");
            } else {
                String value = m.group(3).equals("name") ? e.name : e.mimeType;
                String op = m.group(4);
                // A clause outside this grammar throws here, whereas Drive answers 400 for a query
                // it cannot parse.
                ok = op.equals("=") ? value.equals(m.group(5)) : op.equals("!=") ? !value.equals(m.group(5)) : value.contains(m.group(5));
            }
            if (!ok) return false;
        }
        return true;
    }

    private void remove(Entry e) {
        entries.remove(e.id);
        content(e).delete();
        for (Entry child : new ArrayList<>(entries.values())) {
            if (e.id.equals(child.parent)) remove(child);
        }
    }

    @SuppressWarnings("unchecked")
    private JSONObject tokens(boolean withRefresh) {
        JSONObject t = new JSONObject();
        String access = "access-" + UUID.randomUUID();
        accessTokens.add(access);
        t.put("access_token", access);
        // expires_in says 3600, but access tokens are never dropped from accessTokens here, so
        // they stay valid for the server's whole life. Google's tokens lapse after the stated
        // time.
        t.put("expires_in", 3600L);
        t.put("token_type", "Bearer");
        if (withRefresh) {
            String refresh = "refresh-" + UUID.randomUUID();
            refreshTokens.add(refresh);
            t.put("refresh_token", refresh);
        }
        return t;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (override != null) method = override;
        Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
        byte[] body = body(exchange);

        // Sign-in
        if (path.equals("/o/oauth2/token") || path.equals("/oauth2/v4/token")) {
            Map<String, String> form = params(new String(body, StandardCharsets.UTF_8));
            String grant = form.get("grant_type");
            if ("authorization_code".equals(grant) && codes.remove(form.get("code"))) {
                send(exchange, 200, tokens(true));
            } else if ("refresh_token".equals(grant) && refreshTokens.contains(form.get("refresh_token"))) {
                send(exchange, 200, tokens(false));
            } else {
                send(exchange, 400, error("invalid_grant"));
            }
            return;
        }
        String token = token(exchange, query);
        // An upload session's own address is its credential
        boolean sessionUpload = path.startsWith("/upload/session/");
        if (!sessionUpload && (token == null || !accessTokens.contains(token))) {
            send(exchange, path.startsWith("/oauth2/") ? 400 : 401, error("invalid_token"));
            return;
        }
        if (path.equals("/oauth2/v3/tokeninfo")) {
            JSONObject info = new JSONObject();
            // The scope and expiry are fixed text, whatever the grant asked for.
            info.put("scope", "profile email https://www.googleapis.com/auth/drive");
            info.put("expires_in", "3600");
            info.put("email", USER);
            send(exchange, 200, info);
            return;
        }
        if (path.equals("/oauth2/v1/userinfo")) {
            JSONObject user = new JSONObject();
            user.put("id", Integer.toString(USER.hashCode()));
            user.put("email", USER);
            user.put("name", "Drive User");
            send(exchange, 200, user);
            return;
        }

        // Drive
        String[] parts = path.substring(1).split("/");
        String last = parts[parts.length - 1];
        Entry entry = entries.get(last);
        if (path.equals("/drive/v3/files") && method.equals("GET")) {
            JSONArray files = new JSONArray();
            for (Entry e : entries.values()) {
                if (matches(e, query.getOrDefault("q", "trashed = false"))) files.add(v3(e));
            }
            // Every match comes back in one response sorted by name. Unlike Drive v3, pageSize,
            // pageToken, orderBy and fields are not read, and no nextPageToken is given.
            files.sort((a, b) -> ((String) ((JSONObject) a).get("name")).compareTo((String) ((JSONObject) b).get("name")));
            JSONObject list = new JSONObject();
            list.put("kind", "drive#fileList");
            list.put("files", files);
            send(exchange, 200, list);
        } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
            JSONObject meta = (JSONObject) JSONValue.parse(new String(body, StandardCharsets.UTF_8));
            Entry e = create(meta, (String) meta.get("mimeType"));
            entries.put(e.id, e);
            send(exchange, 200, v3(e));
        } else if (path.equals("/upload/drive/v3/files") && method.equals("POST")) {
            // The new file's mimeType is always application/octet-stream, even when the metadata
            // names one that Drive would use.
            Entry e = create((JSONObject) JSONValue.parse(new String(body, StandardCharsets.UTF_8)), "application/octet-stream");
            String session = UUID.randomUUID().toString();
            sessions.put(session, e);
            exchange.getResponseHeaders().set("Location", baseUrl() + "/upload/session/" + session);
            send(exchange, 200, new byte[0]);
        } else if (sessionUpload && method.equals("PUT")) {
            Entry e = sessions.remove(last);
            if (e == null) {
                send(exchange, 404, error("notFound"));
                return;
            }
            // The whole content must arrive in this single PUT, and Content-Range is not read.
            // Drive's resumable upload also takes chunks, answering 308 until the last one.
            Files.write(content(e).toPath(), body);
            entries.put(e.id, e);
            send(exchange, 200, v3(e));
        } else if (entry == null) {
            send(exchange, 404, error("File not found: " + last));
        } else if (path.startsWith("/upload/drive/v3/files/") && method.equals("PATCH")) {
            // The body is stored as it is, whatever uploadType is given. Drive would split a
            // multipart body into metadata and content.
            Files.write(content(entry).toPath(), body);
            send(exchange, 200, v3(entry));
        } else if (path.startsWith("/drive/v3/files/") && method.equals("PATCH")) {
            JSONObject meta = (JSONObject) JSONValue.parse(new String(body, StandardCharsets.UTF_8));
            // The name is set even when the body has none, which leaves it null. Drive's PATCH
            // leaves unsent fields alone, and moves between parents are not handled here.
            entry.name = (String) meta.get("name");
            send(exchange, 200, v3(entry));
        } else if (path.startsWith("/drive/v2/files/") && method.equals("GET")) {
            send(exchange, 200, v2(entry));
        } else if (path.startsWith("/drive/v2/files/") && method.equals("DELETE")) {
            remove(entry);
            send(exchange, 204, new byte[0]);
        } else if (path.startsWith("/download/") && !entry.mimeType.equals(FOLDER)) {
            send(exchange, 200, Files.readAllBytes(content(entry).toPath()));
        } else {
            send(exchange, 400, error("Unsupported request: " + method + " " + path));
        }
    }
}
