import com.torlelin.commons.cloud.ws.netty.NettyChannelUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.net.URI;

/**
 * Example of the library: opens a remote channel to a device's TCP port through the agent, writes
 * standard input to it and prints what comes back, until the channel closes.
 */
public final class RemoteChannelExample {

    private RemoteChannelExample() {
    }

    /**
     * @param args agentUri path port udid [token]
     */
    public static void main(final String[] args) throws Exception {
        final Channel ch = NettyChannelUtils.setupRemoteChannel(URI.create(args[0]), args[1],
                Integer.parseInt(args[2]), args[3], args.length > 4 ? args[4] : null);
        ch.pipeline().addLast(new SimpleChannelInboundHandler<ByteBuf>() {
            @Override
            protected void channelRead0(final ChannelHandlerContext ctx, final ByteBuf msg) throws Exception {
                msg.readBytes(System.out, msg.readableBytes());
                System.out.flush();
            }
        });
        final byte[] buffer = new byte[64 * 1024];
        for (int n = System.in.read(buffer); n > 0; n = System.in.read(buffer)) {
            ch.writeAndFlush(Unpooled.copiedBuffer(buffer, 0, n));
        }
        ch.closeFuture().sync();
        // The library's event loop threads never end by themselves.
        System.exit(0);
    }
}
