package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Cloud Vision, a server that can't be had here: a small HTTP server on 127.0.0.1
 * for POST v1/images:annotate. Each request's base64 image goes to Debian's tesseract, and the text
 * it reads comes back as the first textAnnotations entry (locale "en"); no text gives a response
 * without textAnnotations. The app is pointed at rootUrl() by its Vision root URL setting.
 */
public class VisionServer {
    private final HttpServer server;
    public volatile int requests;

    public VisionServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/images:annotate", exchange -> {
            requests++;
            byte[] body;
            int status = 200;
            try {
                JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8)).getAsJsonObject();
                JsonArray responses = new JsonArray();
                for (var item : request.getAsJsonArray("requests")) {
                    // The features a request names are ignored, and every image is read as text.
                    // Cloud Vision instead returns only the annotation kinds that a request asks
                    // for.
                    String content = item.getAsJsonObject().getAsJsonObject("image").get("content").getAsString();
                    String text = ocr(Base64.getDecoder().decode(content.replace('-', '+').replace('_', '/')));
                    JsonObject response = new JsonObject();
                    if (!text.isEmpty()) {
                        JsonObject annotation = new JsonObject();
                        annotation.addProperty("locale", "en");
                        annotation.addProperty("description", text);
                        JsonArray annotations = new JsonArray();
                        annotations.add(annotation);
                        // Only the whole text is given, with no bounding polygon. Cloud Vision
                        // follows that entry with one entry per word.
                        response.add("textAnnotations", annotations);
                    }
                    responses.add(response);
                }
                JsonObject answer = new JsonObject();
                answer.add("responses", responses);
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                // Any failing image fails the whole batch with HTTP 500. Cloud Vision instead puts
                // a per-image error in that image's response entry.
                status = 500;
                body = ("{\"error\":{\"code\":500,\"message\":\"" + e.getMessage() + "\"}}").getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static String ocr(byte[] image) throws IOException, InterruptedException {
        File file = File.createTempFile("vision", ".jpg");
        try {
            Files.write(file.toPath(), image);
            Process tesseract = new ProcessBuilder("tesseract", file.getPath(), "stdout").redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (!tesseract.waitFor(60, TimeUnit.SECONDS) || tesseract.exitValue() != 0) {
                throw new IOException("tesseract failed");
            }
            return text;
        } finally {
            file.delete();
        }
    }
}
