/*
 * Drives the handshake from the point where both hello messages are known to the end of the
 * Finished exchange, in either the client or the server role, using the SSL 3.0 factories for key
 * exchange, certificate verify, secrets and Finished. The role and the resumed flag pick one of
 * four fixed sequences; each sends or receives messages through the shared Record, whose session
 * state holds the pending and current cipher specs, both certificates and the master secret, and
 * whose connection state holds both randoms, the sequence numbers and the key material. Outgoing
 * flight messages are buffered with addToSend and flushed together, while ChangeCipherSpec and
 * Finished go out at once with send. The master secret must exist before key material is derived,
 * and key material must exist before a cipher is switched in. Finished full handshakes can be
 * stored in a session cache, and erase wipes the message objects kept on the fields.
 */
package com.ixvetro.SSL;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.CertificateTrustPolicy;
import com.ixvetro.cert.IssuerAndSerialNo;
import com.ixvetro.cert.X500Name;
import com.ixvetro.cert.X509;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.RSAPublicKey;

import java.io.IOException;
import java.util.Vector;

/**
 * Keeps each handshake message it builds or accepts on a field, so that later steps can use them:
 * the client reads the server's key exchange and certificate request, and the server uses its own
 * ServerKeyExchange when computing the DH pre-master secret.
 */
class HandshakeV3
{
    /**
     * Kept only so that erase can wipe it; no step in this class reads it.
     */
    protected ClientHello clientHello;
    protected ServerHello serverHello;
    protected ClientKeyExchange clientKeyExchange;
    protected ServerKeyExchange serverKeyExchange;
    /**
     * The single channel for all traffic; its session state and connection state are the shared
     * state that every handshake step reads and updates.
     */
    protected Record record;
    /**
     * Supplies the role (isClient), the SSLParams configuration, the RNG, the
     * certificate-requested flag and the message record that Finished and CertificateVerify are
     * computed from.
     */
    protected HandshakeParams handshakeParams;
    protected CertificateRequest certificateRequest;
    protected CertificateVerify certificateVerify;
    protected ServerHelloDone serverHelloDone;
    protected Finished finished;
    /**
     * Created in the constructor and reused for the pre-master secret, the master secret and the
     * key material of this handshake.
     */
    protected Secrets secrets;
    protected SSLCrypto sslCrypto;

    /**
     * Selects the abbreviated sequence, which skips certificates and key exchange and derives keys
     * from the master secret already held in the session state.
     */
    private boolean resumed;
    /**
     * Stays null, with port 0, until setServerNameAndPort is called; cacheClientSession and
     * removeSession key the client cache on this pair.
     */
    private String serverName;	// Used for client-side session caching
    private int port;		// Used for client-side session caching

    /**
     * Stores its collaborators and creates the secrets object at once, because computeMasterSecret
     * and computeSecrets use it without checking for null.
     */
    public HandshakeV3(Record record,
                       HandshakeParams handshakeParams,
                       ClientHello clientHello,
                       ServerHello serverHello,
                       boolean resumed,
                       SSLCrypto sslCrypto) throws IOException
    {
           this.record = record;
           this.handshakeParams = handshakeParams;
           this.clientHello = clientHello;
           this.serverHello = serverHello;
           this.resumed = resumed;
           this.sslCrypto = sslCrypto;
           createSecrets();
    }


    //finishes the handshake following the processing of the client hello
    public void finishHandshake() throws IOException
    {
        // The role decides the whole message order, so each branch runs a complete and different
        // sequence.
        if(handshakeParams.isClient()) clientFinishHandshake();
        else serverFinishHandshake();
    }

    /**
     * Runs the client side: in a full handshake it reads the server flight, answers with its own
     * buffered flight, then sends its ChangeCipherSpec and Finished before it reads the server's;
     * in a resumed one it waits for the server's ChangeCipherSpec and Finished first. In both
     * paths the first cipher switch passes false and the second passes true, because the true call
     * moves the pending spec to current and clears the pending spec that a later call would need.
     * The master secret is computed before CertificateVerify, which is built from it.
     */
    private void clientFinishHandshake() throws IOException
    {
        //full handshake
        if(!resumed)
        {
           //receive certificate [optional], serverKeyExchange [optional],
           // certificateRequest [optional], serverHelloDone and buffer messages
           receiveServerMessages();

           //send certificate [optional]
           if(handshakeParams.getCertRequested()) sendClientCertificate();

           //send clientKeyExchange and buffer message
           sendClientKeyExchange();

           //compute master secret
           computeMasterSecret();

           //send certificateVerify [optional] and buffer message
           if(handshakeParams.getCertRequested() &&
              record.getSessionState().getCert() != null)
               sendCertificateVerify();

           //send all the buffered messages as a block
           record.sendBufferedMessages();

           // Key material is derived only after the client flight has been flushed and the master
           // secret set; the setPendingWriteCS call that follows takes its keys from the
           // connection state filled here.
           computeSecrets();

           //send changeCipherSpec
           sendChangeCipherSpec();

           //set pending write cs as current
           setPendingWriteCS(false);

           //send finished
           sendFinished();

           //receive changeCipherSpec
           receiveChangeCipherSpec();

           //set pending read cs as current
           setPendingReadCS(true);

           //receive finished
           receiveFinished();

           //cache session
           if(handshakeParams.getSSLParams().getResumableSessions())
                    cacheClientSession();
        }

        //abbreviated handshake
        else
        {
                //compute secrets
                computeSecrets();

                //receive changeCipherSpec
                receiveChangeCipherSpec();

                //set pending read cs as current
                setPendingReadCS(false);

                //receive finished
                receiveFinished();

                //send changeCipherSpec
                sendChangeCipherSpec();

                //set pending write cs as current
                setPendingWriteCS(true);

                //send finished
                sendFinished();
        }
    }

    /**
     * Runs the server side. In a full handshake it sends its flight in one block, reads the
     * client's certificate and key exchange, derives the master secret, takes any
     * CertificateVerify, then reads the client's ChangeCipherSpec and Finished before it sends its
     * own. In a resumed handshake it sends ChangeCipherSpec and Finished first. As on the client,
     * the first cipher switch uses false and the second uses true.
     */
    private void serverFinishHandshake() throws IOException
    {
        //full handshake
        if(!resumed)
        {
            //send certificate [optional]
            sendServerCertificate();

            //send serverKeyExchange [optional]
            sendServerKeyExchange();

            //send certificateRequest[optional]
            sendCertificateRequest();

            //send serverHelloDone
            sendServerHelloDone();

            //send buffered messages
            record.sendBufferedMessages();

            //receive clientKeyExchange and certificate [optional]
            receiveClientMessages();

            //compute master secret
            computeMasterSecret();

            // Takes place after computeMasterSecret, matching the client, which builds
            // CertificateVerify only once the master secret is set; it reads a message only if a
            // client certificate was accepted.
            receiveCertificateVerify();

            //compute secrets
            computeSecrets();

            //receive changeCipherSpec
            receiveChangeCipherSpec();

            //set pending read cs as current
            setPendingReadCS(false);

            //receive finished
            receiveFinished();

            //send changeCipherSpec
            sendChangeCipherSpec();

            //set pending write cs as current
            setPendingWriteCS(true);

            //send finished
            sendFinished();

            //cache session
            if(handshakeParams.getSSLParams().getResumableSessions())
                    cacheServerSession();
        }

        //abbreviated handshake
        else
        {
           //compute secrets
            computeSecrets();

            //send changeCipherSpec
            sendChangeCipherSpec();

            //set pending write cs as current
            setPendingWriteCS(false);

            //send finished
            sendFinished();

            //receive changeCipherSpec
            receiveChangeCipherSpec();

            //set pending read cs as current
            setPendingReadCS(true);

            //receive finished
            receiveFinished();
        }
    }

