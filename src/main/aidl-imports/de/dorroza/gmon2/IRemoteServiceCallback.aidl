package de.dorroza.gmon2;

/**
 * Declaration only, for aidl's imports: the Java of this interface is the hand-written
 * IRemoteServiceCallback.java.
 */
oneway interface IRemoteServiceCallback {
    void valueChanged(int value);
}
