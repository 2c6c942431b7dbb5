/*
 * Persists string values in a directory, one file per key, so they survive restarts. open resolves
 * and creates the directory. put, getStr and get all turn keys into file names through file.
 * Writes go to a temp file in the same directory first and are then atomically moved over the
 * target, so readers see the old content or the new content.
 */
package tech.ixnolio.qdb;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * 本地键值存储，重启后仍在：每个键一个文件（文件名为URL编码的键，「.」也编码），
 * 目录取系统属性qdb.dir，默认${user.home}/.ixnolio/qdb。
 */
public class QDBF {

    private final Path dir;

    private QDBF(Path dir) {
        this.dir = dir;
    }

    public static QDBF open() {
        Path dir = Paths.get(System.getProperty("qdb.dir", System.getProperty("user.home") + "/.ixnolio/qdb"));
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException("无法创建存储目录==>" + dir, e);
        }
        return new QDBF(dir);
    }

    /**
     * 保存值（先写临时文件再原子替换）；value为null时删除该键。
     */
    public void put(String key, String value) {
        Path file = file(key);
        try {
            if (value == null) {
                Files.deleteIfExists(file);
                return;
            }
            // Creating the temp file inside dir keeps the source and target on one file system,
            // which ATOMIC_MOVE needs; a move it cannot do atomically fails with an IOException.
            Path tmp = Files.createTempFile(dir, "put", ".tmp");
            Files.writeString(tmp, value, StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException("保存异常==>" + key, e);
        }
    }

    /**
     * 键的值，不存在时返回null。
     */
    public String getStr(String key) {
        try {
            return Files.readString(file(key), StandardCharsets.UTF_8);
        } catch (NoSuchFileException e) {
            return null;
        } catch (IOException e) {
            throw new UncheckedIOException("读取异常==>" + key, e);
        }
    }

    public String get(String key) {
        return getStr(key);
    }

    private Path file(String key) {
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("键不能为空");
        }
        // Encoding turns any key into a single file name, e.g. "a/b.c" becomes "a%2Fb%2Ec". Dots
        // are replaced because URLEncoder leaves them, so a key like ".." becomes "%2E%2E".
        return dir.resolve(URLEncoder.encode(key, StandardCharsets.UTF_8).replace(".", "%2E"));
    }
}
