/*
 * Declares a monitor's start/stop, record-sending and callback hooks. ImixApplication.stop and
 * QfjApplication.fromApp call it only when the launcher returns one.
 */
package imix.client.core;

import imix.Message;
import imix.SessionID;

public interface IMonitor
{
    public void start();
    
    public void stop();
    
    public void send(Object record);
    
    public void handleException(String methodName, Throwable e);
    
    public void handleApplMessage(SessionID sessionId, Message message);
    
    public void handleStatistic(SessionID sessionId, Message message, boolean isToApp); 
}
