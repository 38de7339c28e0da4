/*
 * Routes client startup, session creation and monitor access to one of two sets of classes. When
 * the JarClassLoader built from the configured path has its loaded flag set, classes named
 * update.* are used; otherwise the built-in Imix implementations are used. initialize must run
 * first: it fills the shared singleton's listener, path and loader, then calls the application and
 * monitor static initialize methods by reflection. invoke, createSession and getMonitor all make
 * the same choice, and they unwrap reflective exceptions so callers see the original ConfigError
 * or ImixSessionExistingException.
 */
package draroVio;

import imix.ConfigError;
import imix.client.core.IMonitor;
import imix.client.core.ISession;
import imix.client.core.ImixSession;
import imix.client.core.ImixSessionExistingException;
import imix.client.core.Listener;
import imix.client.impl.ImixApplicationImpl;
import imix.client.impl.ImixMonitorImpl;
import imix.client.impl.ImixSessionImpl;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientLauncher {

	private static final Logger logger = LoggerFactory.getLogger(ClientLauncher.class);
	
	/**
	 * Single shared launcher, created lazily by getInstance; its fields are filled by initialize.
	 */
	private static ClientLauncher instance = null;

	private Listener listener = null;
	private String path = null;
	
	/**
	 * Null until initialize runs, so invoke and both createSession overloads need initialize to
	 * have been called first.
	 */
	private JarClassLoader loader = null;

	private ClientLauncher() {
	}
	
	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public synchronized static ClientLauncher getInstance() {
		if ( instance == null ) {
			instance = new ClientLauncher();
		}
		return instance;
	}
	
	public static void initialize( Listener listener, String path ) throws ConfigError {
		ClientLauncher.getInstance().listener = listener; 
		ClientLauncher.getInstance().path = path;
		// The loader is created before init so that invoke, called from init, can read its loaded
		// flag.
		ClientLauncher.getInstance().loader = new JarClassLoader( path );
		try {
			ClientLauncher.getInstance().init();
		} catch ( ConfigError e ) {
			throw e;
		} catch( Throwable e ) {
			logger.error( "Fail to init launcher!", e );
		}
	}
	/**
	 * Picks the implementation class for one of three interface names, taking update.* from the
	 * loader when its loaded flag is set. For any other name c stays null, and null is returned
	 * without calling anything. Example: ImixMonitor with the flag false resolves to
	 * ImixMonitorImpl.
	 */
	public final Object invoke( String clazz, String method, Class<?>[] parametersClassArray, Object[] parametersValueArray ) throws Throwable {
		Class<?> c = null;
		if ( "imix.client.core.ImixApplication".equals( clazz ) ) {
			if ( loader.loaded ) {
				c = loader.loadClass( "update.ImixApplicationImpl" );
			} else {
				c = ImixApplicationImpl.class;
			}
		}
		if ( "imix.client.core.ImixSession".equals( clazz ) ) {
			if ( loader.loaded ) {
				c = loader.loadClass( "update.ImixSessionImpl" );
			} else {
				c = ImixSessionImpl.class;
			}
		}
		if ( "imix.client.core.ImixMonitor".equals( clazz ) ){
			if ( loader.loaded ) {
				c = loader.loadClass( "update.ImixMonitorImpl" );
			} else {
				c = ImixMonitorImpl.class;
			}
		}

		if ( c != null ) {
			// getMethod finds public methods only, matched by exact parameter types;
			// NoSuchMethodException propagates to the caller.
			Method m = c.getMethod( method, parametersClassArray );
			try {
				// The method is called as a static one; reflection ignores the receiver argument
				// for static methods, so passing the Class object works only for those.
				return m.invoke( c, parametersValueArray );
			} catch ( InvocationTargetException e ) {
				// Rethrows what the target method itself threw, so callers can catch ConfigError
				// and similar types directly.
				throw e.getTargetException();
			}
		} else {
			return null;
		}
	}
	/**
	 * Uses the four-argument constructor: of update.ImixSessionImpl when the loader has loaded
	 * classes, otherwise of the built-in ImixSessionImpl.
	 */
	public final ISession createSession( String userName, String password, String market, ImixSession imixSession ) throws ImixSessionExistingException, ConfigError {
		if ( loader.loaded ) {
			try {
				Constructor<?> cc = loader.loadClass( "update.ImixSessionImpl" ).getConstructor( String.class, String.class, String.class, ImixSession.class );
				return (ISession) cc.newInstance( userName, password, market, imixSession );
			} catch ( Throwable t ) {
				// A failure inside the constructor arrives wrapped in InvocationTargetException.
				// Unwrapping it lets the two declared exception types pass through unchanged,
				// while lookup or other failures are logged and give null.
				if ( t instanceof InvocationTargetException ) {
					t = ( (InvocationTargetException) t ).getTargetException();
				}
				if ( t instanceof ImixSessionExistingException ) {
					throw (ImixSessionExistingException)t;
				}
				if ( t instanceof ConfigError ) {
					throw (ConfigError)t;
				}
				logger.error( "Fail to load ImixSession!", t );
				return null;
			}
		} else {
			return new ImixSessionImpl( userName, password, market, imixSession );
		}	
	}
	/**
	 * Same flow as the other overload, but with separate sender and target component ids in place
	 * of a market.
	 */
	public final ISession createSession( String userName, String password, String senderCompID, String targetCompID, ImixSession imixSession ) throws ImixSessionExistingException, ConfigError {
		if ( loader.loaded ) {
			try {
				Constructor<?> cc = loader.loadClass( "update.ImixSessionImpl" ).getConstructor( String.class, String.class, String.class, String.class, ImixSession.class );
				return (ISession) cc.newInstance( userName, password, senderCompID, targetCompID, imixSession );
			} catch ( Throwable t ) {
				if ( t instanceof InvocationTargetException ) {
					t = ( (InvocationTargetException) t ).getTargetException();
				}
				if ( t instanceof ImixSessionExistingException ) {
					throw (ImixSessionExistingException)t;
				}
				if ( t instanceof ConfigError ) {
					throw (ConfigError)t;
				}
				logger.error( "Fail to load ImixSession!", t );
				return null;
			}
		} else {
			return new ImixSessionImpl( userName, password, senderCompID, targetCompID, imixSession );
		}
	}
	public final IMonitor getMonitor() {
		try {
			// Calls the chosen monitor class's static getInstance. Any failure, including a result
			// that is not an IMonitor, is logged and yields null.
			return (IMonitor)invoke( "imix.client.core.ImixMonitor", "getInstance", new Class[] {}, new Object[] {} );
		} catch ( Throwable t ) {
			logger.error( "Fail to load ImixMonitor!", t );
			return null;
		}
	}
	/**
	 * Initializes the application and then the monitor, both with path. The result is always true,
	 * and only a ConfigError from the application step propagates, because every monitor failure
	 * is just logged.
	 */
	private final boolean init() throws Throwable {
		try {
			invoke( "imix.client.core.ImixApplication", "initialize", new Class[] { Listener.class, String.class }, new Object[] { listener, path } );
		} catch ( ConfigError e ) {
			throw e;
		} catch ( Throwable t ) {
			logger.error( "Fail to init ImixApplication!", t );
		}
		try {
			invoke( "imix.client.core.ImixMonitor", "initialize", new Class[] { String.class }, new Object[] { path } );
		} catch ( Throwable t ) {
			logger.error( "Fail to init ImixMonitor!", t );
		}
		return true;
	}
}
