/*
 * Scans a queue directory for per-day queue files, named with a yyyy-MM-dd prefix plus the queue
 * id, and decides which days still hold messages. listDayQueues filters the names and sorts them
 * newest first, and readOffsets parses the two leading numbers of a day's .offset file.
 * getQueuedDays walks that list using those numbers and returns a stack whose top is the oldest
 * day kept.
 */
package draroVio;

import imix.client.core.Utils;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueFiles {

	/**
	 * Length of the yyyy-MM-dd date prefix on every day queue name; MultiDayQueue also uses it to
	 * cut the date off a queue id.
	 */
	public static int dateLength = 10;
	
	private static final Logger logger = LoggerFactory.getLogger( QueueFiles.class );
	
	/**
	 * Walks the days newest first. It skips days whose queue file is missing or empty, whose
	 * offset file is missing or unreadable, or whose two offsets are both 0.
	 */
	public static Stack<String> getQueuedDays( String root, String queueId,
			int countOfDays, Date now ) {
		Stack<String> result = new Stack<String>();

		List<String> files = listDayQueues( root, queueId, now );
		final SimpleDateFormat dateformat = new SimpleDateFormat(
				"yyyy-MM-dd");
		String today = dateformat.format( now );

		Iterator<String> itr = files.iterator();

		while ( itr.hasNext() ) {
			String dayName = itr.next();
			String offsetFile = Utils
					.fileAppendPath( root, dayName + ".offset" );
			String fileName = Utils.fileAppendPath( root, dayName + ".queue" );

			File queueFile = new File( fileName );
			if ( queueFile.exists() ) {
				if ( queueFile.length() == 0 ) {
					logger.debug( "Queue file is empty : " + fileName );
					continue;
				}
				File offset = new File( offsetFile );
				if ( !offset.exists() ) {
					logger.error( "No offset file: " + offsetFile );
					continue;
				}
				long[] ol;
				try {
					ol = readOffsets( offsetFile );
				} catch ( Exception e ) {
					logger.error( "Get length failed.", e.getMessage() );
					continue;
				}
				// A second offset of 0 with a nonzero first offset marks a day whose messages were
				// all read. The scan stops there, so that day and every older one are left out.
				if ( ol[1] == 0 ) {
					if ( ol[0] == 0 ) {
						logger.debug( "No message this day : "
								+ fileName );
						continue;
					}
					logger
							.debug( "Found length 0 in the queue so all messages are out: "
									+ dayName );
					break;
				} else { // add date
					result.push( dayName.substring( 0, dateLength ) );
					// The limit grows by one when the newest kept day is today, so today does not
					// use up a slot. Example: countOfDays 3 stops at 4 days when today is kept,
					// otherwise at 3.
					if ( result.size() >= countOfDays + ( result.get( 0 ).equals( today ) ? 1 : 0 ) ) {
						break;
					}
				}
			}
		}
		return result;
	}

	private static List<String> listDayQueues( String root, String id,
			Date until ) {
		String[] list;
		List<String> result = new ArrayList<String>();

		File dir = new File( root );
		final SimpleDateFormat dateformat = new SimpleDateFormat(
				"yyyy-MM-dd");

		list = dir.list();
		for ( String qid : list ) {
			if ( qid.length() < dateLength ) {
				continue;
			}
			try {
				// Names whose first ten characters do not parse as a date, or that parse to a day
				// after until, are skipped; the comparison includes until's time of day.
				Date qd = dateformat.parse( qid.substring( 0, dateLength ) );
				if ( qd.after( until ) ) {
					continue;
				}
			} catch ( ParseException pe ) {
				continue;
			}
			if ( qid.endsWith( ".queue" ) ) {
				qid = qid.substring( 0, qid.lastIndexOf( ".queue" ) );
				// The part between the date and .queue must equal the id exactly. Example: a date
				// followed by ABC and .queue matches id ABC only.
				if ( qid.substring( dateLength ).equals( id ) ) {
					result.add( qid );
				}
			}

		}

		try {
			// DateStringComparator sorts the names newest first.
			Collections.sort( result, new DateStringComparator() );
		} catch ( IllegalArgumentException iae ) {
			logger.error( "IllegalArgumentException <" + id + ">" );
		}
		return result;
	}

	/**
	 * Expects UTF-8 text that begins first:second| and returns the two numbers in that order.
	 * Example: 120:5| gives {120, 5}. An empty file or malformed text throws, and getQueuedDays
	 * treats that day as unreadable.
	 */
	private static long[] readOffsets( String offsetFile ) throws Exception {
		RandomAccessFile fos = null;

		try {
			fos = new RandomAccessFile( offsetFile, "r" );
			fos.seek( 0 );
			byte[] input;
			long queueLength, queueMessages;
			String s;
			if ( fos.length() <= 0 ) {
				logger
						.error( "Queue file is not null but offset file is null: "
								+ offsetFile );
				throw new Exception( "Offset file is null." );
			}

			input = new byte[(int) ( fos.length() )];
			fos.read( input );
			s = new String( input, "UTF-8" );
			int breakPos = s.indexOf( ':' );
			int nextPos = s.indexOf( '|', breakPos + 1 );
			queueLength = Long.parseLong( s.substring( 0, breakPos ) );
			queueMessages = Long.parseLong( s.substring( breakPos + 1, nextPos ) );

			return new long[] { queueLength, queueMessages };
		} finally {
			if ( fos != null ) {
				fos.close();

			}
		}
	}
}
