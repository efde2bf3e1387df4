/*
 * Runs the real portal-pdf-preview.js asset in headless Chromium against a local HttpServer and
 * checks what it sends back over a MessageChannel. The served page holds the script plus a harness
 * that stands in for the app: it posts the channel's port under the test name, clicks three links
 * in turn and waits for "end" or "error" after each. When done, the harness POSTs every collected
 * message to /result, which completes a future that the test waits on before it stops the browser
 * and the server.
 */
package cz.seltevik.portal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;

/** Runs the asset script in headless Chromium on a local page, playing the app's end of the channel. */
public class PdfPreviewScriptTest {
  /**
   * Clicks preview, download and missing in that order; each click waits for its transfer to end
   * or fail, so messages arrive grouped per link.
   */
  private static final String HARNESS = "<a id=preview href='/files/zprava.pdf'>P</a>"
      + "<a id=download href='/files/b.pdf' download='Zprava 1.pdf'>D</a><a id=missing href='/files/missing.pdf'>M</a>"
      + "<script>const messages=[];const channel=new MessageChannel();let done;"
      + "channel.port1.onmessage=e=>{messages.push(e.data);if(e.data==='end'||e.data==='error')done();};"
      + "window.postMessage('test-channel',location.origin,[channel.port2]);"
      + "const follow=id=>new Promise(r=>{done=r;document.getElementById(id).click();});"
      + "setTimeout(async()=>{for(const id of ['preview','download','missing'])await follow(id);"
      + "fetch('/result',{method:'POST',body:JSON.stringify(messages)});},200);</script>";

  @Test
  public void pdfLinksStreamThroughThePort() throws Exception {
    // A 100000-byte body that starts with "%PDF-" and is padded with 'x', large enough to need
    // several data messages.
    byte[] pdf = new byte[100_000];
    Arrays.fill(pdf, (byte) 'x');
    System.arraycopy("%PDF-".getBytes(StandardCharsets.US_ASCII), 0, pdf, 0, 5);
    // The asset holds a placeholder for the channel name; it is swapped for the name the harness
    // posts its port under.
    String script = Files.readString(Path.of("src/main/assets/portal-pdf-preview.js"))
        .replace("__REVIZE_PDF_CHANNEL__", "test-channel");
    CompletableFuture<String> result = new CompletableFuture<>();
    // Port 0 lets the system pick a free port, which is then read back for the browser's start
    // URL.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      switch (exchange.getRequestURI().getPath()) {
        case "/" -> answer(exchange, 200, ("<!doctype html><script>" + script + "</script>" + HARNESS).getBytes(StandardCharsets.UTF_8));
        case "/files/zprava.pdf" -> answer(exchange, 200, pdf);
        case "/files/b.pdf" -> answer(exchange, 200, "%PDF-".getBytes(StandardCharsets.US_ASCII));
        case "/result" -> {
          result.complete(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
          answer(exchange, 200, new byte[0]);
        }
        default -> answer(exchange, 404, new byte[0]);
      }
    });
    server.start();
    Path profile = Files.createTempDirectory("chromium");
    // A fresh temporary profile and disabled background features keep the browser to the one local
    // page; its output is discarded.
    Process browser = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--disable-quic",
        "--no-first-run", "--disable-background-networking", "--disable-component-update", "--disable-sync",
        "--user-data-dir=" + profile, "http://127.0.0.1:" + server.getAddress().getPort() + "/")
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    List<String> messages = new ArrayList<>();
    try {
      // Waits at most 60 seconds for the harness to report; a timeout throws here and the finally
      // block still kills the browser.
      JSONArray sent = new JSONArray(result.get(60, TimeUnit.SECONDS));
      for (int index = 0; index < sent.length(); index++) messages.add(sent.getString(index));
    } finally {
      browser.destroyForcibly().waitFor();
      server.stop(0);
    }
    // The first message announces the full length, 100000.
    assertEquals("start:100000", messages.get(0));
    ByteArrayOutputStream received = new ByteArrayOutputStream();
    // Messages 1 to 3 are data chunks; substring(5) strips the "data:" prefix before decoding.
    for (String chunk : messages.subList(1, 4)) received.write(Base64.getDecoder().decode(chunk.substring(5)));
    assertArrayEquals(pdf, received.toByteArray());
    // Chunks are 49152 bytes, so 100000 splits as 49152 + 49152 + 1696, which is why exactly three
    // data messages precede "end".
    assertEquals(49152, Base64.getDecoder().decode(messages.get(1).substring(5)).length);
    // After the preview's "end": the download announces its 5 bytes and the link's download name,
    // sends one data message and ends, and the 404 link yields "error".
    assertEquals(List.of("end", "download:5:Zprava 1.pdf", "data:JVBERi0=", "end", "error"), messages.subList(4, 9));
    assertEquals(9, messages.size());
  }

  /**
   * Sends an empty body with length -1, which HttpServer takes to mean no response body.
   */
  private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(body);
    }
  }
}
