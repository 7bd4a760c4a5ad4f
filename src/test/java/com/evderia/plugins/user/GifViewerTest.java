/*
 * Exercises the GifViewer plugin through its text command interface: GetVersion returns a short
 * version or, with "full", a longer multi-line text, and getError keeps the last failure until a
 * later command succeeds.
 */
package com.evderia.plugins.user;

import static host.standin.BehindCheck.cmd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import host.standin.BehindCheck;
import host.standin.HostTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostTestRunner.class)
public class GifViewerTest {
    @Test
    public void versionPlainAndFull() throws Exception {
        GifViewer plugin = BehindCheck.begin(new GifViewer(), BehindCheck.host(), null);
        assertEquals("1.3", plugin.CallPlugin(cmd("GetVersion", "")));
        String full = plugin.CallPlugin(cmd("GetVersion", "full"));
        assertTrue(full.startsWith("GifViewer "));
        assertTrue(full.contains("\nv1.3 - 2017"));
    }

    @Test
    public void aFailingCommandLeavesItsError() throws Exception {
        GifViewer plugin = BehindCheck.begin(new GifViewer(), BehindCheck.host(), null);
        // With no argument after the command name, GetVersion returns null and the stored error
        // names a NullPointerException.
        assertNull(plugin.CallPlugin(cmd("GetVersion")));
        assertTrue(plugin.CallPlugin(cmd("getError")).contains("NullPointerException"));
        // A later successful command clears the stored error, so getError then answers the string
        // "false".
        plugin.CallPlugin(cmd("GetVersion", ""));
        assertEquals("false", plugin.CallPlugin(cmd("getError")));
    }
}
