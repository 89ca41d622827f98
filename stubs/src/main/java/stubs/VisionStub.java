/*
 * Stand-in for the images:annotate endpoint of Google's Cloud Vision service (TEXT_DETECTION only), on this machine:
 *   java -cp stubs.jar stubs.VisionStub [PORT]     (PORT 9891 when not given; POST http://localhost:PORT/v1/images:annotate)
 * It reads each request's base64 image, hands the OCR to Debian's tesseract (packages tesseract-ocr, tesseract-ocr-eng)
 * and answers, for each image, textAnnotations: first the whole text, then one for each word, each with its
 * description and a boundingPoly of four vertices (x and y always written). No credentials are checked.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class VisionStub {

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 9891;
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/v1/images:annotate", VisionStub::annotate);
    server.start();
    System.out.println("Vision stand-in listening on http://localhost:" + port + "/");
  }

  private static void annotate(HttpExchange exchange) throws IOException {
    byte[] answer;
    int status = 200;
    try {
      InputStream body = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
          ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody();
      JsonObject request = JsonParser.parseString(
          new String(body.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
      JsonArray responses = new JsonArray();
      for (JsonElement imageRequest : request.getAsJsonArray("requests")) {
        // Only image.content is read, and the features and imageContext of each request are
        // ignored, so every request gets text detection. A request that gives image.source instead
        // of content fails here and the whole call gets 500, while Cloud Vision accepts image
        // URIs.
        String content = imageRequest.getAsJsonObject().getAsJsonObject("image").get("content").getAsString();
        responses.add(detectText(Base64.getDecoder().decode(content.replace('-', '+').replace('_', '/'))));
      }
      JsonObject response = new JsonObject();
      response.add("responses", responses);
      answer = response.toString().getBytes(StandardCharsets.UTF_8);
    } catch (Exception e) {
      // Any failure, including tesseract failing on one image of a batch, fails the whole call
      // with 500. Cloud Vision reports a failed image in that image's own error field and answers
      // a malformed request with 400.
      status = 500;
      answer = ("{\"error\":{\"code\":500,\"message\":\"" + e.getMessage() + "\"}}").getBytes(StandardCharsets.UTF_8);
    }
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
    exchange.sendResponseHeaders(status, answer.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(answer);
    }
  }

  private static JsonObject detectText(byte[] image) throws IOException, InterruptedException {
    Path imageFile = Files.createTempFile("vision", ".png");
    try {
      Files.write(imageFile, image);
      Process tesseract = new ProcessBuilder("tesseract", imageFile.toString(), "stdout", "tsv")
          .redirectError(ProcessBuilder.Redirect.DISCARD).start();
      String tsv = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      if (tesseract.waitFor() != 0) {
        throw new IOException("tesseract failed");
      }
      // TSV columns: level page_num block_num par_num line_num word_num left top width height conf text
      List<JsonObject> words = new ArrayList<>();
      StringBuilder text = new StringBuilder();
      String lastLine = null;
      int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = 0, bottom = 0;
      for (String row : tsv.split("\n")) {
        String[] columns = row.split("\t");
        if (columns.length < 12 || !columns[0].equals("5") || columns[11].isBlank()) {
          continue;
        }
        int x = Integer.parseInt(columns[6]);
        int y = Integer.parseInt(columns[7]);
        int width = Integer.parseInt(columns[8]);
        int height = Integer.parseInt(columns[9]);
        String line = columns[2] + "." + columns[3] + "." + columns[4];
        if (lastLine != null) {
          text.append(line.equals(lastLine) ? " " : "\n");
        }
        lastLine = line;
        text.append(columns[11]);
        JsonObject word = annotation(columns[11], x, y, x + width, y + height);
        word.addProperty("confidence", Float.parseFloat(columns[10]) / 100);
        words.add(word);
        left = Math.min(left, x);
        top = Math.min(top, y);
        right = Math.max(right, x + width);
        bottom = Math.max(bottom, y + height);
      }
      JsonArray annotations = new JsonArray();
      if (!words.isEmpty()) {
        annotations.add(annotation(text + "\n", left, top, right, bottom));
        words.forEach(annotations::add);
      }
      // Only textAnnotations is returned, with no fullTextAnnotation and no locale on the first
      // annotation, which Cloud Vision gives for text detection.
      JsonObject response = new JsonObject();
      response.add("textAnnotations", annotations);
      return response;
    } finally {
      Files.deleteIfExists(imageFile);
    }
  }

  private static JsonObject annotation(String description, int left, int top, int right, int bottom) {
    JsonArray vertices = new JsonArray();
    int[][] corners = {{left, top}, {right, top}, {right, bottom}, {left, bottom}};
    for (int[] corner : corners) {
      JsonObject vertex = new JsonObject();
      vertex.addProperty("x", corner[0]);
      vertex.addProperty("y", corner[1]);
      vertices.add(vertex);
    }
    JsonObject boundingPoly = new JsonObject();
    boundingPoly.add("vertices", vertices);
    JsonObject annotation = new JsonObject();
    annotation.addProperty("description", description);
    annotation.add("boundingPoly", boundingPoly);
    return annotation;
  }
}
