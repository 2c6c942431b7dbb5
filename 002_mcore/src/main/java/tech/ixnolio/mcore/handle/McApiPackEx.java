package tech.ixnolio.mcore.handle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public class McApiPackEx extends McPack {

    /**
     * {@inheritDoc}
     * @see tech.ixnolio.mcore.handle.McPack#toString()
     */
    @Override
    public String toString() {
        // Reads /prop/api.html again on every call, through the classpath stream, so it is read
        // from a jar or a folder with spaces as well. Lines are joined without separators, so
        // line breaks are lost.
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                McApiPackEx.class.getResourceAsStream("/prop/api.html"), StandardCharsets.UTF_8))) {
            br.lines().forEach( line -> sb.append(line));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return sb.toString();
    }

}