    // handshake methods

    /*

    The server must send a certificate whenever the agreed-upon key
    exchange method uses certificates for authentication.This message
    will always immediately follow the server hello message.

    */

    void sendServerCertificate() throws IOException
    {
        // Cert type 0 is the anonymous case, for which the receiving side rejects any certificate,
        // so nothing is sent.
        if(record.getSessionState().getPendingCS().getServerCertType() != 0)
        {
                // A suite that needs a certificate cannot go on without one, so the handshake
                // fails here rather than sending an empty message.
                if(record.getSessionState().getCert() == null)
                  throw new AlertException(
                        "No server certificate set",
                        "SSL_TLS", new Alert(
                        Alert.Level.FATAL,
                        Alert.Error.HANDSHAKE_FAILURE));

                //check if right type of certificate is present
                if(
                     (
                        record.getSessionState().getPendingCS().
                        getServerCertType() == 1
                     )
                     &&
                     (
                        !record.getSessionState().getCert().getPublicKey().
                        getAlgID().getOID().equals(
                        AlgID.rsaEncryption.getOID())
                     )
                )
                throw new AlertException(
                        "RSA server certificate expected, " +
                        record.getSessionState().getCert().getPublicKey().
                        getAlgID() + " present",
                        "SSL_TLS", new Alert(
                        Alert.Level.FATAL,
                        Alert.Error.HANDSHAKE_FAILURE));

                // Type 3 needs a DSA key, and both the dsaOld and the dsa object identifiers are
                // accepted; type 1 above needs an rsaEncryption key.
                if(
                   (record.getSessionState().getPendingCS().
                                getServerCertType() == 3)
                                &&
                                (
                                !record.getSessionState().getCert().getPublicKey().
                                        getAlgID().getOID().equals( AlgID.dsaOld.getOID())
                                        &&
                                !record.getSessionState().getCert().getPublicKey().
                                        getAlgID().getOID().equals( AlgID.dsa.getOID())
                                )
                )
                {
                  // The alert text names the algorithm actually found, to show which certificate
                  // was configured.
                  throw new AlertException(
                        "DSA server certificate expected, " +
                        record.getSessionState().getCert().getPublicKey().
                        getAlgID() + " present",
                        "SSL_TLS", new Alert(
                        Alert.Level.FATAL,
                        Alert.Error.HANDSHAKE_FAILURE));
                }

                //certificate is present, of the right type - send it
                record.addToSend(
                        new HandshakeMessage(record.getSessionState().getCert()),
                        handshakeParams);
                // The certificate is only buffered at this point; it reaches the peer when
                // serverFinishHandshake calls sendBufferedMessages.
                if(record.getSessionState().getDebug())
                        record.getSessionState().debugln("Server certificate sent: " +
                                                        record.getSessionState().getCert());
        }
    }

    /*

    This message is sent immediately after the server certificate
    message (or the server hello message, if this is an anonymous
    negotiation).

    It is sent for Diffie-Hellman key exchange, and for exportable RSA
    cipher suites when the server key is longer than the export limit
    and a temporary RSA key is available.

    */

    void sendServerKeyExchange() throws IOException
    {
        // Key exchange 2 is DH, and it always produces a ServerKeyExchange built from the
        // configured modulus and generator, the pending spec, the server certificate and both
        // randoms.
        if(record.getSessionState().getPendingCS().getKeyExchange() == 2)
        {
            serverKeyExchange = new ServerKeyExchange
                                (handshakeParams.getRNG(),
                                 handshakeParams.getSSLParams().
                                 getDHModulus(),
                                 handshakeParams.getSSLParams().
                                 getDHGenerator(),
                                 record.getSessionState().getPendingCS(),
                                 record.getSessionState().getCert(),
                                 record.getConnectionState().getOwnRandom(),
                                 record.getConnectionState().getPeerRandom(),
                                 sslCrypto);
            record.addToSend(new HandshakeMessage(serverKeyExchange),
			handshakeParams);
            if(record.getSessionState().getDebug())
                record.getSessionState().
            debugln("Server key exchange sent: " + serverKeyExchange);
        }

        /*  Export cipher make things much harder.   */
        else if((record.getSessionState().getPendingCS().getKeyExchange() == 1) &&
                (record.getSessionState().getPendingCS().getWriteCipher().
                getIsExportable()) &&
                (((RSAPublicKey) record.getSessionState().getCert().getBottomCert().
                    getPublicKey()).modulusLength() >
		  record.getSessionState().getPendingCS().
                  getWriteCipher().getMaxExportableKeySize())
                &&
                (handshakeParams.getSSLParams().getTempKey() != null))
        {
                // Reached only when the key exchange is RSA, the write cipher is exportable, the
                // certificate modulus is longer than the cipher's export limit and a temporary key
                // is configured. For example, a modulus length of 1024 against a limit of 512
                // passes; the temporary public key is then carried in the message, and the client
                // encrypts to it instead of to the certificate key.
                RSAPublicKey tempPub = ((RSAPublicKey) handshakeParams.getSSLParams().
                                        getTempKey().getPublicKey());
                // The certificate and both randoms are passed along with the temporary key, so the
                // message is tied to this connection's random values.
                serverKeyExchange = new ServerKeyExchange(
                                        tempPub,
                                        record.getSessionState().getPendingCS(),
                                        record.getSessionState().getCert(),
                                        record.getConnectionState().getOwnRandom(),
                                        record.getConnectionState().getPeerRandom(),
                                        sslCrypto);
                // When neither branch matches, no ServerKeyExchange is sent and serverKeyExchange
                // keeps whatever value it had before.
                record.addToSend(new HandshakeMessage(serverKeyExchange),
			handshakeParams);
                if(record.getSessionState().getDebug())
                    record.getSessionState().debugln("Server key exchange sent: " + serverKeyExchange);
        }
    }

    /*

    The server requests a client certificate when configured to do so,
    unless the negotiated cipher suite is anonymous.

    */

    void sendCertificateRequest() throws IOException
    {
        // Both conditions are needed: the configuration must ask for a client certificate, and the
        // suite must not be anonymous, because the client rejects a request from an anonymous
        // server.
        if((handshakeParams.getSSLParams().getRequestClientCert()) &&
           (record.getSessionState().getPendingCS().getServerCertType() != 0))
        {
                // The request lists the accepted certificate types and the root CAs that the
                // client uses to pick a matching certificate.
                certificateRequest = new CertificateRequest(
                                        handshakeParams.getSSLParams().getClientCertTypes(),
                                        handshakeParams.getSSLParams().getClientRootCAs());
                record.addToSend(new HandshakeMessage(certificateRequest),
				handshakeParams);
                if(record.getSessionState().getDebug())
                    record.getSessionState().
                    debugln("Certificate request sent: " + certificateRequest);
        }
    }

    /*

    The server hello done message is sent by the server to indicate the
    end of the server hello and associated messages.

    After sending this message the server will wait for a client
    response.

    */

