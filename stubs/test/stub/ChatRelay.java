/*
 * The chat-sync relay of the site stand-in (https://chatsync.example/api/chat-sync.php): keeps one opaque
 * encrypted blob per sync id in memory. The first put for an id fixes its auth; later calls with another
 * auth get 403, and a put whose rev is not the stored one gets 409.
 */
package stub;

import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

final class ChatRelay {
    /** id -> {auth, rev, blob} */
    static final Map<String, JSONObject> BLOBS = new HashMap<>();

    static void register() {
        SiteServer.route("chatsync.example/api/chat-sync.php", r -> {
            JSONObject q = r.json(), ans = new JSONObject();
            String id = q.optString("id"), op = q.optString("op");
            int code = 200;
            synchronized (BLOBS) {
                JSONObject b = BLOBS.get(id);
                if (id.isEmpty() || q.optString("auth").isEmpty()) { code = 400; ans.put("error", "id and auth are needed"); }
                else if (b != null && !b.getString("auth").equals(q.getString("auth"))) { code = 403; ans.put("error", "wrong auth"); }
                else if (op.equals("get")) {
                    if (b == null) { code = 404; ans.put("error", "no blob"); }
                    else ans.put("rev", b.getInt("rev")).put("blob", b.getString("blob"));
                } else if (op.equals("put")) {
                    int rev = b == null ? 0 : b.getInt("rev");
                    if (q.optInt("rev") != rev) { code = 409; ans.put("error", "stale rev").put("rev", rev); }
                    else {
                        BLOBS.put(id, new JSONObject().put("auth", q.getString("auth")).put("rev", rev + 1).put("blob", q.getString("blob")));
                        ans.put("rev", rev + 1);
                    }
                } else if (op.equals("delete")) BLOBS.remove(id);
                else { code = 400; ans.put("error", "unknown op"); }
            }
            SiteServer.json(r.x, code, ans);
        });
    }
}
