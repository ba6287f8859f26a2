/*
 * Runs the command, reads standard output line by line to its end, closes the reader, then waits
 * for the process to exit. Only standard output is returned; the exit code is not.
 */
package app.shell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a shell command and returns its standard output, one entry a line.
 */
public class ShellExecutor {
    public static List<String> run(String cmd) throws IOException, InterruptedException {
        // Runtime.exec splits the string on whitespace and runs it without a shell, so quoting and
        // pipes are not interpreted.
        Process process = Runtime.getRuntime().exec(cmd);
        List<String> lines = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } finally {
            reader.close();
        }
        // Waiting comes after all output is read, so the returned list holds every line the
        // process wrote.
        process.waitFor();
        return lines;
    }
}
