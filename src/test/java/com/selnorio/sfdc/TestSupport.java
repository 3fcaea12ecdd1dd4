package com.selnorio.sfdc;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import stubs.salesforce.SalesforceStub;

/**
 * Shared test helpers. Each test class runs in its own JVM (see the pom), so {@link #home()} gives
 * it a fresh app home before anything reads {@code user.home}.
 */
public final class TestSupport {

    private TestSupport() {}

    /** Points user.home at a new temporary folder and returns it. */
    public static Path home() throws Exception {
        Path home = Files.createTempDirectory("sfdc-home");
        System.setProperty("user.home", home.toString());
        return home;
    }

    /** Starts the Salesforce stand-in on loopback over a copy of the sample org. */
    public static SalesforceStub salesforce() throws Exception {
        Path data = Files.createTempDirectory("sf-org");
        Path sample = Path.of("stubs/salesforce");
        try (Stream<Path> files = Files.walk(sample)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                if (p.toString().contains("outbox")) continue;
                Path target = data.resolve(sample.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target);
            }
        }
        SalesforceStub stub = new SalesforceStub(data, 0);
        stub.start();
        return stub;
    }

    /** A client logged in to the stand-in through the Connected App (Client Credentials). */
    public static com.selnorio.sfdc.sf.SalesforceClient login(SalesforceStub stub) throws Exception {
        com.selnorio.sfdc.model.SalesforceConnection conn = new com.selnorio.sfdc.model.SalesforceConnection();
        conn.setInstanceUrl(stub.url());
        conn.setClientId("SAMPLE_CONSUMER_KEY");
        conn.setPlainClientSecret("SAMPLE_CONSUMER_SECRET");
        com.selnorio.sfdc.sf.SalesforceClient client = new com.selnorio.sfdc.sf.SalesforceClient(conn);
        client.loginClientCredentials();
        return client;
    }

    /** Relative paths of the regular files under a folder, sorted. */
    public static List<String> files(Path dir) throws Exception {
        if (!Files.exists(dir)) return List.of();
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(Files::isRegularFile).map(p -> dir.relativize(p).toString().replace('\\', '/'))
                    .filter(p -> !p.endsWith(".sfdc_last_run")).sorted().toList();
        }
    }

    /**
     * The dashboard as MainFrame builds it after a login, past the licence check (no
     * LicenseService), shown in a frame.
     */
    public static com.selnorio.sfdc.ui.DashboardPanel dashboard(com.selnorio.sfdc.sf.SalesforceClient client,
            com.selnorio.sfdc.scheduler.JobScheduler scheduler, Runnable onLogout) throws Exception {
        com.selnorio.sfdc.service.ConnectionService connections = new com.selnorio.sfdc.service.ConnectionService();
        return onEdt(() -> {
            com.selnorio.sfdc.ui.DashboardPanel d = new com.selnorio.sfdc.ui.DashboardPanel(
                    client, null, scheduler, connections, null, onLogout);
            javax.swing.JFrame f = new javax.swing.JFrame();
            f.add(d);
            f.setSize(1600, 1000);
            f.setVisible(true);
            return d;
        });
    }

    /** Shows the dashboard tab of this type (in a subtab too) and returns it. */
    public static <T extends Component> T tab(Container dashboard, Class<T> type, int index) throws Exception {
        T tab = find(dashboard, type, t -> true).get(index);
        onEdt(() -> {
            for (Component c = tab; c.getParent() != null; c = c.getParent()) {
                if (c.getParent() instanceof javax.swing.JTabbedPane tabs) tabs.setSelectedComponent(c);
            }
            return null;
        });
        return tab;
    }

    /** Selects a list entry once the list holds it (lists fill in the background). */
    public static void select(javax.swing.JList<?> list, Object value) throws Exception {
        waitFor(value + " in list", 10_000, () -> onEdt(() -> {
            for (int i = 0; i < list.getModel().getSize(); i++) if (value.equals(list.getModel().getElementAt(i))) return true;
            return false;
        }));
        onEdt(() -> { list.setSelectedValue(value, true); return null; });
    }

    /** Sets filter row {@code row} of a tab's filter builder as its table editors do. */
    public static void filter(Object tab, int row, String field, String op, String value) throws Exception {
        javax.swing.table.TableModel model = get(tab, "filterTableModel");
        javax.swing.DefaultComboBoxModel<?> fields = get(tab, "fieldComboModel");
        Object[] meta = new Object[1];
        waitFor("field " + field, 10_000, () -> onEdt(() -> {
            for (int i = 0; i < fields.getSize(); i++) {
                if (field.equals(get(fields.getElementAt(i), "apiName"))) { meta[0] = fields.getElementAt(i); return true; }
            }
            return false;
        }));
        onEdt(() -> {
            while (model.getRowCount() <= row) call(model, "addRow");
            model.setValueAt(meta[0], row, 1);
            if (op != null) model.setValueAt(op, row, 2);
            if (value != null) model.setValueAt(value, row, 3);
            return null;
        });
    }

    /** Removes every row of a tab's filter builder. */
    public static void clearFilters(Object tab) throws Exception {
        javax.swing.table.TableModel model = get(tab, "filterTableModel");
        onEdt(() -> { while (model.getRowCount() > 0) call(model, "removeRow", 0); return null; });
    }

    /** Points a tab's output folder at a new temporary folder. */
    public static void outputTo(Object tab) throws Exception {
        javax.swing.JTextField out = get(tab, "fldOutputDir");
        String dir = Files.createTempDirectory("out").toString();
        onEdt(() -> { out.setText(dir); return null; });
    }

    /** Clicks a button on the EDT. */
    public static void press(Object owner, String buttonField) throws Exception {
        AbstractButton b = get(owner, buttonField);
        onEdt(() -> { b.doClick(); return null; });
    }

    /** Clicks an export button and waits for the MANUAL history record of that run. */
    public static com.selnorio.sfdc.model.JobHistory runManual(com.selnorio.sfdc.scheduler.JobScheduler scheduler,
            AbstractButton button) throws Exception {
        int before = scheduler.loadHistoryBySource("MANUAL").size();
        onEdt(() -> { button.doClick(); return null; });
        waitFor("manual export", 30_000, () -> scheduler.loadHistoryBySource("MANUAL").size() > before);
        return scheduler.loadHistoryBySource("MANUAL").get(0);
    }

    // ── Reflection ──────────────────────────────────────────────────────────

    @SuppressWarnings("unchecked")
    public static <T> T get(Object target, String field) throws Exception {
        Class<?> c = target.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return (T) f.get(target);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) throw e;
            }
        }
    }

    public static Object call(Object target, String method, Object... args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    // ── Swing ───────────────────────────────────────────────────────────────

    /** Runs on the EDT and returns the result. */
    public static <T> T onEdt(Callable<T> task) throws Exception {
        Object[] out = new Object[1];
        Exception[] err = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try { out[0] = task.call(); } catch (Exception e) { err[0] = e; }
        });
        if (err[0] != null) throw err[0];
        @SuppressWarnings("unchecked") T t = (T) out[0];
        return t;
    }

    public static <T extends Component> List<T> find(Container root, Class<T> type, Predicate<T> test) {
        List<T> out = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) out.add(type.cast(c));
            if (c instanceof Container k) out.addAll(find(k, type, test));
        }
        return out;
    }

    public static AbstractButton button(Container root, String text) {
        return find(root, AbstractButton.class, b -> text.equals(b.getText())).get(0);
    }

    /** Waits until the condition holds, up to the timeout. */
    public static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (Boolean.TRUE.equals(condition.call())) return;
            Thread.sleep(100);
        }
        throw new AssertionError("Timed out waiting for " + what);
    }

    /** The first showing dialog whose title matches, waiting for it to appear. */
    public static JDialog dialog(String title, long millis) throws Exception {
        JDialog[] found = new JDialog[1];
        waitFor("dialog " + title, millis, () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog d && d.isShowing() && title.equals(d.getTitle())) { found[0] = d; return true; }
            }
            return false;
        });
        return found[0];
    }

    /** The message of a JOptionPane dialog. */
    public static String message(JDialog d) {
        JOptionPane pane = find(d.getContentPane(), JOptionPane.class, p -> true).get(0);
        return String.valueOf(pane.getMessage());
    }

    /** Answers a JOptionPane dialog with the value (e.g. YES_OPTION), closing it. */
    public static void answer(JDialog d, int value) throws Exception {
        JOptionPane pane = find(d.getContentPane(), JOptionPane.class, p -> true).get(0);
        SwingUtilities.invokeAndWait(() -> pane.setValue(value));
    }

    /** Answers, on a helper thread, the next JOptionPane dialog with this title. */
    public static void answerLater(String title, int value) {
        Thread t = new Thread(() -> {
            try { answer(dialog(title, 20_000), value); } catch (Exception ignored) {}
        });
        t.setDaemon(true);
        t.start();
    }

    /** Clicks a link label: its mouse listeners get a click, as from the user. */
    public static void click(Component c) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            java.awt.event.MouseEvent e = new java.awt.event.MouseEvent(c, java.awt.event.MouseEvent.MOUSE_CLICKED,
                    System.currentTimeMillis(), 0, 1, 1, 1, false);
            for (java.awt.event.MouseListener l : c.getMouseListeners()) l.mouseClicked(e);
        });
    }

    /** Presses the button and returns the message of the JOptionPane titled so, answering it. */
    public static String messageOf(String title, AbstractButton button) throws Exception {
        String[] msg = new String[1];
        Thread t = new Thread(() -> {
            try {
                JDialog d = dialog(title, 10_000);
                msg[0] = message(d);
                answer(d, JOptionPane.OK_OPTION);
            } catch (Exception ignored) {}
        });
        t.start();
        onEdt(() -> { button.doClick(); return null; });
        t.join(12_000);
        return msg[0];
    }

    /** Texts of every label in the container, joined. */
    public static String labels(Container root) {
        StringBuilder sb = new StringBuilder();
        for (JLabel l : find(root, JLabel.class, x -> true)) sb.append(l.getText()).append('\n');
        return sb.toString();
    }
}
