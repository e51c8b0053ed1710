/*
 * Runs stubs/ApiServer.java as a separate java process, passing a keystore path, a password and a
 * new temporary directory. Each line of its merged stdout and stderr is queued for tests to poll
 * with next. The constructor blocks until the first line arrives and throws unless that line is
 * "listening", so the server is up before any test uses it. close ends the process.
 */
package uz.boshqaruvchiai.app;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Runs the stand-in API (stubs/ApiServer.java) as its own process and reads what it prints. */
final class Api implements AutoCloseable {
    /**
     * This temporary directory is passed to the server process as its last argument.
     */
    final Path dir;
    private final Process process;
    /**
     * Filled by the reader thread and drained by next. Being unbounded, it never blocks the
     * reader.
     */
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    Api() throws Exception {
        dir = Files.createTempDirectory("api");
        process = new ProcessBuilder("java", "stubs/ApiServer.java",
                "target/api/key.p12", "changeit", dir.toString()).redirectErrorStream(true).start();
        // Without this reader the process could stall on a full output pipe. The loop ends when
        // the process closes its output.
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String l; (l = r.readLine()) != null; ) lines.add(l);
            } catch (Exception ignored) {}
        });
        // A daemon thread, so a reader blocked on a live process never keeps the test JVM running.
        reader.setDaemon(true);
        reader.start();
        // If nothing is printed for 15 s, next returns null and the check below fails with "null"
        // in the message.
        String first = next();
        if (!"listening".equals(first)) throw new IllegalStateException("stand-in API: " + first);
    }

    /** The next line that the stand-in prints, or null after 15 s. */
    String next() throws InterruptedException {
        return lines.poll(15, TimeUnit.SECONDS);
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        // Waits at most 5 s for the process to exit; the return value is not checked.
        process.waitFor(5, TimeUnit.SECONDS);
    }
}
