/*
 * Adapts the JSMin stream minifier to HtmlCompressor's string-based Compressor interface, so
 * inline scripts are minified through it, with failures sent to the owning IcgMinify's error field
 * instead of being thrown.
 */
package com.evderia.plugins.user;

import com.googlecode.htmlcompressor.compressor.Compressor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.inconspicuous.jsmin.JSMin;

public class IcgJsCompressor implements Compressor
{
	IcgMinify minify;
	
	public IcgJsCompressor(IcgMinify p)
	{
		minify = p;
	}

	@Override
	public String compress(String js)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		try {
			
			new JSMin(new ByteArrayInputStream(js.getBytes("UTF-8")), out).jsmin();
			
		} catch (Exception e) {
			minify.SetError("" + e);
		}
		// Whatever JSMin wrote before a failure is still returned, trimmed, so a failed script can
		// come back partial or empty.
		String r = out.toString().trim();
		return r;
	}

}
