/*
 * Wraps the socket factory of a default-initialised TLS SSLContext and routes every createSocket
 * overload through configure. configure restricts each new socket's enabled protocols to the
 * supported ones whose names start with "TLS". Cipher suite lists are forwarded unchanged. Callers
 * use it like any SSLSocketFactory, and each socket is adjusted before it is returned.
 */
package com.brareza.pishgammobile.customclasses;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

class TLSSocketFactory extends SSLSocketFactory
{

	private SSLSocketFactory socketFactory;

	public TLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException
	{
		SSLContext context = SSLContext.getInstance("TLS");
		// Null key managers, trust managers and random source make the context use the platform
		// defaults.
		context.init(null, null, null);
		socketFactory = context.getSocketFactory();
	}

	@Override
	public String[] getDefaultCipherSuites()
	{
		return socketFactory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites()
	{
		return socketFactory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port,boolean autoClose) throws IOException
	{
		// The wrapped factory returns a plain Socket, so each overload casts to SSLSocket before
		// configuring. This overload layers TLS over an already existing socket.
		return this.configure((SSLSocket) this.socketFactory.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException
	{
		return this.configure((SSLSocket) this.socketFactory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException
	{
		return this.configure((SSLSocket) this.socketFactory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
	{
		return this.configure((SSLSocket) this.socketFactory.createSocket(host, port,localHost,localPort));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
			throws IOException
	{
		return this.configure((SSLSocket) this.socketFactory.createSocket(address, port,localAddress,localPort));
	}

	// enables every TLS protocol the socket supports, keeps the default cipher suites and logs them
	private SSLSocket configure(SSLSocket socket)
	{
		socket.setEnabledProtocols(tlsProtocols(socket.getSupportedProtocols()));

		// Logs the list read back from the socket rather than the requested one.
		for (String protocol : socket.getEnabledProtocols()) 
		{
			GC.monitorLog("Enable Protocol: " + protocol);
		}
				
		for (String cipher : socket.getEnabledCipherSuites()) 
		{
			GC.monitorLog("Enable CipherSuite: " + cipher);
		}
		
		return socket;
	}

	/**
	 * Filters by name prefix. For example, {"SSLv3", "TLSv1", "TLSv1.2"} gives {"TLSv1",
	 * "TLSv1.2"}. If nothing matches, the array is empty.
	 */
	private static String[] tlsProtocols(String[] supported)
	{
		java.util.List<String> protocols = new java.util.ArrayList<String>();
		for (String protocol : supported)
		{
			if (protocol.startsWith("TLS"))
			{
				protocols.add(protocol);
			}
		}
		return protocols.toArray(new String[protocols.size()]);
	}
}
