/*
 * Checks IcgMinify's minification of CSS, JavaScript and HTML files through the plugin command
 * interface. Each synchronous command reads an input path and writes an output path, and the HTML
 * command also returns the minified text with its inline style and script blocks minified.
 * JavaScript is checked for meaning, not just size: run evaluates it with Rhino and compares the
 * value of its result variable with that of the source. Failures are read back through getError,
 * and the Async variants report through named host callbacks.
 */
package com.evderia.plugins.user;

import static host.standin.BehindCheck.cmd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import host.standin.BehindCheck;
import host.standin.HostActivity;
import host.standin.HostTestRunner;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;

@RunWith(HostTestRunner.class)
public class IcgMinifyTest {
    /**
     * Holds a comment, spaced colons and semicolons, a zero with a unit and a descendant selector,
     * each of which the expected output compacts.
     */
    private static final String CSS = "/* page */\nbody {\n    color : red ;\n    margin: 0px;\n}\n\n.note  p {\n    padding: 1px 2px;\n}\n";
    /**
     * Ends by assigning a global named result, which run reads back. It holds a line comment and a
     * block comment containing "sum", which the minified output must drop.
     */
    private static final String JS = "// adds\nfunction add(first, second) {\n    var total = first + second; /* sum */\n    return total;\n}\nvar result = add(40, 2) + ' items';\n";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private HostActivity host;
    private IcgMinify plugin;

    @Before
    public void setUp() throws Exception {
        host = BehindCheck.host();
        plugin = BehindCheck.begin(new IcgMinify(), host, null);
    }

    private File write(String name, String text) throws Exception {
        File file = temp.newFile(name);
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    /**
     * Evaluates the script in a fresh standard scope with "result" appended, so the call returns
     * that variable's value. Context.exit sits in finally so the context entered on this thread is
     * released even when evaluation throws.
     */
    private static Object run(String js) {
        Context cx = Context.enter();
        try {
            return cx.evaluateString(cx.initStandardObjects(), js + "\nresult", "test", 1, null);
        } finally {
            Context.exit();
        }
    }

    @Test
    public void cssIsMinifiedKeepingTheRules() throws Exception {
        File out = new File(temp.getRoot(), "out.css");
        assertEquals("true", plugin.CallPlugin(cmd("MinifyCSS", write("in.css", CSS).getPath(), out.getPath())));
        // Comments and spare whitespace go, the last semicolon in each block is dropped, and 0px
        // becomes 0. The space in ".note p" and between the padding values stays.
        assertEquals("body{color:red;margin:0}.note p{padding:1px 2px}", read(out));

        String missing = new File(temp.getRoot(), "missing.css").getPath();
        assertEquals("false", plugin.CallPlugin(cmd("MinifyCSS", missing, out.getPath())));
        assertTrue(plugin.CallPlugin(cmd("getError")).contains("FileNotFoundException"));
    }

    @Test
    public void jsIsMinifiedAndMeansTheSame() throws Exception {
        File out = new File(temp.getRoot(), "out.js");
        assertEquals("true", plugin.CallPlugin(cmd("MinifyJS", write("in.js", JS).getPath(), out.getPath())));
        String min = read(out);
        // The output must be at least 20 characters shorter than the source, and must contain
        // neither the block comment's word nor any newline.
        assertTrue(min.length() < JS.length() - 20);
        assertFalse(min.contains("sum") || min.contains("\n"));
        // Confirms the source yields "42 items" (40 + 2, then joined with ' items') before
        // requiring the minified code to yield the same value.
        assertEquals("42 items", run(JS));
        assertEquals(run(JS), run(min));

        String missing = new File(temp.getRoot(), "missing.js").getPath();
        assertEquals("false", plugin.CallPlugin(cmd("MinifyJS", missing, out.getPath())));
        assertTrue(plugin.CallPlugin(cmd("getError")).contains("FileNotFoundException"));
    }

    @Test
    public void htmlIsMinifiedWithItsInlineCssAndJs() throws Exception {
        String html = "<html>\n<head>\n<style>\n" + CSS + "</style>\n</head>\n<!-- note -->\n<body>\n  <p class=\"note\">  Hi  </p>\n"
                + "<script>\n" + JS + "</script>\n</body>\n</html>\n";
        File out = new File(temp.getRoot(), "out.html");
        String result = plugin.CallPlugin(cmd("MinifyHTML", write("in.html", html).getPath(), out.getPath()));
        // The returned text and the written file must be identical.
        assertEquals(result, read(out));
        assertTrue(result.contains("<style>body{color:red;margin:0}.note p{padding:1px 2px}</style>"));
        // The attribute quotes are dropped, the paragraph's padded text is trimmed to "Hi", and
        // the whitespace between tags is removed.
        assertTrue(result.contains("<body><p class=note>Hi</p><script>"));
        assertFalse(result.contains("note -->"));
        // 8 is the length of "<script>", so the substring is exactly the inline script body.
        String script = result.substring(result.indexOf("<script>") + 8, result.indexOf("</script>"));
        assertEquals("42 items", run(script));
        assertEquals("false", plugin.CallPlugin(cmd("getError")));
    }

    @Test
    public void asyncCommandsDoTheWorkAndCallBack() throws Exception {
        File css = new File(temp.getRoot(), "a.css");
        File js = new File(temp.getRoot(), "a.js");
        File html = new File(temp.getRoot(), "a.html");
        plugin.CallPlugin(cmd("MinifyCSSAsync", write("b.css", CSS).getPath(), css.getPath(), "cssDone"));
        plugin.CallPlugin(cmd("MinifyJSAsync", write("b.js", JS).getPath(), js.getPath(), "jsDone"));
        // The expected output keeps the spaces inside the b element while removing those around
        // it.
        plugin.CallPlugin(cmd("MinifyHTMLAsync", write("b.html", "<div>  <b> x </b>  </div>").getPath(), html.getPath(), "htmlDone"));
        host.awaitCallback("cssDone");
        host.awaitCallback("jsDone");
        host.awaitCallback("htmlDone");
        assertTrue(read(css).startsWith("body{color:red"));
        assertEquals("42 items", run(read(js)));
        assertEquals("<div><b> x </b></div>", read(html));
    }

    @Test
    public void aBrokenInlineScriptIsReported() throws Exception {
        File in = write("bad.html", "<p>x</p><script>var s = 'unterminated;\n</script>");
        // The unterminated string literal makes the inline script fail to minify, which leaves an
        // error other than "false"; the output path is empty.
        plugin.CallPlugin(cmd("MinifyHTML", in.getPath(), ""));
        assertNotEquals("false", plugin.CallPlugin(cmd("getError")));
    }
}
