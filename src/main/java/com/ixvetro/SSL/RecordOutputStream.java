/*
 * Sends bytes written to an SSL socket as application data, one ApplicationData message per
 * non-empty write call, with no buffering. Each write copies the bytes into its own array and
 * passes them to the socket's Record. Send errors close the socket, with alerts chosen and mapped
 * to exceptions the same way as in RecordInputStream.
 */
package com.ixvetro.SSL;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

public class RecordOutputStream extends OutputStream {
    private boolean closed = false;
    private boolean peerClosed = false;
    protected SSLSocket socket;

    public RecordOutputStream(SSLSocket socket) {
	this.socket = socket;
    }

    public void close() throws IOException {
	// Delegates to the socket; closed itself only changes through disable or socketClose.
	socket.close();
    }

    public boolean isClosed() {
        return closed;
    }

    // IMPORTANT: only send Application data from this method
    private void sendData(byte[] data) throws IOException {
	try {
	    // only send packets when data length > 0!!!
	    if (data.length > 0) {
		socket.getRecord().send(new ApplicationData(data));
	    }
	} catch (AlertException e) {
	    // closing the connection... will want to send the alerts
	    if (socket.getRecord().getProtocolVersionOut().equals(ProtocolVersion.TLS1)) {
		if (e.getAlertSSL_TLS() != null) { 
		    socket.getRecord().send(e.getAlertSSL_TLS());
		} else if (e.getAlertTLS1() != null) {
		    socket.getRecord().send(e.getAlertTLS1());
		}
	    } else {
		if (e.getAlertSSL_TLS() != null) { 
		    socket.getRecord().send(e.getAlertSSL_TLS());
		} else if (e.getAlertSSL3() != null) {
		    socket.getRecord().send(e.getAlertSSL3());
		}
	    }

	    socket.internalClose();
	    
	    socket.getRecord().setStatus(Record.ABORTED);
	    if (e.getExceptionType() == 0) {
		throw new SSLException(e.toString());
	    } else if (e.getExceptionType() == 1) {
		throw new BadMACException(e.toString());
	    } else {
		throw new RuntimeException(e.toString());	    
	    }
	} catch (InterruptedIOException e) { 
            throw e;
	} catch (IOException e) {
	    socket.internalClose();

	    socket.getRecord().setStatus(Record.ABORTED);
	    throw e;
	}
    }

    public void write(byte[] source) throws IOException {
	checkClosed();

	// The record gets its own copy, independent of later changes to the caller's array.
	byte[] dest = new byte[source.length];
	System.arraycopy(source, 0, dest, 0, source.length);

	sendData(dest);
    }

    public void write(byte[] source, int off, int len) throws IOException {
	checkClosed();

	if (off < 0) {
	    throw(new IndexOutOfBoundsException("Offset parameter cannnot be negative: " + off));
	}
	if (len < 0) {
	    throw(new IndexOutOfBoundsException("Length parameter cannnot be negative: " + len));
	}
	if ((off + len) > source.length) {
	    throw(new IndexOutOfBoundsException("Length + Offset is larger than the length of the source array"));
	}

	byte[] dest = new byte[len];
	System.arraycopy(source, off, dest, 0, len);

	sendData(dest);
    }

    /**
     * Only the low eight bits are sent, e.g. 0x141 goes out as 0x41, in a message of its own.
     */
    public void write(int source)
        throws IOException
    {
	checkClosed();

	byte[] dest = new byte[1];
	dest[0] = (byte) source;

	sendData(dest);
    }

    /**
     * The message tells apart a stream shut by disable, which sets peerClosed, from one shut by
     * socketClose.
     */
    private void checkClosed() throws IOException {
	if (closed) {
	    if (peerClosed) {
		throw new IOException("Stream closed by peer");
	    } else {
		throw new IOException("Stream closed");
	    }
	}

    }

    void disable() {
	closed = true;
	peerClosed = true;
    }

    void socketClose() throws IOException {
	closed = true;
	peerClosed = false;
    }
}
