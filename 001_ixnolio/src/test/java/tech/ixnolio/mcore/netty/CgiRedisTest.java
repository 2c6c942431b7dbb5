/*
 * Repeats OutsideCallsTest's interface calls with Conf's cache backed by an embedded Redis. In
 * start, the order matters: a free port is found, Redis starts on it, the configuration pointing
 * at that port is loaded, and only then is the server started.
 */
package tech.ixnolio.mcore.netty;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.embedded.RedisServer;
import tech.ixnolio.cache.redis.RedisPool;
import tech.ixnolio.mcore.Conf;
import tech.ixnolio.mcore.handle.McPack;

/**
 * 接口节点MIF经Redis缓存（embedded-redis启动的redis-server）。Conf每个JVM只建一次缓存，所以本类在单独的surefire执行（JVM）中运行：
 * 先以只含db.cache.type=redis的配置调用Conf.load，再启动服务器（测试conf.properties的qdb不再替换它）。
 */
class CgiRedisTest {

    static RedisServer redis;

    @BeforeAll
    static void start() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        redis = RedisServer.newRedisServer().port(port).build();
        redis.start();
        Path conf = Files.writeString(Path.of("target/conf-redis.properties"),
                "db.cache.type=redis\ndb.cache.host=127.0.0.1\ndb.cache.port=" + port + "\n");
        Conf.load(conf.toString(), new McPack());
        OutsideCallsTest.start();
    }

    @AfterAll
    static void stop() throws Exception {
        // Only Redis is stopped here.
        redis.stop();
    }

    @Test
    void cgiOverRedis() throws Exception {
        // Confirms that the earlier load produced a Redis-backed cache before the calls run.
        assertInstanceOf(RedisPool.class, Conf.getICache());
        new OutsideCallsTest().cgi();
    }
}
