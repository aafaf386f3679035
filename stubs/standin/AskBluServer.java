// Stand-in for the askbluai SDK's event and request servers, which this machine cannot reach:
// HTTPS on 127.0.0.1 with the key pair that the build makes (the default SSL context reads it from
// javax.net.ssl.keyStore). Starting it points the SDK's address settings at it. Its answers are
// computed from what it receives: every event is acknowledged with its eventId; start, install and
// reinstall events get lock "none" when they carry an app key; a request is answered, from the
// alternatives it offers, by the result of the device's last stageEnded event for that stage:
// "harder" after a success, "easier" after a failure, "default" before any.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import fr.alvivex.askbluaisdk.askbluai_PublicSettings.askbluai_Result;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

public final class AskBluServer {

    private interface Answer {
        JSONObject to(JSONObject body) throws JSONException;
    }

    /** Every event and request received, in order. */
    public final List<JSONObject> received = Collections.synchronizedList(new ArrayList<>());
    /** The result of the last stageEnded event, by device id and stage tag. */
    private final Map<String, Integer> lastResults = new ConcurrentHashMap<>();
    private final HttpsServer server;

    public AskBluServer() throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/event", exchange -> reply(exchange, this::answerEvent));
        server.createContext("/request", exchange -> reply(exchange, this::answerRequest));
        server.start();
        String address = "https://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("askblu.event.url", address + "/event");
        System.setProperty("askblu.request.url", address + "/request");
    }

    public void stop() {
        server.stop(0);
    }

    private JSONObject answerEvent(JSONObject event) throws JSONException {
        JSONObject answer = new JSONObject().put("eventId", event.getInt("eventId"));
        String name = event.getString("name");
        boolean isStart = name.equals("start") || name.equals("install") || name.equals("reinstall");
        if (isStart && !event.optString("appKey").isEmpty()) {
            answer.put("lock", "none");
        }
        if (name.equals("stageEnded")) {
            JSONObject context = event.getJSONObject("context");
            lastResults.put(stageKey(event), context.getInt("result"));
        }
        return answer;
    }

    private JSONObject answerRequest(JSONObject request) throws JSONException {
        Integer result = lastResults.get(stageKey(request));
        String wanted = "default";
        if (result != null) {
            wanted = result == askbluai_Result.SUCCESS.getValue() ? "harder" : "easier";
        }
        JSONArray alternatives = request.getJSONArray("alternatives");
        String answer = alternatives.getString(0);
        for (int i = 0; i < alternatives.length(); i++) {
            if (alternatives.getString(i).equals(wanted)) {
                answer = wanted;
            }
        }
        return new JSONObject().put("reqId", request.getInt("reqId")).put("answer", answer);
    }

    private static String stageKey(JSONObject message) {
        JSONObject context = message.optJSONObject("context");
        return message.optString("deviceId") + "/" + (context == null ? "" : context.optString("stageTag"));
    }

    private void reply(HttpExchange exchange, Answer answer) throws IOException {
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            received.add(body);
            byte[] reply = answer.to(body).toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
        } catch (JSONException e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }
}
