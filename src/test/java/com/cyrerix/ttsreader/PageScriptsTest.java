/*
 * Runs the app's page scripts from src/main/assets in a headless Chromium process and checks the
 * calls they make to window.Native. runPage() writes a copy of an asset page next to the original,
 * with NATIVE and a call script inserted before </body>. chromium() loads a page under a virtual
 * time budget and reads the list of calls back from the dumped DOM. The tests build the inputs the
 * scripts read: pdf() writes a minimal PDF, and the wiki test runs a local HTTP server.
 */
package com.cyrerix.ttsreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the page scripts the WebView bridges load in headless chromium, with a window.Native of
 * the test's own that writes each call into the page, read back from the dumped DOM.
 */
public class PageScriptsTest {

    static final File ASSETS = new File("src/main/assets");
    /**
     * Records each call as a string. Every onResult also appends a pre with id calls holding the
     * list as JSON, and chromium() reads the first one, so only calls up to the first result are
     * seen.
     */
    static final String NATIVE = "<script>var calls = [];"
            + "window.Native = {onProgress: function (p) { calls.push('progress ' + p); },"
            + " onResult: function (t) { calls.push('result ' + t);"
            + " var pre = document.createElement('pre'); pre.id = 'calls';"
            + " pre.textContent = JSON.stringify(calls); document.body.appendChild(pre); }};</script>";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Copies an asset page beside its scripts and runs it with the stand-in and a call. */
    private String runPage(String page, String call) throws Exception {
        Path html = ASSETS.toPath().resolve(page);
        String source = new String(Files.readAllBytes(html), StandardCharsets.UTF_8);
        // The copy sits in the same folder so the page's relative script paths still resolve, and
        // the finally block deletes it even when Chromium or an assertion fails.
        Path copy = html.resolveSibling("test-" + html.getFileName());
        // NATIVE is inserted before the call script, so window.Native exists by the time the call
        // runs.
        Files.write(copy, source.replace("</body>", NATIVE + "<script>" + call + "</script></body>")
                .getBytes(StandardCharsets.UTF_8));
        try {
            return chromium(copy.toUri().toString());
        } finally {
            Files.delete(copy);
        }
    }

    /** The JSON list of window.Native calls the page made. */
    private String chromium(String url) throws Exception {
        List<String> command = new ArrayList<>();
        // A new user data folder per run keeps the runs apart. File access from files lets a file
        // page read the PDF and its scripts by file URL. The virtual time budget lets timers and
        // fetches finish before the DOM is dumped.
        for (String arg : new String[]{"chromium", "--headless", "--no-sandbox", "--disable-gpu",
                "--no-first-run", "--disable-background-networking", "--disable-component-update",
                "--disable-sync", "--allow-file-access-from-files",
                "--user-data-dir=" + temp.newFolder().getAbsolutePath(),
                "--virtual-time-budget=20000", "--dump-dom", url}) {
            command.add(arg);
        }
        // stderr is discarded and stdout is read to the end before waiting, so the output pipe
        // cannot fill and stall the process.
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            in.transferTo(out);
        }
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        String dom = out.toString(StandardCharsets.UTF_8.name());
        int start = dom.indexOf("<pre id=\"calls\">");
        assertTrue("no result in " + dom, start >= 0);
        // 16 is the length of the opening pre tag. The DOM dump writes & as &amp;, so that is
        // turned back.
        return dom.substring(start + 16, dom.indexOf("</pre>", start)).replace("&amp;", "&");
    }

    /** A PDF with one line of text on each page. */
    static byte[] pdf(String... pages) {
        // Objects are numbered from 1: the catalog, the page tree and the font, then a page and
        // its content stream for each text. Page i is therefore object 4 + 2i and its stream 5 +
        // 2i, so with two pages Kids reads 4 0 R 6 0 R.
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.length; i++) {
            kids.append(4 + 2 * i).append(" 0 R ");
        }
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.length + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int i = 0; i < pages.length; i++) {
            // Each page shows its one line in 18-point Helvetica, placed at 72, 720 from the
            // bottom left of a 612 by 792 page.
            String stream = "BT /F1 18 Tf 72 720 Td (" + pages[i] + ") Tj ET";
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * i) + " 0 R >>");
            // Length counts characters, which equal bytes because the whole file is encoded as
            // US-ASCII.
            objects.add("<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream");
        }
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            // Each object's byte offset is taken before it is written, for the xref table.
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        // The xref has one entry more than the objects, the free entry for object 0. Each offset
        // is padded to ten digits for the fixed-width rows, and startxref gives where xref begins.
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    public void pdfStripperReturnsEveryPageInOrder() throws Exception {
        File file = temp.newFile("two.pdf");
        Files.write(file.toPath(), pdf("First page text", "Second page text"));
        String calls = runPage("html/pdfstripper.html", "loadFileByPath('" + file.getAbsolutePath() + "');");
        // Pages come back in order, joined by a blank line, after progress 50 and 100.
        assertEquals("[\"progress 50\",\"progress 100\",\"result First page text\\n\\nSecond page text\"]", calls);
    }

    @Test
    public void wikiStripperAsksTheArticlesOwnSite() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> queries = new ArrayList<>();
        server.createContext("/w/api.php", exchange -> {
            queries.add(exchange.getRequestURI().getQuery());
            byte[] body = "{\"query\":{\"pages\":{\"7\":{\"title\":\"Speech synthesis\",\"extract\":\"Speech synthesis is artificial speech.\"}}}}"
                    .getBytes(StandardCharsets.UTF_8);
            // The page runs from a file URL, so the reply carries an allow-origin header for the
            // script to read it.
            exchange.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/wiki/Speech_synthesis";
            String calls = runPage("html/wikistripper.html", "fetchText('" + url + "');");
            assertEquals("[\"progress 10\",\"progress 100\",\"result Speech synthesis is artificial speech.\"]", calls);
            // The query goes to /w/api.php on the article's own host, with the title taken from
            // the path after /wiki/.
            assertEquals("action=query&prop=extracts&explaintext=1&format=json&origin=*&titles=Speech_synthesis", queries.get(0));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void webStripperTakesHeadingsAndParagraphs() throws Exception {
        File page = temp.newFile("page.html");
        // The page loads the minified script by file URL and calls fetchText with an empty
        // argument. The nav text, the div text and the blank paragraph are left out of the result.
        String script = new File(ASSETS, "webstripper.min.js").getAbsoluteFile().toURI().toString();
        Files.write(page.toPath(), ("<html><body><nav>Menu</nav><h1>Title</h1><div>aside</div><p>First paragraph.</p>"
                + "<p> </p><p>Second one.</p>" + NATIVE + "<script src=\"" + script + "\"></script>"
                + "<script>fetchText('');</script></body></html>").getBytes(StandardCharsets.UTF_8));
        assertEquals("[\"progress 50\",\"progress 100\",\"result Title\\n\\nFirst paragraph.\\n\\nSecond one.\"]",
                chromium(page.toURI().toString()));
    }
}
