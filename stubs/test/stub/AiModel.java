/*
 * The AI answers of the site stand-in (https://shop.example/api/shop/ai): a plain stand-in of a model, no
 * real one. It answers from what is posted ({messages: [{role, content}], images: [data URLs], files: text of
 * "=== FILE: name ===" blocks}): it quotes the question, counts the messages, names the files it was given
 * and the pictures; a request for a PDF, letter, Word or Excel file gets a markdown answer with a heading, a
 * list and a table, the shape the app turns into a file; a poster or flyer gets the heading and list alone.
 */
package stub;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

final class AiModel {
    static void register() {
        SiteServer.route("shop.example/api/shop/ai", r -> {
            JSONObject in = r.json();
            JSONArray ms = in.optJSONArray("messages");
            String q = ms == null || ms.length() == 0 ? "" : ms.getJSONObject(ms.length() - 1).optString("content").trim();
            if (q.isEmpty()) { SiteServer.json(r.x, 400, new JSONObject().put("error", "Please type a question.")); return; }
            int asked = 0;
            for (int i = 0; i < ms.length(); i++) if ("user".equals(ms.getJSONObject(i).optString("role"))) asked++;
            List<String> files = new ArrayList<>();
            Matcher f = Pattern.compile("=== FILE: (.+?) ===\\n([^\\n]*)").matcher(in.optString("files"));
            while (f.find()) files.add(f.group(1) + " (starts “" + f.group(2).trim() + "”)");
            JSONArray pics = in.optJSONArray("images");
            List<String> sizes = new ArrayList<>();
            for (int i = 0; pics != null && i < pics.length(); i++) {
                String u = pics.getString(i);
                sizes.add(Base64.getDecoder().decode(u.substring(u.indexOf(',') + 1)).length / 1024 + " KB "
                        + u.substring(5, u.indexOf(';')));
            }
            StringBuilder a = new StringBuilder();
            Matcher doc = Pattern.compile("(?i)\\b(pdf|letter|poster|flyer|word|docx|excel|xlsx|spreadsheet)\\b").matcher(q);
            if (doc.find()) {
                a.append("# ").append(q.replaceAll("[?.!]+$", "")).append("\n\n")
                 .append("Here is the ").append(doc.group(1).toLowerCase()).append(" you asked for.\n\n")
                 .append("- Question ").append(asked).append(" of this chat\n")
                 .append("- ").append(ms.length()).append(" messages read\n")
                 .append("- ").append(files.size()).append(" files and ").append(sizes.size()).append(" pictures attached\n\n");
                if (!doc.group(1).toLowerCase().matches("poster|flyer")) {
                    a.append("| Item | Detail |\n|---|---|\n| Request | ").append(q.replace('|', '/')).append(" |\n")
                     .append("| Messages | ").append(ms.length()).append(" |\n");
                    for (String s : files) a.append("| File | ").append(s.replace('|', '/')).append(" |\n");
                }
            } else {
                a.append("You asked: “").append(q).append("”\n\nThat is question ").append(asked)
                 .append(" in this chat (").append(ms.length()).append(" messages so far).");
                if (!files.isEmpty()) a.append("\n\nFiles I read: ").append(String.join("; ", files)).append('.');
                if (!sizes.isEmpty()) a.append("\n\nPictures I got: ").append(sizes.size()).append(" (")
                        .append(String.join(", ", sizes)).append(").");
            }
            SiteServer.json(r.x, 200, new JSONObject().put("answer", a.toString()));
        });
    }
}
