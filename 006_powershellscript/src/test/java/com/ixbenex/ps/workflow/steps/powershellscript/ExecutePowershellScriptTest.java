/*
 * Runs the ExecutePowershellScript step over a two-row CSV file, with a PowerShell executable
 * found on PATH. The run helper builds the step XML from a fresh meta's getXML with only the
 * script set. The tests show that the script declares fields in its output as <<>>Name::value<<>>
 * markers, that ${...} takes a variable and ?{...} a field of the current row, and that a non-zero
 * exit sends every row to the error output with its exit code.
 */
package com.ixbenex.ps.workflow.steps.powershellscript;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.RunResult;
import stubs.host.Runner;

/** Runs the step through the host's runner, with stubs/bin/powershell.exe on PATH. */
class ExecutePowershellScriptTest {
    @TempDir
    Path dir;

    private RunResult run(String script) throws Exception {
        ExecutePowershellScriptMeta meta = new ExecutePowershellScriptMeta();
        meta.setScript(script);
        Path step = dir.resolve("step.xml");
        Files.writeString(step, "<step><name>PS</name><type>ExecutePowershellScript</type>" + meta.getXML() + "</step>");
        Path csv = Files.writeString(dir.resolve("in.csv"), "name\nAda\nBob\n");
        return Runner.run(step, csv);
    }

    @Test
    void addsTheScriptsFieldsToEachRow() throws Exception {
        // Set as a JVM system property so that ${GREETING} resolves to Hello, while ?{name} takes
        // each row's name, so Ada gives "Hello Ada".
        System.setProperty("GREETING", "Hello");
        RunResult result = run("Write-Output \"<<>>Greeting::${GREETING} ?{name}<<>>\"\necho '<<>>Size::2<<>>'\n");
        assertEquals(List.of("name", "Greeting", "Size"), result.fields());
        assertEquals(List.of(List.of("Ada", "Hello Ada", "2"), List.of("Bob", "Hello Bob", "2")), result.rows());
        assertTrue(result.errors().isEmpty());
    }

    @Test
    void scriptFailingOnStderrSendsTheRowToTheErrorOutput() throws Exception {
        RunResult result = run("Write-Error \"no such share\"\nexit 1\n");
        assertTrue(result.rows().isEmpty());
        // Both rows fail, and each error carries the exit code, the stderr text and the input
        // row's values.
        assertEquals(2, result.errors().size());
        assertEquals("1", result.errors().get(0).code());
        assertTrue(result.errors().get(0).message().contains("no such share"));
        assertEquals(List.of("Ada"), result.errors().get(0).values());

        // Exit code 2 after a marker line still fails each row, and the output already printed is
        // not kept as a row.
        RunResult failedAfterOutput = run("echo '<<>>Size::2<<>>'\nexit 2\n");
        assertTrue(failedAfterOutput.rows().isEmpty());
        assertEquals("2", failedAfterOutput.errors().get(0).code());
    }
}
