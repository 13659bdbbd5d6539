/*
 * Logs alice in and checks that logout first asks for confirmation, then exits to the login screen
 * with an empty roster table. It then quits the MIDlet from the login screen, after using
 * reflection to turn off a MicroEmulator flag that would otherwise end the test JVM.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 22: logout saves the roster; exit on the login screen quits and keeps it (the last thing in its JVM). */
public class ExitJobTest {
    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    @Test
    public void logoutSavesTheRosterAndExitQuits() throws Exception {
        Harness.login("alice@localhost", "alice123");
        Harness.fire(UM.session, Commands.logout);
        // The first logout only shows an Alert; back keeps the session open.
        Harness.screen(javax.microedition.lcdui.Alert.class);
        Harness.fire(UM.session, Commands.back);
        Harness.screen(FileListScreen.class);
        Harness.fire(UM.session, Commands.logout);
        Harness.fire(UM.session, Commands.exit);
        Harness.waitFor(() -> UM.getCurrent() == UM.mainScreen);
        assertEquals(0, UM.rosterTable.size());

        java.lang.reflect.Field exit = org.microemu.app.Common.class.getDeclaredField("exitOnMIDletDestroy");
        exit.setAccessible(true);
        exit.setBoolean(org.microemu.MIDletBridge.getMicroEmulator(), false); // the host would end this JVM
        Harness.fire(UM.mainScreen, Commands.exit);
        assertNull(UM.mainScreen);
        assertNull(UM.rosterTable);
        // Record 1 of the "rosteralice" store holds the saved roster as UTF-8 text, which must
        // still name bob, his nickname BOB and carol.
        String cache = new String(javax.microedition.rms.RecordStore.openRecordStore("rosteralice", false).getRecord(1), "UTF-8");
        assertTrue(cache.contains("bob@localhost") && cache.contains("BOB") && cache.contains("carol@localhost"));
    }
}
