/*
 * Builds a Swing panel listing Wi-Fi adapters from a RuntimeStatus.Wifi snapshot plus an error
 * string. Each update call rebuilds the child components, but only when the snapshot or the
 * message differs from the previous call. A non-empty snapshot yields one row per adapter: a
 * signal icon, the adapter name and description, and the state text; otherwise a single message
 * label replaces the list. The shared colour constants and the text and column factories are
 * package-visible.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;

final class WifiPanel extends JPanel {
    static final Color INK = new Color(0x182D36);
    static final Color MUTED = new Color(0x506671);
    static final Color TEAL = new Color(0x006D68);
    static final Color AMBER = new Color(0x8B550D);

    private static final DateTimeFormatter CLOCK =
            DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());
    /**
     * Last values rendered; update compares against them to skip rebuilding when nothing has
     * changed.
     */
    private RuntimeStatus.Wifi previous;
    private String previousMessage;

    WifiPanel() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBackground(Color.WHITE);
    }

    void update(RuntimeStatus.Wifi wifi, String statusError) {
        // statusError must be non-null, since equals is called on it directly; wifi may be null.
        if (Objects.equals(wifi, previous) && statusError.equals(previousMessage)) return;
        previous = wifi;
        previousMessage = statusError;
        removeAll();

        // Any state other than Ready or Waiting counts as a failed refresh, while the adapters
        // from the last snapshot can still be shown.
        boolean updateFailed = wifi != null
                && !wifi.state().equals("Ready")
                && !wifi.state().equals("Waiting");
        if (statusError.isEmpty() && wifi != null && !wifi.adapters().isEmpty()) {
            if (updateFailed) {
                JLabel warning = text("Сбой обновления · показан последний снимок"
                        + (wifi.sampled() == null ? "" : " в " + CLOCK.format(wifi.sampled())),
                        12, false, AMBER);
                warning.setBorder(new EmptyBorder(4, 14, 4, 0));
                add(warning);
            }
            for (RuntimeStatus.Adapter adapter : wifi.adapters()) {
                // The count includes the warning label, so separators go between consecutive
                // entries only. For example, a warning and two adapters give warning, separator,
                // row, separator, row.
                if (getComponentCount() != 0) {
                    JSeparator separator = new JSeparator();
                    separator.setForeground(new Color(0xE2E9EB));
                    separator.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));
                    add(separator);
                }
                add(adapterRow(adapter));
            }
        } else {
            // The first case that applies wins: a status error, then a failed refresh, then a
            // non-waiting snapshot with no adapters, and finally the waiting message for a null or
            // Waiting snapshot.
            String message = !statusError.isEmpty() ? statusError
                    : updateFailed ? "Не удалось обновить сведения о Wi-Fi"
                    : wifi != null && !wifi.state().equals("Waiting") ? "Windows не видит адаптеров Wi-Fi"
                    : "Ожидаем данные от Windows…";
            JLabel label = text(message, 13, false, MUTED);
            label.setBorder(new EmptyBorder(16, 16, 16, 12));
            add(label);
        }
        // Children were replaced after the panel was laid out, so layout and painting must be
        // redone.
        revalidate();
        repaint();
    }

    private static JPanel adapterRow(RuntimeStatus.Adapter adapter) {
        boolean connected = adapter.state().equals("Connected");
        JPanel row = new JPanel(new BorderLayout(12, 0));
        row.setOpaque(false);
        row.setBorder(new EmptyBorder(10, 14, 10, 14));
        row.add(new JLabel(new SignalIcon(adapter.signal(), connected)), BorderLayout.WEST);
        JPanel identity = column();
        identity.add(text(adapter.name(), 14, true, INK));
        JLabel description = text(adapter.description(), 12, false, MUTED);
        description.setToolTipText(adapter.description());
        identity.add(description);
        row.add(identity, BorderLayout.CENTER);
        JPanel state = column();
        // The label comes from action, while colour and signal detail depend on state equal to
        // Connected, so both fields are read separately.
        String stateText = switch (adapter.action()) {
            case "Connected" -> "Подключён";
            case "Observe" -> "Наблюдение";
            case "Retry" -> "Повтор подключения";
            case "Requested" -> "Подключаем";
            case "SelectProfile" -> "Выберите сеть";
            case "Associating", "Authenticating", "Discovering" -> "Подключается";
            case "Disconnecting" -> "Отключается";
            case "NotReady", "Missing" -> "Устройство недоступно";
            case "RadioOff" -> "Радио выключено";
            case "RadioUnknown" -> "Радио недоступно";
            default -> "Нет соединения";
        };
        JLabel connection = text(stateText, 13, true, connected ? TEAL : AMBER);
        String detail = adapter.profile();
        // For example, profile "Home" with signal 80 gives "Home   ·   80%". A negative signal
        // adds nothing.
        if (connected && adapter.signal() >= 0) detail += (detail.isEmpty() ? "" : "   ·   ") + adapter.signal() + "%";
        if (adapter.limited() && detail.isEmpty()) detail = "Данные сети ограничены Windows";
        // A scheduled retry time replaces any earlier detail for adapters that are not connected.
        if (!connected && adapter.next() != null) detail = "Попытка в " + CLOCK.format(adapter.next());
        if (adapter.choice().equals("off") && connected) detail += "   ·   Наблюдение";
        JLabel profile = text(detail, 12, false, MUTED);
        connection.setAlignmentX(Component.RIGHT_ALIGNMENT);
        profile.setAlignmentX(Component.RIGHT_ALIGNMENT);
        state.add(connection);
        state.add(profile);
        row.add(state, BorderLayout.EAST);
        return row;
    }

    static JPanel column() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setOpaque(false);
        return panel;
    }

    static JLabel text(String value, int size, boolean bold, Color color) {
        JLabel label = new JLabel(value);
        // Stops Swing from rendering values that begin with <html> as markup, so adapter names and
        // descriptions appear as literal text.
        label.putClientProperty("html.disable", true);
        label.setFont(new Font("Segoe UI", bold ? Font.BOLD : Font.PLAIN, size));
        label.setForeground(color);
        return label;
    }

    private record SignalIcon(int strength, boolean connected) implements Icon {
        @Override public int getIconWidth() { return 36; }
        @Override public int getIconHeight() { return 36; }

        @Override
        public void paintIcon(Component component, Graphics g, int x, int y) {
            // Works on a copy so the translation and antialiasing hint do not leak into the
            // caller's Graphics; the copy is disposed below.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.translate(x, y);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(connected ? new Color(0xE4F4EF) : new Color(0xF5EFE5));
            g2.fillRoundRect(0, 0, 36, 36, 10, 10);
            for (int bar = 0; bar < 4; bar++) {
                // Bar n lights when strength exceeds n*25. Strength 60 lights bars 0, 1 and 2 but
                // not bar 3. A negative strength lights all four, and a disconnected adapter
                // lights none.
                g2.setColor(connected && (strength < 0 || strength > bar * 25) ? TEAL : new Color(0xB9C6C7));
                // Bars sit at x = 8, 13, 18, 23 with heights 4, 8, 12, 16, and all share a bottom
                // edge at y = 27.
                g2.fillRoundRect(8 + bar * 5, 23 - bar * 4, 3, 4 + bar * 4, 2, 2);
            }
            g2.dispose();
        }
    }
}
