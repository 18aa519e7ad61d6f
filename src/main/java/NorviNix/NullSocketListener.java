/*
 * Implements SocketListener with open and close callbacks that ignore their arguments and do
 * nothing.
 */
package NorviNix;

import java.net.Socket;
import java.net.SocketException;

public class NullSocketListener implements SocketListener {
    static int count;
    
    @Override
    public void onOpen(final Socket socket, final int n) throws SocketException {
    }
    
    @Override
    public void onClose(final Socket socket, final int n) throws SocketException {
    }
}
