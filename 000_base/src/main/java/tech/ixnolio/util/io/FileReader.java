/*
 * Reads a UTF-8 text file line by line, passing each line to a handler and rethrowing I/O failures
 * as UncheckedIOException.
 */
package tech.ixnolio.util.io;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * 按行读取UTF-8文本文件。
 */
public class FileReader {

    private final String path;

    public FileReader(String path) {
        this.path = path;
    }

    public void readLineHandler(Consumer<String> handler) {
        // try-with-resources closes the lazily read stream and its file handle, even when the
        // handler throws.
        try (Stream<String> lines = Files.lines(Paths.get(path), StandardCharsets.UTF_8)) {
            lines.forEach(handler);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
