package tech.ixnolio.mcore.handle;

import tech.ixnolio.util.io.FileReader;

public class McApiPackEx extends McPack {

    /**
     * {@inheritDoc}
     * @see tech.ixnolio.mcore.handle.McPack#toString()
     */
    @Override
    public String toString() {
        // Reads /prop/api.html again on every call. Lines are joined without separators, so line
        // breaks are lost.
        StringBuilder sb = new StringBuilder();
        new FileReader(
                McApiPackEx.class.getResource("/prop/api.html").getPath())
                        .readLineHandler( line -> sb.append(line));
        return sb.toString();
    }

}
