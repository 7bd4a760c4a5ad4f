/*
 * Stand-in for the Dropbox HTTP API (Dropbox's servers cannot be reached here), serving the seven
 * endpoints DropboxClientService calls on the files of a folder it is given: files/list_folder,
 * get_metadata, delete_v2, move_v2, create_folder, and upload and download with the
 * Dropbox-API-Arg header. Answers are JSON shaped like the real API's. Requests must carry
 * "Authorization: Bearer <token>" with the token it was made with (401 otherwise); a missing path
 * or a taken target is a 409 error. Paths match without regard to case, as Dropbox's do.
 * Point the client at it with the dropbox.api.url and dropbox.content.url system properties.
 */
package host.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class DropboxStandIn extends StandInServer {
    private final File root;
    private final String token;

    public DropboxStandIn(File root, String token) {
        this.root = root;
        this.token = token;
    }

    // The file at a Dropbox path, each part matched without regard to case; null if missing
    private File find(String path) {
        File file = root;
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            File match = null;
            File[] children = file.listFiles();
            for (int i = 0; children != null && i < children.length; i++) {
                if (children[i].getName().equalsIgnoreCase(part)) match = children[i];
            }
            if (match == null) return null;
            file = match;
        }
        return file;
    }

    // Where a new entry at path goes: its existing folder and the given name; null if no folder
    private File place(String path) {
        int slash = path.lastIndexOf('/');
        File parent = find(path.substring(0, Math.max(slash, 0)));
        return parent == null || !parent.isDirectory() ? null : new File(parent, path.substring(slash + 1));
    }

    private String pathOf(File file) {
        return file.getAbsolutePath().substring(root.getAbsolutePath().length());
    }

    @SuppressWarnings("unchecked")
    private JSONObject metadata(File file) {
        JSONObject m = new JSONObject();
        String path = pathOf(file);
        m.put(".tag", file.isDirectory() ? "folder" : "file");
        m.put("name", file.getName());
        m.put("path_lower", path.toLowerCase());
        m.put("path_display", path);
        m.put("id", "id:" + Integer.toHexString(path.toLowerCase().hashCode()));
        if (file.isFile()) {
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            String time = iso.format(new Date(file.lastModified()));
            m.put("client_modified", time);
            m.put("server_modified", time);
            m.put("rev", Long.toHexString(file.lastModified()));
            m.put("size", file.length());
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    private static JSONObject wrap(JSONObject metadata) {
        JSONObject result = new JSONObject();
        result.put("metadata", metadata);
        return result;
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) delete(children[i]);
        return file.delete();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void handle(HttpExchange exchange) throws Exception {
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, error("invalid_access_token/"));
            return;
        }
        String endpoint = exchange.getRequestURI().getPath().replace("/2/files/", "");
        String apiArg = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
        byte[] body = body(exchange);
        JSONObject arg = (JSONObject) JSONValue.parse(apiArg != null ? apiArg : new String(body, StandardCharsets.UTF_8));
        String path = (String) arg.get(endpoint.equals("move_v2") ? "from_path" : "path");
        File file = find(path);

        if (endpoint.equals("upload")) {
            File target = file != null ? file : place(path);
            if (target == null || target.isDirectory()) {
                send(exchange, 409, error("path/conflict/"));
            } else {
                Files.write(target.toPath(), body);
                send(exchange, 200, metadata(target));
            }
        } else if (endpoint.equals("create_folder")) {
            File target = place(path);
            if (file != null || target == null || !target.mkdir()) {
                send(exchange, 409, error("path/conflict/folder/"));
            } else {
                send(exchange, 200, metadata(target));
            }
        } else if (file == null || (path.isEmpty() && !endpoint.equals("list_folder"))) {
            send(exchange, 409, error("path/not_found/"));
        } else if (endpoint.equals("list_folder")) {
            if (!file.isDirectory()) {
                send(exchange, 409, error("path/not_folder/"));
                return;
            }
            JSONArray entries = new JSONArray();
            for (File child : file.listFiles()) entries.add(metadata(child));
            JSONObject result = new JSONObject();
            result.put("entries", entries);
            result.put("cursor", Integer.toHexString(pathOf(file).hashCode()));
            result.put("has_more", false);
            send(exchange, 200, result);
        } else if (endpoint.equals("get_metadata")) {
            send(exchange, 200, metadata(file));
        } else if (endpoint.equals("delete_v2")) {
            JSONObject result = wrap(metadata(file));
            delete(file);
            send(exchange, 200, result);
        } else if (endpoint.equals("move_v2")) {
            String toPath = (String) arg.get("to_path");
            File target = place(toPath);
            if (find(toPath) != null || target == null || !file.renameTo(target)) {
                send(exchange, 409, error("to/conflict/"));
            } else {
                send(exchange, 200, wrap(metadata(target)));
            }
        } else if (endpoint.equals("download")) {
            if (file.isDirectory()) {
                send(exchange, 409, error("path/not_file/"));
                return;
            }
            exchange.getResponseHeaders().set("Dropbox-API-Result", metadata(file).toJSONString());
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, error("unknown endpoint " + endpoint));
        }
    }
}
