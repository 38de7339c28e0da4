package draroVio;

import quickfix.FileStoreFactory;
import quickfix.MemoryStoreFactory;
import quickfix.MessageStore;
import quickfix.SessionID;

/**
 * Keeps each session's sequence numbers and sent messages in files under FileStorePath, or in
 * memory when it is not set.
 */
public final class MessageStoreFactory implements quickfix.MessageStoreFactory {

	private final quickfix.MessageStoreFactory factory;

	public MessageStoreFactory(SessionSettings settings) {
		String path = settings.getDefaultProperties().getProperty("FileStorePath");
		if (path == null) {
			factory = new MemoryStoreFactory();
		} else {
			quickfix.SessionSettings fileSettings = new quickfix.SessionSettings();
			fileSettings.setString("FileStorePath", path);
			factory = new FileStoreFactory(fileSettings);
		}
	}

	@Override
	public MessageStore create(SessionID sessionID) {
		return factory.create(sessionID);
	}
}
