/*
 * Connects to a monitor server over TCP with Apache MINA and pushes Java-serialized objects to it,
 * discarding anything the server sends back. The constructor reads the server ip and port from a
 * key=value file and builds a connector whose codec only encodes. start opens the connection and
 * stores the session, and send writes through that session only while it is connected. The
 * IoHandler callbacks only log.
 */
package draroVio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.InetSocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.DefaultIoFilterChainBuilder;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.ProtocolDecoderAdapter;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitorClient extends IoHandlerAdapter implements ClientMarker {

	private static final Logger logger = LoggerFactory.getLogger( ClientMarker.class );

	private SocketConnector connector = null;
	private InetSocketAddress address = null;
	/**
	 * Set only by a successful start, and null until then.
	 */
	public IoSession session = null;
	
	private int connectTimeout = 5000;

	public MonitorClient( String path ) {
		try {
			String serverIP = null;
			int serverPort = -1;
			BufferedReader in = new BufferedReader( new FileReader( new File( path ) ) );
			String line = null;
			try {
				// Every line is scanned, so a key repeated later overrides an earlier value; lines
				// with other prefixes are ignored.
				while ( ( line = in.readLine() ) != null ) {
					if ( line.startsWith( "MonitorServerIp=" ) ) {
						serverIP = line.substring( "MonitorServerIp=".length() ).trim();
					}
					if ( line.startsWith( "MonitorServerPort=" ) ) {
						serverPort = Integer.parseInt( line.substring( "MonitorServerPort=".length() ).trim() );
					}
				}
			} finally {
				in.close();
			}

			// Without a port key serverPort stays -1, which InetSocketAddress rejects. That
			// exception is caught below before connector is created, so start then refuses to run.
			address = new InetSocketAddress( serverIP, serverPort );
			connector = new SocketConnector();

			final DefaultIoFilterChainBuilder chain = connector.getFilterChain();
			final ObjectSerializationCodecFactory factory = new ObjectSerializationCodecFactory();
			// No limit on encoded object size, so the encoder does not refuse large monitor
			// payloads.
			factory.setEncoderMaxObjectSize( Integer.MAX_VALUE );
			chain.addLast( "codec", new ProtocolCodecFilter( factory.getEncoder(), new ProtocolDecoderAdapter() {
				public void decode( IoSession s, ByteBuffer in, ProtocolDecoderOutput out ) throws Exception {
					// Incoming bytes are consumed by moving the position to the limit, so nothing
					// is decoded and no message is passed on to messageReceived.
					in.position( in.limit() );
				}
			} ) );
		} catch ( Throwable t ) {
			// Any failure here, from a missing file to a bad port number, is only logged. The
			// object is still created, with connector possibly null.
			logger.error( "Failed to get monitor server address: ", t );
		}
	}

	/**
	 * Returns false both when a connected session already exists and when the constructor could
	 * not set up the connector.
	 */
	public final boolean start() {
		if ( this.session != null && this.session.isConnected() ) {
			logger.info( "Monitor client already started: " + this.session );
			return false;
		}
		if ( this.connector == null ) {
			logger.info( "Can not start monitor." );
			return false;
		}

		try {
			final SocketConnectorConfig config = new SocketConnectorConfig();
			config.getSessionConfig().setTcpNoDelay( true );
			config.getSessionConfig().setKeepAlive( true );
			config.setConnectTimeout( this.connectTimeout );

			final ConnectFuture connFuture = this.connector.connect( address, this, config );

			// Blocks the calling thread until the attempt succeeds, fails or reaches
			// connectTimeout.
			connFuture.join();

			if ( !connFuture.isConnected() ) {
				logger.info( "Monitor start failed." );
				return false;
			}
			this.session = connFuture.getSession();
			return true;
		} catch ( Exception e ) {
			logger.error( "Fail to connect: ", e );
			return false;
		}
	}

	/**
	 * Messages are dropped without notice when there is no connected session, and the WriteFuture
	 * returned by write is not checked.
	 */
	public final void send(Object message) {
		if ( this.session != null && this.session.isConnected() ) {
			this.session.write( message );
		}
	}

	@Override
	public void sessionCreated( IoSession session ) throws Exception {
		logger.trace( "sessionCreated()" );
	}

	public void sessionClosed( IoSession session ) throws Exception {
		logger.trace( "sessionClosed()" );
	}

	public void sessionIdle( IoSession session, IdleStatus status ) throws Exception {
		logger.trace( "sessionIdle()" );
	}

	public void exceptionCaught( IoSession session, Throwable cause ) throws Exception {
		logger.error( "Exception occured when handling session {}", session, cause );
	}

	/**
	 * Left empty because the decoder above emits no messages.
	 */
	public void messageReceived( IoSession session, Object message ) throws Exception {
	}
}
