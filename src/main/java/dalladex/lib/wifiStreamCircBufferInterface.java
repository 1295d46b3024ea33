package dalladex.lib;

import java.io.InputStream;

/**
 * A circular buffer filled with the camera's stream as it is read from the socket.
 */
interface wifiStreamCircBufferInterface
{
    int addFromSocket(InputStream in, int length);
}
