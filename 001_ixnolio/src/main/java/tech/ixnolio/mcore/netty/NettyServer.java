/*
 * Loads conf.properties from the classpath into Conf with a McPack, registers every @Ist method of
 * @IstService classes under tech.ixnolio by sid, and then binds Netty on ctx.port. For each
 * connection, the pipeline decodes HTTP, aggregates the body, supports chunked writes and upgrades
 * /ws to WebSocket, then passes messages to MessageProc followed by WebSocketHandler. start
 * returns the bound channel so that main can wait for it to close.
 */
package tech.ixnolio.mcore.netty;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.stream.ChunkedWriteHandler;

import java.io.File;
import java.net.URISyntaxException;

import tech.ixnolio.ist.IceInst;
import tech.ixnolio.ist.IceParse;
import tech.ixnolio.ist.annotation.Ist;
import tech.ixnolio.ist.annotation.IstService;
import tech.ixnolio.mcore.Conf;
import tech.ixnolio.mcore.handle.McPack;
import tech.ixnolio.util.TL;

/**
 * 启动：加载conf.properties与MOD，登记@IstService接口，在ctx.port端口提供HTTP与WebSocket服务。
 */
public class NettyServer {

    public static void main(String[] args) throws InterruptedException, URISyntaxException {
        start().closeFuture().sync();
    }

    public static Channel start() throws InterruptedException, URISyntaxException {
        // Going through toURI turns an escaped resource URL into a real file path. This requires
        // conf.properties to be a plain file: a resource inside a jar makes the File constructor
        // throw.
        Conf.load(new File(Conf.class.getResource("/conf.properties").toURI()).getPath(), new McPack());
        IceParse.init(IstService.class, "tech.ixnolio", (m, ts, obj) -> {
            Ist ist = m.getAnnotation(Ist.class);
            if (ist != null) {
                ts.put(ist.sid(), new IceInst(m, obj));
            }
        });
        // A missing or non-numeric ctx.port falls back to 8080.
        int port = TL.parseInt(Conf.getConstStr("ctx.port"), 8080);
        // One thread accepts connections, and the worker group uses Netty's default thread count.
        ServerBootstrap b = new ServerBootstrap()
                .group(new NioEventLoopGroup(1), new NioEventLoopGroup())
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // Requests are aggregated up to 64*1024*1024 bytes. The codec and
                        // aggregator come before the WebSocket handler because the handshake needs
                        // a complete request.
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(64 * 1024 * 1024),
                                new ChunkedWriteHandler(), new WebSocketServerProtocolHandler("/ws"),
                                new MessageProc(), new WebSocketHandler());
                    }
                });
        MessageProc.LOG.info("服务启动，端口{}", port);
        // sync waits for the bind, so a port that is already taken fails here.
        return b.bind(port).sync().channel();
    }
}
