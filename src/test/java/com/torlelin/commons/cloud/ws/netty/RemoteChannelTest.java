/*
 * Tests setupRemoteChannel end to end over real loopback sockets. A class-wide setup starts a TCP
 * echo server and a plain AgentStub. The stub's connection callback adds each WebSocket request
 * URI to REQUESTS. Each test opens a remote channel to the echo port through an agent, then checks
 * one of these: the request URI, a data round trip through roundTrip, TLS trust, or tunnelling
 * through an HTTP proxy. Tests that read REQUESTS clear it first, because every agent started here
 * writes into the same queue.
 */
package com.torlelin.commons.cloud.ws.netty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import agent.AgentStub;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.MaxBytesRecvByteBufAllocator;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Remote channels through the agent stand-in, which relays to a TCP echo server.
 */
public class RemoteChannelTest {

    /**
     * As a class rule, the folder holds the keystores and proxy files for the whole class and is
     * deleted after it.
     */
    @ClassRule
    public static final TemporaryFolder TMP = new TemporaryFolder();
    static final BlockingQueue<String> REQUESTS = new LinkedBlockingQueue<>();
    static int echoPort;
    static int agentPort;

    @BeforeClass
    public static void startEchoAndAgent() throws Exception {
        // One-thread echo server that writes each received buffer back unchanged; binding to port
        // 0 picks a free port.
        echoPort = port(new ServerBootstrap().group(new NioEventLoopGroup(1)).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInboundHandlerAdapter() {
                    @Override
                    public void channelRead(final ChannelHandlerContext ctx, final Object msg) {
                        ctx.writeAndFlush(msg);
                    }

                    // The same handler instance serves every accepted connection, and Netty
                    // refuses to add an instance that is not sharable to more than one pipeline.
                    @Override
                    public boolean isSharable() {
                        return true;
                    }
                }).bind(InetAddress.getLoopbackAddress(), 0).sync().channel());
        // No keystore is given, so this agent speaks plain WebSocket.
        agentPort = port(AgentStub.start(0, null, null, REQUESTS::add));
    }

    /**
     * For a channel bound to port 0, this reads back the port that was actually chosen.
     */
    static int port(final Channel ch) {
        return ((InetSocketAddress) ch.localAddress()).getPort();
    }

    /**
     * Collects the echo until at least data.length bytes have arrived, since a large echo comes
     * back in several buffers. It waits at most 10 s, and otherwise get throws a TimeoutException.
     */
    static byte[] roundTrip(final Channel ch, final byte[] data) throws Exception {
        final CompletableFuture<byte[]> echoed = new CompletableFuture<>();
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        // The collector is added before writing so that no echoed bytes are missed.
        ch.pipeline().addLast("collector", new SimpleChannelInboundHandler<ByteBuf>() {
            @Override
            protected void channelRead0(final ChannelHandlerContext ctx, final ByteBuf msg) {
                // Bytes are copied out because SimpleChannelInboundHandler releases msg after
                // channelRead0 returns.
                received.writeBytes(ByteBufUtil.getBytes(msg));
                if (received.size() >= data.length) {
                    echoed.complete(received.toByteArray());
                }
            }
        });
        ch.writeAndFlush(Unpooled.wrappedBuffer(data)).sync();
        try {
            return echoed.get(10, TimeUnit.SECONDS);
        } finally {
            // Removed in every case, so the next roundTrip can add the "collector" name again; a
            // duplicate name would throw.
            ch.pipeline().remove("collector");
        }
    }

    @Test
    public void dataGoesToTheDevicePortAndBack() throws Exception {
        REQUESTS.clear();
        final Channel ch = NettyChannelUtils.setupRemoteChannel(URI.create("http://127.0.0.1:" + agentPort), "forward",
                echoPort, "device 1", "secret");
        // The query holds port, then udid, then token, with the space in "device 1" encoded as
        // "+".
        assertEquals("/forward?port=" + echoPort + "&udid=device+1&token=secret", REQUESTS.poll(5, TimeUnit.SECONDS));
        assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), roundTrip(ch, "hello".getBytes(StandardCharsets.UTF_8)));
        // 600 KiB is larger than one 256 KiB frame, so it crosses several frames in both
        // directions; the fixed seed makes the data repeatable.
        final byte[] large = new byte[600 * 1024];
        new Random(1).nextBytes(large);
        assertArrayEquals(large, roundTrip(ch, large));
        ch.close().sync();
    }

    @Test
    public void unsetQueryValuesAreLeftOutAndReadsAreCapped() throws Exception {
        REQUESTS.clear();
        // The overload without a token, with port 0 and a null udid: none of these appear in the
        // query, leaving only "/forward".
        final Channel ch = NettyChannelUtils.setupRemoteChannel(URI.create("http://127.0.0.1:" + agentPort), "forward", 0, null);
        assertEquals("/forward", REQUESTS.poll(5, TimeUnit.SECONDS));
        // the stand-in closes a connection that names no port
        assertTrue(ch.closeFuture().await(5, TimeUnit.SECONDS));
        // The channel's receive allocator is capped at 1 MiB per read.
        assertEquals(1024 * 1024, ((MaxBytesRecvByteBufAllocator) ch.config().getRecvByteBufAllocator()).maxBytesPerRead());
    }

    private static String keystore(final String name) throws Exception {
        final String path = new File(TMP.getRoot(), name).getPath();
        final Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", path, "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "agent", "-keyalg", "EC",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        return path;
    }

    @Test
    public void tlsTrustsOnlyTheTrustStore() throws Exception {
        final String trusted = keystore("trusted.p12");
        // The same keystore is both the agent's key store and the client's default trust store, so
        // its self-signed certificate is trusted.
        System.setProperty("javax.net.ssl.trustStore", trusted);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        final int tlsPort = port(AgentStub.start(0, trusted, "changeit", REQUESTS::add));
        // An https agent URI leads to a wss connection with TLS.
        final Channel ch = NettyChannelUtils.setupRemoteChannel(URI.create("https://localhost:" + tlsPort), "tls", echoPort, "d");
        assertArrayEquals(new byte[] {42}, roundTrip(ch, new byte[] {42}));
        ch.close().sync();

        // refused with the handshake's error, not after the 60 s wait
        final URI untrusted = URI.create("https://localhost:" + port(AgentStub.start(0, keystore("other.p12"), "changeit", REQUESTS::add)));
        final ExecutionException refused = assertThrows(ExecutionException.class,
                () -> NettyChannelUtils.setupRemoteChannel(untrusted, "tls", echoPort, "d"));
        assertTrue(String.valueOf(refused.getCause()), refused.getCause() instanceof SSLException);
    }

    @Test
    public void httpProxyTunnelsWithConnectThenLeavesThePipeline() throws Exception {
        final int proxyPort;
        // Binding and then releasing a ServerSocket finds a free port for the proxy.
        try (ServerSocket free = new ServerSocket(0)) {
            proxyPort = free.getLocalPort();
        }
        final Path conf = TMP.newFile("tinyproxy.conf").toPath();
        final Path log = TMP.newFile("tinyproxy.log").toPath();
        // Log level Info makes the proxy log "Accepting connections" and each CONNECT line, which
        // the test reads.
        Files.writeString(conf, "Port " + proxyPort + "\nListen 127.0.0.1\nTimeout 60\nLogLevel Info\n");
        final Process tinyproxy = new ProcessBuilder("tinyproxy", "-d", "-c", conf.toString())
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        final ProxySelector previous = ProxySelector.getDefault();
        // Every URI is routed to the proxy until the previous selector is restored in finally.
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", proxyPort)));
        try {
            // Waits until the proxy is listening, or stops waiting if the process has died.
            while (tinyproxy.isAlive() && !Files.readString(log).contains("Accepting connections")) {
                Thread.sleep(50);
            }
            // an agent URI of its own, since the proxy choice is cached per URI
            final Channel ch = NettyChannelUtils.setupRemoteChannel(URI.create("http://localhost:" + agentPort), "proxied", echoPort, "d");
            assertArrayEquals(new byte[] {7}, roundTrip(ch, new byte[] {7}));
            // Once CONNECT succeeds, the proxy handler and its HTTP codec are removed, so only
            // WebSocket traffic remains in the pipeline.
            assertNull(ch.pipeline().get("proxy"));
            assertNull(ch.pipeline().get("HttpClientCodec#0"));
            // The proxy's log shows the tunnel to the agent's host and port, which proves the
            // connection went through it.
            assertTrue(Files.readString(log).contains("CONNECT localhost:" + agentPort));
            ch.close().sync();
        } finally {
            ProxySelector.setDefault(previous);
            tinyproxy.destroy();
        }
    }
}
