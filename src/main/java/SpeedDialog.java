/*
 * Runs a speed-test PowerShell script in a hidden child process and shows its progress in a
 * non-modal dialog with two tables. A SwingWorker reads the script's output, parses each line
 * starting with "{" as a JSON object and publishes it. On the event thread, update dispatches each
 * message by its "event" field to fill the route table, the status label and the per-row traffic
 * samples. Selecting a route row rebuilds the adapter counter table from the samples stored for
 * that row. The field active holds the running worker, so a second run cannot start until done
 * clears it, and cancelRun or closing the window kills the process tree.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

final class SpeedDialog extends JDialog {
	private final Path root;
	/**
	 * update writes latency to column 1, download and upload to columns 2 and 3, and the phase or
	 * outcome text to column 4.
	 */
	private final DefaultTableModel paths = table("Путь", "HTTPS, мс", "Приём, Мбит/с", "Отдача, Мбит/с", "Результат");
	private final DefaultTableModel counters = table("Адаптер", "Принято, МиБ", "Отправлено, МиБ");
	/**
	 * The tooltip shows the full cell text, since the result column can be longer than its width;
	 * outside any cell it returns null, so no tooltip appears.
	 */
	private final JTable routes = new JTable(paths) {
		@Override public String getToolTipText(MouseEvent event) {
			var row = rowAtPoint(event.getPoint());
			var column = columnAtPoint(event.getPoint());
			return row >= 0 && column >= 0 ? String.valueOf(getValueAt(row, column)) : null;
		}
	};
	/**
	 * Maps each path id from the plan message to its row index in paths, so later phase and result
	 * messages find their row.
	 */
	private final Map<String, Integer> rows = new LinkedHashMap<>();
	/**
	 * Raw traffic samples keyed by route row index, filled from result messages and read by
	 * showCounters.
	 */
	private final Map<Integer, List<?>> traffic = new LinkedHashMap<>();
	private final JLabel status = WifiPanel.text("Cloudflare · до 16 МиБ тестовых данных на маршрут", 13, false, WifiPanel.MUTED);
	private final JButton run = new JButton("Начать замер");
	private final JButton stop = new JButton("Отменить");
	/**
	 * Non-null only while a run is in progress: begin sets it and Runner.done clears it on the
	 * event thread.
	 */
	private Runner active;

	SpeedDialog(JFrame owner, Path root) {
		super(owner, "Скорость интернета", false);
		this.root = root;
		var content = new JPanel(new BorderLayout(0, 12));
		content.setBorder(new EmptyBorder(15, 18, 15, 18));
		var top = WifiPanel.column(); top.add(WifiPanel.text("Скорость интернета", 21, true, WifiPanel.INK)); top.add(status); content.add(top, BorderLayout.NORTH);

		var center = new JPanel(new GridLayout(2, 1, 0, 10));
		routes.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); routes.setRowHeight(26);
		routes.getColumnModel().getColumn(0).setPreferredWidth(180); routes.getColumnModel().getColumn(4).setPreferredWidth(190);
		routes.getSelectionModel().addListSelectionListener(event -> showCounters());
		center.add(new JScrollPane(routes));
		var counterPanel = new JPanel(new BorderLayout(0, 4));
		counterPanel.add(WifiPanel.text("Трафик за замер выбранного пути, включая другие приложения", 13, true, WifiPanel.INK), BorderLayout.NORTH);
		var counterTable = new JTable(counters); counterTable.setRowHeight(24); counterPanel.add(new JScrollPane(counterTable), BorderLayout.CENTER);
		center.add(counterPanel); content.add(center, BorderLayout.CENTER);

		var buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING, 8, 0));
		run.addActionListener(event -> begin()); stop.addActionListener(event -> cancelRun()); stop.setEnabled(false); buttons.add(stop); buttons.add(run);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content); setSize(790, 445); setMinimumSize(new Dimension(690, 390)); setLocationRelativeTo(owner);
		// Closing the window stops the script rather than leaving it running after the dialog goes
		// away.
		addWindowListener(new WindowAdapter() { @Override public void windowClosing(WindowEvent event) { cancelRun(); } });
	}

	private static DefaultTableModel table(String... columns) {
		return new DefaultTableModel(columns, 0) { @Override public boolean isCellEditable(int row, int column) { return false; } };
	}

	private void begin() {
		// Ignores clicks during a run, so at most one worker and one process exist at a time.
		if (active != null) return;
		// Both maps are cleared together with the tables, because row indexes from an earlier run
		// would otherwise point at stale rows.
		paths.setRowCount(0); counters.setRowCount(0); rows.clear(); traffic.clear();
		status.setText("Определяем доступные пути…"); run.setEnabled(false); stop.setEnabled(true);
		(active = new Runner()).execute();
	}

	void cancelRun() {
		// The flag is set before the kill so that process and done ignore late messages and report
		// cancellation; active stays set until done runs.
		if (active != null) { active.stopRequested = true; endProcess(active.process); stop.setEnabled(false); }
	}

	private static void endProcess(Process process) {
		if (process == null || !process.isAlive()) return;
		// The descendants are captured while the parent is still alive, then killed after it.
		var descendants = process.descendants().toList(); process.destroyForcibly();
		for (var child : descendants) if (child.isAlive()) child.destroyForcibly();
	}

	private final class Runner extends SwingWorker<Integer, Map<?, ?>> {
		volatile boolean stopRequested;
		volatile Process process;
		@Override protected Integer doInBackground() throws Exception {
			// The path is built from the SystemRoot environment variable, so this works only on
			// Windows.
			var powershell = Path.of(System.getenv("SystemRoot"), "System32", "WindowsPowerShell", "v1.0", "powershell.exe");
			process = new ProcessBuilder(powershell.toString(), "-NoLogo", "-NoProfile", "-NonInteractive", "-WindowStyle", "Hidden", "-ExecutionPolicy", "Bypass", "-File", root.resolve("SpeedTest.ps1").toString())
				.directory(root.toFile()).redirectErrorStream(true).start();
			try {
				// Handles a cancel that arrived while the process was starting, before process was
				// assigned.
				if (stopRequested) endProcess(process);
				try (var reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
					// Only lines starting with "{" are parsed; all other output, including merged
					// stderr, is skipped.
					String line; while ((line = reader.readLine()) != null) if (line.startsWith("{")) publish(Json.object(line));
				}
				// The script's exit code becomes the worker result that done checks.
				return process.waitFor();
			} finally { endProcess(process); }
		}
		/**
		 * Drops batched messages once a cancel was requested.
		 */
		@Override protected void process(List<Map<?, ?>> messages) {
			if (!stopRequested) messages.forEach(SpeedDialog.this::update);
		}
		@Override protected void done() {
			try {
				// get rethrows any failure from doInBackground, which then lands in the catch.
				var code = get();
				// A nonzero exit code replaces the status only if the script has not already
				// reported its own error, which keeps the more specific text.
				if (!stopRequested && code != 0 && !status.getText().startsWith("Замер недоступен")) status.setText("Замер недоступен · ошибка запуска или получения данных Windows");
			} catch (Exception ignored) {
				if (!stopRequested) status.setText("Замер недоступен · не удалось получить результат");
			}
			// Cancellation text overrides whatever the error branches set.
			if (stopRequested) status.setText("Замер отменён");
			active = null; stop.setEnabled(false); run.setEnabled(true); run.setText("Повторить замер");
		}
	}

	void update(Map<?, ?> message) {
		var event = String.valueOf(message.get("event"));
		if (event.equals("plan") && message.get("paths") instanceof List<?> list) {
			for (var item : list) if (item instanceof Map<?, ?> path) {
				rows.put(String.valueOf(path.get("id")), paths.getRowCount());
				boolean direct = "Direct".equals(path.get("kind"));
				var name = (direct ? "Без VPN · " : "") + path.get("name");
				paths.addRow(new Object[] { name, "—", "—", "—", "В очереди" });
			}
			// Selecting the first row makes counters for it appear once its result arrives.
			if (paths.getRowCount() > 0) routes.setRowSelectionInterval(0, 0);
			return;
		}
		if (event.equals("done")) { status.setText("Замер завершён · Cloudflare"); return; }
		if (event.equals("error")) { status.setText("Замер недоступен · " + issue(String.valueOf(message.get("issue")))); return; }
		// Every other event must carry a known path id; messages for unknown ids are ignored.
		var row = rows.get(String.valueOf(message.get("id"))); if (row == null) return;
		if (event.equals("phase")) {
			// Any phase other than Latency or Download is shown as upload.
			var phase = switch (String.valueOf(message.get("phase"))) { case "Latency" -> "Задержка HTTPS"; case "Download" -> "Приём"; default -> "Отдача"; };
			paths.setValueAt(phase + "…", row, 4); status.setText(paths.getValueAt(row, 0) + " · " + phase);
		} else if (event.equals("result")) {
			paths.setValueAt(number(message.get("latency"), 1), row, 1); paths.setValueAt(number(message.get("down"), 2), row, 2); paths.setValueAt(number(message.get("up"), 2), row, 3);
			var parts = new ArrayList<String>(); var failure = String.valueOf(message.get("issue"));
			if (!failure.isEmpty()) { if (message.get("down") instanceof Number || message.get("up") instanceof Number) parts.add("Частичный замер"); parts.add(issue(failure)); }
			// An unknown exit value adds a note only when there is no issue. Example: issue
			// "Timeout", down 12.3, exit absent gives "Частичный замер · Истекло время ожидания".
			var exit = switch (String.valueOf(message.get("exit"))) { case "Same" -> "Выход совпал с прямым"; case "Different" -> "Отдельный выход VPN"; case "Direct" -> "Прямой маршрут"; default -> failure.isEmpty() ? "Выход не сверён" : ""; };
			if (!exit.isEmpty()) parts.add(exit); paths.setValueAt(String.join(" · ", parts), row, 4);
			// showCounters refreshes the table in case the updated row is the selected one.
			if (message.get("traffic") instanceof List<?> samples) traffic.put(row, samples); showCounters();
		}
	}

	private void showCounters() {
		counters.setRowCount(0);
		// With no selection getSelectedRow returns -1, which has no entry, so the table stays
		// empty.
		for (var value : traffic.getOrDefault(routes.getSelectedRow(), List.of()))
			if (value instanceof Map<?, ?> sample && sample.get("received") instanceof Number received && sample.get("sent") instanceof Number sent)
			counters.addRow(new Object[] { sample.get("name"), number(received.doubleValue() / 1048576, 2), number(sent.doubleValue() / 1048576, 2) });
	}

	/**
	 * Non-numbers, including missing values, show as a dash. The ru-RU locale uses a decimal
	 * comma, so 12.345 with 1 digit gives "12,3".
	 */
	private static String number(Object value, int digits) { return value instanceof Number number ? String.format(Locale.forLanguageTag("ru-RU"), "%." + digits + "f", number.doubleValue()) : "—"; }

	private static String issue(String value) { return switch (value) {
		case "HappUnavailable" -> "Happ недоступен"; case "RouteUnverified" -> "Путь не подтверждён"; case "Timeout" -> "Истекло время ожидания";
		// Codes such as "HTTP404" or "Curl28" pass through unchanged; any other unknown value
		// becomes a generic transfer error.
		case "Incomplete" -> "Неполная передача"; case "AlreadyRunning" -> "Другой замер уже запущен"; default -> value.matches("HTTP\\d{3}|Curl\\d+") ? value : "Ошибка передачи"; };
	}
}
