/*
 * Stand-in for the game's servers: the social API (POST /social/api) — the bank (balance, debit transactions,
 * pending orders) and the remote-notification token update. The bank answers unpaid: balance 0, every debit
 * refused, no pending order, until a test credits a balance or approves an order.
 */
package com.ralnevan.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ralnevan.standin.StandInServer.Account;
import com.ralnevan.standin.StandInServer.Req;
import com.ralnevan.standin.StandInServer.Sku;

class Bank {

    static class Txn {
        String id, userId, comment, state, published, updated;
        JsonArray items;
        int cost;

        JsonObject toJson() {
            return StandInServer.obj("id", id, "comment", comment, "items", items, "state", state, "published", published, "updated", updated);
        }
    }

    /** A refused call: its code and description go back as the "error" of the answer. */
    static class Refusal extends Exception {
        final int code;

        Refusal(int code, String description) {
            super(description);
            this.code = code;
        }
    }

    private final StandInServer s;
    private final Map<String, Txn> txns = new LinkedHashMap<String, Txn>();
    private int nextTxn = 1;
    /** The app identifiers of the push tokens the app has sent, in order. */
    final List<String> pushTokens = Collections.synchronizedList(new ArrayList<String>());

    Bank(StandInServer s) { this.s = s; }

    void handle(Req r) throws IOException {
        JsonObject req;
        try {
            req = JsonParser.parseString(r.bodyText()).getAsJsonObject();
        } catch (RuntimeException e) {
            StandInServer.send(r.ex, 400, "application/json", "{\"error\":{\"code\":400,\"description\":\"body is no JSON object\"}}");
            return;
        }
        JsonObject answer = new JsonObject();
        answer.add("request_id", req.has("request_id") ? req.get("request_id") : null);
        synchronized (s) {
            try {
                Account a = s.userOf(r);
                if (a == null) throw new Refusal(401, "not logged in");
                answer.add("result", call(a, str(req, "api"), req));
            } catch (Refusal e) {
                answer.add("error", StandInServer.obj("code", e.code, "description", e.getMessage()));
            }
        }
        StandInServer.json(r, answer);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private JsonElement call(Account a, String api, JsonObject req) throws Refusal {
        if (api == null) throw new Refusal(400, "no api");
        switch (api) {
            case "BANK_CN_BALANCE_GET_BALANCE": {
                for (Integer code : s.refusedSkus.values()) throw new Refusal(code, refusalText(code));
                return StandInServer.obj("balance", a.paid, "free", a.free, "limitation", 0, "state", "normal", "currency", "gems",
                        "show_balance", true);
            }
            case "BANK_DEBIT_CREATE_TRANSACTION":
                return create(a, req).toJson();
            case "BANK_DEBIT_CONTINUE_TRANSACTION":
            case "BANK_DEBIT_GET_TRANSACTION":
                return find(a, req).toJson();
            case "BANK_DEBIT_OPEN_TRANSACTION": {
                Txn t = find(a, req);
                if (!"authorized".equals(t.state) && !"open".equals(t.state)) throw new Refusal(409, "transaction is " + t.state);
                return touch(t, "open").toJson();
            }
            case "BANK_DEBIT_CLOSE_TRANSACTION": {
                Txn t = find(a, req);
                if ("canceled".equals(t.state)) throw new Refusal(409, "transaction is canceled");
                return touch(t, "closed").toJson();
            }
            case "BANK_DEBIT_CANCEL_TRANSACTION": {
                Txn t = find(a, req);
                if ("closed".equals(t.state)) throw new Refusal(409, "transaction is closed");
                if (!"canceled".equals(t.state)) a.paid += t.cost; // refund what create debited
                return touch(t, "canceled").toJson();
            }
            case "BANK_DEBIT_GET_PENDING_TRANSACTIONS": {
                JsonArray list = new JsonArray();
                for (Txn t : txns.values()) {
                    if (t.userId.equals(a.userId) && ("authorized".equals(t.state) || "open".equals(t.state))) list.add(t.toJson());
                }
                return StandInServer.obj("transactions", list);
            }
            case "COMMON_REMOTENOTIFICATION_UPDATE_TOKEN":
                pushTokens.add(req.getAsJsonObject("token").get("app_identifier").getAsString());
                return new JsonObject();
            default:
                throw new Refusal(404, "unknown api " + api);
        }
    }

    private static String refusalText(int code) { return code == 410 ? "purchase is off" : code == 406 ? "purchase intercepted" : "refused"; }

    private Sku sku(String id) {
        for (Sku k : s.skus) {
            if (k.sku.equals(id)) return k;
        }
        return null;
    }

    /** Prices come from the server's own bundle list; a debit needs the whole cost in the balance. */
    private Txn create(Account a, JsonObject req) throws Refusal {
        JsonArray items = req.has("items") && req.get("items").isJsonArray() ? req.getAsJsonArray("items") : null;
        if (items == null || items.size() == 0) throw new Refusal(400, "no items");
        int cost = 0;
        for (JsonElement e : items) {
            JsonObject billing = e.getAsJsonObject();
            JsonObject item = billing.has("item") && billing.get("item").isJsonObject() ? billing.getAsJsonObject("item") : null;
            String id = item == null ? null : str(item, "id");
            Sku k = sku(id);
            if (k == null) throw new Refusal(400, "unknown item " + id);
            Integer refused = s.refusedSkus.get(k.sku);
            if (refused != null) throw new Refusal(refused, refusalText(refused));
            int quantity = billing.has("quantity") ? Math.max(1, billing.get("quantity").getAsInt()) : 1;
            cost += k.amount * quantity;
        }
        if (a.paid + a.free < cost) throw new Refusal(402, "unpaid");
        int fromFree = Math.min(a.free, cost);
        a.free -= fromFree;
        a.paid -= cost - fromFree;
        Txn t = newTxn(a.userId, items, str(req, "comment"));
        t.cost = cost - fromFree;
        return t;
    }

    private Txn newTxn(String userId, JsonArray items, String comment) {
        Txn t = new Txn();
        t.id = "txn-" + (nextTxn++);
        t.userId = userId;
        t.items = items;
        t.comment = comment == null ? "" : comment;
        t.published = Instant.now().toString();
        touch(t, "authorized");
        txns.put(t.id, t);
        return t;
    }

    private static Txn touch(Txn t, String state) {
        t.state = state;
        t.updated = Instant.now().toString();
        return t;
    }

    private Txn find(Account a, JsonObject req) throws Refusal {
        Txn t = txns.get(str(req, "transaction_id"));
        if (t == null || !t.userId.equals(a.userId)) throw new Refusal(404, "no such transaction");
        return t;
    }

    /** The comment a transaction was created with; null when there is none. */
    String comment(String id) {
        synchronized (s) {
            Txn t = txns.get(id);
            return t == null ? null : t.comment;
        }
    }

    /** A test's approved order: a paid transaction left pending for the app to recover. */
    String approve(String userId, String skuId) {
        synchronized (s) {
            Sku k = sku(skuId);
            if (k == null || !s.accounts.containsKey(userId)) throw new IllegalArgumentException("unknown user or sku");
            JsonArray items = new JsonArray();
            items.add(StandInServer.obj("item", StandInServer.obj("id", k.sku, "name", k.name, "price", k.amount,
                    "description", k.amount + " gems", "imageUrl", ""), "quantity", 1));
            return newTxn(userId, items, "{\"memo\":\"approved order\"}").id;
        }
    }
}
