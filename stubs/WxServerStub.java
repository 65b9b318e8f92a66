/*
 * WxServerStub: a plain stand-in for WeChat's servers (api.weixin.qq.com, api.mch.weixin.qq.com and
 * open.weixin.qq.com), which can't be reached here. It is not part of the back end.
 *
 * Run from the project root:  java stubs/WxServerStub.java [port]
 *
 * It is an HTTP proxy on 127.0.0.1 (port: the argument, else application.network.proxy.port) that
 * answers CONNECT by tunnelling to its own HTTPS server, whatever host was asked. On first start it
 * makes stubs/wx.p12 with the JDK's keytool: a key and certificate for the three hosts, which the
 * back end trusts through javax.net.ssl.trustStore. appid, appsecret, pay mchid and pay key come
 * from src/main/resources/application.properties. Every token, ticket, media_id, code, openid and
 * prepay_id is issued here and remembered while it runs.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class WxServerStub {
    static final Properties settings = new Properties();
    static final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    static final Map<String, String> tickets = new ConcurrentHashMap<>(); // access_token -> ticket
    static final Map<String, byte[]> media = new ConcurrentHashMap<>();
    static final Map<String, String> codes = new ConcurrentHashMap<>(); // code -> openid
    static final Map<String, String> webTokens = new ConcurrentHashMap<>(); // web access_token -> openid

    public static void main(String[] args) throws Exception {
        try (Reader reader = Files.newBufferedReader(Path.of("src/main/resources/application.properties"))) {
            settings.load(reader);
        }
        int port = Integer.parseInt(args.length > 0 ? args[0] : settings.getProperty("application.network.proxy.port"));
        Path p12 = Path.of("stubs/wx.p12");
        if (!Files.exists(p12) && new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "wx", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=api.weixin.qq.com",
                "-ext", "SAN=dns:api.weixin.qq.com,dns:api.mch.weixin.qq.com,dns:open.weixin.qq.com",
                "-keystore", p12.toString(), "-storetype", "PKCS12", "-storepass", "changeit").inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(p12)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", WxServerStub::handle);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        try (ServerSocket proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("WxServerStub: proxy on 127.0.0.1:" + port);
            while (true) {
                Socket client = proxy.accept();
                new Thread(() -> tunnel(client, https.getAddress().getPort())).start();
            }
        }
    }

    static void tunnel(Socket client, int httpsPort) {
        try (client) {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            while (head.indexOf("\r\n\r\n") < 0) {
                int b = in.read();
                if (b < 0) return;
                head.append((char) b);
            }
            if (!head.toString().startsWith("CONNECT ")) {
                client.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes());
                return;
            }
            try (Socket server = new Socket(InetAddress.getLoopbackAddress(), httpsPort)) {
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                Thread upstream = new Thread(() -> {
                    try {
                        in.transferTo(server.getOutputStream());
                        server.shutdownOutput();
                    } catch (IOException ignored) {
                    }
                });
                upstream.start();
                server.getInputStream().transferTo(client.getOutputStream());
                upstream.join();
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        String appid = settings.getProperty("wechat.appid"), secret = settings.getProperty("wechat.appsecret");
        boolean validToken = accessTokens.contains(q.getOrDefault("access_token", ""));
        switch (exchange.getRequestURI().getPath()) {
            case "/cgi-bin/token" -> {
                if ("client_credential".equals(q.get("grant_type")) && appid.equals(q.get("appid")) && secret.equals(q.get("secret"))) {
                    String token = newId();
                    accessTokens.add(token);
                    // Issued tokens stay valid for as long as the stub runs, even though it
                    // reports expires_in 7200; WeChat's tokens expire after that many seconds.
                    json(exchange, "{\"access_token\":\"" + token + "\",\"expires_in\":7200}");
                } else json(exchange, "{\"errcode\":40125,\"errmsg\":\"invalid appsecret\"}");
            }
            case "/cgi-bin/ticket/getticket" -> {
                if (validToken && "jsapi".equals(q.get("type"))) {
                    String ticket = tickets.computeIfAbsent(q.get("access_token"), t -> newId());
                    json(exchange, "{\"errcode\":0,\"errmsg\":\"ok\",\"ticket\":\"" + ticket + "\",\"expires_in\":7200}");
                } else json(exchange, "{\"errcode\":40001,\"errmsg\":\"invalid credential\"}");
            }
            case "/cgi-bin/media/upload" -> {
                if (validToken && "image".equals(q.get("type")) && body.length > 0) {
                    String mediaId = newId();
                    media.put(mediaId, body);
                    json(exchange, "{\"type\":\"image\",\"media_id\":\"" + mediaId + "\",\"created_at\":" + System.currentTimeMillis() / 1000 + "}");
                } else json(exchange, "{\"errcode\":40001,\"errmsg\":\"invalid credential or media\"}");
            }
            case "/cgi-bin/media/get" -> {
                byte[] bytes = media.get(q.getOrDefault("media_id", ""));
                if (validToken && bytes != null) send(exchange, 200, "application/octet-stream", bytes);
                else json(exchange, "{\"errcode\":40007,\"errmsg\":\"invalid media_id\"}");
            }
            case "/connect/oauth2/authorize" -> {
                String redirect = q.get("redirect_uri");
                if (appid.equals(q.get("appid")) && "code".equals(q.get("response_type")) && redirect != null) {
                    String code = newId();
                    codes.put(code, "o" + newId().substring(0, 27));
                    // Ignores scope and redirects at once with a code, whereas WeChat first asks
                    // the user to consent for scope snsapi_userinfo.
                    exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                            + "&state=" + URLEncoder.encode(q.getOrDefault("state", ""), StandardCharsets.UTF_8));
                    send(exchange, 302, "text/plain", new byte[0]);
                } else send(exchange, 400, "text/plain;charset=UTF-8", "appid或redirect_uri参数错误".getBytes(StandardCharsets.UTF_8));
            }
            case "/sns/oauth2/access_token" -> {
                String openid = appid.equals(q.get("appid")) && secret.equals(q.get("secret")) && "authorization_code".equals(q.get("grant_type"))
                        ? codes.remove(q.getOrDefault("code", "")) : null;
                if (openid != null) {
                    String token = newId();
                    webTokens.put(token, openid);
                    json(exchange, "{\"access_token\":\"" + token + "\",\"expires_in\":7200,\"refresh_token\":\"" + newId()
                            + "\",\"openid\":\"" + openid + "\",\"scope\":\"snsapi_userinfo\"}");
                } else json(exchange, "{\"errcode\":40029,\"errmsg\":\"invalid code\"}");
            }
            case "/sns/userinfo" -> {
                String openid = webTokens.get(q.getOrDefault("access_token", ""));
                if (openid != null && openid.equals(q.get("openid"))) {
                    // Answers only openid and a nickname, whereas WeChat's user info also carries
                    // fields such as headimgurl and privilege.
                    json(exchange, "{\"openid\":\"" + openid + "\",\"nickname\":\"user-" + openid.substring(1, 7) + "\"}");
                } else json(exchange, "{\"errcode\":40001,\"errmsg\":\"invalid credential\"}");
            }
            case "/pay/unifiedorder" -> unifiedOrder(exchange, new String(body, StandardCharsets.UTF_8));
            default -> json(exchange, "{\"errcode\":404,\"errmsg\":\"unknown api\"}");
        }
    }

    static void unifiedOrder(HttpExchange exchange, String xml) throws IOException {
        Map<String, String> order = new HashMap<>(), answer = new TreeMap<>();
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement().getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) order.put(nodes.item(i).getNodeName(), nodes.item(i).getTextContent());
            }
        } catch (Exception e) {
            order.clear();
        }
        if (!sign(order).equals(order.get("sign"))) {
            answer.put("return_code", "FAIL");
            answer.put("return_msg", "签名错误");
        } else if (!settings.getProperty("wechat.appid").equals(order.get("appid")) || !settings.getProperty("wechat.pay.mchid").equals(order.get("mch_id"))) {
            answer.put("return_code", "FAIL");
            answer.put("return_msg", "appid和mch_id不匹配");
        } else if (Stream.of("body", "out_trade_no", "total_fee", "spbill_create_ip", "notify_url", "openid").anyMatch(k -> order.getOrDefault(k, "").isBlank())
                || !"JSAPI".equals(order.get("trade_type"))) {
            answer.put("return_code", "FAIL");
            answer.put("return_msg", "缺少参数或trade_type不是JSAPI");
        } else {
            answer.put("return_code", "SUCCESS");
            answer.put("return_msg", "OK");
            answer.put("appid", order.get("appid"));
            answer.put("mch_id", order.get("mch_id"));
            answer.put("nonce_str", newId());
            if (order.get("total_fee").matches("[1-9][0-9]{0,9}")) {
                answer.put("result_code", "SUCCESS");
                answer.put("trade_type", "JSAPI");
                answer.put("prepay_id", "wx" + newId());
            } else {
                answer.put("result_code", "FAIL");
                answer.put("err_code", "PARAM_ERROR");
                answer.put("err_code_des", "total_fee必须是以分为单位的正整数");
            }
            answer.put("sign", sign(answer));
        }
        StringBuilder out = new StringBuilder("<xml>");
        answer.forEach((k, v) -> out.append('<').append(k).append("><![CDATA[").append(v).append("]]></").append(k).append('>'));
        send(exchange, 200, "text/xml;charset=UTF-8", out.append("</xml>").toString().getBytes(StandardCharsets.UTF_8));
    }

    // WeChat Pay's HMAC-SHA256 sign: sorted k=v pairs without sign and empty values, then &key=KEY
    static String sign(Map<String, String> data) {
        StringBuilder text = new StringBuilder();
        new TreeMap<>(data).forEach((k, v) -> {
            if (!k.equals("sign") && !v.isBlank()) text.append(k).append('=').append(v.trim()).append('&');
        });
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(settings.getProperty("wechat.pay.key").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            text.append("key=").append(settings.getProperty("wechat.pay.key"));
            return java.util.HexFormat.of().withUpperCase().formatHex(mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static void json(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json;charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