    void sendServerHelloDone() throws IOException
    {
        // Always the last message of the server flight; it is buffered with the rest and flushed
        // by the caller.
        record.addToSend(new HandshakeMessage(new ServerHelloDone()),
			handshakeParams);
        if(record.getSessionState().getDebug()) 
		record.getSessionState().debugln("ServerHelloDone sent");
    }

    /*

    If the server has sent a certificate request, the client must send a
    certificate.

    If the client does not have an appropriate certificate it sends a
    no_certificate warning alert instead under SSL 3.0, and an empty
    certificate list under TLS 1.0.

    */

    void sendClientCertificate() throws IOException
    {
    // Called only when getCertRequested is true, which receiveCertificateRequest sets after
    // certificateRequest has been stored, so the cas() call below does not run on a null request.
    SSLCertificate c;
    boolean foundIt = false;

        //retrieve certificate to send
        Vector certs = handshakeParams.getSSLParams().getClientCerts();
        // An empty CA list means the server named no CA; whether that still allows sending a
        // certificate depends on getRequireAcceptableClientRootCAs.
        X500Name[] requestedCAs = certificateRequest.cas();

            //no certificates set
        if((certs ==  null) || (certs.size() == 0))
            record.getSessionState().setCert(null);
            //no acceptable CAs named, but an acceptable root is required
        else if(
                (requestedCAs.length == 0) &&
                handshakeParams.getSSLParams().getRequireAcceptableClientRootCAs())
            record.getSessionState().setCert(null);
            //no acceptable CAs named, send the first certificate
        else if(
                (requestedCAs.length == 0) &&
                !handshakeParams.getSSLParams().getRequireAcceptableClientRootCAs())
                        record.getSessionState().setCert((SSLCertificate)certs.elementAt(0));
                //try to find a certificate matching the request
        else
        {
                // Takes the first certificate, in list order, whose root CA subject equals any
                // requested CA name. Example: with certificates A (root R1) and B (root R2) and
                // requested CAs [R2], A fails the inner loop, B matches and is chosen, and foundIt
                // stops both loops.
                for(int i = 0; i < certs.size() && !foundIt; i++)
                        {
                        c = (SSLCertificate)certs.elementAt(i);
                        for(int j = 0; j < requestedCAs.length && !foundIt; j++)
                        if(requestedCAs[j].equals(c.rootCA().getSubject()))
                        {
                                foundIt = true;
                                record.getSessionState().setCert(c);
                        }
                        }
                // With no match, strict configuration sends no certificate; otherwise the first
                // configured certificate is sent anyway, and the server may reject it.
                if(!foundIt && handshakeParams.getSSLParams().getRequireAcceptableClientRootCAs())
                        record.getSessionState().setCert(null);
                else if(!foundIt && !handshakeParams.getSSLParams().getRequireAcceptableClientRootCAs())
                        record.getSessionState().setCert(
                                (SSLCertificate)certs.elementAt(0));
        }
        // A null choice is reported according to the outgoing protocol version: TLS 1.0 gets an
        // empty Certificate message in the buffer, and any other version gets a warning
        // no_certificate alert.
        if(record.getSessionState().getCert() == null)
        {
        // The alert goes through record.send rather than addToSend, so it does not wait for the
        // buffered flight.
        if(record.getProtocolVersionOut().equals(ProtocolVersion.TLS1))
                record.addToSend(new HandshakeMessage(new SSLCertificate()), handshakeParams);
        else
        record.send(new Alert(Alert.Level.WARNING,
		Alert.Error.NO_CERTIFICATE));
        }
        else
        {
        // The chosen certificate also stays in the session state, where the caller checks it to
        // decide whether to send CertificateVerify.
        record.addToSend(new HandshakeMessage(record.getSessionState().getCert()),
		handshakeParams);
        if(record.getSessionState().getDebug())
                record.getSessionState().debugln("Certificate sent: " +
                                                record.getSessionState().getCert());
        }
    }

    /*

    The message sent depends on key exchange method negotiated in the
    client and server hello messages.  The choices are among:

    1. RSA key exchange - a 48-byte PreMasterSecret is generated and sent
       encrypted with the server's public key.

    2. Diffie-Hellman key exchange - the client computes its part of the
       Diffie-Hellman key exchange and sends it to the server.

    */

    void sendClientKeyExchange() throws IOException
    {
        // The object is always created; when the key exchange is 0 it is left uninitialized and
        // not sent, and computeMasterSecret does not read it for that case.
        clientKeyExchange = ClientKeyExchange.getClientKeyExchange(ProtocolVersion.SSL3);
        // Key exchange 0 means no key exchange, so the client sends no ClientKeyExchange.
        if(record.getSessionState().getPendingCS().
           getKeyExchange() != 0)
        {
                if(record.getSessionState().getPendingCS().getKeyExchange() == 2)
                {
                // The DH parameters and the server's public value come from the ServerKeyExchange,
                // which receiveServerMessages requires for key exchange 2.
                clientKeyExchange.initialize(
                        serverKeyExchange.getP(),
                        serverKeyExchange.getG(),
                        serverKeyExchange.getGx(),                                        
                        handshakeParams.getRNG(),
                        sslCrypto);
                }
                else
                {
                // For RSA, a temporary key from a ServerKeyExchange takes precedence over the
                // certificate key. The latest client version offered is passed in together with
                // the RNG.
                clientKeyExchange.initialize(
                        (serverKeyExchange == null ?
                         record.getSessionState().getPeerCert().getPublicKey() :
                         serverKeyExchange.getPublicKey()),
                        handshakeParams.getLatestClientVersion(),
                        handshakeParams.getRNG(),
                        sslCrypto);
                }
        // Buffered with the rest of the client flight, and flushed after the master secret is
        // computed.
        record.addToSend(new HandshakeMessage(clientKeyExchange),
			handshakeParams);
        // The debug line is written only when a ClientKeyExchange was actually built and buffered.
        if(record.getSessionState().getDebug())
                record.getSessionState().debugln("ClientKeyExchange sent: " +
                                                clientKeyExchange);
        }
    }

    /*

    This message is used to provide explicit verification of a client
    certificate.
    This message is only sent following a client certificate that has
    signing capability.  
    When sent, it will immediately follow the client key exchange message.

    */

    void sendCertificateVerify() throws IOException
    {
        // The signature covers the handshake messages collected in the message record, together
        // with the master secret, so the caller must run computeMasterSecret first; the private
        // key comes from the certificate chosen in sendClientCertificate.
        certificateVerify = CertificateVerify.getCertificateVerify(ProtocolVersion.SSL3);  
        certificateVerify.initialize(handshakeParams.getMessageRecord(),
                                    record.getSessionState().getMasterSecret(),
                                    record.getSessionState().getCert().getPrivateKey(),
                                    handshakeParams.getRNG(), sslCrypto, record.getSessionState());
        // Buffered after ClientKeyExchange, so the flight goes out in the order certificate, key
        // exchange, verify.
        record.addToSend(new HandshakeMessage(certificateVerify),
		handshakeParams);
        if(record.getSessionState().getDebug())
                record.getSessionState().debugln("CertificateVerify sent: " +
                                                certificateVerify);
    }

