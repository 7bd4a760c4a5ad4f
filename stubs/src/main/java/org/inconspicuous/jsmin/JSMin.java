/*
 * Stand-in for the JSMin Java library (no registry serves it): minifies JavaScript from the input
 * to the output, handing the work on to YUI Compressor without renaming any identifier, so the
 * code means the same. A syntax error, such as an unterminated string or comment, throws.
 */
package org.inconspicuous.jsmin;

import com.yahoo.platform.yui.compressor.JavaScriptCompressor;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

public class JSMin {
    private final InputStream in;
    private final OutputStream out;

    public JSMin(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    public void jsmin() throws IOException {
        JavaScriptCompressor compressor = new JavaScriptCompressor(new InputStreamReader(in, StandardCharsets.UTF_8), new ErrorReporter() {
            @Override
            public void warning(String message, String sourceName, int line, String lineSource, int lineOffset) {
            }

            @Override
            public void error(String message, String sourceName, int line, String lineSource, int lineOffset) {
                throw runtimeError(message, sourceName, line, lineSource, lineOffset);
            }

            @Override
            public EvaluatorException runtimeError(String message, String sourceName, int line, String lineSource, int lineOffset) {
                return new EvaluatorException(message + " (line " + line + ")", sourceName, line, lineSource, lineOffset);
            }
        });
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        compressor.compress(writer, -1, false, false, true, true);
        writer.flush();
        in.close();
    }
}
