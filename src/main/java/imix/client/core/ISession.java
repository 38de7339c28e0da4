package imix.client.core;

import imix.ConfigError;
import imix.DataDictionary;
import imix.Message;

/**
 * Implementation behind ImixSession, which forwards each matching call here and adds locking
 * around start and stop.
 */
public interface ISession
{
    Object getLock();

    DataDictionary getDataDictionary();

    void setEnabled(boolean enabled);

    boolean start() throws ConfigError;

    boolean start(boolean resetSequenceNumberIfLogonFailed) throws ConfigError;

    boolean start(int reconnectTimeoutInSec) throws ConfigError;

    boolean start(String logonUserId) throws ConfigError;

    boolean start(int reconnectTimeoutInSec, boolean resetSequenceNumberIfLogonFailed) throws ConfigError;

    boolean start(int reconnectTimeoutInSec, boolean resetSequenceNumberIfLogonFailed, String logonUserId) throws ConfigError;

    boolean isStarted();

    void stop();

    void stop(boolean isLogoff);

    boolean send(Message message);
}
