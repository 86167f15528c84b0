// Stand-in for the ad server (ad.adnetwork.example) and the beacon server (bc.adnetwork.example):
// one small HTTPS server on 127.0.0.1:443 (stubs/hosts points both names here), started in-process, with the
// key that the build makes in target/adserver.p12: the tests' trust store, so it is read from there and the SDK's
// client trusts it.
// It answers /ad from the inventory its caller gives, serves the images that the ads name,
// and records every request, the /imp and /r beacons among them (answered 200: no browser follows /r here).
package stubs;

import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdServer
{
    private final HttpsServer server;
    private final Map<String, JSONObject> slots = new ConcurrentHashMap<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final List<URI> requests = new CopyOnWriteArrayList<>();

    public AdServer() throws IOException, GeneralSecurityException
    {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore")))
        {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    /** A slot of the given size whose ads are objects with cm, cmv, cr, img and optionally r. */
    public void addSlot(String slotId, int width, int height, JSONObject... ads) throws JSONException
    {
        slots.put(slotId, new JSONObject().put("t", "banner").put("w", width).put("h", height)
                .put("ads", new JSONArray(List.of(ads))));
    }

    /** Serves a PNG image at https://ad.adnetwork.example/img/{name}. */
    public String addImage(String name, byte[] png)
    {
        images.put("/img/" + name, png);
        return "https://ad.adnetwork.example/img/" + name;
    }

    /** The requests received so far whose path is the given one, e.g. "/imp". */
    public List<URI> requests(String path)
    {
        List<URI> found = new ArrayList<>();
        for (URI uri : requests)
            if (uri.getPath().equals(path))
                found.add(uri);
        return found;
    }

    public void stop()
    {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        URI uri = exchange.getRequestURI();
        requests.add(uri);
        String path = uri.getPath();
        try
        {
            if (path.equals("/ad"))
                answerAd(exchange, query(uri, "i"));
            else if (images.containsKey(path))
                answer(exchange, 200, "image/png", images.get(path));
            else if (path.equals("/imp") || path.equals("/r"))
                answer(exchange, 200, "text/plain", new byte[0]);
            else
                answer(exchange, 404, "text/plain", new byte[0]);
        }
        catch (JSONException e)
        {
            answer(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void answerAd(HttpExchange exchange, String slotId) throws IOException, JSONException
    {
        JSONObject slot = slotId == null ? null : slots.get(slotId);
        if (slot == null)
        {
            answer(exchange, 403, "text/plain", new byte[0]);
            return;
        }
        if (slot.getJSONArray("ads").length() == 0)
        {
            answer(exchange, 200, "application/json", new byte[0]);
            return;
        }
        JSONObject body = new JSONObject(slot.toString()).put("ots", String.valueOf(System.currentTimeMillis()));
        answer(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String query(URI uri, String name)
    {
        return Uri.parse(uri.toString()).getQueryParameter(name);
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}
