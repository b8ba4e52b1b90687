/*
 * Runs the app's two HTML assets in headless Chromium and reads back what an injected harness
 * script reports. runPage copies every asset beside a copy of the page, with the harness placed
 * right after its opening head tag. Chromium then dumps the DOM once its virtual time is spent,
 * and runPage parses the JSON the harness leaves in a pre element with id harness-result. Each
 * test checks that no expected function is absent, that no script error was caught, and the
 * results that page produces.
 */
package com.zenvalin.aprsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.Test;

/**
 * The two HTML assets (as built into target/classes/assets, Leaflet included) run in Debian's headless
 * Chromium with the stand-ins for their bridge objects from src/test/resources/harness put into the page.
 * Every host name resolves to nothing, so no tile is fetched from outside.
 */
public class AssetPagesTest {

    @Test
    @SuppressWarnings("unchecked")
    public void mapPageTakesTheAppsCallsAndCallsTheBridge() throws Exception {
        Map<String, Object> r = runPage("aprs_map.html", "map_harness.html");
        // missing and errors are lists the harness fills, and an empty list prints as [] through
        // String.valueOf.
        assertEquals("functions missing at load", "[]", String.valueOf(r.get("missing")));
        assertEquals("script errors", "[]", String.valueOf(r.get("errors")));
        assertEquals("[DL1ABC, WX1]", String.valueOf(r.get("stations")));
        Map<String, Object> results = (Map<String, Object>) r.get("results");
        assertEquals(Boolean.TRUE, results.get("isMeasuring()"));
        // results maps each expression the harness evaluated, given as text, to its value; the
        // canvas expression yields blank when the canvas has zero width or height.
        assertEquals("ok", results.get("(c.width === 0 || c.height === 0) ? 'blank' : 'ok'"));

        List<String> calls = new ArrayList<>();
        for (Map<String, Object> c : (List<Map<String, Object>>) r.get("calls")) {
            List<Object> args = (List<Object>) c.get("args");
            // Each recorded bridge call becomes name/argument count followed by its first
            // argument, if any, so the expected entries can be matched as substrings of one joined
            // text.
            calls.add(c.get("f") + "/" + args.size() + (args.isEmpty() ? "" : " " + args.get(0)));
        }
        String all = String.join("\n", calls);
        for (String expected : new String[] {"onMapReady/0", "onMapMoved/3", "onMarkerClick/1 DL1ABC",
                "onInfoClick/1 DL1ABC", "onHomeClick/0", "onRepeaterClickJson/1 {\"call\":\"DB0RPT\"",
                "onMeasureResult/1 ", "onMapLongPress/3", "onStatusMsg/1 Layer: osm"}) {
            // contains matches substrings, so the repeater entry only needs its JSON to begin with
            // the repeater object, and onMeasureResult/1 accepts any argument.
            assertTrue(expected + " not among\n" + all, all.contains(expected));
        }
    }

    @Test
    public void telemetryChartDrawsTheSeriesLoadDataGives() throws Exception {
        Map<String, Object> r = runPage("telemetry_chart.html", "chart_harness.html");
        assertEquals("[]", String.valueOf(r.get("missing")));
        assertEquals("script errors", "[]", String.valueOf(r.get("errors")));
        double empty = (Double) r.get("empty"), after = (Double) r.get("after");
        // empty and after are painted-pixel counts taken before and after the series is loaded;
        // drawing must add more than 1000 pixels.
        assertTrue("series drawn: " + empty + " -> " + after + " painted pixels", after > empty + 1000);
    }

    /** Writes the page with the harness after its head next to the other assets, runs it, returns the harness's JSON. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> runPage(String page, String harness) throws Exception {
        // The assets directory is found through the page's resource, so the page runs exactly as
        // built, beside the files it loads by relative path.
        Path assets = Paths.get(getClass().getClassLoader().getResource("assets/" + page).toURI()).getParent();
        Path tmp = Files.createTempDirectory("page");
        try {
            try (Stream<Path> files = Files.list(assets)) {
                // Every asset is copied so that the modified page still finds its relative scripts
                // and styles in the temp directory.
                for (Path f : (Iterable<Path>) files::iterator) Files.copy(f, tmp.resolve(f.getFileName()));
            }
            String html, inject;
            try (InputStream in = getClass().getClassLoader().getResourceAsStream("harness/" + harness)) {
                inject = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // Only the first <head> is replaced; quoteReplacement keeps any $ or \ in the harness
            // from being read as group references.
            html = Files.readString(assets.resolve(page)).replaceFirst("<head>", "<head>\n" + Matcher.quoteReplacement(inject));
            Files.writeString(tmp.resolve(page), html);

            File err = tmp.resolve("chromium.log").toFile();
            // The host-resolver rule maps every host to not-found, so no outside fetch succeeds.
            // The virtual-time budget lets timers run for up to 10 seconds of virtual time before
            // --dump-dom writes the final DOM to dom.html.
            Process p = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--disable-quic",
                    "--no-first-run", "--disable-background-networking", "--disable-component-update", "--disable-sync",
                    "--user-data-dir=" + tmp.resolve("profile"), "--host-resolver-rules=MAP * ~NOTFOUND",
                    "--window-size=800,600", "--virtual-time-budget=10000", "--dump-dom", tmp.resolve(page).toUri().toString())
                    .redirectError(err).redirectOutput(tmp.resolve("dom.html").toFile()).start();
            // A run that takes longer than 120 seconds is killed; the dump may then lack the
            // result, and the match below fails and shows the Chromium log.
            if (!p.waitFor(120, TimeUnit.SECONDS)) p.destroyForcibly().waitFor();
            String dom = Files.readString(tmp.resolve("dom.html"));
            Matcher m = Pattern.compile("<pre id=\"harness-result\">(.*?)</pre>", Pattern.DOTALL).matcher(dom);
            if (!m.find()) fail("no harness result from Chromium; log:\n" + Files.readString(err.toPath()));
            // The dumped DOM escapes the pre's text as HTML entities. These four are turned back
            // before parsing, with &amp; last, so that an escaped entity such as &amp;lt; is not
            // decoded twice.
            String json = m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&nbsp;", "\u00a0").replace("&amp;", "&");
            // Gson reads JSON numbers as Double, which is why the chart test casts its counts to
            // Double.
            return new Gson().fromJson(json, Map.class);
        } finally {
            try (Stream<Path> all = Files.walk(tmp)) {
                // Reverse order deletes children before their directories, which File.delete
                // needs; the temp tree is removed even when the run fails.
                all.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }
}
