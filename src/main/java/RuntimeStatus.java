/*
 * Builds a snapshot of a background worker from files in one directory: status.json, the newest
 * probe event in watchdog.jsonl or its rotated .1 copy, wifi.json, and the presence of check-now
 * and observe marker files. A worker counts as live only when its recorded pid belongs to a
 * running powershell.exe, and Wi-Fi data is accepted only for that same pid. Missing fields read
 * as empty strings, 0 or null through the three helpers at the end, so partial files still yield
 * records.
 */
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class RuntimeStatus {
    record Worker(String state, String reason, Instant updated, Instant next, Instant started,
                  boolean live, boolean recent, boolean observing, int pid,
                  int rechecks, int limit) {
    }

    record Endpoint(String name, String transport, String category, int milliseconds, int http) {
    }

    record Check(Instant time, List<Endpoint> endpoints) {
        List<Endpoint> forTransport(String transport) {
            return endpoints.stream().filter(endpoint -> endpoint.transport().equals(transport)).toList();
        }
    }

    record Adapter(String id, String name, String description, String state, String action, String profile,
                   int signal, List<String> profiles, String choice, boolean limited, Instant next) {
    }

    record Wifi(String state, List<Adapter> adapters, Instant sampled, Instant next) {
        /**
         * Used for placeholder states, where no sample time or next time is known.
         */
        Wifi(String state, List<Adapter> adapters) {
            this(state, adapters, null, null);
        }
    }

    record Snapshot(Worker worker, Check latestCheck, boolean queued, Wifi wifi) {
    }

    /**
     * The worker is read first because its pid gates readWifi. A missing main log, or one with no
     * usable event, falls back to the rotated file. Wi-Fi problems become the Waiting or ReadError
     * states, while a malformed status.json or an I/O error on the logs reaches the caller.
     */
    static Snapshot read(Path directory, Instant currentTime) throws IOException {
        Worker worker = readWorker(directory.resolve("status.json"), currentTime);
        Check check = latestCheck(directory.resolve("watchdog.jsonl"));
        if (check == null) check = latestCheck(directory.resolve("watchdog.jsonl.1"));
        Wifi wifi;
        try {
            wifi = readWifi(directory.resolve("wifi.json"), worker.pid());
        } catch (NoSuchFileException error) {
            wifi = new Wifi("Waiting", List.of());
        } catch (IllegalArgumentException | IndexOutOfBoundsException | DateTimeException | IOException error) {
            wifi = new Wifi("ReadError", List.of());
        }
        return new Snapshot(worker, check, Files.exists(directory.resolve("check-now")), wifi);
    }

    // Wi-Fi data written by another process than the current worker is treated as not yet available.
    private static Wifi readWifi(Path path, int processId) throws IOException {
        Map<?, ?> state = Json.object(Files.readString(path));
        if (processId != integer(state, "pid")) return new Wifi("Waiting", List.of());
        List<Adapter> adapters = new ArrayList<>();
        if (state.get("adapters") instanceof List<?> values) {
            for (Object value : values) {
                if (value instanceof Map<?, ?> entry) {
                    // Profile names that are not strings are dropped instead of failing the whole
                    // adapter.
                    List<String> profiles = entry.get("profiles") instanceof List<?> names
                            ? names.stream().filter(String.class::isInstance).map(String.class::cast).toList()
                            : List.of();
                    adapters.add(new Adapter(string(entry, "id"), string(entry, "name"),
                            string(entry, "description"), string(entry, "state"), string(entry, "action"),
                            string(entry, "profile"), integer(entry, "signal"), profiles, string(entry, "choice"),
                            Boolean.TRUE.equals(entry.get("limited")), timestamp(entry, "next")));
                }
            }
        }
        return new Wifi(string(state, "state"), List.copyOf(adapters), timestamp(state, "sampled"),
                timestamp(state, "next"));
    }

    private static Worker readWorker(Path path, Instant now) throws IOException {
        Map<?, ?> state;
        try {
            state = Json.object(Files.readString(path));
        } catch (NoSuchFileException error) {
            // A missing status file means no worker has run, so every flag is false and every
            // count 0.
            return new Worker("Stopped", "", null, null, null, false, false, false,
                    0, 0, 0);
        }
        String workerState = string(state, "state");
        Instant stateSaved = timestamp(state, "time");
        Instant nextCheck = timestamp(state, "next");
        int processId = integer(state, "pid");
        Instant processStarted = workerStart(processId, stateSaved);
        boolean running = processStarted != null && !"Stopped".equals(workerState);
        // The deadline is the later of the scheduled next check and the save time; fresh means
        // running and either paused or at most 60 seconds past it. Saved at 10:00:00 with next at
        // 10:05:00 it stays fresh until 10:06:00; with no next time it expires at 10:01:00.
        Instant due = nextCheck != null && nextCheck.isAfter(stateSaved) ? nextCheck : stateSaved;
        boolean fresh = running && ("Paused".equals(workerState)
                || !now.isAfter(due.plusSeconds(60)));
        // observing reflects only whether an observe file sits beside status.json.
        return new Worker(workerState, string(state, "reason"), stateSaved, nextCheck, processStarted,
                running, fresh, Files.exists(path.resolveSibling("observe")), processId,
                integer(state, "rechecks"), integer(state, "limit"));
    }

    // The worker counts only while its PowerShell process is alive and was started before the status was saved.
    private static Instant workerStart(int processId, Instant stateSaved) {
        if (processId <= 0 || stateSaved == null) return null;
        return ProcessHandle.of(processId).filter(ProcessHandle::isAlive).map(process -> {
            ProcessHandle.Info info = process.info();
            // Lowercasing the file name lets a full path or upper-case POWERSHELL.EXE match, while
            // any other executable is rejected.
            String executable = info.command()
                    .map(command -> Path.of(command).getFileName().toString().toLowerCase(Locale.ROOT))
                    .orElse("");
            if (!executable.equals("powershell.exe")) return null;
            // A start time after the save, or one the platform cannot report, yields null and so a
            // worker that is not live.
            return info.startInstant().filter(started -> !started.isAfter(stateSaved)).orElse(null);
        }).orElse(null);
    }

    private static Check latestCheck(Path path) throws IOException {
        String text;
        try (FileChannel channel = FileChannel.open(path)) {
            long size = channel.size();
            // Only the last 16384 bytes are read; a smaller file is read whole from position 0,
            // and an empty one leaves no line to parse, so the result is null.
            ByteBuffer buffer = ByteBuffer.allocate((int) Math.min(size, 16384));
            channel.position(size - buffer.capacity());
            while (buffer.hasRemaining() && channel.read(buffer) != -1) {
                // Read until the buffer is full or the end of the file is reached.
            }
            // Only the bytes actually read are decoded; a UTF-8 sequence cut at the buffer start
            // becomes replacement characters on that first line.
            text = new String(buffer.array(), 0, buffer.position(), StandardCharsets.UTF_8);
        } catch (NoSuchFileException error) {
            return null;
        }
        String[] lines = text.split("\\R");
        // Lines are scanned newest first, so the first probe, recheck or manual-probe event
        // carrying a time wins; other kinds, non-object lines and events without a time fall
        // through to older lines.
        for (int index = lines.length - 1; index >= 0; index--) {
            String line = lines[index];
            if (!line.startsWith("{")) continue;
            try {
                Map<?, ?> event = Json.object(line);
                String kind = string(event, "event");
                if (!List.of("probe", "recheck", "manual-probe").contains(kind)) continue;
                Instant eventTime = timestamp(event, "time");
                List<Endpoint> endpoints = new ArrayList<>();
                if (event.get("checks") instanceof List<?> values) {
                    for (Object value : values) {
                        if (value instanceof Map<?, ?> entry) {
                            endpoints.add(new Endpoint(string(entry, "endpoint"), string(entry, "transport"),
                                    string(entry, "category"), integer(entry, "ms"), integer(entry, "http")));
                        }
                    }
                }
                if (eventTime != null) return new Check(eventTime, List.copyOf(endpoints));
            } catch (IllegalArgumentException | IndexOutOfBoundsException | DateTimeException ignored) {
                // The first line read can be a partial record; other valid rows remain usable.
            }
        }
        return null;
    }

    private static Instant timestamp(Map<?, ?> values, String name) {
        String value = string(values, name);
        // OffsetDateTime.parse needs an ISO-8601 text with an offset; one without throws a
        // DateTimeException.
        return value.isEmpty() ? null : OffsetDateTime.parse(value).toInstant();
    }

    private static String string(Map<?, ?> values, String name) {
        // Absent keys and non-string values both read as the empty string, which timestamp treats
        // as no time.
        return values.get(name) instanceof String value ? value : "";
    }

    private static int integer(Map<?, ?> values, String name) {
        // Any JSON number is truncated by intValue, so 12.7 reads as 12; missing or non-numeric
        // values read as 0.
        return values.get(name) instanceof Number value ? value.intValue() : 0;
    }
}
