/*
 * Writes runtime files into a temporary directory and reads them through RuntimeStatus.read into a
 * Snapshot. The tests cover the defaults for missing files, how the latest check is chosen from
 * the watchdog log or its rotated copy, how Wi-Fi data is matched to the worker's pid, and the
 * marker files.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.OffsetDateTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RuntimeStatusTest {
    @TempDir Path runtime;

    private RuntimeStatus.Snapshot read() throws Exception {
        return RuntimeStatus.read(runtime, Instant.now());
    }

    private void write(String name, String... lines) throws Exception {
        // The lines are joined with newlines and the text ends with one, so a call with no lines
        // writes a bare newline, as the marker files do.
        Files.writeString(runtime.resolve(name), String.join("\n", lines) + "\n");
    }

    private static Instant time(String value) {
        return OffsetDateTime.parse(value).toInstant();
    }

    @Test
    void missingFilesGiveAStoppedWorkerAndWaitingWifi() throws Exception {
        RuntimeStatus.Snapshot snapshot = read();
        assertEquals("Stopped", snapshot.worker().state());
        assertFalse(snapshot.worker().live());
        assertEquals(null, snapshot.latestCheck());
        assertEquals("Waiting", snapshot.wifi().state());
        assertFalse(snapshot.queued());
    }

    @Test
    void theNewestCheckWinsAndTheRotatedLogStandsIn() throws Exception {
        // The recheck at 10:01 wins over the probe at 10:00, and the later wifi event at 10:02 is
        // not taken as a check.
        write("watchdog.jsonl",
            "{\"event\":\"probe\",\"time\":\"2026-12-01T10:00:00+03:00\",\"checks\":[]}",
            "{\"event\":\"recheck\",\"time\":\"2026-12-01T10:01:00+03:00\",\"checks\":"
                + "[{\"endpoint\":\"edge\",\"transport\":\"Tun\",\"category\":\"OK\",\"ms\":42,\"http\":204}]}",
            "{\"event\":\"wifi\",\"time\":\"2026-12-01T10:02:00+03:00\"}");
        RuntimeStatus.Check check = read().latestCheck();
        assertEquals(time("2026-12-01T10:01:00+03:00"), check.time());
        assertEquals(new RuntimeStatus.Endpoint("edge", "Tun", "OK", 42, 204), check.endpoints().get(0));

        // The current log now holds only a cut-off probe line and a wifi event, so it has no
        // readable check and the 09:00 entry of watchdog.jsonl.1 is returned.
        write("watchdog.jsonl",
            "{\"event\":\"probe\",\"time\":\"2026-12-01T11:0",
            "{\"event\":\"wifi\",\"time\":\"2026-12-01T11:02:00+03:00\"}");
        write("watchdog.jsonl.1", "{\"event\":\"manual-probe\",\"time\":\"2026-12-01T09:00:00+03:00\"}");
        assertEquals(time("2026-12-01T09:00:00+03:00"), read().latestCheck().time());
    }

    @Test
    void wifiCountsOnlyFromTheCurrentWorker() throws Exception {
        // With no status file the worker's pid is 0.
        write("wifi.json", "{\"pid\":0,\"state\":\"Ready\",\"adapters\":[{\"id\":\"a\",\"name\":\"Wi-Fi\","
            + "\"state\":\"Connected\",\"signal\":70,\"profiles\":[\"Home\",1]}, 2]}");
        RuntimeStatus.Wifi wifi = read().wifi();
        assertEquals("Ready", wifi.state());
        assertEquals(1, wifi.adapters().size());
        assertEquals(70, wifi.adapters().get(0).signal());
        // A pid of 5 differs from the worker's 0, so the data is ignored and the state falls back
        // to Waiting.
        write("wifi.json", "{\"pid\":5,\"state\":\"Ready\",\"adapters\":[]}");
        assertEquals("Waiting", read().wifi().state());
        // Truncated JSON gives ReadError rather than Waiting.
        write("wifi.json", "{\"pid\":");
        assertEquals("ReadError", read().wifi().state());
    }

    @Test
    void markersQueueACheckAndSetObserving() throws Exception {
        write("status.json", "{\"state\":\"Healthy\",\"time\":\"2026-12-01T10:00:00+03:00\",\"pid\":0}");
        assertFalse(read().worker().observing());
        // check-now sets queued and observe sets observing, while the state still comes from
        // status.json.
        write("check-now");
        write("observe");
        RuntimeStatus.Snapshot snapshot = read();
        assertTrue(snapshot.queued());
        assertTrue(snapshot.worker().observing());
        assertEquals("Healthy", snapshot.worker().state());
        assertFalse(snapshot.worker().live());
    }
}
