package de.dorroza.gmon2;

import de.dorroza.gmon2.IRemoteServiceCallback;

/**
 * Main interface of the remote service: clients register a callback that the service calls
 * every second.
 */
interface IRemoteService {
    void registerCallback(IRemoteServiceCallback cb);
    void unregisterCallback(IRemoteServiceCallback cb);
}
