/*
 * Opens client WebSocket channels to an agent endpoint. setupRemoteChannel builds a ws or wss URI
 * carrying optional port, udid and token query parameters through NettyPipelineUtils, then
 * setupChannel connects on a shared NIO event loop group. Each new channel's pipeline gets an
 * optional HTTP proxy handler, then TLS when the agent URI is secure, then the WebSocket handlers,
 * which complete a future once the handshake ends. setupChannel blocks on the TCP connect and then
 * up to 60 seconds on that future before handing back the channel. A system property can switch
 * every channel to a receive allocator capped at 1 MiB per read.
 */
package com.torlelin.commons.cloud.ws.netty;

import com.torlelin.service.common.ServiceUri;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.DefaultMaxBytesRecvByteBufAllocator;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.RecvByteBufAllocator;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.message.BasicNameValuePair;

public class NettyChannelUtils {

    /**
     * One event loop group is shared by every channel opened here, so its threads are created once
     * when the class loads.
     */
    private static final EventLoopGroup NIO_LOOP_GROUP = new NioEventLoopGroup();
    private static RecvByteBufAllocator ALLOC;
    /**
     * Only whether this property is set matters; its value is not read, and when it is present
     * each channel reads at most 1024 * 1024 = 1,048,576 bytes per read operation.
     */
    private static final String DEFAULT_MAX_BYTE_RECV_BUF_ALLOC_SIZE = System.getProperty("ios.forwarder.allocator.DefaultMaxBytesRecvByteBufAllocator");

    static {
        if (DEFAULT_MAX_BYTE_RECV_BUF_ALLOC_SIZE != null) {
            ALLOC = new DefaultMaxBytesRecvByteBufAllocator() {
                @Override
                public int maxBytesPerRead() {
                    return 1024 * 1024;
                }
            };
        } else {
            // A null allocator leaves each channel with Netty's default receive allocator, because
            // initChannel skips the setter.
            ALLOC = null;
        }
    }

    public static Channel setupRemoteChannel(URI hostURI, String path, int port, String udid) throws InterruptedException, ExecutionException, TimeoutException {
        // Delegates with a null token, so no token parameter is added to the query.
        return setupRemoteChannel(hostURI, path, port, udid, null);
    }

    public static Channel setupRemoteChannel(URI hostURI, String path, int port, String udid, String token) throws InterruptedException, ExecutionException, TimeoutException {
        ServiceUri agentUri = new ServiceUri(hostURI);
        List<BasicNameValuePair> params = new LinkedList<>();
        // A port of zero or less omits the port parameter entirely; for example port 22, udid
        // "abc" and no token give the query port=22&udid=abc.
        if (port > 0) {
            params.add(new BasicNameValuePair("port", String.valueOf(port)));
        }
        if (udid != null) {
            params.add(new BasicNameValuePair("udid", udid));
        }
        if (token != null) {
            params.add(new BasicNameValuePair("token", token));
        }
        URI forwardingURI = NettyPipelineUtils.buildAgentPathUri(agentUri, path, params);
        // TLS is chosen from the agent URI's secure flag, not from the ws or wss scheme of the
        // built URI.
        return setupChannel(agentUri.isSecure(), forwardingURI);
    }

    public static Channel setupChannel(boolean isSecured, URI forwardingURI) throws InterruptedException, ExecutionException, TimeoutException {
        // Prepare async web socket
        CompletableFuture<Void> webSockFuture = new CompletableFuture<>();

        Bootstrap clientBootstrap = new Bootstrap().group(NIO_LOOP_GROUP)
                .channel(NioSocketChannel.class).handler(new ChannelInitializer<NioSocketChannel>() {
                    @Override
                    protected void initChannel(NioSocketChannel ch) throws Exception {
                        // initChannel runs when the channel is registered, before it connects, so
                        // the allocator and all handlers are in place before any bytes move.
                        if (ALLOC != null) {
                            ch.config().setRecvByteBufAllocator(ALLOC);
                        }
                        // Add proxy handler
                        NettyPipelineUtils.addHTTPProxyHandler(ch, isSecured, forwardingURI);

                        // Add TLS handler if needed
                        if (isSecured) {
                            NettyPipelineUtils.addTlsHandler(ch, forwardingURI);
                        }
                        // With a null consumer, writability callback and inbound channel, incoming
                        // binary data continues down the pipeline as plain ByteBufs.
                        NettyPipelineUtils.addWebSocketHandler(webSockFuture, ch, forwardingURI, null, null, null);
                    }
                });

        // Wait for connection establishment
        Channel c = clientBootstrap.connect(new InetSocketAddress(forwardingURI.getHost(), forwardingURI.getPort())).sync().channel();
        // And websocket handshake
        try {
            webSockFuture.get(60, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            // Closing on failure means the caller only receives a channel whose handshake
            // completed.
            c.close();
            throw e;
        }
        // A handshake timeout event, a handshake error or a closed connection surfaces here as an
        // ExecutionException; no completion within 60 seconds gives a TimeoutException. Either
        // way the channel is closed.
        return c;
    }
}