    /**
     * Sends the switch signal and restarts the outgoing sequence count for the new cipher state.
     */
    void sendChangeCipherSpec() throws IOException
    {
        // If the peer has already sent an alert, it is read and the handshake is aborted instead
        // of switching ciphers on top of a failed exchange.
        if(record.isAvailable() && record.isAlertType())
        {
                record.receive();
                throw new AlertException(
                    "Unexpected message",
                    "SSL_TLS", new Alert(
                    Alert.Level.FATAL,
                    Alert.Error.UNEXPECTED_MESSAGE));
        }
        // Sent at once rather than buffered, so it precedes the Finished message that is encrypted
        // under the new write cipher.
        record.send(new ChangeCipherSpec());
        // Records under the new write cipher are numbered from zero.
        record.getConnectionState().resetSeqOut();
        if(record.getSessionState().getDebug())
                record.getSessionState().debugln("ChangeCipherSpec sent");
    }

    /**
     * Computes Finished from this side's role, all handshake messages so far and the master
     * secret, then sends it directly.
     */
    void sendFinished() throws IOException
    {
        // The message record still holds the peer's Finished when this side replies second, so the
        // two Finished values differ by role and by content.
        finished = new FinishedV3(handshakeParams.isClient(),
                                    handshakeParams.getMessageRecord(),
                                   record.getSessionState().getMasterSecret(),
				sslCrypto);

        // The same pending-alert check as in sendChangeCipherSpec, made again because the peer may
        // have sent an alert meanwhile.
        if(record.isAvailable() && record.isAlertType())
        {
                record.receive();
                throw new AlertException(
                    "Unexpected message",
                    "SSL_TLS", new Alert(
                    Alert.Level.FATAL,
                    Alert.Error.UNEXPECTED_MESSAGE));
        }
        // Sent directly after the write cipher was switched in, so it is the first handshake
        // message protected by the new keys.
        record.send(new HandshakeMessage(finished),
		handshakeParams);
        if(record.getSessionState().getDebug())
                record.getSessionState().debugln("Finished sent: " + finished);
    }

    /**
     * Checks that the key in the server certificate matches the suite's expected certificate type,
     * then verifies the chain.
     */
    void receiveServerCertificate() throws IOException
    {
        //check the type of certificate received
        switch(record.getSessionState().getPendingCS().getServerCertType())
        {
                // Type 0 is anonymous, so any certificate from the server is an error.
                case 0:
                        throw new AlertException(
                         "An anonymous server sent a certificate",
                         "SSL_TLS", new Alert(
                         Alert.Level.FATAL,
                    Alert.Error.UNEXPECTED_MESSAGE));

                // Type 1 needs an rsaEncryption key.
                case 1: /* Is the pub key of this cert compatible? */
                if(!record.getSessionState().getPeerCert().getPublicKey().getAlgID().getOID().
                equals(AlgID.rsaEncryption.getOID()))
                    throw new AlertException(
                         "Certificate of type "+record.getSessionState().getPeerCert().getPublicKey().getAlgorithm()
                     +" was received instead of RSA",
                     "SSL_TLS", new Alert(
                     Alert.Level.FATAL,
                     Alert.Error.UNSUPPORTED_CERTIFICATE));
                // Cert type values other than 0, 1 and 3 skip the key check and go straight to
                // chain verification.
                break;

                // Type 3 accepts either DSA object identifier, as on the sending side.
                case 3:
                if(!record.getSessionState().getPeerCert().getPublicKey().getAlgID().getOID().
                equals(AlgID.dsa.getOID()) &&
                    !record.getSessionState().getPeerCert().getPublicKey().getAlgID().getOID().equals(AlgID.dsaOld.getOID()  ) )
                    throw new AlertException(
                         "Certificate of type "+record.getSessionState().getPeerCert().getPublicKey().getAlgorithm()
                     +" was received instead of DSA",
                         "SSL_TLS", new Alert(
                         Alert.Level.FATAL,
                         Alert.Error.UNSUPPORTED_CERTIFICATE));
                break;
        }
        // Runs for every type that did not throw, including the host name check when the caller is
        // a client.
        verifyCertificate(record.getSessionState().getPeerCert());
    }

    /**
     * Only checks order: for a suite that needs a certificate, a key exchange that arrives before
     * any certificate is rejected; the message body itself is stored by the caller.
     */
    void receiveServerKeyExchange() throws IOException
    {
        if((record.getSessionState().getPendingCS().getServerCertType() != 0) &&
           (record.getSessionState().getPeerCert() == null))
           throw new AlertException(
                 "ServerKeyExchange received before certificate",
                         "SSL_TLS", new Alert(
                         Alert.Level.FATAL,
                         Alert.Error.UNEXPECTED_MESSAGE));

    }

    /**
     * Stores nothing itself; the caller has already kept the request body on certificateRequest.
     */
    void receiveCertificateRequest() throws IOException
    {
        // An anonymous server has no certificate of its own, so a request for one from it is
        // refused.
        if(record.getSessionState().getPendingCS().getServerCertType() == 0)
           throw new AlertException(
                 "An anonymous server is requesting a client certificate",
                         "SSL_TLS", new Alert(
                         Alert.Level.FATAL,
                         Alert.Error.UNEXPECTED_MESSAGE));
        // This flag makes clientFinishHandshake send a certificate, and possibly a
        // CertificateVerify.
        handshakeParams.setCertRequested(true);
    }

    /**
     * Runs only for a non-empty client certificate, after the caller has stored it as the peer
     * certificate.
     */
    void receiveClientCertificate() throws IOException
    {
        // The server refuses a certificate it never asked for, and any certificate on an anonymous
        // suite.
        if((!handshakeParams.getSSLParams().getRequestClientCert()) ||
            (record.getSessionState().getPendingCS().getServerCertType() == 0))
        {
            throw new AlertException(
                "Unexpected message",
                "SSL_TLS", new Alert(
                Alert.Level.FATAL,
                Alert.Error.UNEXPECTED_MESSAGE));

        }

    // Client keys may be RSA or either DSA form; any other algorithm is reported as unsupported.
    if(!record.getSessionState().getPeerCert().getPublicKey().getAlgID().getOID().
            equals(AlgID.rsaEncryption.getOID()) &&
            !record.getSessionState().getPeerCert().getPublicKey().getAlgID().getOID().
            equals(AlgID.dsaOld.getOID()) &&
            !record.getSessionState().getPeerCert().getPublicKey().getAlgID().getOID().
            equals(AlgID.dsa.getOID()) )
        {
            throw new AlertException(
                "Certificate of type "+record.getSessionState().getPeerCert().
                            getPublicKey().getAlgID()+
                " was received instead of RSA or DSA",
                        "SSL_TLS", new Alert(
                        Alert.Level.FATAL,
                        Alert.Error.UNSUPPORTED_CERTIFICATE));
        }
        if(record.getSessionState().getDebug())
            record.getSessionState().debugln("Client certificate received: " +
                                                record.getSessionState().getPeerCert());
        // Verification here runs with isClient false, so the host name check in verifyCertificate
        // is skipped.
        verifyCertificate(record.getSessionState().getPeerCert());
    }

