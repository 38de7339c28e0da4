/*
 * Stand-in for the trading server (not available here): a MINA 1 acceptor with the client's
 * ImixCodecFactory and one QuickFIX/J acceptor session per connecting user. It refuses an
 * unknown user or a wrong Password with a Logout saying why (a Logon without Password is taken
 * for a known user), stores a NewPassword, and sends each application message back to its user.
 *
 * java -cp "target/classes:target/lib/*" standin.TradingServer [-ssl KEYSTORE PASSWORD] PORT USER=PASSWORD...
 * With -ssl it speaks SSL only, with the key store's key, through the client's SslContextCache.
 */
package standin;

import draroVio.CharsetUtil;
import draroVio.ImixCodecFactory;
import draroVio.SslContextCache;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.SSLFilter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.quickfixj.CharsetSupport;

import quickfix.Application;
import quickfix.DefaultSessionFactory;
import quickfix.MemoryStoreFactory;
import quickfix.Message;
import quickfix.MessageUtils;
import quickfix.RejectLogon;
import quickfix.Responder;
import quickfix.ScreenLogFactory;
import quickfix.Session;
import quickfix.SessionID;
import quickfix.SessionSettings;

public final class TradingServer
{
	/** The text of every message received, in order. */
	public final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

	private final InetSocketAddress address;
	private final SSLContext sslContext;
	private final Map<String, String> passwords;
	private final Map<SessionID, Session> sessions = new ConcurrentHashMap<SessionID, Session>();
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "TradingServer");
		thread.setDaemon(true);
		return thread;
	});
	private final SocketAcceptor acceptor = new SocketAcceptor(1, Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r, "TradingServerIo");
		thread.setDaemon(true);
		return thread;
	}));
	private final DefaultSessionFactory sessionFactory = new DefaultSessionFactory(new Users(),
		new MemoryStoreFactory(), new ScreenLogFactory(false, false, true));

	public TradingServer(int port, Map<String, String> passwords)
	{
		this(port, passwords, null);
	}

	/**
	 * @param sslContext the server's SSL context, or null for plain connections
	 */
	public TradingServer(int port, Map<String, String> passwords, SSLContext sslContext)
	{
		this.sslContext = sslContext;
		this.address = new InetSocketAddress("127.0.0.1", port);
		this.passwords = new ConcurrentHashMap<String, String>(passwords);
		executor.scheduleAtFixedRate(() -> {
			for (Session session : sessions.values())
			{
				try
				{
					session.next();
				}
				catch (IOException e)
				{
					System.out.println("TradingServer: " + e);
				}
			}
		}, 1, 1, TimeUnit.SECONDS);
	}

	public void start() throws IOException
	{
		SocketAcceptorConfig config = new SocketAcceptorConfig();
		config.setThreadModel(ThreadModel.MANUAL);
		config.setReuseAddress(true);
		if (sslContext != null)
		{
			config.getFilterChain().addLast("ssl", new SSLFilter(sslContext));
		}
		config.getFilterChain().addLast("codec", new ProtocolCodecFilter(new ImixCodecFactory()));
		acceptor.bind(address, new Connections(), config);
		System.out.println("TradingServer listening on " + address);
	}

	/**
	 * Closes every connection at once, as a server that goes away; start serves again with the
	 * sessions' sequence numbers kept.
	 */
	public void stop()
	{
		acceptor.unbindAll();
		System.out.println("TradingServer stopped");
	}

	private void receive(IoSession connection, String text) throws Exception
	{
		received.add(text);
		System.out.println("TradingServer received: " + text.replace('\001', '|'));
		Session session = (Session) connection.getAttribute("session");
		if (session == null)
		{
			SessionID sessionID = MessageUtils.getReverseSessionID(text);
			session = sessions.get(sessionID);
			if (session == null)
			{
				SessionSettings settings = new SessionSettings();
				settings.setString(sessionID, "ConnectionType", "acceptor");
				settings.setString(sessionID, "NonStopSession", "Y");
				settings.setString(sessionID, "ValidateIncomingMessage", "N");
				session = sessionFactory.create(sessionID, settings);
				sessions.put(sessionID, session);
			}
			if (session.hasResponder())
			{
				session.disconnect("Replaced by a new connection", false);
			}
			session.setResponder(new Responder()
			{
				public boolean send(String data)
				{
					connection.write(data);
					return true;
				}

				public void disconnect()
				{
					connection.close();
				}

				public String getRemoteAddress()
				{
					return connection.getRemoteAddress().toString();
				}
			});
			connection.setAttribute("session", session);
		}
		session.next(MessageUtils.parse(session, text));
	}

	private final class Connections extends IoHandlerAdapter
	{
		@Override
		public void messageReceived(IoSession connection, Object message)
		{
			executor.execute(() -> {
				try
				{
					receive(connection, (String) message);
				}
				catch (Exception e)
				{
					System.out.println("TradingServer: " + e);
					connection.close();
				}
			});
		}

		@Override
		public void sessionClosed(IoSession connection)
		{
			executor.execute(() -> {
				Session session = (Session) connection.getAttribute("session");
				try
				{
					if (session != null && session.hasResponder())
					{
						session.disconnect("Connection closed", false);
					}
				}
				catch (IOException e)
				{
					System.out.println("TradingServer: " + e);
				}
			});
		}

		@Override
		public void exceptionCaught(IoSession connection, Throwable cause)
		{
			System.out.println("TradingServer: " + cause);
			connection.close();
		}
	}

	private final class Users implements Application
	{
		public void fromAdmin(Message message, SessionID sessionID) throws RejectLogon
		{
			try
			{
				if (!"A".equals(message.getHeader().getString(35)))
				{
					return;
				}
				String user = message.getString(553);
				String password = passwords.get(user);
				if (password == null)
				{
					throw new RejectLogon("unknown user " + user);
				}
				if (message.isSetField(554) && !password.equals(message.getString(554)))
				{
					throw new RejectLogon("wrong password for " + user);
				}
				if (message.isSetField(925))
				{
					passwords.put(user, message.getString(925));
				}
			}
			catch (quickfix.FieldNotFound e)
			{
				throw new RejectLogon("no Username");
			}
		}

		public void fromApp(Message message, SessionID sessionID)
		{
			Message echo = (Message) message.clone();
			echo.getHeader().clear();
			try
			{
				echo.getHeader().setString(35, message.getHeader().getString(35));
			}
			catch (quickfix.FieldNotFound e)
			{
				return;
			}
			sessions.get(sessionID).send(echo);
		}

		public void onCreate(SessionID sessionID)
		{
		}

		public void onLogon(SessionID sessionID)
		{
			System.out.println("TradingServer logon: " + sessionID);
		}

		public void onLogout(SessionID sessionID)
		{
			System.out.println("TradingServer logout: " + sessionID);
		}

		public void toAdmin(Message message, SessionID sessionID)
		{
		}

		public void toApp(Message message, SessionID sessionID)
		{
		}
	}

	public static void main(String[] args) throws Exception
	{
		CharsetSupport.setCharset(CharsetUtil.getCharset());
		int first = "-ssl".equals(args[0]) ? 3 : 0;
		SSLContext sslContext = first == 0 ? null : SslContextCache.createSslContext(args[1], args[2], null, null);
		Map<String, String> passwords = new HashMap<String, String>();
		for (int i = first + 1; i < args.length; i++)
		{
			String[] user = args[i].split("=", 2);
			passwords.put(user[0], user[1]);
		}
		new TradingServer(Integer.parseInt(args[first]), passwords, sslContext).start();
		Thread.currentThread().join();
	}
}
