package teldano.client.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes timestamped, optionally rate-limited diagnostic reports for failures in background backend code.
 *
 * <p>Reports are plain UTF-8 text: one rolling latest file and a separate file per incident.
 */
public final class BackendErrorReporter {
    private static final Logger LOGGER = LoggerFactory.getLogger(BackendErrorReporter.class);
    private static final Object WRITE_LOCK = new Object();
    private static final ConcurrentHashMap<String, Long> NEXT_REPORT_NANOS = new ConcurrentHashMap<>();
    private static final long RATE_LIMIT_NANOS = TimeUnit.SECONDS.toNanos(30);
    private static final long MAX_LATEST_LOG_BYTES = 1024L * 1024L;
    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("uuuu-MM-dd_HH-mm-ss_SSS", Locale.ROOT)
        .withZone(ZoneOffset.UTC);

    private BackendErrorReporter() {
    }

    public static void report(String component, String operation, Throwable failure) {
        write(component, operation, failure);
    }

    /** Rate limiting is per component/operation. */
    public static void reportRateLimited(String component, String operation, Throwable failure) {
        String key = safe(component) + ':' + safe(operation);
        long now = System.nanoTime();
        Long nextAllowed = NEXT_REPORT_NANOS.get(key);
        if (nextAllowed != null && now - nextAllowed < 0) {
            return;
        }
        NEXT_REPORT_NANOS.put(key, now + RATE_LIMIT_NANOS);
        write(component, operation, failure);
    }

    public static Path logDirectory() {
        return FabricLoader.getInstance().getGameDir()
            .resolve("vmcomputers")
            .resolve("backend-logs");
    }

    private static void write(String component, String operation, Throwable failure) {
        Throwable cause = failure == null ? new IllegalStateException("No exception details were supplied") : failure;
        String report = formatReport(component, operation, cause);
        try {
            Path directory = logDirectory();
            Path incident;
            synchronized (WRITE_LOCK) {
                Files.createDirectories(directory);
                Path latest = directory.resolve("backend-latest.log");
                rotateLatestIfNeeded(latest);
                incident = directory.resolve("backend-error-"
                    + FILE_TIME.format(Instant.now())
                    + '-'
                    + Long.toUnsignedString(System.nanoTime(), 36)
                    + ".log");
                Files.writeString(incident, report, StandardCharsets.UTF_8);
                Files.writeString(
                    latest,
                    report + System.lineSeparator(),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND
                );
            }
            LOGGER.error(
                "VM Computers backend {} failed during {}. English diagnostic report: {}",
                safe(component), safe(operation), incident, cause
            );
        } catch (Exception reportFailure) {
            LOGGER.error(
                "VM Computers backend {} failed during {}. The diagnostic report could not be written.",
                safe(component), safe(operation), cause
            );
            LOGGER.error("Could not write the VM Computers backend diagnostic report", reportFailure);
        }
    }

    private static void rotateLatestIfNeeded(Path latest) {
        try {
            if (!Files.isRegularFile(latest) || Files.size(latest) < MAX_LATEST_LOG_BYTES) {
                return;
            }
            Path previous = latest.resolveSibling("backend-previous.log");
            Files.move(latest, previous, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignored) {
            // Rotation is best-effort.
        }
    }

    private static String formatReport(String component, String operation, Throwable failure) {
        StringWriter stackTrace = new StringWriter();
        failure.printStackTrace(new PrintWriter(stackTrace));
        return "VM Computers backend error report" + System.lineSeparator()
            + "timestamp_utc=" + Instant.now() + System.lineSeparator()
            + "component=" + safe(component) + System.lineSeparator()
            + "operation=" + safe(operation) + System.lineSeparator()
            + "game_directory=" + FabricLoader.getInstance().getGameDir().toAbsolutePath() + System.lineSeparator()
            + "exception=" + failure.getClass().getName() + System.lineSeparator()
            + "message=" + failure.getMessage() + System.lineSeparator()
            + "stacktrace:" + System.lineSeparator()
            + stackTrace;
    }

    private static String safe(String value) {
        if (value == null || value.isBlank()) {
            return "unknown";
        }
        return value.replaceAll("[\\r\\n]", " ").trim();
    }
}
