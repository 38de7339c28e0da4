/*
 * Adapts session-level engine callbacks to the client Listener. Each callback that reaches the
 * listener first resolves the SessionID to its ImixSession wrapper through the launcher and passes
 * that wrapper on; the wrapper is null if the lookup fails. fromApp also reports the message to
 * the monitor when one exists. toAdmin stamps outgoing Logon messages with version fields and
 * never calls the listener, while onCreate does nothing.
 */
package imix.client.core;

import draroVio.ApplicationCallback;
import draroVio.ClientLauncher;

import imix.FieldNotFound;
import imix.IncorrectDataFormat;
import imix.IncorrectTagValue;
import imix.Message;
import imix.SessionID;
import imix.UnsupportedMessageType;
import imix.field.ApplVerID;
import imix.field.CstmApplVerID;
import imix.field.VersionNo;
import imix.imix10.Logon;
import imix.protocol.version.Version;

import quickfix.DoNotSend;

public final class QfjApplication
    implements ApplicationCallback
{
    /**
     * Used without null checks in every forwarding callback, so it must be non-null.
     */
    private Listener listener = null;

    public QfjApplication (final Listener listener)
    {
        this.listener = listener;
    }

    @Override
    public final void fromAdmin (final Message message, final SessionID sessionID)
        throws FieldNotFound, IncorrectDataFormat, IncorrectTagValue
    {
        listener.fromAdmin (message, ImixSession.lookupIMIXSession (sessionID));
    }

    @Override
    public final void fromApp (final Message message, final SessionID sessionID)
        throws FieldNotFound, IncorrectDataFormat, IncorrectTagValue,
        UnsupportedMessageType
    {
        listener.fromApp (message, ImixSession.lookupIMIXSession (sessionID));
        // Reached only if the listener returned normally; an exception from fromApp skips
        // monitoring.
        IMonitor monitor = ClientLauncher.getInstance().getMonitor();
        if (monitor != null)
        {
            monitor.handleApplMessage(sessionID, message);
        }
    }

    @Override
    public final void onCreate (final SessionID sessionID)
    {
    }

    @Override
    public final void onLogon (final SessionID sessionID)
    {
        listener.onLogon (ImixSession.lookupIMIXSession (sessionID));
    }

    @Override
    public final void onLogout (final SessionID sessionID)
    {
        listener.onLogout (ImixSession.lookupIMIXSession (sessionID));
    }

    @Override
    public final void toAdmin (final Message message, final SessionID sessionID)
    {
        // stamp the logon message with the protocol and client API versions
        if (message instanceof Logon)
        {
            // Non-Logon admin messages are left untouched.
            final String customVer = Version.getVersion ();
            message.getHeader().setField (new CstmApplVerID (customVer));
            // The header gets both the custom version and a fixed ApplVerID, while VersionNo goes
            // into the message body.
            message.getHeader().setField (new ApplVerID ("101"));
            message.setField (new VersionNo(imix.drarovio.version.Version.getVERSION()));
        }
    }

    @Override
    public final void toApp (final Message message, final SessionID sessionID)
        throws DoNotSend
    {
        listener.toApp (message, ImixSession.lookupIMIXSession (sessionID));
    }
}
