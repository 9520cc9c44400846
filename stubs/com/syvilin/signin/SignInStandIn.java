package com.syvilin.signin;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.ECKeyGenerator;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the outside sign-in service that issues user tokens. It holds one RSA key, made at
 * start (RS256, the algorithm the service's JWK-set decoder expects), and serves on localhost:
 * <ul>
 * <li>GET /.well-known/jwks.json: the public JWK set that the service checks user tokens against;</li>
 * <li>GET /token?sub=alice&amp;roles=ADMIN,USER: a user token (RS256, issuer http://localhost:PORT,
 * one hour);</li>
 * <li>GET /patient-key: a new EC P-256 key with its private part, for the JWT Private Key setting;</li>
 * <li>POST /patient-token?sub=bob&amp;roles=PATIENT&amp;iss=ISSUER with that key as the body: a patient
 * token as PatientJwtTokenService.generateToken signs it (ES256, audience ff-structure, five hours),
 * iss being the JWT Issuer setting.</li>
 * </ul>
 * Start: java -cp target/structure-client-1.0.0-SNAPSHOT.jar
 * -Dloader.main=com.syvilin.signin.SignInStandIn org.springframework.boot.loader.PropertiesLauncher [port]
 */
public class SignInStandIn {

    private final RSAKey key;

    private final HttpServer server;

    public SignInStandIn(int port) throws IOException, JOSEException {
        key = new RSAKeyGenerator(2048).keyID(UUID.randomUUID().toString()).generate();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/.well-known/jwks.json", exchange -> answer(exchange, new JWKSet(key.toPublicJWK()).toString()));
        // Any sub and roles in the query are signed as given, with no sign-in step, unlike a
        // sign-in service, which authenticates the user before issuing a token.
        server.createContext("/token", exchange -> {
            Map<String, String> params = params(exchange);
            answer(exchange, mintToken(params.getOrDefault("sub", "user"), roles(params)));
        });
        server.createContext("/patient-key", exchange -> {
            try {
                answer(exchange, new ECKeyGenerator(Curve.P_256).keyID(UUID.randomUUID().toString()).generate().toJSONString());
            } catch (JOSEException e) {
                throw new IOException(e);
            }
        });
        server.createContext("/patient-token", exchange -> {
            Map<String, String> params = params(exchange);
            try {
                ECKey patientKey = ECKey.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                answer(exchange, signPatientToken(patientKey, params.getOrDefault("sub", "patient"), roles(params), params.get("iss")));
            } catch (JOSEException | ParseException e) {
                throw new IOException(e);
            }
        });
        server.start();
    }

    public static void main(String[] args) throws Exception {
        SignInStandIn signIn = new SignInStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 9000);
        System.out.println("Sign-in stand-in at " + signIn.getIssuer());
    }

    public String getIssuer() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public String getJwkSetUri() {
        return getIssuer() + "/.well-known/jwks.json";
    }

    public String mintToken(String subject, List<String> roles) {
        return sign(subject, roles, getIssuer(), Instant.now().plusSeconds(3600));
    }

    /**
     * A token of any issuer and expiry, signed with this sign-in's key.
     */
    public String sign(String subject, List<String> roles, String issuer, Instant expiry) {
        try {
            JWTClaimsSet claims = new JWTClaimsSet.Builder()
                    .subject(subject)
                    .issuer(issuer)
                    .claim("roles", roles)
                    .issueTime(new Date())
                    .expirationTime(Date.from(expiry))
                    .build();
            SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.getKeyID()).build(), claims);
            jwt.sign(new RSASSASigner(key));
            return jwt.serialize();
        } catch (JOSEException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String signPatientToken(ECKey patientKey, String subject, List<String> roles, String issuer) throws JOSEException {
        Instant now = Instant.now();
        JWTClaimsSet claims = new JWTClaimsSet.Builder()
                .subject(subject)
                .issuer(issuer)
                .audience("ff-structure")
                .claim("roles", roles)
                .issueTime(Date.from(now))
                .notBeforeTime(Date.from(now))
                .expirationTime(Date.from(now.plusSeconds(5 * 60 * 60)))
                .build();
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.ES256).keyID(patientKey.getKeyID()).build(), claims);
        jwt.sign(new ECDSASigner(patientKey));
        return jwt.serialize();
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> params(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                params.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static List<String> roles(Map<String, String> params) {
        String roles = params.getOrDefault("roles", "");
        return roles.isBlank() ? List.of() : Arrays.asList(roles.split(","));
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
