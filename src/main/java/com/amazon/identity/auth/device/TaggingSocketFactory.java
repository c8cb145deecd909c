/*
 * This factory can stand in wherever an SSLSocketFactory is expected. The wrapped factory given at
 * construction does all socket creation and TLS work, and this class keeps no other state. If the
 * delegate throws, the exception propagates and tagging is skipped, so tag only ever receives
 * sockets that were actually created.
 */
package com.amazon.identity.auth.device;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

/**
 * Delegates socket creation to another factory and hands every created socket to {@link SocketTagger}.
 */
public class TaggingSocketFactory extends SSLSocketFactory {
	/**
	 * This reference is fixed at construction and is used for every socket and cipher-suite
	 * request.
	 */
	private final SSLSocketFactory delegate;
	private static final String TAG = TaggingSocketFactory.class.getName();
	
	public TaggingSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * This overload layers TLS over an existing socket s, and autoClose is passed through
     * unchanged so that closing still follows the delegate's behaviour.
     */
    public Socket createSocket(Socket s, String host, int port, boolean autoClose)
            throws IOException {
        Socket socket = delegate.createSocket(s, host, port, autoClose);
        // Tagging happens before the socket is returned, so the caller never holds an untagged
        // socket from this factory.
        SocketTagger.tag(socket);
        return socket;
    }

    /**
     * Both cipher-suite lists come straight from the delegate and are not altered by tagging.
     */
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    public Socket createSocket(String host, int port) throws IOException,
            UnknownHostException {
        Socket socket = delegate.createSocket(host, port);
        SocketTagger.tag(socket);
        return socket;
    }

    public Socket createSocket(InetAddress host, int port) throws IOException {
        Socket socket = delegate.createSocket(host, port);
        SocketTagger.tag(socket);
        return socket;
    }

    public Socket createSocket(String host, int port, InetAddress localHost,
            int localPort) throws IOException, UnknownHostException {
        Socket socket = delegate.createSocket(host, port, localHost, localPort);
        SocketTagger.tag(socket);
        return socket;
    }

    public Socket createSocket(InetAddress address, int port,
            InetAddress localAddress, int localPort) throws IOException {
        Socket socket = delegate.createSocket(address, port, localAddress, localPort);
        SocketTagger.tag(socket);
        return socket;
    }
}
