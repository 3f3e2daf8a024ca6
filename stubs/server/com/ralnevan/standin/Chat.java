/*
 * Stand-in for the game's servers: the customer-service chat (/cs/list, /cs/ask, /cs/picUpload, /cs/picDownload),
 * one conversation per user kept in memory. Messages of the service side come from tests.
 */
package com.ralnevan.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.ralnevan.standin.StandInServer.Account;
import com.ralnevan.standin.StandInServer.Req;

class Chat {

    static class Msg {
        int id, chatType, contentType, status;
        String content;
        long timeStamp;

        JsonObject toJson() {
            return StandInServer.obj("id", id, "chatType", chatType, "contentType", contentType, "content", content,
                    "timeStamp", timeStamp, "status", status);
        }
    }

    private final StandInServer s;
    private final Map<String, List<Msg>> chats = new HashMap<String, List<Msg>>();
    private final Map<String, byte[]> images = new HashMap<String, byte[]>();
    private int nextId = 1;

    Chat(StandInServer s) { this.s = s; }

    /** chatType 0: the player's message, 1: the service's; contentType 0: text, 1: image key. */
    Msg add(String userId, int chatType, int contentType, String content) {
        synchronized (s) {
            String key = userId == null ? "" : userId;
            List<Msg> list = chats.get(key);
            if (list == null) chats.put(key, list = new ArrayList<Msg>());
            Msg m = new Msg();
            m.id = nextId++;
            m.chatType = chatType;
            m.contentType = contentType;
            m.content = content;
            m.timeStamp = System.currentTimeMillis() / 1000;
            list.add(m);
            return m;
        }
    }

    void age(String userId, long seconds) {
        synchronized (s) {
            List<Msg> list = chats.get(userId == null ? "" : userId);
            if (list != null) {
                for (Msg m : list) m.timeStamp -= seconds;
            }
        }
    }

    List<String> texts(String userId) {
        synchronized (s) {
            List<String> out = new ArrayList<String>();
            List<Msg> list = chats.get(userId == null ? "" : userId);
            if (list != null) {
                for (Msg m : list) out.add((m.chatType == 1 ? "service: " : "player: ") + m.content);
            }
            return out;
        }
    }

    private String user(Req r) {
        Account a = s.userOf(r);
        if (a != null) return a.userId;
        return r.p("user_id") == null ? "" : r.p("user_id");
    }

    private static JsonObject answer(List<Msg> msgs) {
        JsonArray list = new JsonArray();
        for (Msg m : msgs) list.add(m.toJson());
        return StandInServer.obj("chatList", list);
    }

    void handle(Req r) throws IOException {
        String user;
        synchronized (s) {
            user = user(r);
        }
        switch (r.path) {
            case "/cs/list": {
                long position = parse(r.p("position"), Long.MAX_VALUE);
                long offset = parse(r.p("offset"), -10);
                List<Msg> out = new ArrayList<Msg>();
                synchronized (s) {
                    List<Msg> all = chats.containsKey(user) ? chats.get(user) : new ArrayList<Msg>();
                    if (offset < 0) {
                        // the |offset| messages before position, oldest first
                        List<Msg> before = new ArrayList<Msg>();
                        for (Msg m : all) if (m.id < position) before.add(m);
                        out.addAll(before.subList((int) Math.max(0, before.size() + offset), before.size()));
                    } else {
                        // messages after position
                        for (Msg m : all) {
                            if (m.id > position && out.size() < offset) out.add(m);
                        }
                    }
                }
                StandInServer.json(r, answer(out));
                return;
            }
            case "/cs/ask": {
                String content;
                try {
                    content = JsonParser.parseString(r.bodyText()).getAsJsonObject().get("content").getAsString();
                } catch (RuntimeException e) {
                    content = r.p("content");
                }
                if (content == null || content.trim().isEmpty()) {
                    StandInServer.send(r.ex, 400, "application/json", "{\"error\":\"empty content\"}");
                    return;
                }
                List<Msg> one = new ArrayList<Msg>();
                one.add(add(user, 0, 0, content));
                StandInServer.json(r, answer(one));
                return;
            }
            case "/cs/picUpload": {
                byte[] image = imageOf(r);
                if (image.length == 0) {
                    StandInServer.send(r.ex, 400, "application/json", "{\"error\":\"no image\"}");
                    return;
                }
                String key = Crypto.md5Hex(image).substring(0, 16);
                List<Msg> one = new ArrayList<Msg>();
                synchronized (s) {
                    images.put(key, image);
                }
                one.add(add(user, 0, 1, key));
                StandInServer.json(r, answer(one));
                return;
            }
            case "/cs/picDownload": {
                byte[] image;
                synchronized (s) {
                    image = images.get(r.p("imageKey"));
                }
                if (image == null) {
                    StandInServer.send(r.ex, 404, "text/plain", "no such image");
                } else {
                    boolean png = image.length > 3 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G';
                    StandInServer.send(r.ex, 200, png ? "image/png" : "image/jpeg", image);
                }
                return;
            }
            default:
                StandInServer.send(r.ex, 404, "text/plain", "no such page: " + r.path);
        }
    }

    private static long parse(String v, long dflt) {
        try {
            return Long.parseLong(v);
        } catch (Exception e) {
            return dflt;
        }
    }

    /** The uploaded file: the first file part of a multipart body, or the whole body. */
    private static byte[] imageOf(Req r) {
        String type = r.header("Content-Type");
        if (type == null || !type.startsWith("multipart/") || !type.contains("boundary=")) return r.body;
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        String text = new String(r.body, StandardCharsets.ISO_8859_1); // one char per byte
        for (String part : text.split("\r\n" + java.util.regex.Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd > 0 && part.substring(0, headersEnd).contains("filename=")) {
                return part.substring(headersEnd + 4).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return new byte[0];
    }
}
