/*
 * Desktop Swing front end for a background watchdog run by PowerShell scripts. It finds the
 * project folder and holds a file lock so only one window runs; a second launch leaves a
 * show-request file and exits. A daemon thread reads status snapshots from the runtime folder and
 * hands them to the event thread through invokeLater, where render turns them into labels, button
 * states and the tray icon. Commands go out by running Control.ps1 with an -Action argument in a
 * SwingWorker, and the busy flag keeps a second command from starting while one runs. Wi-Fi
 * network choices are written straight into the runtime folder as per-adapter files.
 */
import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.RenderingHints;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

/**
 * Holds one window, an optional tray icon and the last status snapshot; the constructor must build
 * the window before the first render, because render writes into those components.
 */
public final class WatchdogDesktop {
    private static final Color PAPER = new Color(0xF2F6F5);
    private static final Color INK = WifiPanel.INK;
    private static final Color MUTED = WifiPanel.MUTED;
    private static final Color TEAL = WifiPanel.TEAL;
    /**
     * GREEN, AMBER and RED, along with TEAL and MUTED, are the status colors returned by the
     * appearance methods and used to pick the tray icon color.
     */
    private static final Color GREEN = new Color(0x15764C);
    private static final Color AMBER = new Color(0x955C0B);
    private static final Color RED = new Color(0xB13D3E);
    /**
     * An Instant carries no zone, so the pattern needs withZone to format it; times are shown in
     * the local zone as hour:minute:second.
     */
    private static final DateTimeFormatter CLOCK =
        DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());

    /**
     * root is the folder that holds Control.ps1 and Watchdog.ps1, and runtime is its runtime
     * subfolder, where the lock, show-request, status and choice files live.
     */
    private final Path root;
    private final Path runtime;
    private final JFrame window = new JFrame("LinkKeeper");
    private final JLabel workerTitle = label(" ", 15, true, Color.WHITE);
    private final JLabel workerDetail = label(" ", 12, false, new Color(0xCBD9D8));
    private final StatusCard vpnCard = new StatusCard("Happ VPN");
    private final WifiPanel wifiPanel = new WifiPanel();
    private final JLabel wifiTime = label(" ", 12, false, MUTED);
    private final JButton chooseNetworks = button("Выбрать сети…", false);
    private final JLabel timings = label("Ожидаем данные watchdog", 12, false, MUTED);
    private final JLabel message = label(" ", 12, false, MUTED);
    private final JButton checkButton = button("Проверить сейчас", true);
    private final JButton pauseButton = button("Приостановить", false);
    private final JButton toggleButton = button("Запустить", false);
    private final MenuItem trayCheck = new MenuItem("Проверить сейчас");
    private final MenuItem trayPause = new MenuItem("Приостановить");
    private final MenuItem trayToggle = new MenuItem("Запустить контроль");
    /**
     * One daemon thread runs every poll, so reads never overlap and the thread does not keep the
     * JVM alive; exitDesktop shuts it down.
     */
    private final ScheduledExecutorService polling =
        Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "watchdog-status");
            thread.setDaemon(true);
            return thread;
        });

    /**
     * The last snapshot shown, or null until the first successful read; every render branch treats
     * null as no data yet.
     */
    private RuntimeStatus.Snapshot snapshot;
    private SpeedDialog speedDialog;
    private TrayIcon tray;
    private Color lastTrayColor;
    private String lastTooltip;
    /**
     * True from the moment dispatch starts a command until its done callback runs; while true, new
     * commands are dropped and the control buttons are disabled.
     */
    private boolean busy;
    /**
     * Set when the latest poll failed to read status, and cleared by the next display call; it
     * forces the "status unavailable" appearance and disables the controls.
     */
    private boolean readError;
    /**
     * The footer message stays until this instant. EPOCH lets the first render clear the
     * placeholder text at once.
     */
    private Instant messageUntil = Instant.EPOCH;

    public static void main(String[] args) {
        try {
            // Failure to find the project throws IOException, which ends in the error dialog
            // below.
            Path projectRoot = findProject();
            Path runtimeDirectory = Files.createDirectories(projectRoot.resolve("runtime"));
            FileChannel channel = FileChannel.open(
                runtimeDirectory.resolve("desktop-ui.lock"),
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE);
            // tryLock returns null while another process holds the lock, meaning a window is
            // already running.
            FileLock lock = channel.tryLock();
            boolean trayStart = Arrays.asList(args).contains("--tray");
            if (lock == null) {
                channel.close();
                // A second launch without --tray writes the desktop-show marker, which the running
                // instance's poll deletes before it raises its window. A --tray launch just exits
                // quietly.
                if (!trayStart) Files.writeString(runtimeDirectory.resolve("desktop-show"), "");
                return;
            }
            // Releases the lock when the JVM ends, including through System.exit in exitDesktop,
            // so the next launch can take it.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    lock.close();
                    channel.close();
                } catch (IOException ignored) {
                }
            }, "watchdog-unlock"));
            SwingUtilities.invokeLater(() -> {
                WatchdogDesktop desktop = new WatchdogDesktop(projectRoot, true);
                // A tray start stays hidden only when a tray icon actually exists; otherwise the
                // window is shown, because there would be no other way to reach the application.
                if (!trayStart || desktop.tray == null) desktop.showWindow();
            });
        } catch (IOException | RuntimeException exception) {
            // Covers unwritable folders, a missing project and runtime failures during setup.
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(
                null,
                "Распакуйте LinkKeeper целиком в папку, в которую у вас есть доступ на запись.",
                "LinkKeeper",
                JOptionPane.ERROR_MESSAGE));
        }
    }

    /**
     * With addTray false the window gets no tray icon and no polling, so it renders once with no
     * snapshot and updates only through direct display calls. Polling starts last, with zero
     * initial delay and 1100 ms between the end of one poll and the start of the next.
     */
    WatchdogDesktop(Path root, boolean addTray) {
        this.root = root;
        this.runtime = root.resolve("runtime");
        buildWindow();
        if (addTray) addTrayIcon();
        render();
        if (addTray) polling.scheduleWithFixedDelay(this::poll, 0, 1100, TimeUnit.MILLISECONDS);
    }

    private static Path findProject() throws IOException {
        // Prefers the jpackage launcher path and falls back to the command of the running process,
        // for example java.exe when started outside a package.
        String command = System.getProperty(
            "jpackage.app-path", ProcessHandle.current().info().command().orElse(""));
        if (!command.isEmpty()) {
            Path executable = Path.of(command).toAbsolutePath();
            Path parent = executable.getParent();
            // First tries an engine folder next to the executable that holds both scripts, then
            // walks up from the executable's own folder toward the filesystem root. For an
            // executable at C:\A\app.exe, the order is C:\A\engine, C:\A, then C:\.
            Path launcherChild = parent.resolve("engine");
            if (Files.isRegularFile(launcherChild.resolve("Watchdog.ps1"))
                && Files.isRegularFile(launcherChild.resolve("Control.ps1"))) return launcherChild;
            Path candidate = parent;
            while (candidate != null) {
                if (Files.isRegularFile(candidate.resolve("Control.ps1"))
                    && Files.isRegularFile(candidate.resolve("Watchdog.ps1"))) return candidate;
                candidate = candidate.getParent();
            }
        }
        // The working directory is accepted with Control.ps1 alone, unlike the searches above,
        // which need both scripts.
        Path current = Path.of("").toAbsolutePath();
        if (Files.isRegularFile(current.resolve("Control.ps1"))) return current;
        throw new IOException("Watchdog project not found");
    }

    private void buildWindow() {
        // Closing is handled by the listener: with a tray icon the window only hides and polling
        // keeps running; without one the whole application exits.
        window.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        window.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                if (tray == null) exitDesktop();
                else window.setVisible(false);
            }
        });
        window.setIconImages(List.of(
            AppIcon.image(16, TEAL),
            AppIcon.image(32, TEAL),
            AppIcon.image(64, TEAL)));

        JPanel content = new JPanel(new BorderLayout());
        content.setBackground(PAPER);

        JPanel header = new JPanel(new BorderLayout(13, 0));
        header.setBackground(new Color(0x183A40));
        header.setBorder(new EmptyBorder(20, 24, 21, 24));
        header.add(new JLabel(new ImageIcon(AppIcon.image(48, new Color(0x087F77)))), BorderLayout.WEST);
        JPanel titles = WifiPanel.column();
        titles.add(label("LinkKeeper", 28, true, Color.WHITE));
        titles.add(label("Контроль Wi-Fi и VPN", 13, false, new Color(0xCBDEDC)));
        header.add(titles, BorderLayout.CENTER);
        JPanel workerState = WifiPanel.column();
        workerTitle.setAlignmentX(Component.RIGHT_ALIGNMENT);
        workerDetail.setAlignmentX(Component.RIGHT_ALIGNMENT);
        workerState.add(Box.createVerticalGlue());
        workerState.add(workerTitle);
        workerState.add(workerDetail);
        workerState.add(Box.createVerticalGlue());
        header.add(workerState, BorderLayout.EAST);
        content.add(header, BorderLayout.NORTH);

        JPanel body = row(new BorderLayout(0, 10));
        body.setBorder(new EmptyBorder(16, 22, 0, 22));
        JPanel adapterHeader = row(new BorderLayout());
        JPanel adapterTitle = row(new FlowLayout(FlowLayout.LEADING, 0, 0));
        adapterTitle.add(label("Адаптеры Wi-Fi", 19, true, INK));
        adapterTitle.add(Box.createHorizontalStrut(12));
        adapterTitle.add(wifiTime);
        adapterHeader.add(adapterTitle, BorderLayout.WEST);
        chooseNetworks.addActionListener(event -> chooseWifiNetworks());
        adapterHeader.add(chooseNetworks, BorderLayout.EAST);
        body.add(adapterHeader, BorderLayout.NORTH);
        JPanel cards = new JPanel(new BorderLayout());
        cards.setBackground(Color.WHITE);
        cards.add(wifiPanel, BorderLayout.NORTH);
        JScrollPane cardScroll = new JScrollPane(cards);
        cardScroll.setBorder(BorderFactory.createLineBorder(new Color(0xD6E1DF)));
        cardScroll.getVerticalScrollBar().setUnitIncrement(32);
        body.add(cardScroll, BorderLayout.CENTER);
        // The timing line sits on the right-hand side of the VPN card, beside its title and
        // detail.
        vpnCard.add(timings, BorderLayout.EAST);
        body.add(vpnCard, BorderLayout.SOUTH);
        content.add(body, BorderLayout.CENTER);

        JButton journal = button("Журнал", false);
        journal.addActionListener(event -> openJournal());
        JButton more = button("Ещё", false);
        more.addActionListener(event -> showOptions(more));
        checkButton.addActionListener(event -> dispatch("CheckNow"));
        pauseButton.addActionListener(event -> pauseOrResume());
        toggleButton.addActionListener(event -> startOrStop());
        JPanel footer = row(new BorderLayout(0, 5));
        footer.setBorder(new EmptyBorder(14, 22, 10, 22));
        JPanel actions = row(new FlowLayout(FlowLayout.LEADING, 0, 0));
        for (JButton button : List.of(checkButton, pauseButton, toggleButton)) {
            // Adds a 7-pixel gap before every button except the first.
            if (actions.getComponentCount() != 0) actions.add(Box.createHorizontalStrut(7));
            actions.add(button);
        }
        JPanel actionRow = row(new BorderLayout());
        actionRow.add(actions, BorderLayout.WEST);
        JPanel utilityActions = row(new FlowLayout(FlowLayout.TRAILING, 0, 0));
        JButton speedTest = button("Тест скорости…", false);
        speedTest.addActionListener(event -> {
            // The speed dialog is created on first use and reused afterwards; exitDesktop cancels
            // any run it has in progress.
            if (speedDialog == null) speedDialog = new SpeedDialog(window, root);
            speedDialog.setVisible(true);
            speedDialog.toFront();
        });
        utilityActions.add(speedTest);
        utilityActions.add(Box.createHorizontalStrut(7));
        utilityActions.add(journal);
        utilityActions.add(Box.createHorizontalStrut(7));
        utilityActions.add(more);
        actionRow.add(utilityActions, BorderLayout.EAST);
        footer.add(actionRow, BorderLayout.CENTER);
        footer.add(message, BorderLayout.SOUTH);
        content.add(footer, BorderLayout.SOUTH);

        window.setContentPane(content);
        // Packing uses this preferred size. The minimum size then fixes the width at 690 and the
        // height at the packed height, so the window can grow but not shrink below its first
        // layout.
        content.setPreferredSize(new Dimension(724, 465));
        window.pack();
        window.setMinimumSize(new Dimension(690, window.getHeight()));
        window.setLocationRelativeTo(null);
    }

    /**
     * A transparent panel, so the PAPER background of the content pane shows through.
     */
    private static JPanel row(LayoutManager layout) {
        JPanel panel = new JPanel(layout);
        panel.setOpaque(false);
        return panel;
    }

    private void addTrayIcon() {
        // When the system tray is unsupported, tray stays null, which makes closing exit the
        // application and forces the window to show at startup.
        if (!SystemTray.isSupported()) return;
        PopupMenu menu = new PopupMenu();
        MenuItem open = new MenuItem("Открыть");
        // Every tray action is wrapped in invokeLater so that its handler runs on the Swing event
        // thread, where the state fields are read and changed.
        open.addActionListener(event -> SwingUtilities.invokeLater(this::showWindow));
        trayCheck.addActionListener(event -> SwingUtilities.invokeLater(() -> dispatch("CheckNow")));
        trayPause.addActionListener(event -> SwingUtilities.invokeLater(this::pauseOrResume));
        trayToggle.addActionListener(event -> SwingUtilities.invokeLater(this::startOrStop));
        MenuItem exit = new MenuItem("Закрыть интерфейс");
        exit.addActionListener(event -> SwingUtilities.invokeLater(this::exitDesktop));
        menu.add(open);
        menu.addSeparator();
        menu.add(trayCheck);
        menu.add(trayPause);
        menu.add(trayToggle);
        menu.addSeparator();
        menu.add(exit);
        // Starts with the muted icon; render switches to a status color once data arrives.
        tray = new TrayIcon(AppIcon.image(32, MUTED), "LinkKeeper", menu);
        tray.setImageAutoSize(true);
        tray.addActionListener(event -> SwingUtilities.invokeLater(this::showWindow));
        try {
            SystemTray.getSystemTray().add(tray);
        } catch (AWTException exception) {
            // If the icon cannot be added, tray is reset to null so the application behaves as if
            // no tray exists.
            tray = null;
        }
    }

    /**
     * Runs on the polling thread. It works only through files and invokeLater, leaving every
     * component change to the event thread.
     */
    private void poll() {
        boolean requested = false;
        try {
            // deleteIfExists returns true only for the poll that removes the marker, so each
            // request raises the window exactly once.
            requested = Files.deleteIfExists(runtime.resolve("desktop-show"));
        } catch (IOException ignored) {
        }
        if (requested) SwingUtilities.invokeLater(this::showWindow);
        try {
            RuntimeStatus.Snapshot current = RuntimeStatus.read(runtime, Instant.now());
            SwingUtilities.invokeLater(() -> display(current));
        } catch (IOException | RuntimeException exception) {
            SwingUtilities.invokeLater(() -> {
                readError = true;
                render();
            });
        }
    }

    /**
     * Replaces the current snapshot and clears any read error. When the same worker pid briefly
     * reports Waiting or ReadError, the adapters of the previous snapshot are kept. For example,
     * if two adapters were shown and the next read reports Waiting from the same pid, both
     * adapters stay, with state ReadError. A new pid means a restarted worker, and its empty data
     * is taken as it is.
     */
    void display(RuntimeStatus.Snapshot nextValue) {
        RuntimeStatus.Snapshot next = nextValue;
        // Keep the last known adapters while the same worker briefly reports no Wi-Fi data.
        if ((next.wifi().state().equals("ReadError")
                || next.wifi().state().equals("Waiting"))
            && snapshot != null
            && !snapshot.wifi().adapters().isEmpty()
            && next.worker().pid() == snapshot.worker().pid()) {
            RuntimeStatus.Wifi previous = snapshot.wifi();
            next = new RuntimeStatus.Snapshot(
                next.worker(),
                next.latestCheck(),
                next.queued(),
                new RuntimeStatus.Wifi("ReadError", previous.adapters(), previous.sampled(), previous.next()));
        }
        this.snapshot = next;
        this.readError = false;
        render();
    }

    private void showWindow() {
        // Setting the state back to NORMAL restores a minimized window before it is brought to the
        // front.
        window.setExtendedState(JFrame.NORMAL);
        window.setVisible(true);
        window.toFront();
        window.requestFocus();
    }

    private void exitDesktop() {
        // Order: stop any speed test, remove the tray icon, stop polling, then exit. The exit
        // fires the shutdown hook that releases the instance lock.
        if (speedDialog != null) speedDialog.cancelRun();
        if (tray != null) SystemTray.getSystemTray().remove(tray);
        polling.shutdownNow();
        window.dispose();
        System.exit(0);
    }

    private void pauseOrResume() {
        // Without a snapshot the worker state is unknown, so nothing is sent. Otherwise Resume
        // goes to a Paused worker and Pause to any other state.
        if (snapshot == null) return;
        dispatch(snapshot.worker().state().equals("Paused") ? "Resume" : "Pause");
    }

    private void startOrStop() {
        // Sends Start when there is no snapshot or the worker is not live, and Stop otherwise.
        dispatch(snapshot == null || !snapshot.worker().live() ? "Start" : "Stop");
    }

    private void showOptions(JButton more) {
        // The menu is rebuilt on every click, so the mode item matches the current observing flag:
        // Start turns recovery back on, and Observe switches to observe-only.
        JPopupMenu menu = new JPopupMenu();
        boolean observing = snapshot != null && snapshot.worker().observing();
        JMenuItem mode = new JMenuItem(observing ? "Включить восстановление Wi-Fi" : "Только наблюдение");
        mode.addActionListener(event -> dispatch(observing ? "Start" : "Observe"));
        menu.add(mode);
        menu.addSeparator();
        JMenuItem install = new JMenuItem("Запускать при входе в Windows");
        install.addActionListener(event -> dispatch("Install"));
        menu.add(install);
        JMenuItem disable = new JMenuItem("Отключить автозапуск");
        disable.addActionListener(event -> dispatch("DisableAutostart"));
        menu.add(disable);
        // Opens the popup just below the button.
        menu.show(more, 0, more.getHeight());
    }

    /**
     * The combo box shows toString, so the user sees the label while value holds the stored
     * choice: "" for automatic, "off" for observe only, or "profile:" followed by the profile
     * name.
     */
    private record NetworkChoice(String label, String value) {
        @Override
        public String toString() {
            return label;
        }
    }

    private void chooseWifiNetworks() {
        // The dialog lists adapters from the current snapshot, so nothing can be offered before
        // the first successful read.
        if (snapshot == null) return;
        JPanel panel = WifiPanel.column();
        panel.add(label("К какой сети подключаться после обрыва?", 15, true, INK));
        panel.add(Box.createVerticalStrut(8));
        // LinkedHashMap keeps adapters in display order when the changes are saved.
        LinkedHashMap<RuntimeStatus.Adapter, JComboBox<NetworkChoice>> combos = new LinkedHashMap<>();
        for (RuntimeStatus.Adapter adapter : snapshot.wifi().adapters()) {
            panel.add(label(adapter.name(), 13, true, INK));
            JComboBox<NetworkChoice> combo = new JComboBox<>();
            combo.addItem(new NetworkChoice("Автоматически", ""));
            combo.addItem(new NetworkChoice("Только наблюдение", "off"));
            for (String profile : adapter.profiles()) {
                combo.addItem(new NetworkChoice(profile, "profile:" + profile));
            }
            // A saved profile that the adapter no longer lists gets its own entry marked
            // unavailable, so the current choice can still be selected and is not lost. For
            // example, a choice of profile:Home with profiles [Office] yields the entries
            // Automatic, Observe only, Office, and Home (unavailable).
            if (adapter.choice().startsWith("profile:")
                && !adapter.profiles().contains(adapter.choice().substring("profile:".length()))) {
                combo.addItem(new NetworkChoice(
                    adapter.choice().substring("profile:".length()) + " (профиль недоступен)",
                    adapter.choice()));
            }
            // Selects the entry whose value equals the saved choice. If none matches, the first
            // item added to the empty box, Automatic, stays selected.
            for (int index = 0; index < combo.getItemCount(); index++) {
                if (combo.getItemAt(index).value().equals(adapter.choice())) combo.setSelectedIndex(index);
            }
            combo.setAlignmentX(Component.LEFT_ALIGNMENT);
            panel.add(combo);
            panel.add(Box.createVerticalStrut(10));
            combos.put(adapter, combo);
        }
        int answer = JOptionPane.showOptionDialog(
            window,
            panel,
            "Сети адаптеров",
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.PLAIN_MESSAGE,
            null,
            new String[] {"Сохранить", "Отмена"},
            "Сохранить");
        // The options are a custom array, so the result is the index of the pressed button: Save
        // is index 0, which equals OK_OPTION. Cancel returns 1, and closing the dialog returns
        // CLOSED_OPTION, which is -1.
        if (answer != JOptionPane.OK_OPTION) return;
        try {
            for (var entry : combos.entrySet()) {
                NetworkChoice selected = (NetworkChoice) entry.getValue().getSelectedItem();
                // Only adapters whose selection differs from their saved choice are written.
                if (selected != null && !selected.value().equals(entry.getKey().choice())) {
                    saveWifiChoice(runtime, entry.getKey().id(), selected.value());
                }
            }
            showMessage("Выбор сохранён. Применится при следующем обрыве.", TEAL);
        } catch (IOException | IllegalArgumentException exception) {
            showMessage("Не удалось сохранить выбор сети.", RED);
        }
    }

    /**
     * The choice file is named after the adapter id parsed as a UUID. This rejects ids that are
     * not UUIDs, and UUID.toString writes the name in lowercase. An empty choice means automatic,
     * which is stored by removing the file.
     */
    static void saveWifiChoice(Path runtime, String adapterId, String choice) throws IOException {
        Path file = runtime.resolve("wifi-" + UUID.fromString(adapterId) + ".choice");
        if (choice.isEmpty()) {
            Files.deleteIfExists(file);
            return;
        }
        // The temporary file is created in the runtime folder itself, so the move stays on one
        // filesystem and can be atomic; readers of the choice file never see it half written.
        Path temporary = Files.createTempFile(runtime, "wifi-choice-", ".tmp");
        try {
            Files.writeString(temporary, choice);
            Files.move(
                temporary,
                file,
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary file no longer exists; this cleanup matters
            // only when writing or moving failed.
            Files.deleteIfExists(temporary);
        }
    }

    private void dispatch(String action) {
        // Drops the request while another command is running; busy is reset only in done.
        if (busy) return;
        busy = true;
        showMessage("Передаём команду…", MUTED);
        render();
        new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() throws Exception {
                // Combined stdout and stderr of the script go to a temporary file in runtime,
                // which is read once the process ends and then deleted.
                Path output = Files.createTempFile(runtime, "desktop-command-", ".txt");
                try {
                    Path powerShell = windowsPath(
                        "System32", "WindowsPowerShell", "v1.0", "powershell.exe");
                    Process process = new ProcessBuilder(
                        powerShell.toString(), "-NoLogo", "-NoProfile", "-NonInteractive",
                        "-WindowStyle", "Hidden", "-ExecutionPolicy", "Bypass",
                        "-File", root.resolve("Control.ps1").toString(), "-Action", action)
                        .directory(root.toFile())
                        .redirectErrorStream(true)
                        .redirectOutput(output.toFile())
                        .start();
                    // A script still running after 40 seconds is killed, and the timeout text is
                    // returned, not thrown.
                    if (!process.waitFor(40, TimeUnit.SECONDS)) {
                        process.destroyForcibly();
                        return "Команда не ответила за 40 секунд.";
                    }
                    String result = Files.readString(output, StandardCharsets.UTF_8).strip();
                    // A nonzero exit returns the failure text followed by the first line of
                    // output, or nothing after it when there was no output.
                    if (process.exitValue() != 0) {
                        return "Команда не выполнена. " + result.lines().findFirst().orElse("");
                    }
                    // Success shows the first output line, or a default text when the script
                    // printed nothing.
                    return result.isEmpty() ? "Команда отправлена." : result.lines().findFirst().orElseThrow();
                } finally {
                    Files.deleteIfExists(output);
                }
            }

            @Override
            protected void done() {
                busy = false;
                try {
                    String response = get();
                    // The timeout and failure texts from doInBackground both begin with "Команда
                    // не", which picks red; any other result is shown in teal.
                    showMessage(response, response.startsWith("Команда не") ? RED : TEAL);
                } catch (Exception exception) {
                    showMessage("Не удалось выполнить команду watchdog.", RED);
                }
                render();
            }
        }.execute();
    }

    private void showMessage(String text, Color color) {
        message.setText(text);
        message.setForeground(color);
        // The message lasts eight seconds; render clears it on the first call after that, which is
        // usually the next poll.
        messageUntil = Instant.now().plusSeconds(8);
    }

    private void openJournal() {
        Path journal = runtime.resolve("watchdog.jsonl");
        // The journal file exists only after the watchdog has written to it, so a hint is shown
        // instead of starting Notepad on a missing file.
        if (!Files.exists(journal)) {
            showMessage("Журнал появится после запуска контроля.", MUTED);
            return;
        }
        try {
            new ProcessBuilder(windowsPath("System32", "notepad.exe").toString(), journal.toString())
                .start();
        } catch (IOException exception) {
            showMessage("Не удалось открыть журнал.", RED);
        }
    }

    /**
     * Builds a path under the Windows folder named by the SystemRoot variable, or C:\Windows when
     * it is unset. For example, ("System32", "notepad.exe") gives C:\Windows\System32\notepad.exe.
     */
    private static Path windowsPath(String system32Name, String... rest) {
        String systemRoot = System.getenv().getOrDefault("SystemRoot", "C:\\Windows");
        return Path.of(systemRoot).resolve(Path.of(system32Name, rest));
    }

    /**
     * Rebuilds every label, button and tray state from snapshot, readError and busy. It runs after
     * each poll, command and choice, so it must stay cheap and must not depend on being called in
     * any particular order.
     */
    private void render() {
        if (!busy && Instant.now().isAfter(messageUntil)) message.setText(" ");
        RuntimeStatus.Worker worker = snapshot == null ? null : snapshot.worker();
        boolean live = worker != null && worker.live();
        boolean paused = live && worker.state().equals("Paused");
        RuntimeStatus.Check check = snapshot == null ? null : snapshot.latestCheck();
        boolean queued = snapshot != null && snapshot.queued();
        // A check only counts if it happened at or after the worker's start time, so results from
        // an earlier run are never shown.
        boolean currentCheck = live && check != null
            && !check.time().isBefore(worker.started());

        Appearance workerStyle = workerAppearance(worker);
        Appearance vpnStyle = vpnAppearance(worker, currentCheck ? check : null);
        workerTitle.setText(workerStyle.title());
        workerDetail.setText(workerStyle.detail());
        // This local String shadows the message label field. It holds the placeholder for the
        // Wi-Fi panel, and is empty only when a live, unpaused, recently updated worker should
        // show its adapters.
        String message = live
            ? (paused ? "Проверка адаптеров на паузе"
                : (!worker.recent() ? "Ожидаем обновления от фонового процесса" : ""))
            : "Запустите контроль, чтобы увидеть адаптеры";
        RuntimeStatus.Wifi wifi = snapshot == null ? null : snapshot.wifi();
        // On a read error the adapters stay visible, but in the ReadError state.
        if (readError && wifi != null) {
            wifi = new RuntimeStatus.Wifi(
                "ReadError", wifi.adapters(), wifi.sampled(), wifi.next());
        }
        wifiTime.setText(message.isEmpty() && wifi != null && wifi.next() != null
            ? "Далее  " + CLOCK.format(wifi.next()) : "");
        wifiPanel.update(wifi, message);
        // Choosing networks needs no running command, no placeholder, a Ready Wi-Fi state and at
        // least one adapter.
        chooseNetworks.setEnabled(
            !busy && message.isEmpty() && wifi != null
                && wifi.state().equals("Ready") && !wifi.adapters().isEmpty());

        vpnCard.update(vpnStyle);
        vpnCard.setToolTipText(currentCheck && !readError ? checkTooltip(check) : null);
        String timingText = currentCheck ? "Проверка  " + CLOCK.format(check.time()) : "";
        // The next-run time appears only while the worker is live and not paused. The separator is
        // added only when a check time came first, for example "Проверка  12:00:01   ·   Далее
        // 12:00:12".
        if (live && !paused && worker.next() != null) {
            timingText += (timingText.isEmpty() ? "" : "   ·   ")
                + "Далее  " + CLOCK.format(worker.next());
        }
        timings.setText(timingText);

        boolean controlAvailable = !busy && !readError;
        // A manual check needs a live, recently updated, unpaused worker with nothing queued that
        // is not already checking or recovering.
        boolean checkAvailable = controlAvailable && live && worker.recent()
            && !paused && !queued
            && !List.of("Checking", "Recovering").contains(worker.state());
        checkButton.setText(queued ? "Проверка в очереди" : "Проверить сейчас");
        setControls(checkButton, trayCheck, checkAvailable);
        pauseButton.setText(paused ? "Продолжить" : "Приостановить");
        // The tray items copy the window buttons' labels and enabled state, so both routes offer
        // the same commands.
        trayPause.setLabel(pauseButton.getText());
        setControls(pauseButton, trayPause, controlAvailable && live);
        toggleButton.setText(live ? "Остановить" : "Запустить");
        trayToggle.setLabel(live ? "Остановить контроль" : "Запустить контроль");
        setControls(toggleButton, trayToggle, controlAvailable);

        if (tray != null) {
            long connected = wifi == null ? 0 : wifi.adapters().stream()
                .filter(adapter -> adapter.state().equals("Connected")).count();
            int adapterCount = wifi == null ? 0 : wifi.adapters().size();
            String tooltip = "LinkKeeper · " + workerStyle.title()
                + (message.isEmpty() && adapterCount > 0
                    ? "\nWi-Fi " + connected + "/" + adapterCount : "")
                + "\n" + vpnStyle.title();
            // The tray color follows this order: the worker color while a placeholder shows; amber
            // when any adapter is not Connected; green when adapters exist and the worker reports
            // HappUnavailable or HappSetup; otherwise the VPN color. An empty placeholder implies
            // a live worker, so worker is non-null in the later branches. For example, 2 adapters
            // with 1 connected gives amber.
            Color trayColor = !message.isEmpty()
                ? workerStyle.color()
                : (connected < adapterCount ? AMBER
                    : (adapterCount > 0
                        && List.of("HappUnavailable", "HappSetup").contains(worker.reason())
                        ? GREEN : vpnStyle.color()));
            // The icon and tooltip are replaced only when they change, not on every 1.1-second
            // poll.
            if (!trayColor.equals(lastTrayColor)) {
                tray.setImage(AppIcon.image(32, trayColor));
                lastTrayColor = trayColor;
            }
            if (!tooltip.equals(lastTooltip)) {
                tray.setToolTip(tooltip);
                lastTooltip = tooltip;
            }
        }
    }

    /**
     * Checks run in priority order: a read error, no data, not live, a stale status, paused, and
     * finally active. The first match wins.
     */
    private Appearance workerAppearance(RuntimeStatus.Worker worker) {
        if (readError) return new Appearance("Статус недоступен", "Ожидаем обновления", AMBER);
        if (worker == null) return new Appearance("Ожидаем данные", "Читаем состояние задачи", MUTED);
        if (!worker.live()) {
            String reason = worker.reason().equals("HappVersionChanged")
                ? "Версия Happ изменилась"
                : "Фоновый процесс не запущен";
            return new Appearance("Остановлен", reason, MUTED);
        }
        if (!worker.recent()) {
            return new Appearance("Нет обновлений", "Процесс есть, статус устарел", AMBER);
        }
        if (worker.state().equals("Paused")) {
            return new Appearance("На паузе", "Автопроверки приостановлены", AMBER);
        }
        return new Appearance("Контроль активен", worker.observing()
            ? "Только наблюдение" : "Автовосстановление Wi-Fi", TEAL);
    }

    /**
     * No VPN status is shown unless the worker is live, recently updated, not paused and no read
     * error is pending. After that, reason codes are checked before the worker state, so a reason
     * such as PhysicalNetwork wins even while the state is Checking.
     */
    private Appearance vpnAppearance(RuntimeStatus.Worker worker, RuntimeStatus.Check check) {
        boolean liveWorker = !readError && worker != null && worker.live()
            && worker.recent() && !worker.state().equals("Paused");
        if (!liveWorker) {
            return new Appearance(
                "Нет текущих данных", "Ожидается проверка VPN", MUTED);
        }
        if (worker.reason().equals("PhysicalNetwork")) {
            return new Appearance(
                "Ожидает сеть", "Нет физического маршрута", AMBER);
        }
        if (worker.reason().equals("HappUnavailable")) {
            return new Appearance(
                "Wi-Fi без VPN", "Поддерживаемый Happ не найден", MUTED);
        }
        if (worker.reason().equals("HappSetup")) {
            return new Appearance(
                "Требуется настройка",
                "Проверьте маршрут Happ по инструкции", MUTED);
        }
        if (worker.reason().equals("InternetUnconfirmed")) {
            return new Appearance(
                "Ожидает интернет", "Windows не подтверждает доступ", AMBER);
        }
        if (worker.reason().equals("HappClosed")) {
            return new Appearance(
                "Happ закрыт", "Подключение доступно в приложении Happ", AMBER);
        }
        if (worker.reason().equals("HappDisconnected")) {
            return new Appearance(
                "VPN отключён", "Подключение доступно в приложении Happ", AMBER);
        }
        if (worker.reason().equals("VpnRecheck")) {
            return new Appearance(
                "Ожидаем связь",
                "Повторная проверка " + (worker.rechecks() + 1)
                    + " из " + worker.limit(),
                AMBER);
        }
        if (worker.reason().equals("VpnRecheckLimit")
            || worker.reason().equals("RecoveryLimit")) {
            return new Appearance(
                "Связь не подтверждена", "Обычный интервал проверок", AMBER);
        }
        if (worker.state().equals("Recovering")
            || worker.reason().equals("RecoveryGrace")) {
            return new Appearance(
                "Ожидаем связь", "Повторная проверка HTTPS", AMBER);
        }
        if (List.of("StartupGrace", "WakeGrace",
            "HappStartupGrace", "NetworkGrace").contains(worker.reason())) {
            return new Appearance("Ожидаем Happ",
                "Пауза на установление связи", AMBER);
        }
        // Without a current check, the detail names both routes generically instead of giving OK
        // marks.
        String routes = check == null
            ? "Прокси и туннель" : routeSummary(check);
        if (worker.state().equals("Checking")) {
            return new Appearance("Проверяется", routes, TEAL);
        }
        // Healthy counts only when backed by a current check. Without one it falls through to the
        // Backoff test or the default amber text.
        if (worker.state().equals("Healthy") && check != null) {
            return new Appearance("VPN работает", routes, GREEN);
        }
        if (worker.reason().equals("Backoff")) {
            return new Appearance(
                "Связь прервана",
                "Ожидаем повторной попытки",
                RED);
        }
        return new Appearance("VPN не подтверждён", routes, AMBER);
    }

    /**
     * Gives, for example, "Прокси ОК   ·   Туннель —" when only the proxy transport had an OK
     * result.
     */
    private static String routeSummary(RuntimeStatus.Check check) {
        return "Прокси " + routeMark(check, "Proxy")
            + "   ·   Туннель " + routeMark(check, "Tun");
    }

    /**
     * A transport is marked OK when at least one of its endpoints has category OK, and with a dash
     * otherwise, including when it has no endpoints.
     */
    private static String routeMark(RuntimeStatus.Check check, String transport) {
        return check.forTransport(transport).stream()
            .anyMatch(item -> item.category().equals("OK")) ? "ОК" : "—";
    }

    /**
     * Builds an HTML tooltip with one line per endpoint: route, name, optional HTTP code, category
     * and duration.
     */
    private static String checkTooltip(RuntimeStatus.Check check) {
        StringBuilder html = new StringBuilder("<html>Последняя HTTPS-проверка");
        for (RuntimeStatus.Endpoint endpoint : check.endpoints()) {
            // Only names of 1 to 24 letters, digits, underscores or hyphens and purely alphabetic
            // categories are written into the HTML, so no markup characters from the status file
            // reach the tooltip. Other endpoints are skipped.
            if (!endpoint.name().matches("[A-Za-z0-9_-]{1,24}")
                || !endpoint.category().matches("[A-Za-z]+")) continue;
            // Any transport other than Tun is labeled as proxy.
            String route = endpoint.transport().equals("Tun")
                ? "Туннель" : "Прокси";
            html.append("<br>").append(route)
                .append(" · ").append(endpoint.name()).append(" — ");
            // An HTTP code of 0 is left out.
            if (endpoint.http() != 0) html.append("HTTP ").append(endpoint.http()).append(", ");
            html.append(endpoint.category()).append(" · ").append(endpoint.milliseconds()).append(" мс");
        }
        return html.append("</html>").toString();
    }

    /**
     * Keeps a window button and its tray menu item enabled or disabled together.
     */
    private static void setControls(JButton button, MenuItem mirror, boolean enabled) {
        button.setEnabled(enabled);
        mirror.setEnabled(enabled);
    }

    /**
     * The title, detail and color of one status display, produced by the appearance methods and
     * consumed by render and StatusCard.
     */
    private record Appearance(String title, String detail, Color color) {}

    /**
     * A transparent panel that paints its own white rounded card behind its labels. The card is
     * drawn on a copy of the Graphics object, so the antialiasing hint and color do not carry over
     * to the children.
     */
    private static final class StatusCard extends JPanel {
        private final JLabel key;
        private final JLabel title = label(" ", 17, true, INK);
        private final JLabel detail = label(" ", 12, false, MUTED);

        StatusCard(String name) {
            setOpaque(false);
            setLayout(new BorderLayout(8, 0));
            setBorder(new EmptyBorder(12, 14, 13, 14));
            key = label(name, 12, true, MUTED);
            // Caps the height of each text label at its preferred height while letting its width
            // grow.
            title.setMaximumSize(new Dimension(Integer.MAX_VALUE, title.getPreferredSize().height));
            detail.setMaximumSize(new Dimension(Integer.MAX_VALUE, detail.getPreferredSize().height));
            JPanel text = WifiPanel.column();
            text.add(key);
            text.add(Box.createVerticalStrut(5));
            text.add(title);
            text.add(Box.createVerticalStrut(4));
            text.add(detail);
            add(text, BorderLayout.CENTER);
        }

        void update(Appearance appearance) {
            title.setText(appearance.title());
            title.setForeground(appearance.color());
            detail.setText(appearance.detail());
            // Screen readers announce the card name with the current title, for example "Happ VPN:
            // VPN работает".
            getAccessibleContext().setAccessibleName(
                key.getText() + ": " + appearance.title());
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D graphics2D = (Graphics2D) graphics.create();
            graphics2D.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics2D.setColor(Color.WHITE);
            graphics2D.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 15, 15);
            graphics2D.setColor(new Color(0xD9E2EF));
            graphics2D.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 15, 15);
            graphics2D.dispose();
            // The panel is not opaque, so the superclass paint leaves the rounded card drawn above
            // visible.
            super.paintComponent(graphics);
        }
    }

    private static JLabel label(String text, int size, boolean bold, Color color) {
        return WifiPanel.text(text, size, bold, color);
    }

    /**
     * Primary buttons are bold white text on teal; others are plain dark text on white. setOpaque
     * makes the background color actually fill the button.
     */
    private static JButton button(String text, boolean primary) {
        JButton button = new JButton(text);
        button.setFont(new Font("Segoe UI", primary ? Font.BOLD : Font.PLAIN, 13));
        button.setForeground(primary ? Color.WHITE : INK);
        button.setBackground(primary ? TEAL : Color.WHITE);
        button.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(primary ? TEAL : new Color(0xCAD8D6)),
            new EmptyBorder(7, 12, 7, 12)));
        button.setOpaque(true);
        button.setMargin(new Insets(6, 12, 6, 12));
        return button;
    }
}
