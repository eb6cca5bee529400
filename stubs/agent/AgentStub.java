/*
 * Stand-in for the remote agent and the device behind it, for tests and tries: a WebSocket server
 * that relays each connection's binary frames to TCP 127.0.0.1:<port of the query> and that
 * socket's bytes back as binary frames. No device stands behind udid and token: they are only shown.
 */
package agent;

import com.torlelin.commons.cloud.ws.netty.NettyPipelineUtils;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;

/**
 * Agent stand-in; started as {@code AgentStub <port> [<pkcs12 keystore> <password>]}, with TLS when
 * a keystore is given.
 */
public final class AgentStub {

    private static final EventLoopGroup GROUP = new NioEventLoopGroup();
    private static final int MAX_FRAME = NettyPipelineUtils.SPRING_MAX_BIN_WS_FRAME_SIZE;

    private AgentStub() {
    }

    /**
     * Serves until killed, printing each connection's request URI.
     * @param args port [pkcs12 keystore, password]
     */
    public static void main(final String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null,
                System.out::println).closeFuture().sync();
    }

    /**
     * Starts the stand-in on the loopback address.
     * @param port port to listen on, 0 for any free one
     * @param keystore PKCS12 keystore for TLS, or null for plain WebSocket
     * @param password keystore password
     * @param onConnection told each connection's request URI
     * @return the listening channel
     */
    public static Channel start(final int port, final String keystore, final String password,
            final Consumer<String> onConnection) throws Exception {
        final SslContext tls = keystore == null ? null : serverTls(keystore, password.toCharArray());
        return new ServerBootstrap().group(GROUP).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(final SocketChannel ch) {
                        if (tls != null) {
                            ch.pipeline().addLast(tls.newHandler(ch.alloc()));
                        }
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(MAX_FRAME),
                                new WebSocketServerProtocolHandler("/", null, false, MAX_FRAME, false, true),
                                new Relay(onConnection));
                    }
                }).bind(InetAddress.getLoopbackAddress(), port).sync().channel();
    }

    private static SslContext serverTls(final String keystore, final char[] password) throws Exception {
        final KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        return SslContextBuilder.forServer(kmf).build();
    }

    /**
     * Relays one WebSocket connection to the device port of its query.
     */
    private static final class Relay extends SimpleChannelInboundHandler<BinaryWebSocketFrame> {

        private final Consumer<String> onConnection;
        private ChannelFuture device;

        Relay(final Consumer<String> onConnection) {
            this.onConnection = onConnection;
        }

        @Override
        public void userEventTriggered(final ChannelHandlerContext ctx, final Object evt) {
            if (!(evt instanceof WebSocketServerProtocolHandler.HandshakeComplete)) {
                ctx.fireUserEventTriggered(evt);
                return;
            }
            final String uri = ((WebSocketServerProtocolHandler.HandshakeComplete) evt).requestUri();
            onConnection.accept(uri);
            final List<String> port = new QueryStringDecoder(uri).parameters().get("port");
            if (port == null) {
                ctx.close();
                return;
            }
            device = new Bootstrap().group(ctx.channel().eventLoop()).channel(NioSocketChannel.class)
                    .handler(new ChannelInboundHandlerAdapter() {
                        @Override
                        public void channelRead(final ChannelHandlerContext deviceCtx, final Object msg) {
                            ctx.writeAndFlush(new BinaryWebSocketFrame((ByteBuf) msg));
                        }

                        @Override
                        public void channelInactive(final ChannelHandlerContext deviceCtx) {
                            NettyPipelineUtils.closeOnFlush(ctx.channel());
                        }
                    }).connect(InetAddress.getLoopbackAddress(), Integer.parseInt(port.get(0)));
            device.addListener(f -> {
                if (!f.isSuccess()) {
                    ctx.close();
                }
            });
        }

        @Override
        protected void channelRead0(final ChannelHandlerContext ctx, final BinaryWebSocketFrame frame) {
            // Frames that come while the device connects are written once it is connected.
            final ByteBuf data = frame.content().retain();
            device.addListener(f -> device.channel().writeAndFlush(data));
        }

        @Override
        public void channelInactive(final ChannelHandlerContext ctx) {
            if (device != null) {
                device.addListener(f -> NettyPipelineUtils.closeOnFlush(device.channel()));
            }
        }
    }
}
