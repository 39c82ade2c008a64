/*
 * Stands in for powershell.exe (Windows PowerShell), which these machines do not have; started by
 * stubs/bin/powershell.exe. It takes the arguments the steps pass
 * (-ExecutionPolicy X -inputformat X -File SCRIPT args...; the script path may come in literal
 * quotes). The 004 service and disk scripts, recognised by the names the steps give their copies,
 * are answered by WindowsHost, the stand-in for the remote Windows host. Any other script runs in
 * a plain subset: Write-Output, echo and Write-Host of literal text, Write-Error, exit N.
 */
package stubs.powershell;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PowerShell {
    static final Pattern WINDOWS_SCRIPT = Pattern.compile(
            "Windows_(GetServiceStatus|StartService|StopService|RestartService|PauseService|ResumeService|GetDiskUtilization)_\\d+\\.ps1");

    public static void main(String[] args) throws IOException {
        System.exit(run(args, System.out, System.err));
    }

    static int run(String[] args, PrintStream out, PrintStream err) throws IOException {
        int i = 0;
        while (i < args.length && !args[i].equalsIgnoreCase("-File")) {
            // -ExecutionPolicy, -InputFormat and -OutputFormat take a value; other switches none
            i += args[i].matches("(?i)-(ExecutionPolicy|InputFormat|OutputFormat)") ? 2 : 1;
        }
        if (i + 1 >= args.length) {
            err.println("This stand-in runs scripts only: -File SCRIPT [args...]");
            return 1;
        }
        File script = new File(args[i + 1].replaceAll("^\"|\"$", ""));
        String[] scriptArgs = Arrays.copyOfRange(args, i + 2, args.length);
        if (!script.isFile()) {
            err.println("The argument '" + script + "' to the -File parameter does not exist.");
            return 1;
        }
        Matcher m = WINDOWS_SCRIPT.matcher(script.getName());
        if (m.matches()) {
            return new WindowsHost(out, err).run(m.group(1), script, scriptArgs);
        }
        return runSubset(Files.readAllLines(script.toPath(), Charset.defaultCharset()), out, err);
    }

    /** Runs the plain subset line by line; returns the exit code. */
    static int runSubset(List<String> lines, PrintStream out, PrintStream err) {
        for (String line : lines) {
            List<String> words = words(line.trim());
            if (words.isEmpty() || words.get(0).startsWith("#")) {
                continue;
            }
            String command = words.get(0).toLowerCase();
            List<String> values = words.subList(1, words.size());
            switch (command) {
                case "write-output":
                case "write":
                case "echo":
                    values.forEach(out::println);
                    break;
                case "write-host":
                    out.println(String.join(" ", values));
                    break;
                case "write-error":
                    err.println(String.join(" ", values));
                    break;
                case "exit":
                    return values.isEmpty() ? 0 : Integer.parseInt(values.get(0));
                default:
                    err.println(words.get(0) + " : The term '" + words.get(0) + "' is not recognized as the name of a "
                            + "cmdlet, function, script file, or operable program.");
            }
        }
        return 0;
    }

    /** Splits a line into words: 'single quoted', "double quoted" (backtick escapes) or bare. */
    static List<String> words(String line) {
        List<String> words = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            StringBuilder word = new StringBuilder();
            if (c == '\'' || c == '"') {
                for (i++; i < line.length(); i++) {
                    char d = line.charAt(i);
                    if (d == c && i + 1 < line.length() && line.charAt(i + 1) == c) {
                        word.append(c);
                        i++;
                    } else if (d == c) {
                        i++;
                        break;
                    } else if (c == '"' && d == '`' && i + 1 < line.length()) {
                        char e = line.charAt(++i);
                        word.append(e == 'n' ? '\n' : e == 't' ? '\t' : e);
                    } else {
                        word.append(d);
                    }
                }
            } else {
                while (i < line.length() && !Character.isWhitespace(line.charAt(i))) {
                    word.append(line.charAt(i++));
                }
            }
            words.add(word.toString());
        }
        return words;
    }
}
