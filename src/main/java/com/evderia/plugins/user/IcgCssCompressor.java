/*
 * Adapts the CssMin stream minifier to HtmlCompressor's string-based Compressor interface, so
 * inline style blocks are minified through it, with failures sent to the owning IcgMinify's error
 * field instead of being thrown.
 */
package com.evderia.plugins.user;

import com.googlecode.htmlcompressor.compressor.Compressor;
import com.evderia.css.CssMin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class IcgCssCompressor implements Compressor
{
	IcgMinify minify;
	
	public IcgCssCompressor(IcgMinify p)
	{
		minify = p;
	}

	@Override
	public String compress(String css)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		try {
			
			new CssMin(new ByteArrayInputStream(css.getBytes("UTF-8")), out).minify();
			
		} catch (Exception e) {
			minify.SetError("" + e);
		}
		// Whatever CssMin wrote before a failure is still returned, trimmed, so a failed block can
		// come back partial or empty.
		String r = out.toString().trim();
		return r;
	}

}