    /**
     * Runs when ClientKeyExchange arrives; by then any client certificate has been handled, so a
     * null peer certificate means none was given.
     */
    void receiveClientKeyExchange() throws IOException
    {
        // A null certificate can come from a no_certificate alert, an empty list or no Certificate
        // message at all; all of these fail only when the configuration requires a client
        // certificate.
        if((record.getSessionState().getPeerCert() == null) &&
           (handshakeParams.getSSLParams().getRequireClientCert()))
        throw new AlertException(
                "No client certificate received",
                        "SSL_TLS", new Alert(
                        Alert.Level.FATAL,
                        Alert.Error.HANDSHAKE_FAILURE));
    }

    /**
     * Expects a CertificateVerify only for a client certificate with an RSA or DSA key; otherwise
     * no message is read.
     */
    void receiveCertificateVerify() throws IOException
    {
    ASN1ObjectID oid;

        // The peer certificate is null when the client sent none, and then the server reads
        // nothing here.
        if(record.getSessionState().getPeerCert() != null)
        {
            // The OID check repeats the algorithm list accepted in receiveClientCertificate.
            oid = record.getSessionState().getPeerCert().getPublicKey().getAlgID().getOID();
            if( oid.equals(AlgID.rsaEncryption.getOID()) ||
                oid.equals(AlgID.dsaOld.getOID()) ||
                oid.equals(AlgID.dsa.getOID()) )
                processIncomingClientMessage(new int[]{HandshakeBody.CERTIFICATE_VERIFY},
                                             record.receive(handshakeParams));
        }
    }

    /**
     * The body has already been stored by processIncomingServerMessage; there is nothing further
     * to check.
     */
    void receiveServerHelloDone() throws IOException
    {
    return;
    }

    /**
     * Reads the next message, which must be a ChangeCipherSpec, and restarts the inbound sequence
     * count.
     */
    void receiveChangeCipherSpec() throws IOException
    {
        // Any other message type, including a handshake message or an alert, ends the handshake.
        if(record.receive().getType() != Message.CHANGE_CIPHER_SPEC)
            throw new AlertException(
                "Unexpected message",
                        "SSL_TLS", new Alert(
                        Alert.Level.FATAL,
                        Alert.Error.UNEXPECTED_MESSAGE));
        // Records under the new read cipher are numbered from zero.
        record.getConnectionState().resetSeqIn();
        if(record.getSessionState().getDebug())
            record.getSessionState().debugln("ChangeCipherSpec received");
    }

    /**
     * Reads the peer's Finished; it must arrive after the read cipher has been switched, so it is
     * decrypted with the new keys.
     */
    void receiveFinished() throws IOException
    {
    Message message;

        // The message is accepted on its type alone here: it must be a handshake message whose
        // body is FINISHED; otherwise the handshake ends with unexpected_message.
        message = record.receive(handshakeParams);
        if((message.getType() != Message.HANDSHAKE) ||
           ( ((HandshakeMessage) message).getBody().getHandshakeType() != HandshakeBody.FINISHED))
        throw new AlertException(
                "Unexpected message",
                        "SSL_TLS", new Alert(
                        Alert.Level.FATAL,
                        Alert.Error.UNEXPECTED_MESSAGE));
        if(record.getSessionState().getDebug())
                record.getSessionState().debugln("Received " + message);
    }

    //receive certificate and clientKeyExchange
    void receiveClientMessages() throws IOException
    {
        // Only the server calls this, to read the client's optional certificate followed by its
        // key exchange.
        int[] expectedTypes;

        //if the key exchange requires a server certificate,
        //receive the certificate and/or the client key exchange
        if(record.getSessionState().getPendingCS().getKeyExchange() != 0)
        {
            // Clearing these first means a null peer certificate later can only mean that the
            // client sent none.
            record.getSessionState().setPeerCert(null);
            // Cleared so that no key exchange object from before is reused.
            clientKeyExchange = null;

            //the client must send a certificate if requested,
            //clientKeyExchange must always be sent
            expectedTypes = new int[]{HandshakeBody.CERTIFICATE, HandshakeBody.CLIENT_KEY_EXCHANGE};
            //receive client certificate and/or keyexchange
            if(processIncomingClientMessage(expectedTypes, record.receive(handshakeParams))
                == HandshakeBody.CERTIFICATE)
                processIncomingClientMessage(new int[]{HandshakeBody.CLIENT_KEY_EXCHANGE},
                                             record.receive(handshakeParams));
        }
    }

    /**
     * Reads the server flight in up to four stages, each accepting fewer types. For example, an
     * RSA suite whose flight is Certificate then ServerHelloDone ends at stage two; a DH flight of
     * Certificate, ServerKeyExchange, CertificateRequest and ServerHelloDone uses all four stages.
     * A HelloRequest is skipped at every stage.
     */
    void receiveServerMessages() throws IOException
    {
    // Holds the type most recently accepted; once it is SERVER_HELLO_DONE, the remaining stages
    // are skipped.
    int[] expectedTypes;
    int type = 0;

        // Resetting every slot the server flight can fill, so that the checks below see only this
        // flight.
        record.getSessionState().setPeerCert(null);
        serverKeyExchange = null;
        certificateRequest = null;
        // Reset so that a request from before cannot make the client send a certificate.
        handshakeParams.setCertRequested(false);
        serverHelloDone = null;

        //certificate, serverKeyExchange or serverHelloDone;
        //type 0 (hello request) is accepted and skipped
        expectedTypes = new int[]{HandshakeBody.CERTIFICATE, HandshakeBody.SERVER_KEY_EXCHANGE,
                                   HandshakeBody.SERVER_HELLO_DONE, HandshakeBody.HELLO_REQUEST};

        //receive the first server message after the server hello
        do {type = processIncomingServerMessage(expectedTypes,
		record.receive(handshakeParams));} 
	while(type == HandshakeBody.HELLO_REQUEST);

    // After the first stage, a suite that needs a certificate must have one, because a Certificate
    // can only be the first server message.
    if(record.getSessionState().getPendingCS().getServerCertType() != 0 &&
            record.getSessionState().getPeerCert() == null)
        throw new AlertException(
              "No certificate was received",
              "SSL_TLS", new Alert(
              Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));

    //if serverHelloDone wasn't received before,
    if(type != HandshakeBody.SERVER_HELLO_DONE)
    {
        //serverKeyExchange, certificateRequest or serverHelloDone
        expectedTypes = new int[]{HandshakeBody.SERVER_KEY_EXCHANGE, HandshakeBody.CERTIFICATE_REQUEST,
                                   HandshakeBody.SERVER_HELLO_DONE, HandshakeBody.HELLO_REQUEST};

        // The second stage can accept a ServerKeyExchange, a CertificateRequest or the end of the
        // flight.
        do{type = processIncomingServerMessage(expectedTypes,
		record.receive(handshakeParams));}
	while(type == HandshakeBody.HELLO_REQUEST);
    }

    // A DH suite must have received its ServerKeyExchange within the first two stages, before any
    // CertificateRequest.
    if((record.getSessionState().getPendingCS().getKeyExchange()
        == 2) && (serverKeyExchange == null))
    throw new AlertException(
              "No serverKeyExchange was received for DH", "SSL_TLS",
              new Alert(
              Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));

    //if serverHelloDone wasn't received before,
    if(type != HandshakeBody.SERVER_HELLO_DONE)
    {
        // The third stage drops ServerKeyExchange, so only a request or the end of the flight may
        // follow.
        expectedTypes = new int[]{HandshakeBody.CERTIFICATE_REQUEST, HandshakeBody.SERVER_HELLO_DONE,
                                   HandshakeBody.HELLO_REQUEST};

        //receive certificateRequest [optional] or serverHelloDone
        do{type = processIncomingServerMessage(expectedTypes,
		record.receive(handshakeParams));}
	while(type == HandshakeBody.HELLO_REQUEST);
    }

    //if serverHelloDone wasn't received before,
    if(type != HandshakeBody.SERVER_HELLO_DONE)
    {
        // The last stage accepts only ServerHelloDone, which ends the loop.
        expectedTypes = new int[]{HandshakeBody.SERVER_HELLO_DONE, HandshakeBody.HELLO_REQUEST};
        //receive serverHelloDone
        do{type = processIncomingServerMessage(expectedTypes,
		record.receive(handshakeParams));}
	while(type == HandshakeBody.HELLO_REQUEST);
    }
    }


