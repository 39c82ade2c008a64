/*
 * Stands in for the remote Windows host that the 004 scripts (004_ps/src/main/resources/windows)
 * manage over WMI. Its state (host name, credentials, services with their states and the services
 * they depend on, fixed drives with capacity, free space and file system) is a properties file:
 * the path in the environment variable WINDOWS_HOST_STATE, else windows-host-state.properties in
 * the system temp dir, seeded from windows-host.properties beside this class on first use.
 * It answers each script with what that script prints: the service state; for the service
 * operations a failure as "<message> Return value: <code>" on stdout with exit 1, the messages
 * of the codes read from the copied Windows_GetErrorMessages script; the drives as
 * C:~capacity~used~free~fs~~D:~... and a disk failure on stderr with exit 1.
 */
package stubs.powershell;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class WindowsHost {
    static final String STATE_VARIABLE = "WINDOWS_HOST_STATE";
    private static final Map<String, String> DONE = Map.of("StartService", "started", "StopService", "stopped",
            "RestartService", "restarted", "PauseService", "paused", "ResumeService", "resumed");
    private static final Pattern MESSAGE = Pattern.compile("\\s*(\\d+)\\s*=\\s*'(.*)'\\s*");

    private final PrintStream out;
    private final PrintStream err;
    private final Properties state = new Properties();
    private final Map<Integer, String> messages = new HashMap<>();

    /** Ends a script with its failure output. */
    private static class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    WindowsHost(PrintStream out, PrintStream err) {
        this.out = out;
        this.err = err;
    }

    int run(String operation, File script, String[] args) throws IOException {
        Path statePath = statePath();
        try (Reader reader = Files.newBufferedReader(statePath, StandardCharsets.UTF_8)) {
            state.load(reader);
        }
        boolean serviceOperation = !operation.equals("GetServiceStatus") && !operation.equals("GetDiskUtilization");
        if (serviceOperation && !readMessages(new File(script.getParentFile(), arg(args, 3)))) {
            return 1;
        }
        try {
            connect(arg(args, 0), arg(args, 1), arg(args, 2));
            if (operation.equals("GetDiskUtilization")) {
                out.println(drives());
                return 0;
            }
            String service = service(arg(args, serviceOperation ? 4 : 3), arg(args, 0));
            boolean force = "YES".equalsIgnoreCase(arg(args, 5));
            switch (operation) {
                case "GetServiceStatus":
                    out.println(stateOf(service));
                    return 0;
                case "StartService":
                    start(service);
                    break;
                case "StopService":
                    stop(service, force);
                    break;
                case "RestartService":
                    if (!stateOf(service).equals("Stopped")) {
                        stop(service, force);
                    }
                    start(service);
                    break;
                case "PauseService":
                    change(service, "Running", "Paused", "Paused".equals(stateOf(service)) ? 24 : 6);
                    break;
                default:
                    change(service, "Paused", "Running", "Running".equals(stateOf(service)) ? 5 : 6);
            }
            save(statePath);
            out.println("Service " + arg(args, 4) + " " + DONE.get(operation) + ".");
            return 0;
        } catch (Failure f) {
            if (operation.equals("GetDiskUtilization")) {
                err.println(f.getMessage());
            } else if (serviceOperation) {
                out.println((f.getMessage() != null ? f.getMessage() : messages.get(f.code)) + " Return value: " + f.code);
            } else {
                out.println(f.getMessage());
            }
            return 1;
        }
    }

    static Path statePath() throws IOException {
        String variable = System.getenv(STATE_VARIABLE);
        Path path = variable != null && !variable.isEmpty() ? Paths.get(variable)
                : Paths.get(System.getProperty("java.io.tmpdir"), "windows-host-state.properties");
        if (!Files.exists(path)) {
            try (InputStream seed = WindowsHost.class.getResourceAsStream("windows-host.properties")) {
                Files.copy(seed, path);
            }
        }
        return path;
    }

    private void save(Path statePath) throws IOException {
        try (Writer writer = Files.newBufferedWriter(statePath, StandardCharsets.UTF_8)) {
            state.store(writer, "State of the remote Windows host of stubs/bin/powershell.exe");
        }
    }

    /** Reads the return value messages the way the service scripts dot-source them. */
    private boolean readMessages(File errorMessagesScript) throws IOException {
        if (!errorMessagesScript.isFile()) {
            err.println(". : The term '" + errorMessagesScript + "' is not recognized as the name of a cmdlet, "
                    + "function, script file, or operable program.");
            return false;
        }
        for (String line : Files.readAllLines(errorMessagesScript.toPath(), StandardCharsets.UTF_8)) {
            Matcher m = MESSAGE.matcher(line);
            if (m.matches()) {
                messages.put(Integer.valueOf(m.group(1)), m.group(2).replace("''", "'"));
            }
        }
        return true;
    }

    private static String arg(String[] args, int i) {
        // the steps put a backtick before each "$"; the scripts take it off again
        return i < args.length ? args[i].replace("`$", "$") : "";
    }

    private void connect(String host, String user, String password) throws Failure {
        if (!host.equalsIgnoreCase(state.getProperty("host"))) {
            throw new Failure(8, "The RPC server is unavailable.");
        }
        if (!user.equalsIgnoreCase(state.getProperty("username")) || !password.equals(state.getProperty("password"))) {
            throw new Failure(2, "Access is denied.");
        }
    }

    /** The service's name as the state file spells it (names are not case-sensitive). */
    private String service(String name, String host) throws Failure {
        for (String key : state.stringPropertyNames()) {
            if (key.startsWith("service.") && key.substring(8).equalsIgnoreCase(name)) {
                return key.substring(8);
            }
        }
        throw new Failure(20, "Service " + name + " was not found on " + host + ".");
    }

    private String stateOf(String service) {
        return state.getProperty("service." + service);
    }

    private void change(String service, String from, String to, int failureCode) throws Failure {
        if (!stateOf(service).equals(from)) {
            throw new Failure(failureCode, null);
        }
        state.setProperty("service." + service, to);
    }

    private void start(String service) throws Failure {
        change(service, "Stopped", "Running", 10);
    }

    /** Stops the service; with force the running services that depend on it first. */
    private void stop(String service, boolean force) throws Failure {
        if (stateOf(service).equals("Stopped")) {
            throw new Failure(6, null);
        }
        for (String dependent : dependents(service)) {
            if (!force) {
                throw new Failure(3, null);
            }
            stop(dependent, true);
        }
        state.setProperty("service." + service, "Stopped");
    }

    /** Services not stopped that list the service in their depends.NAME entry. */
    private List<String> dependents(String service) {
        List<String> dependents = new ArrayList<>();
        for (String key : state.stringPropertyNames()) {
            if (key.startsWith("depends.") && !stateOf(key.substring(8)).equals("Stopped")
                    && List.of(state.getProperty(key).split("\\s*,\\s*")).contains(service)) {
                dependents.add(key.substring(8));
            }
        }
        return dependents;
    }

    /** drive.X = capacity GB, free GB, file system; printed as X:~capacity~used~free~fs, "~~" between drives. */
    private String drives() {
        List<String> rows = new ArrayList<>();
        for (String key : new TreeSet<>(state.stringPropertyNames())) {
            if (key.startsWith("drive.")) {
                String[] drive = state.getProperty(key).split("\\s*,\\s*", -1);
                double capacity = Double.parseDouble(drive[0]);
                double free = Double.parseDouble(drive[1]);
                rows.add(String.format(Locale.ROOT, "%s:~%.2f~%.2f~%.2f~%s", key.substring(6), capacity, capacity - free, free, drive[2]));
            }
        }
        return String.join("~~", rows);
    }
}
