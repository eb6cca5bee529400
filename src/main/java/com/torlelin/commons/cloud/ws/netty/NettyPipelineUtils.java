/*
 * Builds WebSocket URIs for an agent and assembles the client pipeline used by NettyChannelUtils.
 * The add methods are meant to be called in order from a channel initializer: the proxy handler
 * (looked up through the default ProxySelector and cached per URI), then TLS with trust managers
 * from GlobalTrustConf, then the HTTP codec, aggregator and WebSocket protocol handler. After the
 * handshake a duplex handler is appended that splits outgoing ByteBufs into binary frames of at
 * most 256 KiB and unwraps incoming binary frames for a consumer or the next handler. A
 * caller-supplied future reports handshake success, timeout, error or channel closure.
 */
package com.torlelin.commons.cloud.ws.netty;

import com.torlelin.commons.globaltrustconf.GlobalTrustConf;
import com.torlelin.service.common.ServiceUri;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufHolder;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.proxy.HttpProxyHandler;
import io.netty.handler.proxy.ProxyConnectionEvent;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.SimpleTrustManagerFactory;
import io.netty.util.concurrent.PromiseCombiner;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.ClosedChannelException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util methods for Netty channel/pipeline manipulation.
 */
public class NettyPipelineUtils {

    /**
     * Max binary web socket frame size used when splitting outgoing data.
     */
    public static final int NETTY_MAX_BIN_WS_FRAME_SIZE = 256 * 1024;
    /**
     * Limit used both for the handshake handler's maximum frame payload and for the HTTP
     * aggregator's content length: 16 * 1024 * 1024 = 16,777,216 bytes.
     */
    public static final int SPRING_MAX_BIN_WS_FRAME_SIZE = 16 * 1024 * 1024;

    // properties available to configure proxies dynamically
    public static final String HTTP_PROXY_USER = System.getProperty("http.proxyUser");
    public static final String HTTP_PROXY_PASS = System.getProperty("http.proxyPassword");

    /**
     * HTTPS credentials are used for secured channels and HTTP ones otherwise; all four are read
     * once at class load, so later changes to the system properties are not seen.
     */
    public static final String HTTPS_PROXY_USER = System.getProperty("https.proxyUser");
    public static final String HTTPS_PROXY_PASS = System.getProperty("https.proxyPassword");

    private static final Logger log = LoggerFactory.getLogger(NettyPipelineUtils.class);

    // first HTTP proxy selected for a URI, cached for a minute after last access
    private static final LoadingCache<URI, Optional<Proxy>> PROXY_CACHE = CacheBuilder.newBuilder()
            .maximumSize(10)
            .expireAfterAccess(1, TimeUnit.MINUTES)
            .build(new CacheLoader<URI, Optional<Proxy>>() {
                @Override
                public Optional<Proxy> load(final URI uri) {
                    // Only the first proxy of type HTTP is kept; an empty Optional, for example
                    // when the selector returns only DIRECT, is cached too, so the lookup is not
                    // repeated within the expiry window.
                    return ProxySelector.getDefault().select(uri).stream().filter(p -> p.type() == Proxy.Type.HTTP).findFirst();
                }
            });

    /**
     * Utility class constructor.
     */
    private NettyPipelineUtils() {
        // nothing to do.
    }

    public static URI buildCloudAgentUri(ServiceUri agentUri, String forwardingPath, Map<String, String> params) {
        List<BasicNameValuePair> paramsAsNVP = new LinkedList<>();
        // Entries become name/value pairs in the map's iteration order, which sets the parameter
        // order in the query.
        params.forEach((key, value) -> paramsAsNVP.add(new BasicNameValuePair(key, value)));
        return buildAgentPathUri(agentUri, forwardingPath, paramsAsNVP);
    }

