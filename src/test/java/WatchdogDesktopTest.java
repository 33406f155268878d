/*
 * Holds shared Swing helpers and tests of WatchdogDesktop. onEventThread runs work on the event
 * thread and waits for it, texts and find walk the component tree, and await polls those texts
 * until one appears. The tests take the private window field by reflection, start and stop the
 * worker through copied PowerShell scripts, push hand-built snapshots into display, and check how
 * the Wi-Fi choice file is written and removed.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WatchdogDesktopTest {
    @TempDir Path root;

    /**
     * invokeLater followed by get blocks the caller until the task has run, and get rethrows any
     * failure wrapped in ExecutionException. Calling this from the event thread itself would wait
     * forever.
     */
    static <T> T onEventThread(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        SwingUtilities.invokeLater(task);
        return task.get();
    }

    /**
     * Gathers label and button texts depth first, parent before children, so list order follows
     * the component tree.
     */
    static List<String> texts(Component component) {
        List<String> texts = new ArrayList<>();
        if (component instanceof JLabel label) texts.add(label.getText());
        if (component instanceof AbstractButton button) texts.add(button.getText());
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) texts.addAll(texts(child));
        }
        return texts;
    }

    private static JFrame window(WatchdogDesktop desktop) throws Exception {
        // The desktop keeps its frame in a private field named window, which is read by
        // reflection.
        var field = WatchdogDesktop.class.getDeclaredField("window");
        field.setAccessible(true);
        return (JFrame) field.get(desktop);
    }

    static void await(Container window, String text) throws Exception {
        // 200 attempts with 100 ms sleeps allow about 20 seconds before the test fails and lists
        // every text shown.
        for (int attempt = 0; attempt < 200; attempt++) {
            if (onEventThread(() -> texts(window)).contains(text)) return;
            Thread.sleep(100);
        }
        fail(text + " not shown in " + onEventThread(() -> texts(window)));
    }

    /** The first component of the type, and with a text, the first such button with that text. */
    static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component child : container.getComponents()) {
            // When a text is given, the child is cast to AbstractButton, so a text only makes
            // sense with button types. Each child is tested before its own children are searched.
            if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
                return type.cast(child);
            }
            T found = child instanceof Container inner ? find(inner, type, text) : null;
            if (found != null) return found;
        }
        return null;
    }

    @Test
    void startsAndStopsTheWorkerThroughTheStandIn() throws Exception {
        try (var files = Files.walk(Path.of("stubs/engine"))) {
            // Copies every regular file under stubs/engine except paths containing runtime,
            // keeping their relative paths under the temporary root.
            for (Path file : files.filter(Files::isRegularFile).filter(file -> !file.toString().contains("runtime")).toList()) {
                Files.copy(file, root.resolve(Path.of("stubs/engine").relativize(file)));
            }
        }
        // main creates runtime/ before it builds the desktop.
        Files.createDirectories(root.resolve("runtime"));
        try {
            JFrame window = window(onEventThread(() -> new WatchdogDesktop(root, true)));
            await(window, "Запустить");
            // Clicks are posted through invokeLater and the result is awaited, because the worker
            // changes state asynchronously.
            SwingUtilities.invokeLater(() -> find(window.getContentPane(), JButton.class, "Запустить").doClick());
            await(window, "Контроль активен");
            await(window, "Wi-Fi 2");
            SwingUtilities.invokeLater(() -> find(window.getContentPane(), JButton.class, "Остановить").doClick());
            await(window, "Остановлен");
            window.dispose();
        } finally {
            // Runs Control.ps1 -Action Stop through Windows PowerShell even after a failed
            // assertion, so no worker is left running. waitFor holds the test until that process
            // exits.
            new ProcessBuilder(System.getenv("SystemRoot") + "/System32/WindowsPowerShell/v1.0/powershell.exe",
                "-File", root.resolve("Control.ps1").toString(), "-Action", "Stop").start().waitFor();
        }
    }

    private static RuntimeStatus.Snapshot snapshot(String state, String reason, boolean recent, Instant checked) {
        // The worker started 60 seconds ago, so a check 5 seconds ago falls after the start and
        // one 600 seconds ago falls before it.
        Instant started = Instant.now().minusSeconds(60);
        RuntimeStatus.Worker worker = new RuntimeStatus.Worker(state, reason, Instant.now(), null, started,
            true, recent, false, 42, 0, 0);
        RuntimeStatus.Check check = new RuntimeStatus.Check(checked,
            List.of(new RuntimeStatus.Endpoint("edge", "Proxy", "OK", 12, 204)));
        return new RuntimeStatus.Snapshot(worker, check, false, new RuntimeStatus.Wifi("Ready", List.of()));
    }

    @Test
    void rendersTheWorkerAndTheVpnCardByTheirRules() throws Exception {
        WatchdogDesktop desktop = onEventThread(() -> new WatchdogDesktop(root, false));
        JFrame window = window(desktop);
        Instant current = Instant.now().minusSeconds(5);
        // With recent false the card reads "Нет обновлений".
        SwingUtilities.invokeLater(() -> desktop.display(snapshot("Paused", "", false, current)));
        await(window, "Нет обновлений");
        // A reason decides the card even while the state is Healthy.
        SwingUtilities.invokeLater(() -> desktop.display(snapshot("Healthy", "PhysicalNetwork", true, current)));
        await(window, "Ожидает сеть");
        // Healthy is green only with a check made since the worker started.
        SwingUtilities.invokeLater(() -> desktop.display(snapshot("Healthy", "", true, Instant.now().minusSeconds(600))));
        await(window, "VPN не подтверждён");
        SwingUtilities.invokeLater(() -> desktop.display(snapshot("Healthy", "", true, current)));
        await(window, "VPN работает");
        assertTrue(onEventThread(() -> texts(window)).contains("Контроль активен"));
        window.dispose();
    }

    @Test
    void aReadErrorOverridesALiveWorker() throws Exception {
        Files.createDirectories(root.resolve("runtime"));
        // A truncated status.json makes the desktop's own poll fail after the live snapshot below
        // is shown.
        Files.writeString(root.resolve("runtime/status.json"), "{\"state\":");
        WatchdogDesktop desktop = onEventThread(() -> new WatchdogDesktop(root, true));
        JFrame window = window(desktop);
        SwingUtilities.invokeLater(() -> desktop.display(snapshot("Healthy", "", true, Instant.now())));
        // The next poll fails to read status.json and keeps the live snapshot under the error.
        await(window, "Статус недоступен");
        // The stop button stays disabled while the status cannot be read.
        assertFalse(onEventThread(() -> find(window.getContentPane(), JButton.class, "Остановить").isEnabled()));
        window.dispose();
    }

    @Test
    void savesAndClearsTheNetworkChoice(@TempDir Path runtime) throws Exception {
        String id = "0f8fad5b-d9cb-469f-a165-70867728950e";
        Path file = runtime.resolve("wifi-" + id + ".choice");
        // The choice goes to wifi-<id>.choice and an empty choice deletes that file. An id such as
        // ../status is rejected with IllegalArgumentException before anything is written, so the
        // directory ends up empty.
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
