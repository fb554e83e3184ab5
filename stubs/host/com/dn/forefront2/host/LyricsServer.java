/*
 * Stand-in for the web's lyrics: a small local HTTP server that answers the lyrics search API and
 * serves lyrics pages, from a folder of text files named "<artist> - <title>.txt" whose verses are
 * separated by blank lines.
 *   /search?key=..&cx=..&q=<artist - title>&alt=json  gives {"items":[{"kind":"customsearch#result",
 *       "title":..,"displayLink":..,"link":..}, ...]}, one item for each file whose name holds every
 *       word of q; where none match, there is no "items".
 *   /lyrics/<file name>  gives the file as a page whose element "lyrics-body-text" holds one element
 *       of class "verse" for each verse.
 */
package com.dn.forefront2.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class LyricsServer {

    private final HttpServer server;
    private final File folder;

    public LyricsServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/search", this::search);
        server.createContext("/lyrics/", this::page);
        server.start();
    }

    /**
     * The address of the search API, which InputLyrics takes from its "search_api" setting.
     */
    public String searchAddress() {
        return "http://localhost:" + server.getAddress().getPort() + "/search";
    }

    public void stop() {
        server.stop(0);
    }

    private static List<String> words(String text) {
        return Arrays.stream(text.toLowerCase().split("[^\\p{L}\\p{N}]+")).filter(w -> !w.isEmpty()).collect(Collectors.toList());
    }

    private void search(HttpExchange exchange) throws IOException {
        String q = "";
        for (String parameter : exchange.getRequestURI().getRawQuery().split("&")) {
            if (parameter.startsWith("q="))
                q = URLDecoder.decode(parameter.substring(2), "UTF-8");
        }
        JSONObject response = new JSONObject();
        try {
            File[] files = folder.listFiles();
            Arrays.sort(files);
            for (File file : files) {
                String title = file.getName().replaceFirst("\\.txt$", "");
                if (!words(title).containsAll(words(q)))
                    continue;
                JSONObject item = new JSONObject();
                item.put("kind", "customsearch#result");
                item.put("title", title);
                item.put("displayLink", "localhost");
                item.put("link", "http://localhost:" + server.getAddress().getPort() + "/lyrics/"
                        + URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20"));
                response.append("items", item);
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        answer(exchange, 200, "application/json", response.toString());
    }

    private void page(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring("/lyrics/".length()));
        if (!file.isFile()) {
            answer(exchange, 404, "text/plain", "Not found");
            return;
        }
        StringBuilder html = new StringBuilder("<html><body><div id=\"lyrics-body-text\">");
        for (String verse : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim().split("\\n\\s*\\n")) {
            html.append("<p class=\"verse\">")
                    .append(verse.trim().replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>\n"))
                    .append("</p>\n");
        }
        answer(exchange, 200, "text/html; charset=utf-8", html.append("</div></body></html>").toString());
    }

    private static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
