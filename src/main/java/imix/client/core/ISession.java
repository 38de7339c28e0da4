/*
 * Declares the session operations that ImixSession forwards one-to-one. They cover lock and
 * dictionary access, enabling, start variants combining logon timeout, reset-on-logon and a new
 * password, a started check, stop with or without skipping disconnect, and send.
 */
package imix.client.core;

import imix.ConfigError;
import imix.DataDictionary;
import imix.Message;

public interface ISession
{
    Object getLock();

    DataDictionary getDataDictionary();

    void setEnabled(boolean enabled);

    boolean start() throws ConfigError;

    boolean start(boolean resetOnLogon) throws ConfigError;

    boolean start(int logonTimeout) throws ConfigError;

    boolean start(String newPassword) throws ConfigError;

    boolean start(int logonTimeout, boolean resetOnLogon) throws ConfigError;

    boolean start(int logonTimeout, boolean resetOnLogon, String newPassword) throws ConfigError;

    boolean isStarted();

    void stop();

    void stop(boolean skipDisconnect);

    boolean send(Message message);
}
