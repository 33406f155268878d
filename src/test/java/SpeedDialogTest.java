/*
 * Drives SpeedDialog on the Swing event thread. One test runs SpeedTest.ps1 against a local HTTP
 * server and waits for the finished text. The other feeds plan and result events straight into
 * update and reads the five-column table, whose rows follow plan order and whose figures use a
 * comma decimal separator.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class SpeedDialogTest {
    @TempDir Path root;

    /**
     * Reads the five cells of one row on the event thread, because Swing owns the model.
     */
    private static List<Object> row(TableModel model, int row) throws Exception {
        return WatchdogDesktopTest.onEventThread(() -> List.of(model.getValueAt(row, 0), model.getValueAt(row, 1),
            model.getValueAt(row, 2), model.getValueAt(row, 3), model.getValueAt(row, 4)));
    }

    @Test
    void measuresThePathsOfTheStandIn() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back below to build the
        // URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body is drained before replying. GET /data sends 1 << 20 = 1,048,576 zero bytes,
            // other methods on /data get 200 with no body (length -1), and any other path gets
            // 404.
            exchange.getRequestBody().readAllBytes();
            boolean found = exchange.getRequestURI().getPath().equals("/data");
            if (found && exchange.getRequestMethod().equals("GET")) {
                exchange.sendResponseHeaders(200, 1 << 20);
                exchange.getResponseBody().write(new byte[1 << 20]);
            } else {
                exchange.sendResponseHeaders(found ? 200 : 404, -1);
            }
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            Files.copy(Path.of("stubs/engine/SpeedTest.ps1"), root.resolve("SpeedTest.ps1"));
            // There are two paths: a Direct one reaching /data and a Proxy one reaching /missing,
            // which the server answers with 404.
            Files.writeString(root.resolve("speed.tsv"), "direct\tDirect\tWi-Fi\t" + url + "/data\n"
                + "lost\tProxy\tПрокси\t" + url + "/missing\n");
            SpeedDialog dialog = WatchdogDesktopTest.onEventThread(() -> new SpeedDialog(null, root));
            SwingUtilities.invokeLater(() -> WatchdogDesktopTest.find(dialog, JButton.class, "Начать замер").doClick());
            WatchdogDesktopTest.await(dialog, "Замер завершён · Cloudflare");
            TableModel paths = WatchdogDesktopTest.find(dialog, JTable.class, null).getModel();
            List<Object> direct = row(paths, 0);
            // A Direct path's name gets the prefix "Без VPN · ", and each of its three figure
            // cells must be digits with a comma fraction.
            assertEquals(List.of("Без VPN · Wi-Fi", "Прямой маршрут"), List.of(direct.get(0), direct.get(4)));
            for (Object figure : direct.subList(1, 4)) assertTrue(figure.toString().matches("\\d+,\\d+"), direct.toString());
            assertEquals(List.of("Прокси", "—", "—", "—", "HTTP404 · Выход совпал с прямым"), row(paths, 1));
            dialog.dispose();
        } finally {
            server.stop(0);
        }
    }

    @Test
    void resultsReadByTheirRules() throws Exception {
        SpeedDialog dialog = WatchdogDesktopTest.onEventThread(() -> new SpeedDialog(null, root));
        TableModel paths = WatchdogDesktopTest.find(dialog, JTable.class, null).getModel();
        WatchdogDesktopTest.onEventThread(() -> {
            dialog.update(Map.of("event", "plan", "paths", List.of(Map.of("id", "a", "kind", "Proxy", "name", "A"),
                Map.of("id", "b", "kind", "Tun", "name", "B"), Map.of("id", "c", "kind", "Direct", "name", "C"),
                Map.of("id", "d", "kind", "Tun", "name", "D"))));
            // 12.345 appears in the third column as "12,35". Because an issue came with a figure,
            // the note starts with "Частичный замер".
            dialog.update(Map.of("event", "result", "id", "a", "down", 12.345, "issue", "Timeout", "exit", "Same"));
            // Latency 8 is shown as "8,0", and exit Different gives "Отдельный выход VPN".
            dialog.update(Map.of("event", "result", "id", "b", "latency", 8, "issue", "", "exit", "Different"));
            // An unrecognised issue becomes "Ошибка передачи", and without figures the note has no
            // partial prefix.
            dialog.update(Map.of("event", "result", "id", "c", "issue", "Weird", "exit", "Direct"));
            dialog.update(Map.of("event", "result", "id", "d", "issue", ""));
            // An id absent from the plan adds no row, so the count stays at 4.
            dialog.update(Map.of("event", "result", "id", "elsewhere", "issue", ""));
            return null;
        });
        assertEquals(List.of("A", "—", "12,35", "—", "Частичный замер · Истекло время ожидания · Выход совпал с прямым"),
            row(paths, 0));
        assertEquals(List.of("B", "8,0", "—", "—", "Отдельный выход VPN"), row(paths, 1));
        assertEquals(List.of("Без VPN · C", "—", "—", "—", "Ошибка передачи · Прямой маршрут"), row(paths, 2));
        assertEquals("Выход не сверён", row(paths, 3).get(4));
        assertEquals(4, paths.getRowCount());
        dialog.dispose();
    }
}
