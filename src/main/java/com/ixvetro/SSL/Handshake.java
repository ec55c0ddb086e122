/*
 * Runs the hello phase of an SSL/TLS handshake on either side, then hands off to a finishing
 * object that completes the exchange. The client builds and sends a hello, reads the server's
 * reply and decides whether the session is resumed. The server reads a hello or is handed one,
 * checks its version, looks the session up in the server cache, and picks a cipher suite before
 * replying. The Record is shared state: the version, session ID, pending cipher spec and both
 * randoms are written into it as the hellos are processed. When SSL v2 is negotiated, the socket
 * is told to swap and the remaining steps are skipped. Most failures erase both the record's and
 * this object's secret state before rethrowing.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InterruptedIOException;

/*package*/ class Handshake {
  /**
   * Reset to false at each start; set true on success, including after an SSL v2 swap.
   */
  private boolean handshakePerformed;
  /**
   * Cleared only on success, so it stays true when an exception escapes startHandshake.
   */
  private boolean handshakeInProgress;
  /**
   * Set by startRenegotiation when the input stream is not empty. It makes clientInit and
   * serverInit drain recordIS, makes the client send a V3 hello, and skips any attempt to read a
   * V2 server hello.
   */
  private boolean renegotiationAndEmptyIS;
  /**
   * True only while startRenegotiation runs the handshake; sendClientHello then skips the
   * session-cache lookup and leaves sessionParams null.
   */
  private boolean renegotiation = false;
  /**
   * Set when the client's stored session matches the server hello, or when the server finds a
   * usable cached session; passed on to the finishing object.
   */
  private boolean resumed;
  private HandshakeParams handshakeParams;
  private Record record;
  private SSLCrypto sslCrypto;
  /**
   * Non-null only during startRenegotiation; it is the stream that emptyIS drains.
   */
  private RecordInputStream recordIS;
  /**
   * Either built and sent (client) or received or injected (server); both hellos go to the
   * finishing object and are erased by erase().
   */
  private ClientHello clientHello;
  private ServerHello serverHello;
  private SessionID sessionID;
  /**
   * The finishing phase, chosen by outgoing version; its certificate request also decides whether
   * a client-auth failure gets special reporting.
   */
  private HandshakeV3 endHandshake;
  /**
   * Set only by the name-and-port constructor, and passed to the finishing object on the client
   * side.
   */
  private String serverName;
  private int port;
  /**
   * Set when the socket has taken over the connection as SSL v2; startHandshake then returns
   * without running the finishing phase.
   */
  private boolean swappedToSSL2 = false;
  /**
   * Client only: the session to try to resume, taken from SSLParams or the session cache; null
   * during renegotiation.
   */
  private SessionParams sessionParams;
  private SSLSocket socket;

  public Handshake(Record aRecord, SSLParams theSSLParams, String name,
      int aPort, boolean isClient, SSLCrypto crypto, SSLSocket sock)
      throws IOException {
    // Delegates the common setup, then keeps the server name and port that the client later passes
    // to the finishing object.
    this(aRecord, theSSLParams, isClient, crypto, sock);
    handshakeParams.setServerName(name);
    serverName = name;
    port = aPort;
    socket = sock;
  }

  public Handshake(Record aRecord, SSLParams theSSLParams, boolean isClient,
      SSLCrypto crypto, SSLSocket sock) throws IOException {
    super();
    record = aRecord;
    sslCrypto = crypto;
    // Instantiate handshake params for this
    handshakeParams = new HandshakeParams(theSSLParams, isClient, sslCrypto);
    socket = sock;
  }

  /**
   * Returns parameters passed in to handshake object at
   * initialization time...
   * 
   * @return HandshakeParams
   */
  public HandshakeParams getHandshakeParams() {
    return handshakeParams;
  }

  /**
   * performs entire handshake from running the negotiation portion to
   * negotiating the values in the finished messages. On failure the
   * appropriate alert is sent and the handshake state is erased.
   */
  public void startHandshake() throws IOException {
    // The flags are reset first, so a second handshake on the same object starts with resumed
    // false.
    try {
      handshakePerformed = false;
      handshakeInProgress = true;
      resumed = false;

      if (handshakeParams.isClient()) {
        clientInit();
      } else {
        serverInit();
      }
      // After a swap the socket owns the connection, so the V3/TLS finishing phase must not run.
      if (swappedToSSL2) {
        handshakePerformed = true;
        handshakeInProgress = false;
        return;
      }

      // Only an outgoing version of TLS1 selects HandshakeV31; any other version, such as SSL3,
      // uses HandshakeV3.
      if (record.getProtocolVersionOut().equals(ProtocolVersion.TLS1)) {
        endHandshake = new HandshakeV31(record, handshakeParams, clientHello,
            serverHello, resumed, sslCrypto);
      } else {
        endHandshake = new HandshakeV3(record, handshakeParams, clientHello,
            serverHello, resumed, sslCrypto);
      }

      // Only the client side passes its server name and port on; the server never has them set.
      if (handshakeParams.isClient()) {
        endHandshake.setServerNameAndPort(serverName, port);
      }

      endHandshake.finishHandshake();

      handshakeInProgress = false;
      handshakePerformed = true;
    } catch (AlertException e) {
      // Find out which Alert protocol the error came from and send it...
      if (record.getProtocolVersionOut().equals(ProtocolVersion.TLS1)) {
        // For TLS1 the SSL_TLS alert is preferred, then the TLS1 one; otherwise SSL_TLS, then
        // SSL3. If neither matching alert is present, nothing is sent, but state is still erased
        // and an exception thrown. Exception type 0 becomes SSLException, 1 becomes
        // BadMACException, and any other value a RuntimeException.
        if (e.getAlertSSL_TLS() != null)
          record.send(e.getAlertSSL_TLS());
        else if (e.getAlertTLS1() != null)
          record.send(e.getAlertTLS1());
      } else if (e.getAlertSSL_TLS() != null)
        record.send(e.getAlertSSL_TLS());
      else if (e.getAlertSSL3() != null)
        record.send(e.getAlertSSL3());

      // Get rid of nonce values, etc...
      record.erase();
      erase();

      // Translate the alert into an exception according to its type
      // ... and throw it so user knows exactly
      // what went wrong.
      if (e.getExceptionType() == 0)
        throw new SSLException(e.toString());
      else if (e.getExceptionType() == 1)
        throw new BadMACException(e.toString());
      else
        throw new RuntimeException(e.toString());
    } catch (SSLException e) {
      // A client whose server sent a certificate request, and which then fails with one of these
      // certificate alerts, gets a ClientAuthenticationException carrying the CA names from that
      // request. On this path record and handshake state are not erased.
      if (handshakeParams.isClient() && e.getError() != null && endHandshake != null && 
          endHandshake.getCertificateRequest() != null &&
          (e.getError().getValue() == Alert.Error.NO_CERTIFICATE.getValue() ||
           e.getError().getValue() == Alert.Error.BAD_CERTIFICATE.getValue() ||
           e.getError().getValue() == Alert.Error.UNSUPPORTED_CERTIFICATE.getValue() ||
           e.getError().getValue() == Alert.Error.CERTIFICATE_REVOKED.getValue() ||
           e.getError().getValue() == Alert.Error.CERTIFICATE_EXPIRED.getValue() ||
           e.getError().getValue() == Alert.Error.CERTIFICATE_UNKNOWN.getValue() ||
           e.getError().getValue() == Alert.Error.UNKNOWN_CA.getValue())
         ) {
        ClientAuthenticationException cae = new ClientAuthenticationException(e.toString());
        cae.setRootCAsNames(endHandshake.getCertificateRequest().cas());
        throw cae;
      } else {
        // Get rid of nonce values, etc...
        record.erase();
        erase();
        throw e;
      }
    } catch (InterruptedIOException e) {
      // Caught before the general IOException handler, so a timeout rethrows without erasing
      // record or handshake state.
      throw e;
    } catch (IOException e) {
      // Get rid of nonce values, etc...
      record.erase();
      erase();
      throw e;
    }
  }

  /*
   * Restarts the handshake for a renegotiation. If the record input stream
   * is not empty, it is emptied before the peer's hello is read.
   */
  public void startRenegotiation(boolean recordInputStreamEmpty,
      RecordInputStream theRecordIS) throws IOException {
    // The stream is kept in a field because clientInit and serverInit need it to drain pending
    // data at their single permitted point.
    recordIS = theRecordIS;

    // On the server side, ask the client to renegotiate.
    if (!recordInputStreamEmpty && !handshakeParams.isClient()) {
      // The HelloRequest goes out before startHandshake, so the server's serverInit then waits for
      // the client's new hello.
      sendHelloRequest();
    }

    if (!recordInputStreamEmpty) {
      renegotiationAndEmptyIS = true;
    }

    // Marks the handshake as a renegotiation so sendClientHello sends a hello without a cached
    // session; the flags are cleared once the handshake returns.
    renegotiation = true;
    startHandshake();
    renegotiation = false;
    renegotiationAndEmptyIS = false;
    recordIS = null;
  }

  /*
   * Lets an already received ClientHello be handed to this Handshake, so
   * that the server does not wait for it again.
   */
  public void setClientHello(Message aMessage) throws IOException {
    // Expects a HandshakeMessage whose body is a ClientHello; any other message fails the cast.
    // Because clientHello is now non-null, serverInit skips receiveClientHello, and the message
    // bytes are added to handshakeParams as if they had been received there.
    clientHello = (ClientHello)((HandshakeMessage)aMessage).getBody();
    handshakeParams.addMessage(Utils.toBytes(aMessage));
  }

  // CLIENT BEHAVIOR

  private void clientInit() throws IOException {
    // The hello must be sent before the stream is drained and before the reply is read, since
    // sendClientHello also records the client random.
    sendClientHello();

    /*
     * This is the only point along the line that it is feasible to empty the
     * record input stream. Previous to this the handshake object should not
     * have been initialized. After this it is too late to empty the input
     * stream.
     */
    if (renegotiationAndEmptyIS) {
      record.emptyIS(recordIS);
    }

    receiveServerHello();

    // A V2 reply is handled by the socket only when SSL v2 is both allowed and supported.
    // sessionParams is passed along so a cached SSL2 session can be resumed there.
    if (serverHello instanceof ServerHelloV2
        && handshakeParams.getSSLParams().getAllowSSL2() && socket.supportsSSL2()) {
      socket.clientSwap((ClientHelloV2) clientHello, (ServerHelloV2) serverHello, sessionParams);
      swappedToSSL2 = true;
      return;
    }

    // A V2 reply that cannot be swapped is fatal; the message tells whether SSL v2 was allowed but
    // unsupported or not allowed.
    if (serverHello instanceof ServerHelloV2) {
      if (handshakeParams.getSSLParams().getAllowSSL2()) {
        throw new SSLException("SSL v2 not supported");
      } else {
        throw new SSLException("SSL v2 not allowed");
      }
    }

    /*
     * Check whether this is a resumed session...
     */
    if (record.getSessionState().getSessionID() == null
        || record.getSessionState().getSessionID().isEmpty()
        || !record.getSessionState().getSessionID().equals(
            serverHello.getSessionID())
        || !serverHello.getVersion().equals(record.getProtocolVersionOut())
        || serverHello.getCipherSuite() != record.getSessionState()
            .getPendingCS().getCipherSuite()) {
      // Resumption needs a non-empty stored ID equal to the server's, the same version, and the
      // same cipher suite as the pending spec. Failing any of these, the server's values are
      // adopted as a new session.
      verifyServerHello();
    } else {
      resumed = true;
      if (record.getSessionState().getDebug()) {
        record.getSessionState().debugln(
            "Resuming session "
                + record.getSessionState().getSessionID());
        record.getSessionState().debugln(
            "Using session params "
                + record.getSessionState().getSessionParams(
                    record.getProtocolVersionOut()));
      }
    }
  }

  // SERVER BEHAVIOR

  private void serverInit() throws IOException {
    handshakeInProgress = true;
    resumed = false;

    /*
     * This is the only point along the line that it is feasible to empty the
     * record input stream. Previous to this the handshake object should not
     * have been initialized. After this it is too late to empty the input
     * stream.
     */
    if (renegotiationAndEmptyIS) {
      record.emptyIS(recordIS);
    }

    // Skipped when setClientHello already supplied the hello.
    if (clientHello == null) {
      receiveClientHello();
    }
    
    // A V2 hello is swapped to SSL v2 when it asks for SSL2, or asks for TLS1 while neither SSL3
    // nor TLS1 is allowed, or asks for SSL3 while SSL3 is not allowed. For example, a V2 hello
    // offering TLS1 with only SSL3 allowed continues here on the V3 path.
    if (clientHello instanceof ClientHelloV2 && handshakeParams.getSSLParams().getAllowSSL2() &&
        socket.supportsSSL2()) {
      if (clientHello.getVersion().equals(ProtocolVersion.SSL2)) {
        socket.serverSwap((ClientHelloV2) clientHello);
        swappedToSSL2 = true;
        return;
      } else if (clientHello.getVersion().equals(ProtocolVersion.TLS1) && 
        !(handshakeParams.getSSLParams().getAllowSSL3() || handshakeParams.getSSLParams().getAllowTLS1())) {
        socket.serverSwap((ClientHelloV2) clientHello);
        swappedToSSL2 = true;
        return;
      } else if (clientHello.getVersion().equals(ProtocolVersion.SSL3) && !handshakeParams.getSSLParams().getAllowSSL3()) {
        socket.serverSwap((ClientHelloV2) clientHello);
        swappedToSSL2 = true;
        return;
      }
    }
    
    // Must run before the cache check, because it copies the client's session ID into the session
    // state that checkServerSessionIDCached looks up.
    verifyClientHello();
    checkServerSessionIDCached();

    // If we allow resumable sessions, then we attempt to
    // create a new session id. Otherwise, we
    // set the session id to the empty value.
    // This suppresses the server from saving
    // the session.
    if (handshakeParams.getSSLParams().getResumableSessions()
        && !resumed) {
      // A new random ID lets the session be cached later; the empty ID set otherwise keeps the
      // server from saving it. A resumed session keeps its existing ID.
      sessionID = new SessionID(handshakeParams.getRNG());
      record.getSessionState().setSessionID(sessionID);
    } else {
      if (!resumed) {
        record.getSessionState().setSessionID(new SessionID());
      }
    }

    // A resumed session already has its pending cipher spec from the cached SessionParams, so a
    // suite is chosen only for new sessions.
    if (!resumed) {
      chooseCipherSuite();
    } else {
      if (record.getSessionState().getDebug()) {
        record.getSessionState().debugln(
            "Resuming session "
                + record.getSessionState().getSessionID());
      }
    }

    // The server hello reads the outgoing version, pending suite and session ID set above, so it
    // must come last.
    sendServerHello();
  }

  /*
   * This is only called by the server.
   */
  private void sendHelloRequest() throws IOException {
    // Sent on its own, outside any handshake state, to ask the client to start a new hello.
    HelloRequest hr = new HelloRequest();
    record.send(new HandshakeMessage(hr));
    if (record.getSessionState().getDebug()) {
      record.getSessionState().debugln("Hello Request sent");
    }
  }

  // This message is sent by the client in response to
  // the hello request, or upon negotiating a session
  private void sendClientHello() throws IOException {
    SSLParams params = handshakeParams.getSSLParams();
    
    // Session lookup happens only on a first handshake: explicit SessionParams win; otherwise,
    // with resumable sessions on, the cache is searched by server name and port.
    if (!renegotiation) {
      sessionParams = params.getSessionParams();
      if (params.getResumableSessions() && sessionParams == null) {
        ClientSessionCache cache = params.getClientSessionCache();
        
        // Falls back to the global cache and creates and installs a HashtableSessionCache if none
        // exists, so later connections share it.
        if (cache == null) {
          cache = SSLParams.getGlobalClientSessionCache();
          if (cache == null) {
            cache = new HashtableSessionCache();
            SSLParams.setGlobalClientSessionCache(cache);
          }
        }
        
        if (record.getSessionState().getDebug()) {
          record.getSessionState().debugln("Checking for a session on: Server: " + socket.getServerName() + " Port: " + socket.getPort());
        }

        sessionParams = cache.getSession(socket.getServerName(), socket.getPort());
      }
    } else {
      sessionParams = null;
    }

    // When a V2 hello is possible, a V3 hello is still sent during a drained renegotiation or when
    // the cached session is not SSL2. For example, with SSL2 allowed and no cached session, a V2
    // hello is built; with a cached SSL3 session, a V3 hello is sent.
    if ((params.getAllowSSL2() && socket.supportsSSL2()) || params.getUseV2Hello()) {
      if (renegotiationAndEmptyIS || !(sessionParams == null || sessionParams.getProtocolVersion().equals(ProtocolVersion.SSL2))) {
        // Applying the cached params first puts their session ID into the session state, from
        // which the V3 hello takes its ID.
        if (sessionParams != null) record.setSessionParams(sessionParams);
        clientHello = new ClientHelloV3(record.getProtocolVersionOut(),
            handshakeParams.getSSLParams().getClientCipherSuites(),
            handshakeParams.getRNG(), record.getSessionState()
                .getSessionID(), record.getSessionState());
        // The client random is stored in the connection state so later key derivation can use it.
        record.getConnectionState().setOwnRandom(
            clientHello.getRandom());
        record.send(new HandshakeMessage(clientHello),
            handshakeParams);
        handshakeParams.setLatestClientVersion(record
            .getProtocolVersionOut());
        if (record.getSessionState().getDebug())
          record.getSessionState().debugln(
              "V3 client hello sent: "
                  + clientHello.toString());

      } else {
        // The V2 hello carries its own version, so that version, not the record's outgoing one,
        // becomes the latest client version.
        buildClientHelloV2();
        if (record.getSessionState().getDebug())
          record.getSessionState().debugln(
              "Sending V2 client hello: "
                  + clientHello.toString());
        record.sendClientHelloV2((ClientHelloV2) clientHello,
            handshakeParams);
        record.getConnectionState().setOwnRandom(
            clientHello.getRandom());

        // We have to set this here, as the server will always
        // respond to the latest client version.
        handshakeParams.setLatestClientVersion(clientHello
            .getVersion());
        return;
      }

    } else {
      // V3-only path: the same steps as the V3 branch above, without the V2 conditions.
      if (sessionParams != null) record.setSessionParams(sessionParams);
      clientHello = new ClientHelloV3(record.getProtocolVersionOut(),
          handshakeParams.getSSLParams().getClientCipherSuites(),
          handshakeParams.getRNG(), record.getSessionState()
              .getSessionID(), record.getSessionState());
      record.getConnectionState().setOwnRandom(clientHello.getRandom());
      record.send(new HandshakeMessage(clientHello),
          handshakeParams);
      handshakeParams.setLatestClientVersion(record.getProtocolVersionOut());
      if (record.getSessionState().getDebug()) {
        record.getSessionState().debugln(
            "V3 client hello sent: " + clientHello.toString());
      }
    }
  }

  // This message is sent by the server during the nego-
  // tiation phase
  private void sendServerHello() throws IOException {
    // The server hello echoes the outgoing version, the pending suite and the session ID chosen in
    // serverInit.
    serverHello = new ServerHello(handshakeParams.getRNG());
    serverHello.setParams(record.getProtocolVersionOut(), record.getSessionState()
        .getPendingCS().getCipherSuite(), record.getSessionState()
        .getSessionID());
    record.getConnectionState().setOwnRandom(serverHello.getRandom());
    record.send(new HandshakeMessage(serverHello), handshakeParams);
    if (record.getSessionState().getDebug()) {
      record.getSessionState().debugln(
          "Server hello sent: " + serverHello.toString());
    }
  }

  // This message is received only by the server.
  //
  // Receives a V3 or V2 Client Hello Message, depending on
  // the type of the incoming record, and sets clientHello.
  private void receiveClientHello() throws IOException {
    // The type of the incoming record decides which hello format is parsed.
    if (record.isHandshakeType()) {
      receiveClientHelloV3();
    } else {
      receiveClientHelloV2();
    }

  }

  /*
   * Many properties of the ClientHelloV2 message are protocol-specific, so
   * it is received as a ClientHelloV2 rather than as a generic ClientHello.
   */
  private void receiveClientHelloV2() throws IOException {
    Message msg = record.receiveV2(handshakeParams);
    // Any V2 message type other than 1 is rejected with a fatal unexpected_message alert under the
    // SSL_TLS key.
    if (msg.getType() != 1) {
      throw new AlertException("Unexpected message", "SSL_TLS",
          new Alert(Alert.Level.FATAL, Alert.Error.UNEXPECTED_MESSAGE));
    }

    clientHello = (ClientHello) msg;
  }

  private void receiveClientHelloV3() throws IOException {
    // The record must be a handshake message whose body is CLIENT_HELLO; anything else is a fatal
    // unexpected_message.
    Message msg = record.receive(handshakeParams);
    if (msg.getType() != Message.HANDSHAKE
        || ((HandshakeMessage)msg).getBody().getHandshakeType() != HandshakeBody.CLIENT_HELLO) {
      throw new AlertException("Unexpected message", "SSL_TLS",
          new Alert(Alert.Level.FATAL, Alert.Error.UNEXPECTED_MESSAGE));
    }

    clientHello = (ClientHello) ((HandshakeMessage)msg).getBody();
  }
  
  // This message is received only by the client
  private void receiveServerHello() throws IOException {
    SSLParams params = handshakeParams.getSSLParams();
    
    // A V2 server hello is tried only when V2 is possible, no drained renegotiation is running,
    // and the record reports a V2 hello with no NO_CIPHER error. If reading it throws, the client
    // falls back to reading a V3 hello.
    if ((params.getAllowSSL2() && socket.supportsSSL2()) || params.getUseV2Hello()) {
      if (!renegotiationAndEmptyIS) {
        if (!record.isNoCipherErrorV2() && record.isServerHelloV2()) {
          try {
            if (record.getSessionState().getDebug()) {
              record.getSessionState().debugln(
                  "Attempting to receive a V2 Server Hello");
            }

            receiveServerHelloV2();

            if (record.getSessionState().getDebug()) {
              record.getSessionState().debugln(
                  "Received message: " + serverHello);
            }
          } catch (IOException e) {
            if (record.getSessionState().getDebug()) {
              record.getSessionState().debugln(
                  "Failed to receive a V2 Server Hello, "
                      + "Attempting to receive a V3 ServerHello");
            }
            receiveServerHelloV3();
          }
        } else if (record.isNoCipherErrorV2()) {
          // A V2 NO_CIPHER error means no cipher kinds are shared, so the handshake fails without
          // trying V3.
          throw new IOException(
              "Received an SSLv2 NO_CIPHER error message "
                  + "indicating that the server did not have any "
                  + "cipher kinds in common with this client.");
        } else {
          receiveServerHelloV3();
        }
      } else {
        receiveServerHelloV3();
      }
    } else {
      receiveServerHelloV3();
    }
  }

  private void receiveServerHelloV2() throws IOException {
    serverHello = record.readServerHelloV2();
  }

  private void receiveServerHelloV3() throws IOException {
    // The peer random is stored before the version check, so it is set even when the version is
    // then rejected.
    Message msg = record.receive(handshakeParams);
    if (msg.getType() != Message.HANDSHAKE
        || ((HandshakeMessage)msg).getBody().getHandshakeType() != HandshakeBody.SERVER_HELLO) {
      throw new AlertException("Unexpected message", "SSL_TLS",
          new Alert(Alert.Level.FATAL, Alert.Error.UNEXPECTED_MESSAGE));
    }

    serverHello = (ServerHello) ((HandshakeMessage) msg).getBody();
    record.getConnectionState().setPeerRandom(serverHello.getRandom());
    
    if (!handshakeParams.acceptableVersion(serverHello.getVersion())) {
      // Two alerts are attached: protocol_version for TLS1 and handshake_failure for SSL3.
      // startHandshake sends whichever matches the outgoing version.
      AlertException e = new AlertException(
          "Unacceptable protocol version", "TLS1", new Alert(
              Alert.Level.FATAL,
              Alert.Error.PROTOCOL_VERSION));
      e.addAlert("SSL3", new Alert(Alert.Level.FATAL,
          Alert.Error.HANDSHAKE_FAILURE));
      throw e;
    }

    if (record.getSessionState().getDebug()) {
      record.getSessionState().debugln(
          "Proceeding with SSL3 handshake");
      record.getSessionState().debugln(
          "state.sessionID = "
              + record.getSessionState().getSessionID()
              + ", serverHello.sessionID = "
              + serverHello.getSessionID()
              + ", state.currentCS.cipherSuite = "
              + record.getSessionState().getCurrentCS()
                  .getCipherSuite()
              + ", sh.cipherSuite = "
              + serverHello.getCipherSuite());
    }
  }

  /**
   * Resumption is tried only with resumable sessions on, a server cache present and a non-empty
   * client session ID. A cached session is used only if the client still offers its cipher suite;
   * otherwise the handshake proceeds as a new session.
   */
  private void checkServerSessionIDCached() throws IOException {
    // Check whether we are able to resume and
    // whether the session is already in our cache.
    if (handshakeParams.getSSLParams().getResumableSessions()
        && handshakeParams.getSSLParams().getServerSessionCache() 
          != null) {
      if (!record.getSessionState().getSessionID().isEmpty()) {
        if (record.getSessionState().getDebug()) {
          record.getSessionState().debugln(
              "Checking whether "
                  + record.getSessionState().getSessionID()
                  + " is in cache");
        }

        SessionParams sp = handshakeParams.getSSLParams()
            .getServerSessionCache().getSession(
                record.getSessionState().getSessionID());
        
        if (sp != null) {
          if (record.getSessionState().getDebug()) {
            record.getSessionState().debugln("Session in cache");
          }

          // Make sure that the proposed ciphersuite is acceptable
          if (handshakeParams
              .supportedCS(clientHello.getCipherSuites(), sp
                  .getCipherSuite())) {
            resumed = true;
            if (record.getSessionState().getDebug()) {
              record.getSessionState().debugln(
                  "Using session params " + sp);
            }
            // Installs the cached version, suite and secrets into the record, which
            // sendServerHello then echoes.
            record.setSessionParams(sp);
          }
        }
      }
    }
  }

  /**
   * Picks the first client suite, in the client's order, that the server also lists. For example,
   * client {0x0035, 0x002F} and server {0x002F, 0x0035} give 0x0035.
   */
  private void chooseCipherSuite() throws IOException {
    int cs = -1;
    short[] clientCS = clientHello.getCipherSuites();
    short[] serverCS = handshakeParams.getSSLParams().getServerCipherSuites();

    for (int i = 0; i < clientCS.length && cs == -1; i++) {
      for (int j = 0; j < serverCS.length && cs == -1; j++) {
        if (clientCS[i] == serverCS[j]) {
          // Masking keeps high suites positive so they cannot collide with the -1 sentinel:
          // (short)0xC02F is -16337, and & 0xffff gives 49199.
          cs = clientCS[i] & 0xffff;
        }
      }
    }
    if (cs == -1) {
      throw new AlertException("Unsupported ciphersuites requested",
          "SSL_TLS", new Alert(Alert.Level.FATAL,
              Alert.Error.HANDSHAKE_FAILURE));
    } else {
      if (record.getSessionState().getDebug()) {
        record.getSessionState().debugln(
            "Using ciphersuite " + Integer.toString(cs, 16));
      }
      // Built for the outgoing version already set by verifyClientHello.
      record.getSessionState().setPendingCS(new CipherSpec(cs, record.getProtocolVersionOut(), sslCrypto));

      // Pick the cert based on cipher suite
      if (record.getSessionState().getPendingCS().getServerCertType() == 3
          && handshakeParams.getSSLParams().getServerCertDSA() != null) {
        record.getSessionState().setCert(
            handshakeParams.getSSLParams().getServerCertDSA());
      } else {
        record.getSessionState().setCert(
            handshakeParams.getSSLParams().getServerCert());
      }
    }
  }

  /**
   * Rejects the hello with the same two alerts as the client-side version check.
   */
  private void verifyClientHello() throws IOException {
    // Check that the protocol version offered by the client
    // is acceptable under the SSLParams for this port.
    if (!handshakeParams.acceptableVersion(clientHello.getVersion())) {
      AlertException e = new AlertException(
          "Unacceptable protocol version", "TLS1", new Alert(
              Alert.Level.FATAL,
              Alert.Error.PROTOCOL_VERSION));
      e.addAlert("SSL3", new Alert(Alert.Level.FATAL,
          Alert.Error.HANDSHAKE_FAILURE));
      throw e;
    }
    // The outgoing version is derived from the client's version through handshakeParams rather
    // than copied from it.
    record.setProtocolVersionOut(handshakeParams
        .getProtocolVersionServer(clientHello.getVersion()));
    handshakeParams.setLatestClientVersion(clientHello.getVersion());
    record.getConnectionState().setPeerRandom(clientHello.getRandom());
    // The client's proposed ID is copied here so the cache check can look it up; serverInit later
    // replaces it unless the session is resumed.
    record.getSessionState().setSessionID(clientHello.getSessionID());

  }

  private void verifyServerHello() throws IOException {
    // The server's ID and version are adopted before the suite check, so the pending spec below is
    // built for the server's version.
    record.getSessionState().setSessionID(serverHello.getSessionID());
    
    record.setProtocolVersionOut(serverHello.getVersion());

    // Only a suite the client supports is accepted; otherwise a fatal handshake_failure is sent.
    if (!handshakeParams.supportedCS(serverHello.getCipherSuite())) {
      throw new AlertException("Unsupported ciphersuites requested",
          "SSL_TLS", new Alert(Alert.Level.FATAL,
              Alert.Error.HANDSHAKE_FAILURE));
    }

    if (record.getSessionState().getDebug()) {
      record.getSessionState().debugln(
          "Using ciphersuite "
              + Integer.toString(serverHello.getCipherSuite(), 16));
    }
    record.getSessionState().setPendingCS(
        new CipherSpec(serverHello.getCipherSuite(), record.getProtocolVersionOut(), 
          sslCrypto));
  }

  /**
   * Each part may be absent when a failure happens early, hence the null checks; the record's own
   * state is erased separately by callers.
   */
  public void erase() throws IOException {
    if (clientHello != null)
      clientHello.erase();
    if (serverHello != null)
      serverHello.erase();
    if (endHandshake != null)
      endHandshake.erase();
  }

  public boolean isResumed() {
    return resumed;
  }

  public boolean isPerformed() {
    return handshakePerformed;
  }

  public boolean isInProgress() {
    return handshakeInProgress;
  }

  /**
   * Builds a V2-format hello that can still offer V3/TLS suites. It resumes the session from
   * sessionParams when present, otherwise it uses an empty session ID.
   */
  private void buildClientHelloV2() throws IOException {
    ClientHelloV2 clientV2Hello = new ClientHelloV2();
    ProtocolVersion version = null;
    SSLParams sslParams = handshakeParams.getSSLParams();
    SessionID theSessionID;

    if (sessionParams != null) {
      theSessionID = sessionParams.getSessionID();
      if (record.getSessionState().getDebug())
        record.getSessionState().debugln(
            "Attempting to resume session: " + theSessionID);
    } else
      theSessionID = new SessionID();

    // The highest allowed version is advertised, in the order TLS1, SSL3, SSL2.
    if (sslParams.getAllowTLS1())
      version = ProtocolVersion.TLS1;
    else if (sslParams.getAllowSSL3())
      version = ProtocolVersion.SSL3;
    else if (sslParams.getAllowSSL2())
      version = ProtocolVersion.SSL2;

    if (version == null) {
      throw new IOException(
          "No protocol versions were allowed in SSLParams"
              + "," + "unable to perform handshake");
    }

    int[] cipherKinds;
    // With SSL2 plus a newer version allowed, the SSL2 cipher kinds come first, followed by the
    // V3/TLS suites widened to unsigned ints. Without SSL2, only the suites are sent; with SSL2
    // alone, only the V2 kinds.
    if (sslParams.getAllowSSL2()
        && (sslParams.getAllowSSL3() || sslParams.getAllowTLS1())) {
      // Advertise the SSL v2 cipher kinds followed by the
      // SSL v3 / TLS v1 cipher suites.
      int[] ssl2CipherKinds = sslParams.getSSL2ClientCipherKinds();
      short[] ssl3CipherKinds = sslParams.getClientCipherSuites();
      cipherKinds = new int[ssl2CipherKinds.length + ssl3CipherKinds.length];
      System.arraycopy(ssl2CipherKinds, 0, cipherKinds, 0,
          ssl2CipherKinds.length);
      // Copy ssl3 cipher kinds into int array
      for (int i = 0, index = ssl2CipherKinds.length; i < ssl3CipherKinds.length; i++, index++) {
        cipherKinds[index] = ssl3CipherKinds[i] & 0xffff; // so that value is
                              // taken as an unsigned
                              // int, not a signed
                              // int
      }
    } else if (!sslParams.getAllowSSL2()) {
      short[] ssl3CipherKinds = sslParams.getClientCipherSuites();
      cipherKinds = new int[ssl3CipherKinds.length];
      // Copy ssl3 cipher kinds into int array
      for (int i = 0; i < ssl3CipherKinds.length; i++) {
        cipherKinds[i] = ssl3CipherKinds[i] & 0xffff; // so that value is
                              // taken as an unsigned
                              // int, not a signed int
      }
    } else {
      // Cloned so the hello does not share the array held by SSLParams.
      cipherKinds = sslParams.getSSL2ClientCipherKinds().clone();
    }
    clientV2Hello.setCipherKinds(cipherKinds);
    clientV2Hello.setSessionID(theSessionID);
    clientV2Hello.setVersion(version);

    byte[] holdBytes;

    RandomBitsSource theRBS = sslCrypto.getRBS(null);
    byte[] theChallengeData;

    // The challenge is 16 bytes when the 16-byte option is set and SSL2 is allowed. Otherwise its
    // length is drawn from one random byte as (b & 0x7F) % 17 + 16, giving 16 to 32 bytes; for
    // example, b = 0xC5 gives 69 % 17 + 16 = 17.
    if (sslParams.getSSL2Use16ByteChallenge()
        && sslParams.getAllowSSL2()) {
      theChallengeData = new byte[16];
    } else {
      holdBytes = new byte[1];
      theRBS.randomBytes(holdBytes);
      theChallengeData = new byte[(holdBytes[0] & 0x7F) % 17 + 16];

    }
    // The challenge is filled with fresh random bytes after its length is fixed.
    theRBS.randomBytes(theChallengeData);
    clientV2Hello.setChallengeData(theChallengeData);

    // Stored as the generic hello so receiveServerHello and the SSL v2 swap can use it.
    clientHello = clientV2Hello;
  }
}
