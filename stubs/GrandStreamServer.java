/*
 * Answers JSON challenge, login and listUser actions at any path: the login token must be the MD5
 * hex of the user's latest challenge plus the password, and a challenge is consumed by one
 * attempt. The returned cookie lets listUser reread the users file on each call, keeping only the
 * requested options. Failures still answer HTTP 200, with a negative status in the JSON.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for a GrandStream UCM's JSON API (challenge, login, listUser) at one URL, on the JDK's
 * HTTP server. Arguments: port, admin user, password, users JSON file (an array of user objects).
 */
public class GrandStreamServer extends StubHttpServer {

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> challenges = new ConcurrentHashMap<>();
    private final Set<String> cookies = ConcurrentHashMap.newKeySet();
    private final String user;
    private final String password;
    private final Path users;

    public GrandStreamServer(int port, String user, String password, Path users) throws IOException {
        this.user = user;
        this.password = password;
        this.users = users;
        start(port);
    }

    public static void main(String[] args) throws IOException {
        new GrandStreamServer(Integer.parseInt(args[0]), args[1], args[2], Paths.get(args[3]));
        System.out.println("GrandStream stand-in listening on port " + args[0]);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                .getJSONObject("request");
        JSONObject answer = new JSONObject().put("status", 0);
        switch (request.optString("action")) {
            case "challenge": {
                String challenge = new BigInteger(64, random).toString(16);
                challenges.put(request.optString("user"), challenge);
                answer.put("response", new JSONObject().put("challenge", challenge));
                break;
            }
            case "login": {
                String challenge = challenges.remove(request.optString("user"));
                if (user.equals(request.optString("user")) && challenge != null
                        && md5(challenge + password).equals(request.optString("token"))) {
                    String cookie = new BigInteger(128, random).toString(16);
                    cookies.add(cookie);
                    answer.put("response", new JSONObject().put("cookie", cookie));
                } else {
                    answer.put("status", -37);
                }
                break;
            }
            case "listUser": {
                if (!cookies.contains(request.optString("cookie"))) {
                    answer.put("status", -6);
                    break;
                }
                JSONArray list = new JSONArray();
                for (Object entry : new JSONArray(Files.readString(users))) {
                    JSONObject user = (JSONObject) entry;
                    JSONObject fields = new JSONObject();
                    for (String option : request.optString("options").split(",")) {
                        if (user.has(option)) {
                            fields.put(option, user.get(option));
                        }
                    }
                    list.put(fields);
                }
                answer.put("response", new JSONObject().put("user_id", list));
                break;
            }
            default:
                answer.put("status", -1);
        }
        answer(exchange, "application/json", 200, answer.toString());
    }

    private static String md5(String content) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content.getBytes())));
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }
}
