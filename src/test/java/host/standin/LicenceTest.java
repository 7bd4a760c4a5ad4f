/*
 * Loads each named plugin class under com.evderia.plugins.user through the host and expects every
 * load to throw a RuntimeException with the message "Unauthorised use of plugin".
 */
package host.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostTestRunner.class)
public class LicenceTest {
    @Test
    public void everyCheckedPluginRefusesTheStandInHost() throws Exception {
        HostActivity host = BehindCheck.host();
        for (String name : new String[] {"ImageUtility", "DropBox", "IcodeTools", "IcodeTerminal", "ToolTips",
                "GoogleDrive", "FtpClient", "GifViewer", "IcgMinify", "SFTPclient", "Zipper", "cf"}) {
            try {
                host.loadPlugin("com.evderia.plugins.user." + name);
                // fail throws AssertionError, which is not a RuntimeException, so the catch below
                // lets it through and the test stops on that plugin's name.
                fail(name + " passed its licence check");
            } catch (RuntimeException e) {
                assertEquals(name, "Unauthorised use of plugin", e.getMessage());
            }
        }
    }
}
