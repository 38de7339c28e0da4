/*
 * Stand-in for the monitor server (not available here): a MINA 1 acceptor on 127.0.0.1 that
 * reads serialized objects and prints each one, a MonitorMessage with its type and contents.
 *
 * java -cp "target/classes:target/lib/*" standin.MonitorServer PORT
 */
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

public final class MonitorServer
{
	/** Every object received, in order. */
	public final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();

	private final InetSocketAddress address;
	private final SocketAcceptor acceptor = new SocketAcceptor(1, Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r, "MonitorServerIo");
		thread.setDaemon(true);
		return thread;
	}));

	public MonitorServer(int port)
	{
		this.address = new InetSocketAddress("127.0.0.1", port);
	}

	public void start() throws IOException
	{
		SocketAcceptorConfig config = new SocketAcceptorConfig();
		config.setThreadModel(ThreadModel.MANUAL);
		config.setReuseAddress(true);
		ObjectSerializationCodecFactory codec = new ObjectSerializationCodecFactory();
		codec.setDecoderMaxObjectSize(Integer.MAX_VALUE);
		config.getFilterChain().addLast("codec", new ProtocolCodecFilter(codec));
		acceptor.bind(address, new IoHandlerAdapter()
		{
			@Override
			public void sessionOpened(IoSession session)
			{
				System.out.println("MonitorServer connection from " + session.getRemoteAddress());
			}

			@Override
			public void messageReceived(IoSession session, Object message)
			{
				System.out.println("MonitorServer received: " + message);
				received.add(message);
			}

			@Override
			public void exceptionCaught(IoSession session, Throwable cause)
			{
				System.out.println("MonitorServer: " + cause);
				session.close();
			}

			@Override
			public void sessionClosed(IoSession session)
			{
				System.out.println("MonitorServer connection closed: " + session.getRemoteAddress());
			}
		}, config);
		System.out.println("MonitorServer listening on " + address);
	}

	/** The number of clients connected. */
	public int connections()
	{
		return acceptor.isManaged(address) ? acceptor.getManagedSessions(address).size() : 0;
	}

	public void stop()
	{
		acceptor.unbindAll();
	}

	public static void main(String[] args) throws Exception
	{
		new MonitorServer(Integer.parseInt(args[0])).start();
		Thread.currentThread().join();
	}
}
