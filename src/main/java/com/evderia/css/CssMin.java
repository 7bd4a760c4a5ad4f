package com.evderia.css;

import com.yahoo.platform.yui.compressor.CssCompressor;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Minifies a stylesheet from the input to the output: comments and needless white space go, the
 * rules stay. The work is handed on to YUI Compressor's CSS compressor.
 */
public class CssMin
{
	private final InputStream in;
	private final OutputStream out;

	public CssMin(InputStream in, OutputStream out)
	{
		this.in = in;
		this.out = out;
	}

	public void minify() throws IOException
	{
		CssCompressor compressor = new CssCompressor(new InputStreamReader(in, StandardCharsets.UTF_8));
		Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		// -1: no line breaks are added
		compressor.compress(writer, -1);
		writer.flush();
		in.close();
	}
}
