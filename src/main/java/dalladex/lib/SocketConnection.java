/*
 * Plain TCP form of Connection. Host and port are set first; open() connects and wraps the socket
 * streams in 1 KiB buffers. writeLine and readLine exchange CRLF-terminated text lines over those
 * streams. close() tears everything down and nulls the fields, so isOpen reports false and the
 * object can be opened again. clone() copies only the endpoint, giving an unopened connection to
 * the same host and port.
 */
package dalladex.lib;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

final class SocketConnection implements Connection
{
    private int port;
    private InputStream inputStream;
    private OutputStream outputStream;
    private String host;
    /**
     * No constructor sets this to true.
     */
    private final boolean ssl;
    private Socket socket;

    SocketConnection() {
        this.ssl = false;
    }

    @Override
    public final Connection clone() {
        SocketConnection conn = new SocketConnection();
        conn.host = this.host;
        conn.port = this.port;
        return conn;
    }

    @Override
    public final void setHost(String host) { this.host = host; }

    @Override
    public final void setPort(int port) {
        this.port = port;
    }

    @Override
    public final String getHost() {
        return this.host;
    }

    @Override
    public final int getPort() {
        return this.port;
    }

    @Override
    public final void setSoTimeout(int timeout) throws SocketException {
        // Requires open() first; before that, socket is null and this throws NullPointerException.
        this.socket.setSoTimeout(timeout);
    }

    @Override
    public final void open() throws IOException {
        // InetSocketAddress rejects a port outside 0–65535 with IllegalArgumentException before
        // any socket is made.
        InetSocketAddress socketAddress = new InetSocketAddress(getHost(), getPort());
        this.socket = new Socket();
        // The timeout argument of Socket.connect is in milliseconds: 10 s.
        this.socket.connect(socketAddress, 10000);

        int bufferSize = 1024;
        this.inputStream = new BufferedInputStream(this.socket.getInputStream(), bufferSize);
        this.outputStream = new BufferedOutputStream(this.socket.getOutputStream(), bufferSize);
    }

    @Override
    public final boolean isOpen() {
        // Both checks are needed: isConnected stays true after a socket is closed, so isClosed
        // catches the closed case.
        return this.inputStream != null && this.outputStream != null && this.socket != null && this.socket.isConnected() && !this.socket.isClosed();
    }

    @Override
    public final void close() {
        // Each close has its own try, so a failure on one stream still lets the others and the
        // socket close.
        try {
            if (this.inputStream != null) {
                this.inputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (this.outputStream != null) {
                this.outputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (this.socket != null) {
                this.socket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Nulling the fields makes isOpen false and lets open() build a fresh socket.
        this.inputStream = null;
        this.outputStream = null;
        this.socket = null;
    }

    @Override
    public final InputStream getInputStream() {
        return this.inputStream;
    }

    @Override
    public final OutputStream getOutputStream() {
        return this.outputStream;
    }

    @Override
    public final void writeLine(String message, String encoding) throws IOException {
        OutputStream output = getOutputStream();
        // An unknown encoding throws UnsupportedEncodingException, an IOException, before anything
        // is sent. The flush pushes the buffered line out at once.
        output.write(message.getBytes(encoding));
        output.write('\r');
        output.write('\n');
        output.flush();
    }

    /**
     * Decodes one byte per char, so only single-byte text is read correctly. '\r' is dropped
     * anywhere in the line, so "OK\r\n" gives "OK". At end of stream it returns what was read so
     * far, which means an empty line and a closed stream both give "".
     */
    @Override
    public final String readLine() throws IOException {
        StringBuffer buffer = new StringBuffer();
        int b;
        char c;
        InputStream input = getInputStream();

        while ((b = input.read()) != -1) {
            c = (char) b;

            if (c == '\r') {
                continue;
            }

            if (c == '\n') {
                break;
            }

            buffer.append(c);
        }

        return buffer.toString();
    }

    @Override
    public final InetAddress getLocalAddress() {
        // Null whenever isOpen is false.
        return isOpen() ? this.socket.getLocalAddress() : null;
    }
}