    public static URI buildAgentPathUri(ServiceUri agentUri, String forwardPath, int remoteInnerPort) {
        List<BasicNameValuePair> params = new LinkedList<>();
        // Always adds a port parameter, even for zero or negative values, unlike
        // NettyChannelUtils.setupRemoteChannel.
        params.add(new BasicNameValuePair("port", String.valueOf(remoteInnerPort)));
        return buildAgentPathUri(agentUri, forwardPath, params);
    }

    public static URI buildAgentPathUri(ServiceUri agentUri, String forwardPath, List<BasicNameValuePair> params) {
        //build uri path
        StringBuilder sb = new StringBuilder();
        String uriAsString = agentUri.toString();
        if (agentUri.getScheme().equals(ServiceUri.Scheme.HTTP)
                || agentUri.getScheme().equals(ServiceUri.Scheme.HTTPS)) {
            uriAsString = uriAsString.replaceFirst("http", "ws");
        }
        sb.append(uriAsString);
        if (forwardPath != null) {
            sb.append("/").append(forwardPath);
        }

        // add parameters
        if (!params.isEmpty()) {
            // Names and values are form-encoded in UTF-8 and joined with '&'.
            String paramString = URLEncodedUtils.format(params, StandardCharsets.UTF_8);
            sb.append("?").append(paramString);
        }

        try {
            return new URI(sb.toString());
        } catch (URISyntaxException e) {
            // Invalid syntax is rethrown unchecked, so callers need not declare
            // URISyntaxException.
            throw new RuntimeException("Could not create uri from: " + sb.toString(), e);
        }
    }

