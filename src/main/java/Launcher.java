/*
 * Runs a desktop launcher that brings the client up to date and then starts it. main() also has
 * two command-line modes: one writes the scaled icon as a PNG, the other runs the updater without
 * a window. The window runs ClientUpdater on a SwingWorker while holding a file lock in the cache
 * directory, and passes status and progress to the event thread. After an online check it launches
 * at once; when only the cached client is available, it waits for a click. Launching starts a
 * separate Java process, and the launcher exits unless that process fails within a short delay.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

public final class Launcher {
    static final Color NAVY = new Color(11, 23, 42);
    static final Color GOLD = new Color(218, 186, 125);
    static final Color TEXT = new Color(209, 214, 221);

    public static void main(String[] args) throws Exception {
        // --write-icon with an output path writes the 256-pixel icon as a PNG and returns without
        // opening a window.
        if (args.length == 2 && args[0].equals("--write-icon")) {
            ImageIO.write(icon(256), "png", new File(args[1]));
            return;
        }
        // --check runs the updater on the main thread, printing status lines and ignoring
        // progress; a failure propagates out of main.
        if (args.length == 1 && args[0].equals("--check")) {
            ClientUpdater.Ready r = new ClientUpdater(cache(), System.out::println, p -> {}).update();
            System.out.println("Verified " + r.version() + " (" + (r.offline() ? "cached" : "current") + ")");
            return;
        }
        SwingUtilities.invokeLater(() -> new Window().setVisible(true));
    }

    /**
     * Cache root for the jars, the release record, the lock file and the logs: LOCALAPPDATA when
     * it is set, otherwise the user's home directory, with the same two subfolders below either
     * one.
     */
    static Path cache() {
        String base = System.getenv("LOCALAPPDATA");
        return Path.of(base == null ? System.getProperty("user.home") : base, "OS PVP", "client");
    }

    static final class Window extends JFrame {
        final JLabel status = new JLabel("Preparing your client…", SwingConstants.CENTER);
        final JProgressBar progress = new JProgressBar(0, 100);
        final JButton action = new JButton("Checking for updates…");
        /**
         * Set only by a finished update; while it is null, the action button reruns the update
         * instead of launching.
         */
        ClientUpdater.Ready ready;

        Window() {
            super("OS PVP Launcher");
            setDefaultCloseOperation(EXIT_ON_CLOSE);
            setSize(520, 540);
            setMinimumSize(new Dimension(500, 520));
            setResizable(false);
            setLocationRelativeTo(null);
            setIconImage(icon(64));

            JPanel root = new JPanel();
            root.setBackground(NAVY);
            root.setBorder(new EmptyBorder(30, 40, 30, 40));
            root.setLayout(new BoxLayout(root, BoxLayout.Y_AXIS));
            setContentPane(root);

            JLabel logo = new JLabel(new ImageIcon(icon(108)));
            logo.setAlignmentX(CENTER_ALIGNMENT);
            root.add(logo);
            root.add(Box.createVerticalStrut(16));
            JLabel title = label("OS PVP", 38, GOLD);
            title.setFont(new Font("Georgia", Font.BOLD, 38));
            root.add(title);
            root.add(Box.createVerticalStrut(9));
            root.add(label("OLD SCHOOL. NEW RIVALS.", 11, new Color(153, 164, 179)));
            root.add(Box.createVerticalStrut(38));

            status.setForeground(TEXT);
            status.setFont(new Font("Segoe UI", Font.PLAIN, 13));
            status.setAlignmentX(CENTER_ALIGNMENT);
            root.add(status);
            root.add(Box.createVerticalStrut(18));
            progress.setMaximumSize(new Dimension(Integer.MAX_VALUE, 8));
            progress.setBorderPainted(false);
            progress.setBackground(new Color(36, 52, 74));
            progress.setForeground(GOLD);
            progress.setIndeterminate(true);
            root.add(progress);
            root.add(Box.createVerticalStrut(27));

            action.setAlignmentX(CENTER_ALIGNMENT);
            action.setMaximumSize(new Dimension(Integer.MAX_VALUE, 48));
            action.setFont(new Font("Segoe UI", Font.BOLD, 14));
            action.setBackground(GOLD);
            action.setForeground(NAVY);
            action.setFocusPainted(false);
            action.setEnabled(false);
            // One button serves for both retry and play, chosen by whether a Ready result is held.
            action.addActionListener(e -> { if (ready != null) launch(); else update(); });
            root.add(action);
            root.add(Box.createVerticalStrut(18));
            root.add(label("Java included · Automatic client updates", 11, new Color(119, 137, 158)));
            // The first check starts as soon as the window is built, before it is shown.
            update();
        }

        JLabel label(String text, int size, Color color) {
            JLabel l = new JLabel(text, SwingConstants.CENTER);
            l.setFont(new Font("Segoe UI", Font.PLAIN, size));
            l.setForeground(color);
            l.setAlignmentX(CENTER_ALIGNMENT);
            return l;
        }

        /**
         * Called on the event thread; it clears the previous result and disables the button so
         * that no second update or launch can start while the worker runs.
         */
        void update() {
            ready = null;
            action.setEnabled(false);
            action.setText("Checking for updates…");
            progress.setIndeterminate(true);
            new SwingWorker<ClientUpdater.Ready, Void>() {
                @Override protected ClientUpdater.Ready doInBackground() throws Exception {
                    // Created first because FileChannel.open cannot create the lock file inside a
                    // missing directory.
                    Files.createDirectories(cache());
                    // The file lock keeps a second launcher from updating the same cache at once.
                    try (FileChannel ch = FileChannel.open(
                            cache().resolve("launcher.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                         FileLock lock = ch.tryLock()) {
                        // tryLock returns null when another process holds the lock, so a second
                        // launcher fails at once instead of waiting.
                        if (lock == null) throw new IOException("Another launcher is already checking for updates.");
                        // ClientUpdater calls these callbacks on the worker thread, so each one is
                        // posted to the event thread before it touches Swing components.
                        return new ClientUpdater(cache(),
                            s -> SwingUtilities.invokeLater(() -> status.setText(s)),
                            v -> SwingUtilities.invokeLater(() -> {
                                // A value of -1 switches the bar to indeterminate; any value from
                                // 0 upward is shown as a percentage.
                                progress.setIndeterminate(v < 0);
                                if (v >= 0) progress.setValue(v);
                            })).update();
                    }
                }
                // Runs on the event thread after doInBackground has finished.
                @Override protected void done() {
                    try {
                        ready = get();
                        // A fresh online result launches at once; an offline one waits for the
                        // user to choose the installed client.
                        if (ready.offline()) {
                            action.setText("Play installed client");
                            action.setEnabled(true);
                        } else {
                            launch();
                        }
                    } catch (Exception ex) {
                        // On failure ready stays null, so clicking the button reruns update().
                        progress.setIndeterminate(false);
                        progress.setValue(0);
                        status.setText("Unable to update. Check your connection and retry.");
                        action.setText("Retry update");
                        action.setEnabled(true);
                        // get() wraps the worker's exception in an ExecutionException, so the
                        // cause holds the message meant for the user.
                        Throwable c = ex.getCause() == null ? ex : ex.getCause();
                        JOptionPane.showMessageDialog(Window.this, c.getMessage(),
                            "OS PVP Launcher", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }.execute();
        }

        /**
         * Disables the button first so that a double click cannot start two clients.
         */
        void launch() {
            action.setEnabled(false);
            action.setText("Starting OS PVP…");
            status.setText("Opening the game…");
            try {
                Process p = startClient(ready);
                // After 1.8 seconds, a process that has already exited with a non-zero code is
                // reported and the button is enabled for another launch; a process that is still
                // running, or that exited with 0, closes the launcher.
                Timer watch = new Timer(1_800, e -> {
                    // exitValue is read only after isAlive has returned false, when it does not
                    // throw.
                    if (!p.isAlive() && p.exitValue() != 0) {
                        status.setText("The client closed during startup. Please retry.");
                        action.setText("Play OS PVP");
                        action.setEnabled(true);
                        JOptionPane.showMessageDialog(Window.this,
                            "The game could not start. The client log is in:\n" + cache().resolve("logs"),
                            "OS PVP Launcher", JOptionPane.ERROR_MESSAGE);
                    } else {
                        dispose(); System.exit(0);
                    }
                });
                // Fires once, so the process is checked a single time rather than watched
                // continuously.
                watch.setRepeats(false); watch.start();
            } catch (IOException e) {
                action.setText("Retry launch"); action.setEnabled(true);
                status.setText("Unable to start the game.");
                JOptionPane.showMessageDialog(this, e.getMessage(), "OS PVP Launcher",
                    JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Runs the client jar with the javaw.exe of the runtime that runs this launcher, using the
     * cache directory as working directory and merging output and errors into a new log file.
     */
    static Process startClient(ClientUpdater.Ready ready) throws IOException {
        Path java = Path.of(System.getProperty("java.home"), "bin", "javaw.exe");
        if (!Files.isRegularFile(java)) throw new IOException("The bundled Java runtime is missing. Reinstall the launcher.");
        Path logs = cache().resolve("logs");
        Files.createDirectories(logs);
        // The timestamp includes milliseconds, so launches within the same second still get
        // separate log files.
        Path log = logs.resolve("client-" + LocalDateTime.now().format(
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS")) + ".log");
        return new ProcessBuilder(java.toString(),
                "-Xmx2g", "--add-opens=java.base/java.lang=ALL-UNNAMED",
                "-jar", ready.jar().toString())
            .directory(cache().toFile())
            .redirectErrorStream(true)
            .redirectOutput(log.toFile())
            .start();
    }

    /**
     * Loads the bundled logo and draws it into a square ARGB image of the requested size with
     * bicubic scaling; a missing resource or a read error becomes an unchecked exception, which
     * aborts window construction.
     */
    static BufferedImage icon(int size) {
        try (InputStream in = Launcher.class.getResourceAsStream("/os-pvp-logo.png")) {
            if (in == null) throw new IOException("OS PVP logo resource missing");
            BufferedImage source = ImageIO.read(in);
            BufferedImage scaled = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = scaled.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.drawImage(source, 0, 0, size, size, null);
            g.dispose();
            return scaled;
        } catch (IOException e) {
            throw new IllegalStateException("Unable to load OS PVP branding", e);
        }
    }

}
