import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WatchdogDesktopTest {
    @Test
    void savesAndClearsTheNetworkChoice(@TempDir Path runtime) throws Exception {
        String id = "0f8fad5b-d9cb-469f-a165-70867728950e";
        Path file = runtime.resolve("wifi-" + id + ".choice");
        WatchdogDesktop.saveWifiChoice(runtime, id, "profile:Home");
        assertEquals("profile:Home", Files.readString(file));
        WatchdogDesktop.saveWifiChoice(runtime, id, "");
        assertFalse(Files.exists(file));
        assertThrows(IllegalArgumentException.class, () -> WatchdogDesktop.saveWifiChoice(runtime, "../status", "off"));
        try (var files = Files.list(runtime)) {
            assertEquals(0, files.count());
        }
    }
}
