package teldano.client.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class BackendErrorReporterTest {
    @Test
    void writesAnIncidentAndTheLatestLogAtMostOncePerComponentAndOperation() throws Exception {
        String component = "test " + UUID.randomUUID();
        BackendErrorReporter.reportRateLimited(component, "reading", new IOException("first"));
        BackendErrorReporter.reportRateLimited(component, "reading", new IOException("second"));
        BackendErrorReporter.reportRateLimited(component, "writing", new IOException("third"));

        Path directory = BackendErrorReporter.logDirectory();
        String latest = Files.readString(directory.resolve("backend-latest.log"));
        assertTrue(latest.contains("message=first") && latest.contains("message=third"));
        assertFalse(latest.contains("message=second"));
        try (Stream<Path> files = Files.list(directory)) {
            assertEquals(2, files.filter(file -> file.getFileName().toString().startsWith("backend-error-"))
                    .filter(file -> read(file).contains(component)).count());
        }
    }

    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
