/*
 * Fills a fresh WifiPanel through update and compares the texts it shows. A non-empty message
 * replaces everything else. Otherwise the Wi-Fi state selects an error, no-adapter or waiting
 * line, and a failed refresh that has adapters puts a warning with the sample time above the
 * adapter details.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.jupiter.api.Test;

class WifiPanelTest {
    private static final RuntimeStatus.Adapter ADAPTER = new RuntimeStatus.Adapter("id", "Wi-Fi", "Intel", "Connected",
        "Connected", "Home", 72, List.of("Home"), "", false, null);

    private static List<String> shown(RuntimeStatus.Wifi wifi, String message) {
        WifiPanel panel = new WifiPanel();
        panel.update(wifi, message);
        return WatchdogDesktopTest.texts(panel);
    }

    @Test
    void aMessageTakesPrecedenceInItsOrder() {
        RuntimeStatus.Wifi failed = new RuntimeStatus.Wifi("ReadError", List.of(ADAPTER));
        // The message wins even over ReadError with an adapter, and null Wi-Fi data is shown the
        // same way as Waiting.
        assertEquals(List.of("Запустите контроль"), shown(failed, "Запустите контроль"));
        assertEquals(List.of("Не удалось обновить сведения о Wi-Fi"), shown(new RuntimeStatus.Wifi("Error", List.of()), ""));
        assertEquals(List.of("Windows не видит адаптеров Wi-Fi"), shown(new RuntimeStatus.Wifi("Ready", List.of()), ""));
        assertEquals(List.of("Ожидаем данные от Windows…"), shown(new RuntimeStatus.Wifi("Waiting", List.of()), ""));
        assertEquals(List.of("Ожидаем данные от Windows…"), shown(null, ""));
    }

    @Test
    void aFailedRefreshWarnsAboveTheLastAdapters() {
        Instant sampled = Instant.parse("2026-12-01T10:00:00Z");
        List<String> texts = shown(new RuntimeStatus.Wifi("ReadError", List.of(ADAPTER), sampled, null), "");
        // The sample time is formatted as HH:mm:ss in the system zone, so the expected text is
        // built the same way.
        assertEquals("Сбой обновления · показан последний снимок в "
            + DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault()).format(sampled),
            texts.get(0));
        // The adapter texts are its name, description and localised state, then the profile and
        // signal joined by a spaced dot.
        assertEquals(List.of("Wi-Fi", "Intel", "Подключён", "Home   ·   72%"), texts.subList(2, 6));
        // Without the warning, the adapter name moves up to the second text.
        assertEquals("Wi-Fi", shown(new RuntimeStatus.Wifi("Ready", List.of(ADAPTER)), "").get(1));
    }
}