    //process the incoming messages and return the recognized type
    int processIncomingClientMessage(int[] handshakeTypeArray, Message message) throws IOException
    {
    // Matches an incoming client message against the allowed types, stores its body on the
    // matching field, runs that type's check and returns the type that was accepted.
    int i;
    // Stays false for a non-handshake message, which then ends in the unexpected-message throw
    // below.
    boolean foundMessage = false;
    // Remains null only when foundMessage is false, and that case throws before the switch reads
    // it.
    HandshakeMessage hsMessage = null;

        if(record.getSessionState().getDebug())
                record.getSessionState().debugln("Message type: " + message.getType());

        // Only handshake messages are compared with the allowed types; alerts are handled
        // separately below.
        if(message.getType() == Message.HANDSHAKE)
        {
                hsMessage = (HandshakeMessage) message;
                if(record.getSessionState().getDebug())
                        record.getSessionState().debugln("Handshake Message type: " +
                                                  hsMessage.getBody().getHandshakeType());

                // The loop stops at the first match, and the order of the allowed types does not
                // matter for matching.
                for(i = 0; (i < handshakeTypeArray.length) && !foundMessage; i++)
                if(hsMessage.getBody().getHandshakeType() == handshakeTypeArray[i])
                foundMessage = true;
        }
        //the no_certificate alert stands only where the certificate may come
        else if((message.getType() == Message.ALERT) && ((Alert) message).getError() ==
	Alert.Error.NO_CERTIFICATE && handshakeTypeArray[0] == HandshakeBody.CERTIFICATE)
	{
		// A no_certificate alert counts as an empty Certificate message, so the caller goes on to
		// read ClientKeyExchange.
		record.getSessionState().setPeerCert(null);
		// Returns early because hsMessage is null for an alert and cannot reach the switch.
		return HandshakeBody.CERTIFICATE;
	}

        // Also reached for handshake types not in the allowed list, for example a second
        // Certificate after one was already accepted.
        if(!foundMessage)
                throw new AlertException(
                        "Unexpected message",
                        "SSL_TLS", new Alert(
                        Alert.Level.FATAL,
                        Alert.Error.UNEXPECTED_MESSAGE));

        // Each case stores the body before calling its check, because the checks read the stored
        // state rather than the message.
        switch(hsMessage.getBody().getHandshakeType())
        {
                // An empty certificate list is cleared to null, so an empty list counts as no
                // certificate.
                case HandshakeBody.CERTIFICATE:
                        // Stored first, because receiveClientCertificate reads it from the session
                        // state.
                        record.getSessionState().setPeerCert((SSLCertificate) hsMessage.getBody());
                        //an empty list (a TLS 1 client without a certificate) is no certificate
                        if(record.getSessionState().getPeerCert().getCertificateList().size() == 0)
                                record.getSessionState().setPeerCert(null);
                        else receiveClientCertificate();
                        // Finished Certificate handling; the caller then reads the
                        // ClientKeyExchange.
                        break;

                // Only stored; receiveCertificateVerify is its caller.
                case HandshakeBody.CERTIFICATE_VERIFY:
                        certificateVerify = (CertificateVerify) hsMessage.getBody();
                        break;

                // The check that follows enforces a required client certificate.
                case HandshakeBody.CLIENT_KEY_EXCHANGE:
                        clientKeyExchange = (ClientKeyExchange) hsMessage.getBody();
                        receiveClientKeyExchange();
                        break;
        }
        // The caller uses this type to decide whether a ClientKeyExchange still has to be read.
        return hsMessage.getBody().getHandshakeType();
    }

    //process the incoming message and return the recognized type
    int processIncomingServerMessage(int[] handshakeTypeArray, Message message) throws IOException
    {
    // Server-side counterpart of processIncomingClientMessage, with no alert handling: anything
    // that is not an allowed handshake type ends the handshake.
    int i;
    boolean foundMessage = false;
    HandshakeMessage hsMessage = null;

        if(record.getSessionState().getDebug())
                record.getSessionState().debugln("Message type: " + message.getType());

        // A non-handshake message leaves foundMessage false and fails below.
        if(message.getType() == Message.HANDSHAKE)
                {
                        hsMessage = (HandshakeMessage) message;
                        if(record.getSessionState().getDebug())
                                record.getSessionState().debugln("Handshake Message type: " +
                                                  hsMessage.getBody().getHandshakeType());

                        // A HELLO_REQUEST matches here but has no case in the switch, so its type
                        // is returned and the caller loops to read the next message.
                        for(i = 0; (i < handshakeTypeArray.length) && !foundMessage; i++)
                        if(hsMessage.getBody().getHandshakeType() == handshakeTypeArray[i])
                        foundMessage = true;
                }
        // hsMessage is null only in this failing case, so the switch below never sees null.
        if(!foundMessage)
                throw new AlertException(
                        "Unexpected message",
                        "SSL_TLS", new Alert(
                        Alert.Level.FATAL,
                        Alert.Error.UNEXPECTED_MESSAGE));

        // Stores each body on its field and then runs the check for that message type.
        switch(hsMessage.getBody().getHandshakeType())
        {
                // The certificate is set as the peer certificate before it is checked and
                // verified.
                case HandshakeBody.CERTIFICATE:
                        record.getSessionState().setPeerCert((SSLCertificate) hsMessage.getBody());
                        receiveServerCertificate();
                        break;

                // Kept for sendClientKeyExchange, which reads its DH values or its temporary RSA
                // key.
                case HandshakeBody.SERVER_KEY_EXCHANGE:
                        serverKeyExchange = (ServerKeyExchange) hsMessage.getBody();
                        receiveServerKeyExchange();
                        break;

                // Kept for sendClientCertificate, which reads the requested CA names.
                case HandshakeBody.CERTIFICATE_REQUEST:
                        certificateRequest = (CertificateRequest) hsMessage.getBody();
                        receiveCertificateRequest();
                        break;

                // Stored to mark the end of the flight.
                case HandshakeBody.SERVER_HELLO_DONE:
                        serverHelloDone = (ServerHelloDone) hsMessage.getBody();
                        receiveServerHelloDone();
                        break;
        }
    // The returned type drives the stage loop in receiveServerMessages.
    return hsMessage.getBody().getHandshakeType();
    }

    /**
     * Only the SSL3 variant is created, bound to this session state.
     */
    void createSecrets() throws IOException
    {
        // Runs in the constructor, so both computeMasterSecret and computeSecrets can rely on it.
        secrets = Secrets.getSecret(ProtocolVersion.SSL3,sslCrypto, record.getSessionState());
    }

