package tech.ixnolio.mcore.netty;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import tech.ixnolio.DefaultContext;
import tech.ixnolio.cache.file.LRUCache;

public abstract class NettyDefaultContext extends DefaultContext {

    //存储所有的session
    protected static final LRUCache<String, Map<String, Object>> CTX_SESSION_CACHE;

    static {
        CTX_SESSION_CACHE = new LRUCache<>(65535, TimeUnit.MINUTES.toMillis(30));
    }
}
