// Stand-in for the wprot library: TCP link; (host, port, ...) connects to a server, (port, ...) listens.
package ru.pp.w5277c.wprot.links;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import ru.pp.w5277c.wprot.LogHandler;

public class TCPWLink extends NetWLink {
	private final String host;
	private final int port;
	private Socket socket;
	private ServerSocket server;

	public TCPWLink(String l_host, int l_port, int l_timeout, LogHandler l_log) {
		host = l_host;
		port = l_port;
		timeout = l_timeout;
		log = l_log;
	}

	public TCPWLink(int l_port, int l_timeout, LogHandler l_log) {
		this(null, l_port, l_timeout, l_log);
	}

	@Override
	public void open() throws IOException {
		close();
		if(null == host) {
			server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(port));
		}
		else {
			Socket s = new Socket();
			s.connect(new InetSocketAddress(host, port), timeout);
			set_socket(s);
		}
	}

	@Override
	public NetWLink accept() throws IOException {
		Socket s = server.accept();
		s.setSoTimeout(timeout);
		TCPWLink result = new TCPWLink(null, port, timeout, log);
		result.set_socket(s);
		return result;
	}

	private synchronized void set_socket(Socket l_socket) throws IOException {
		socket = l_socket;
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		out = socket.getOutputStream();
	}

	@Override
	public String get_remote() {
		return "/" + socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
	}

	@Override
	public void close() {
		try {
			if(null != socket) socket.close();
			if(null != server) server.close();
		} catch(Exception ex) {
		}
	}
}
