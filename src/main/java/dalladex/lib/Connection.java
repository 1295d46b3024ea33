package dalladex.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * A line-oriented connection to a host and port, opened and closed by its user.
 */
interface Connection
{
    Connection clone();

    void setHost(String host);

    String getHost();

    void setPort(int port);

    int getPort();

    void setSoTimeout(int timeout) throws SocketException;

    void open() throws IOException;

    boolean isOpen();

    void close();

    InputStream getInputStream();

    OutputStream getOutputStream();

    void writeLine(String message, String encoding) throws IOException;

    String readLine() throws IOException;

    InetAddress getLocalAddress();
}
