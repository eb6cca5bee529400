/*
 * Tests NettyPipelineUtils without any network. The URI builders are called directly. The
 * WebSocket client handler is installed on an EmbeddedChannel, and handshake state events are
 * fired by hand, so it behaves as if a handshake had finished or timed out. The tests then read
 * outbound frames, write inbound frames, and check what each callback passed to
 * addWebSocketHandler receives: the completion future, the frame consumer, the writability
 * listener and the inbound channel.
 */
package com.torlelin.commons.cloud.ws.netty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.torlelin.service.common.ServiceUri;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler.ClientHandshakeStateEvent;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

public class NettyPipelineUtilsTest {

    /**
     * Only passed to addWebSocketHandler; no handshake is sent, because the tests fire the
     * handshake events themselves.
     */
    private static final URI WS_URI = URI.create("ws://agent.example:80/forward?port=7000");

    private static ServiceUri agent(final String uri) {
        return new ServiceUri(URI.create(uri));
    }

    @Test
    public void agentUriTakesWebSocketSchemeAndDefaultPort() {
        assertEquals(URI.create("ws://agent.example:80/forward?port=7000"),
                NettyPipelineUtils.buildAgentPathUri(agent("http://agent.example"), "forward", 7000));
        assertEquals(URI.create("wss://agent.example:443"),
                NettyPipelineUtils.buildAgentPathUri(agent("https://agent.example"), null, Collections.emptyList()));
        assertEquals(URI.create("wss://agent.example:9443/base/p?k=v"),
                NettyPipelineUtils.buildCloudAgentUri(agent("wss://agent.example:9443/base"), "p", Collections.singletonMap("k", "v")));
    }

    @Test
    public void agentUriEncodesParametersAndRefusesNoUri() {
        // Parameters are form-encoded in list order: the space in "a b&c" becomes "+", and "&"
        // becomes "%26".
        assertEquals("ws://h:8080/p?udid=a+b%26c&token=t",
                NettyPipelineUtils.buildAgentPathUri(agent("ws://h:8080"), "p", Arrays.asList(
                        new BasicNameValuePair("udid", "a b&c"), new BasicNameValuePair("token", "t"))).toString());
        // A path containing spaces cannot form a valid URI, so the builder throws instead of
        // returning.
        assertThrows(RuntimeException.class,
                () -> NettyPipelineUtils.buildAgentPathUri(agent("ws://h:8080"), "not a path", Collections.emptyList()));
    }

    /**
     * Helper that installs the handler and fires HANDSHAKE_COMPLETE, so the future completes and
     * data can flow. A null consumer is passed as null because a method reference on a null queue
     * would throw at once.
     */
    private static EmbeddedChannel handshaken(final CompletableFuture<Void> future, final LinkedBlockingQueue<ByteBuf> consumer,
            final AtomicReference<Channel> writability, final Channel inbound) {
        final EmbeddedChannel ch = new EmbeddedChannel();
        NettyPipelineUtils.addWebSocketHandler(future, ch, WS_URI, consumer == null ? null : consumer::add, writability::set, inbound);
        ch.pipeline().fireUserEventTriggered(ClientHandshakeStateEvent.HANDSHAKE_COMPLETE);
        return ch;
    }

    @Test
    public void writeIsSplitIntoBinaryFramesOfAtMost256KiB() {
        final CompletableFuture<Void> future = new CompletableFuture<>();
        final EmbeddedChannel ch = handshaken(future, null, new AtomicReference<>(), null);
        assertTrue(future.isDone());

        // 600 KiB must come out as 256 + 256 + 88 KiB frames, which the loop below reads in that
        // order.
        final ChannelFuture write = ch.writeAndFlush(Unpooled.wrappedBuffer(new byte[600 * 1024]));
        for (final int kib : new int[] {256, 256, 88}) {
            final BinaryWebSocketFrame frame = ch.readOutbound();
            assertEquals(kib * 1024, frame.content().readableBytes());
            // Frames are reference counted, so each one read is released.
            frame.release();
        }
        // No fourth frame: the 600 KiB fit exactly into three.
        assertNull(ch.readOutbound());
        // The single original write reports success even though it went out as three frames.
        assertTrue(write.isSuccess());
    }

    @Test
    public void incomingFramesReachTheConsumerOrTheNextHandler() {
        final LinkedBlockingQueue<ByteBuf> consumed = new LinkedBlockingQueue<>();
        final EmbeddedChannel withConsumer = handshaken(new CompletableFuture<>(), consumed, new AtomicReference<>(), null);
        withConsumer.writeInbound(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(new byte[] {1, 2})));
        // With a consumer, the frame's payload goes to the consumer, and nothing travels further
        // up the pipeline.
        assertEquals(Unpooled.wrappedBuffer(new byte[] {1, 2}), consumed.poll());
        assertNull(withConsumer.readInbound());

        final EmbeddedChannel withoutConsumer = handshaken(new CompletableFuture<>(), null, new AtomicReference<>(), null);
        withoutConsumer.writeInbound(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(new byte[] {3})));
        // Without a consumer, the payload is forwarded as a ByteBuf to the next handler, so the
        // test must release it.
        final ByteBuf read = withoutConsumer.readInbound();
        assertEquals(Unpooled.wrappedBuffer(new byte[] {3}), read);
        read.release();
    }

    @Test
    public void handshakeTimeoutFailsTheFuture() {
        final CompletableFuture<Void> future = new CompletableFuture<>();
        final EmbeddedChannel ch = new EmbeddedChannel();
        // Null consumer, writability listener and inbound channel are enough for the timeout path.
        NettyPipelineUtils.addWebSocketHandler(future, ch, WS_URI, null, null, null);
        ch.pipeline().fireUserEventTriggered(ClientHandshakeStateEvent.HANDSHAKE_TIMEOUT);
        final ExecutionException e = assertThrows(ExecutionException.class, future::get);
        // A handshake timeout completes the future exceptionally with a TimeoutException, which
        // get() wraps in an ExecutionException.
        assertTrue(e.getCause() instanceof TimeoutException);
    }

    @Test
    public void writabilityIsReportedAndInactivityClosesTheInboundChannel() {
        final AtomicReference<Channel> writability = new AtomicReference<>();
        final EmbeddedChannel inbound = new EmbeddedChannel();
        final EmbeddedChannel ch = handshaken(new CompletableFuture<>(), null, writability, inbound);

        ch.pipeline().fireChannelWritabilityChanged();
        // The listener receives the WebSocket channel itself, not a copy of its state.
        assertSame(ch, writability.get());

        ch.close();
        // Closing the WebSocket channel also closes the inbound channel it was given.
        assertFalse(inbound.isOpen());
    }
}