    // create the master secrets
    void computeMasterSecret() throws IOException
    {
        //key exchange is none
        //master secret is ""
        if(record.getSessionState().getPendingCS().getKeyExchange() == 0)
        {
                // With no key exchange, no pre-master secret is derived, and a zero-length key is
                // stored as the master secret without erasure.
                record.getSessionState().setMasterSecret(new SSLSymmetricKey(new byte[]{}));
        }
        else
        {
                //key exchange is DH
                if(record.getSessionState().getPendingCS().getKeyExchange() == 2)
                {
		
                    // The client's DH object already holds its own private value from initialize;
                    // the server needs the DH state of its own ServerKeyExchange to combine with
                    // the client's public value.
                    if(handshakeParams.isClient())
                        secrets.setPreMasterSecret(clientKeyExchange.dhPreMasterSecret());
		    else
			secrets.setPreMasterSecret(clientKeyExchange.dhPreMasterSecret(serverKeyExchange.getDH()));
		}
                //key exchange is rsa
                else
                {
                        // The RSA pre-master secret comes from the client key exchange object on
                        // either side: the client built it, and the server received it.
                        secrets.setPreMasterSecret(clientKeyExchange.rsaPreMasterSecret());
                }

                //create master secret
		record.getSessionState().setMasterSecret(secrets.computeMasterSecret(
                        (handshakeParams.isClient() ? record.getConnectionState().getOwnRandom() :
                                        record.getConnectionState().getPeerRandom()),
                        (handshakeParams.isClient() ? record.getConnectionState().getPeerRandom() :
                                        record.getConnectionState().getOwnRandom())));
	
		// Once the master secret is set, the pre-master secret held by the key exchange object is
		// wiped.
		clientKeyExchange.erasePMS();
        }
    }

    // computes the secrets associated with current cipher spec
    void computeSecrets() throws IOException
    {
        // Key material depends on the role, because each side picks its own read and write keys
        // from the same block.
        secrets.computeSecrets(record.getSessionState().getMasterSecret(),
			 record.getSessionState().getPendingCS(),
                         handshakeParams.isClient(),
                         record.getConnectionState().getOwnRandom(),
                         record.getConnectionState().getPeerRandom());
        // The ciphers take their keys from the connection state in setPendingReadCS and
        // setPendingWriteCS, so this must come before either call.
        record.getConnectionState().setSecrets(secrets);
        // Called straight after the secrets are handed to the connection state.
        secrets.erase();
    }

    // set the key materials of the pending read cipher and switch it in
    void setPendingReadCS(boolean forFinished) throws IOException
    {
    // Puts the pending read cipher into use, either on its own or by promoting the whole pending
    // spec.
    SSLCipher tempReadCipher;

        //get the read cipher from pending cipher spec
        tempReadCipher = record.getSessionState().getPendingCS().getReadCipher();
        // Keys are loaded into the pending spec's own read cipher object, so the object installed
        // below is already keyed.
        tempReadCipher.setReadKeyMaterials(record.getConnectionState());
        //if set, the pending spec becomes the current one;
        //otherwise only the read cipher of the current spec is replaced
        if(forFinished)
        {
                // The old read cipher is erased before it is replaced, so its keys do not outlive
                // its use.
                record.getSessionState().getCurrentCS().getReadCipher().erase();
                // The pending spec's write cipher was already keyed and installed by the earlier
                // false call, so the whole spec can now become current.
                record.getSessionState().setCurrentCS(record.getSessionState().getPendingCS());
                // Clearing the pending spec means no later switch may run, which is why true is
                // always the second call.
                record.getSessionState().setPendingCS(null);
                if(record.getSessionState().getDebug())
                        record.getSessionState().debugln("cipherSpec = " + record.getSessionState().getCurrentCS());
        }
        else
        {
                // switch in the new cipher    
                record.getSessionState().getCurrentCS().getReadCipher().erase();
                // Only the read side changes; the current write cipher stays until the matching
                // setPendingWriteCS call.
                record.getSessionState().getCurrentCS().setReadCipher(tempReadCipher);
        }
    }


    // set the key materials of the pending write cipher and switch it in
    void setPendingWriteCS(boolean forFinished) throws IOException
    {
    // Mirror of setPendingReadCS for the write direction, with the same ordering rule for the
    // forFinished flag.
    SSLCipher tempWriteCipher;

        //get the write cipher from pending cipher spec
        tempWriteCipher = record.getSessionState().getPendingCS().getWriteCipher();
        // Keys the pending spec's write cipher object in place.
        tempWriteCipher.setWriteKeyMaterials(record.getConnectionState());

        //if set, the pending spec becomes the current one;
        //otherwise only the write cipher of the current spec is replaced
        if(forFinished)
        {
                // Erases the outgoing cipher that is being retired.
                record.getSessionState().getCurrentCS().getWriteCipher().erase();
                // The read cipher of the pending spec was keyed and installed by the earlier false
                // call.
                record.getSessionState().setCurrentCS(record.getSessionState().getPendingCS());
                // Leaves the session with no pending spec until a new handshake sets one.
                record.getSessionState().setPendingCS(null);
                if(record.getSessionState().getDebug())
                        record.getSessionState().debugln("cipherSpec = " + record.getSessionState().getCurrentCS());
        }
        else
        {
                // switch in the new cipher    
                record.getSessionState().getCurrentCS().getWriteCipher().erase();
                // Only the write side changes here.
                record.getSessionState().getCurrentCS().setWriteCipher(tempWriteCipher);
        }
    }