    /**
     * Adapts default channel pipeline, inserting an {@link HttpProxyHandler} as follows:
     * <li>"proxy" is the inserted proxy handler
     * <li>"proxyRemover" is a handler that removes the proxy handler and its HTTP codec once the
     * proxy connection is established.
     * @param ch channel to modify
     * @param isSecured true means HTTPS => use https proxy
     * @param forwardingURI the base URI to use by the proxy
     */
    public static void addHTTPProxyHandler(final Channel ch, final boolean isSecured, final URI forwardingURI) throws URISyntaxException {
        final String schema = isSecured ? "https" : "http";
        final String proxyUser = isSecured ? HTTPS_PROXY_USER : HTTP_PROXY_USER;
        final String proxyPass = isSecured ? HTTPS_PROXY_PASS : HTTP_PROXY_PASS;

        // construct the channel URI for looking for a proxy
        final URI forProxy = new URI(schema, forwardingURI.getSchemeSpecificPart(), null);

        try {
            PROXY_CACHE.get(forProxy).ifPresent((proxy) -> {
                // InetSocketAddress(host, port) resolves the proxy's host name when this address
                // is constructed.
                final InetSocketAddress proxyAddress = new InetSocketAddress(((InetSocketAddress) proxy.address()).getHostName(),
                        ((InetSocketAddress) proxy.address()).getPort());
                // Credentials are passed only when set: HttpProxyHandler refuses null ones.
                ch.pipeline().addLast("proxy", proxyUser == null ? new HttpProxyHandler(proxyAddress)
                        : new HttpProxyHandler(proxyAddress, proxyUser, proxyPass));

                // Handlers are appended, so the proxy sits ahead of TLS and the WebSocket codec;
                // outbound bytes are encrypted first and then carried through the proxy tunnel.
                ch.pipeline().addLast("proxyRemover", new ChannelInboundHandlerAdapter() {

                    @Override
                    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
                        // Once the proxy reports the tunnel established, the proxy handler and the
                        // handler registered under the generated name HttpClientCodec#0 are
                        // removed, so later traffic no longer passes through them.
                        if (evt instanceof ProxyConnectionEvent) {
                            ch.pipeline().remove("proxy");
                            ch.pipeline().remove("HttpClientCodec#0");
                        }
                    }
                });
            });
        } catch (ExecutionException e) {
            // A failed lookup only logs, so no proxy handler is added and the channel connects
            // directly.
            log.warn("Cannot select proxy", e);
        }
    }

    /**
     * Must run after addHTTPProxyHandler and before addWebSocketHandler so TLS sits between the
     * proxy and the HTTP codec; the peer host and port are given to the SSL engine as hints, for
     * example for SNI.
     */
    public static void addTlsHandler(Channel ch, URI forwardingURI) throws SSLException {
        SslContext sslCtx = SslContextBuilder.forClient().trustManager(new SimpleTrustManagerFactory() {

            // Both init hooks ignore their input: the trust managers are taken from
            // GlobalTrustConf whenever the context asks for them.
            @Override
            protected void engineInit(KeyStore keyStore) {
            }

            @Override
            protected void engineInit(ManagerFactoryParameters managerFactoryParameters) {
            }

            @Override
            protected TrustManager[] engineGetTrustManagers() {
                return GlobalTrustConf.instance().getTrustManagers();
            }
        }).build();
        ch.pipeline().addLast("tlsWebSocket", sslCtx.newHandler(ch.alloc(), forwardingURI.getHost(), forwardingURI.getPort()));
    }

    public static void addWebSocketHandler(
            final CompletableFuture<Void> future, final Channel ch,
            final URI forwardingURI,
            final @Nullable Consumer<ByteBuf> consumer,
            final @Nullable WritabilityChanged onWritabilityChanged,
            final @Nullable Channel inbound) {
        // No subprotocol, no extensions, empty custom headers, and incoming frame payloads limited
        // to 16 MiB.
        final WebSocketClientProtocolHandler webSocketClientProtocolHandler = new WebSocketClientProtocolHandler(forwardingURI,
                WebSocketVersion.V13, null,
                false, new DefaultHttpHeaders(), SPRING_MAX_BIN_WS_FRAME_SIZE);

        // Order matters: codec, then the aggregator that merges the handshake response into one
        // full HTTP message, then the protocol handler that consumes it.
        ch.pipeline().addLast("httpDecoder", new HttpClientCodec());
        ch.pipeline().addLast("aggregator", new HttpObjectAggregator(SPRING_MAX_BIN_WS_FRAME_SIZE));
        ch.pipeline().addLast("websocket", webSocketClientProtocolHandler);
        ch.pipeline().addLast("websockhs", new ChannelInboundHandlerAdapter() {

            @Override
            public void channelInactive(final ChannelHandlerContext ctx) throws Exception {
                // A close before the handshake fails the future; after success this completion has
                // no effect, but the inbound peer channel is still flushed and closed.
                future.completeExceptionally(new ClosedChannelException());
                closeOnFlush(inbound);
                super.channelInactive(ctx);
            }

            @Override
            public void exceptionCaught(final ChannelHandlerContext ctx, final Throwable cause) throws Exception {
                // Errors are also passed on, so later handlers and the pipeline tail still see
                // them.
                future.completeExceptionally(cause);
                super.exceptionCaught(ctx, cause);
            }

            @Override
            public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
                if (evt instanceof WebSocketClientProtocolHandler.ClientHandshakeStateEvent) {
                    log.debug("Received websocket handler event: {}", evt);
                    // The binary handler is added only after the handshake, so handshake HTTP
                    // messages never reach it, and the future completes after it is in place, so a
                    // caller woken by get() can write through it at once.
                    if (evt == WebSocketClientProtocolHandler.ClientHandshakeStateEvent.HANDSHAKE_COMPLETE) {
                        // Set future to Done because we have established web socket
                        ch.pipeline().addLast("websocketbin", new ChannelDuplexHandler() {

                            @Override
                            public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
                                // Writes issued on the channel start at the pipeline tail, where
                                // this handler sits, so each of them goes through writeWSMessage.
                                writeWSMessage(ctx, msg, promise);
                            }

                            @Override
                            public void channelRead(ChannelHandlerContext ctx, Object msg) {
                                if (msg instanceof BinaryWebSocketFrame) {
                                    if (consumer != null) {
                                        // The frame's content buffer is handed on without copying;
                                        // the consumer or the next inbound handler receives it in
                                        // place of the frame.
                                        consumer.accept(((BinaryWebSocketFrame) msg).content());
                                    } else {
                                        ctx.fireChannelRead(((BinaryWebSocketFrame) msg).content());
                                    }
                                } else {
                                    // Other messages are logged; a consumer gets a holder's
                                    // content or the message cast to ByteBuf, otherwise the
                                    // message is passed on unchanged.
                                    log.warn("{} is not a ByteBuf!", msg);
                                    if (consumer != null) {
                                        consumer.accept(msg instanceof ByteBufHolder ? ((ByteBufHolder) msg).content() : (ByteBuf) msg);
                                    } else {
                                        ctx.fireChannelRead(msg);
                                    }
                                }
                            }

                            @Override
                            public void channelWritabilityChanged(ChannelHandlerContext ctx) throws Exception {
                                // The callback receives this channel, so it can check isWritable()
                                // when the outbound buffer crosses its watermarks; the event still
                                // continues along the pipeline afterwards.
                                if (onWritabilityChanged != null) {
                                    onWritabilityChanged.onWritabilityChanged(ctx.channel());
                                }
                                super.channelWritabilityChanged(ctx);
                            }
                        });
                        future.complete(null);
                    } else if (evt == WebSocketClientProtocolHandler.ClientHandshakeStateEvent.HANDSHAKE_TIMEOUT) {
                        // A handshake timeout reported by the protocol handler fails the future
                        // with a TimeoutException named "handshake".
                        future.completeExceptionally(new TimeoutException("handshake"));
                    }
                }
            }
        });
    }

    private static void writeWSMessage(final ChannelHandlerContext ctx, final Object writableObj,
            final ChannelPromise promise) {
        // Buffers larger than 256KB are sent as several binary frames
        if (writableObj instanceof ByteBuf) {
            final ByteBuf bb = (ByteBuf) writableObj;
            try {
                // Slice promises are combined so the caller's promise completes once every frame's
                // write has finished, and fails if any frame fails. Example: 614,400 bytes give
                // frames of 262,144, 262,144 and 90,112 bytes.
                final PromiseCombiner pc = new PromiseCombiner(ctx.executor());
                while (bb.isReadable()) {
                    // readRetainedSlice advances the reader index and raises the reference count,
                    // so each slice outlives the release of the original buffer in finally.
                    final ByteBuf slice = bb.readRetainedSlice(Math.min(NETTY_MAX_BIN_WS_FRAME_SIZE, bb.readableBytes()));
                    final ChannelPromise slicePromise = ctx.newPromise();
                    ctx.writeAndFlush(new BinaryWebSocketFrame(slice), slicePromise);
                    pc.add(slicePromise);
                }
                pc.finish(promise);
            } catch (final Exception ex) {
                log.warn("Writing BinaryWebSocketFrames failed", ex);
            } finally {
                // Releases the reference this handler received with the write; the retained slices
                // keep the memory alive until they are written.
                bb.release();
            }
        } else {
            log.warn("{} is not a ByteBuf!", writableObj);
            // Other objects, for example a WebSocketFrame built by the caller, are written
            // unchanged with the caller's promise.
            ctx.writeAndFlush(writableObj, promise);
        }
    }

    public static void closeOnFlush(final @Nullable Channel ch) {
        // Writing an empty buffer and closing when it completes lets pending writes flush before
        // the close; null or inactive channels are left alone.
        if (ch != null && ch.isActive()) {
            ch.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
        }
    }

    /**
     * Called from the post-handshake handler's channelWritabilityChanged, so it runs on the
     * channel's event loop.
     */
    public interface WritabilityChanged {

        void onWritabilityChanged(Channel channel);
    }
}
