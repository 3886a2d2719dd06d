// Stand-in for the game's update server (not here): a plain static file server on this machine that serves
// one folder over HTTP (GET and HEAD); launcher.cfg's BaseUrl points at it.
package com.pelredor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

public class UpdateServer {

    /** serves root's files on 127.0.0.1:nPort (0: any free port, see getAddress()) */
    public static HttpServer start(final File root, int nPort) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), nPort), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(root, URLDecoder.decode(exchange.getRequestURI().getPath(), "UTF-8"));
                String szMethod = exchange.getRequestMethod();
                if (!file.isFile() || !(szMethod.equals("GET") || szMethod.equals("HEAD"))) {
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
        server.start();
        return server;
    }
}