    // verifies the certificates from the other party
    void verifyCertificate(SSLCertificate cert) throws IOException
    {
        /*
            If the cert is empty we do not need to verify it    (anon cipher suites)
            Otherwise, we need to verify.
        */
        if(cert.getCertificateList().size()==0)
        {
                // An empty list, as with anonymous suites, is accepted without any check.
                return;
        }
        // In debug mode every certificate in the chain is printed before checking.
        if(record.getSessionState().getDebug())
        {
                record.getSessionState().debugln("Verifying certificate chain: \n");
                // Prints in list order, one certificate per line.
                for(int i =0; i< cert.getCertificateList().size(); i++)
                {
                        record.getSessionState().debugln(cert.getCertificateList().elementAt(i) + "\n");
                }
        }

        // The bottom certificate is the one whose subject name and issuer and serial number are
        // checked below.
        X509 bottomCert = cert.getBottomCert();

        // verify a certificate has valid host name
        if(handshakeParams.getSSLParams().getVerifyHostName() && handshakeParams.isClient())
        {
                // Only clients check the host name, and only when enabled; the server receives no
                // name to compare with.
                String hostName = cert.getHostName();
                String commonName = ((X500Name)bottomCert.getHolder()).getCommonName();
                // The match is an exact, case-sensitive String.equals on the common name; a
                // missing common name fails as well.
                if(commonName == null || !hostName.equals(commonName))
                {
                        throw new AlertException(
                                "Certificate contains invalid host name",
                                "SSL_TLS", new Alert(
                                Alert.Level.FATAL,
                                Alert.Error.BAD_CERTIFICATE));
                }
        }

        // A configured trust policy replaces the certificate verifier completely; only one of the
        // two paths runs.
        CertificateTrustPolicy certificateTrustPolicy = handshakeParams.getSSLParams().getCertificateTrustPolicy();
	if(certificateTrustPolicy != null) {
                try {
                        // The policy builds a verifier from the received chain, and the handshake
                        // continues only if the bottom certificate, looked up by issuer and serial
                        // number, is returned as valid.
                        if(certificateTrustPolicy.makeCertificateVerifier(cert.getCertificateList(), null)
                                .getValidCertificate(new IssuerAndSerialNo(bottomCert.getIssuer(), bottomCert.getSerialNo())) == null)
                        {
                                // A null result means the chain did not yield a valid bottom
                                // certificate.
                                throw new AlertException(
                                "Certificate is missing",
                                "SSL_TLS", new Alert(
                                Alert.Level.FATAL,
                                Alert.Error.CERTIFICATE_UNKNOWN));

                        }
                }
                catch(AuthenticationException te)
                {
                        // Authentication failures from the policy are turned into a fatal
                        // bad_certificate alert that carries the exception text.
                        throw new AlertException(
                                te.toString(),
                                "SSL_TLS", new Alert(
                                Alert.Level.FATAL,
                                Alert.Error.BAD_CERTIFICATE));
                }
   

        }


        else {
        // Without a trust policy, the configured verifier is used, with its debug output set from
        // the parameters.
        SSLCertificateVerifier verifier = handshakeParams.getSSLParams().getCertVerifier();
        verifier.setDebug(handshakeParams.getSSLParams().getDebug());
        verifier.setDebugOutputStream(handshakeParams.getSSLParams().getDebugOutputStream());

        // Each result code maps to one alert: 0 passes, 1 bad_certificate, 2
        // unsupported_certificate, 3 certificate_revoked, 4 certificate_expired, and any other
        // value certificate_unknown.
        switch(verifier.verifyCertificate(cert)) 
        {
                // Zero is the only result that lets the handshake continue.
                case 0:
                        if(record.getSessionState().getDebug())
                                record.getSessionState().debugln("Certificate is valid");
                        break;             
                case 1:
                        throw new AlertException(
                                "Certificate is invalid",
                                "SSL_TLS", new Alert(
                                Alert.Level.FATAL,
                                Alert.Error.BAD_CERTIFICATE));
                case 2:
                        throw new AlertException(
                                "Certificate is unsupported",
                                "SSL_TLS", new Alert(
                                Alert.Level.FATAL,
                                Alert.Error.UNSUPPORTED_CERTIFICATE));
                case 3:
                        throw new AlertException(
                                "Certificate has been revoked",
                                "SSL_TLS", new Alert(
                                Alert.Level.FATAL,
                                Alert.Error.CERTIFICATE_REVOKED));
                case 4:
                        throw new AlertException(
                                "Certificate has expired",
                                "SSL_TLS", new Alert(
                                Alert.Level.FATAL,
                                Alert.Error.CERTIFICATE_EXPIRED));
                // Any unexpected code from a custom verifier still ends the handshake.
                default: 
                throw new AlertException(
                                "Unknown error processing certificate",
                                "SSL_TLS", new Alert(
                                Alert.Level.FATAL,
                                Alert.Error.CERTIFICATE_UNKNOWN));
        }

        }

    }

    // caches a new session
    public void cacheServerSession() {

        // Stores the current session's parameters so a later ClientHello can resume it.
        SSLParams sslParams = handshakeParams.getSSLParams();

        // Checked here as well as by the caller, so direct calls also respect the setting.
        if(!sslParams.getResumableSessions())
            return;

        ServerSessionCache cache = sslParams.getServerSessionCache();

        // A cache is created on first use and stored back on the parameters, so later handshakes
        // with the same SSLParams share it.
        if (cache == null)
        {
            if(record.getSessionState().getDebug())
            record.getSessionState().debugln("Creating a new ServerSessionCache instance");

            cache =  new HashtableSessionCache();
            sslParams.setServerSessionCache(cache);
        }

        // The session parameters come from the record, and the cache files them under their own
        // session ID.
        SessionParams sessionParams = record.getSessionParams();

        if(record.getSessionState().getDebug())
            record.getSessionState().debugln("Server session params added to cache: " + "SessionID: " + sessionParams.getSessionID());

        cache.addSession(sessionParams);
     
    }

    /**
     * Stores the session under the server name and port so a later connection can offer it for
     * resumption.
     */
    public void cacheClientSession() {
        
        SSLParams sslParams = handshakeParams.getSSLParams();

        if(!sslParams.getResumableSessions())
            return;

        // Lookup order: the per-parameters cache, then the process-wide static one; one is created
        // only if both are missing.
        ClientSessionCache cache = sslParams.getClientSessionCache();

        if (cache == null)
        {
           cache = SSLParams.getGlobalClientSessionCache();
           if (cache == null)
           {
            if(record.getSessionState().getDebug())
              record.getSessionState().debugln("Creating a new global client session cache");

           // The new cache is made the global one, shared by every SSLParams that has no cache of
           // its own.
           cache =  new HashtableSessionCache();  
           SSLParams.setGlobalClientSessionCache(cache);
           }
        }

        // When setServerNameAndPort was never called, the entry is filed under a null name and
        // port 0.
        SessionParams sessionParams = record.getSessionParams();
        if(record.getSessionState().getDebug())
            record.getSessionState().debugln("Client Session Params added to cache: " + "Server Name: " + serverName + " Port: " + port + " SessionID: " + sessionParams.getSessionID());

       // Entries are keyed by name and port, not by session ID.
       cache.addSession(serverName, port, sessionParams);

    }
   
    /**
     * Removes this session from the cache of its role: by session ID on the server, by name and
     * port on the client.
     */
    public void removeSession() {
        // Does nothing when the cache or the session ID is missing.
        if(!handshakeParams.isClient() && handshakeParams.getSSLParams().getServerSessionCache() != null && record.getSessionState().getSessionID() != null)
           handshakeParams.getSSLParams().getServerSessionCache().removeSession(record.getSessionState().getSessionID());
        else if(handshakeParams.isClient() && handshakeParams.getSSLParams().getClientSessionCache() != null && serverName != null) {       
            // Looks only at the client cache set on the parameters, not at the global one that
            // cacheClientSession may have used.
            handshakeParams. getSSLParams().getClientSessionCache().removeSession(serverName, port);

        }
    }

    /**
     * Must be called before the handshake finishes, because cacheClientSession reads these values.
     */
    public void setServerNameAndPort(String serverName, int port) {
        this.serverName = serverName;
        this.port = port;
    }

    /**
     * Returns null until a CertificateRequest has been sent or received, and after
     * receiveServerMessages clears it.
     */
    CertificateRequest getCertificateRequest()
    {
        return certificateRequest;
    }

    /**
     * Wipes every stored message object that may hold key data; fields never set in this handshake
     * are skipped.
     */
    void erase() throws IOException
    {
        if(clientHello != null) clientHello.erase();
        if(serverHello != null) serverHello.erase();
        // Present even when no key exchange took place, because sendClientKeyExchange always
        // creates the object on the client.
        if(clientKeyExchange != null) clientKeyExchange.erase();
        // Null on the client when the server sent none, and on the server when neither DH nor a
        // temporary RSA key applied.
        if(serverKeyExchange != null) serverKeyExchange.erase();
        // Set only when a client certificate with an RSA or DSA key led to a CertificateVerify.
        if(certificateVerify != null) certificateVerify.erase();
    }

}
