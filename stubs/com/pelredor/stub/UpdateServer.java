// Stand-in for the game's servers (not here): a plain server on this machine. It serves one folder's files over
// HTTP (GET and HEAD; launcher.cfg's BaseUrl points at it), takes uploads (the multipart POST that
// SUtility.httpUpload sends, to any path; gamesettings.ini's DumpURL points at it), keeping them in
// target/uploads, and answers the MQ query GET /mpay/query_qualify_m (recharge.ini's MQURL points at it) after
// checking its signature and cookie.
package com.pelredor.stub;

import com.qq.open.SnsSigCheck;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {

    /** the MQ server's app key, its own setting: the QQAppKey that the shipped recharge.ini holds */
    public static final String APP_KEY = "localkey";
    static final String MQ_URI = "/mpay/query_qualify_m";
    static final File UPLOADS = new File("target/uploads");

    /** serves root's files on 127.0.0.1:nPort (0: any free port, see getAddress()) */
    public static HttpServer start(final File root, int nPort) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), nPort), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(root, URLDecoder.decode(exchange.getRequestURI().getPath(), "UTF-8"));
                String szMethod = exchange.getRequestMethod();
                if (szMethod.equals("POST")) {
                    exchange.sendResponseHeaders(receive(exchange) ? 200 : 400, -1);
                } else if (!file.isFile() || !(szMethod.equals("GET") || szMethod.equals("HEAD"))) {
                    exchange.sendResponseHeaders(404, -1);
                } else if (szMethod.equals("HEAD")) {
                    exchange.getResponseHeaders().set("Content-Length", Long.toString(file.length()));
                    exchange.sendResponseHeaders(200, -1);
                } else {
                    exchange.sendResponseHeaders(200, file.length());
                    OutputStream out = exchange.getResponseBody();
                    Files.copy(file.toPath(), out);
                    out.close();
                }
                exchange.close();
            }
        });
        server.createContext(MQ_URI, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] data = qualify(exchange).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, data.length);
                OutputStream out = exchange.getResponseBody();
                out.write(data);
                out.close();
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    /** keeps each file of a multipart upload in target/uploads; true when there was one */
    static boolean receive(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String szType = exchange.getRequestHeaders().getFirst("Content-Type");
        int nIdx = szType == null ? -1 : szType.indexOf("boundary=");
        if (nIdx < 0) {
            return false;
        }
        //one char a byte, so the text's indexes are the body's
        String szBody = new String(body, StandardCharsets.ISO_8859_1);
        String szDelimiter = "--" + szType.substring(nIdx + 9);
        boolean bReceived = false;
        for (int nPart = szBody.indexOf(szDelimiter); nPart >= 0; ) {
            int nHead = nPart + szDelimiter.length();
            int nData = szBody.indexOf("\r\n\r\n", nHead);
            int nEnd = szBody.indexOf("\r\n" + szDelimiter, nHead);
            if (nData < 0 || nEnd < nData) {
                break;
            }
            Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(szBody.substring(nHead, nData));
            if (name.find()) {
                String szName = new File(name.group(1)).getName();
                UPLOADS.mkdirs();
                Files.write(new File(UPLOADS, szName).toPath(), Arrays.copyOfRange(body, nData + 4, nEnd));
                System.out.println("server: received " + szName + " (" + (nEnd - nData - 4) + " bytes) at " + exchange.getRequestURI().getPath());
                bReceived = true;
            }
            nPart = nEnd + 2;
        }
        return bReceived;
    }

    /** the MQ query's answer: qualified when the signature and the cookie are the ones SSDK makes */
    static String qualify(HttpExchange exchange) {
        HashMap<String, String> params = pairs(exchange.getRequestURI().getRawQuery(), "&");
        for (String szKey : params.keySet()) {
            params.put(szKey, URLDecoder.decode(params.get(szKey), StandardCharsets.UTF_8));
        }
        String szSig = params.remove("sig");
        if (szSig == null || !szSig.equals(SnsSigCheck.makeSig("GET", MQ_URI, params, APP_KEY + "&"))) {
            return "{\"ret\":1,\"msg\":\"bad signature\"}";
        }
        HashMap<String, String> cookie = pairs(exchange.getRequestHeaders().getFirst("Cookie"), ";");
        String szSession = cookie.get("session_id") + "/" + cookie.get("session_type");
        if (!(szSession.equals("openid/kp_actoken") || szSession.equals("hy_gameid/wc_actoken"))
                || !SnsSigCheck.encodeUrl(MQ_URI).equals(cookie.get("org_loc"))) {
            return "{\"ret\":1,\"msg\":\"bad cookie\"}";
        }
        return "{\"ret\":0,\"qualify\":1}";
    }

    /** name=value pairs split by szSeparator, as they stand */
    static HashMap<String, String> pairs(String szText, String szSeparator) {
        HashMap<String, String> pairs = new HashMap<String, String>();
        for (String szPair : (szText == null ? "" : szText).split(szSeparator)) {
            int nIdx = szPair.indexOf('=');
            if (nIdx > 0) {
                pairs.put(szPair.substring(0, nIdx).trim(), szPair.substring(nIdx + 1).trim());
            }
        }
        return pairs;
    }
}
