/*
 * Issues and checks ES256-signed patient JWTs, reading keys and issuer from SettingService on each
 * call. generateToken signs a claims set with the stored EC private key. validateToken parses a
 * token, verifies its signature against that same stored key, then checks expiry, not-before,
 * issuer and audience. Any failure in validation becomes a BadCredentialsException.
 */
package com.syvilin.structureclient.config.security.patient;

import com.syvilin.setting.service.SettingService;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.text.ParseException;
import java.time.Instant;
import java.util.Date;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Slf4j
public class PatientJwtTokenServiceImpl implements PatientJwtTokenService {
  /**
   * Lifetime in seconds: 5 * 60 * 60 = 18000, so a token issued at 10:00 expires at 15:00.
   */
  public static final long JWT_TOKEN_VALIDITY = 5 * 60 * 60;

  private static final String JWT_AUDIENCE = "ff-structure";

  /**
   * Allows for clock differences: a token whose expiry is 12:00:00 is still accepted until
   * 12:01:00.
   */
  private static final long MAX_CLOCK_SKEW_SECONDS = 60;

  private final SettingService settingService;

  @Override
  public String generateToken(Map<String, Object> claims, String subject) {
    try {
      var ecJWK = getJwtPrivateKey();

      var signedJWT = new SignedJWT(createHeader(ecJWK), createClaimsSet(subject, claims));
      var signer = new ECDSASigner(ecJWK);
      // Sign with the EC private key
      signedJWT.sign(signer);

      return signedJWT.serialize();
    } catch (JOSEException | ParseException e) {
      log.error("Could not generate JWT token", e);
      // Signing or key-parsing failures surface as IllegalStateException, not as an authentication
      // error.
      throw new IllegalStateException("Could not generate JWT", e);
    }
  }

  @Override
  public JWT validateToken(String jwt) {
    try {
      var parsedJwt = SignedJWT.parse(jwt);
      var isVerified = parsedJwt.verify(new ECDSAVerifier(getJwtPrivateKey()));

      // A BadCredentialsException thrown here is not in the catch list below, so it reaches the
      // caller unchanged.
      if (!isVerified) {
        throw new BadCredentialsException("Invalid JWT");
      }

      verifyClaims(parsedJwt.getJWTClaimsSet());

      return parsedJwt;
    } catch (JOSEException | ParseException e) {
      log.error("Could not validate JWT token", e);
      throw new BadCredentialsException("Could not validate JWT", e);
    }
  }

  @Override
  public String getJwtPublicKey() {
    return settingService.getSettingByName("JWT Public Key").getValue();
  }

  @Override
  public String getIssuer() {
    return settingService.getSettingByName("JWT Issuer").getValue();
  }

  private JWSHeader createHeader(ECKey ecJWK) {
    return new JWSHeader.Builder(JWSAlgorithm.ES256)
      .type(JOSEObjectType.JWT)
      .keyID(ecJWK.getKeyID())
      .build();
  }

  private JWTClaimsSet createClaimsSet(String subject, Map<String, Object> claims) {
    var now = Instant.now();

    var builder = new JWTClaimsSet.Builder()
      .issuer(getIssuer())
      .subject(subject)
      .audience(JWT_AUDIENCE)
      .notBeforeTime(Date.from(now))
      .issueTime(Date.from(now))
      .expirationTime(Date.from(now.plusSeconds(JWT_TOKEN_VALIDITY)));

    // Caller claims are added after the standard ones, so a key such as "sub" or "exp" replaces
    // the value set above.
    for (var key : claims.keySet()) {
      builder.claim(key, claims.get(key));
    }

    return builder.build();
  }

  private void verifyClaims(JWTClaimsSet claimsSet) {
    var now = Instant.now();

    var expiration = claimsSet.getExpirationTime();
    if (expiration == null || now.minusSeconds(MAX_CLOCK_SKEW_SECONDS).isAfter(expiration.toInstant())) {
      throw new BadCredentialsException("JWT has expired");
    }

    var notBefore = claimsSet.getNotBeforeTime();
    // A missing not-before time is allowed, unlike a missing expiry. With the skew, a token valid
    // from 12:00:30 is accepted from 11:59:30.
    if (notBefore != null && now.plusSeconds(MAX_CLOCK_SKEW_SECONDS).isBefore(notBefore.toInstant())) {
      throw new BadCredentialsException("JWT is not yet valid");
    }

    // The issuer is read again from settings, so changing that setting makes tokens issued under
    // the old value fail here.
    var issuer = getIssuer();
    if (issuer == null || !issuer.equals(claimsSet.getIssuer())) {
      throw new BadCredentialsException("Invalid JWT issuer");
    }

    var audience = claimsSet.getAudience();
    if (audience == null || !audience.contains(JWT_AUDIENCE)) {
      throw new BadCredentialsException("Invalid JWT audience");
    }
  }

  /**
   * Parsed fresh from the stored JWK on every call. The verifier in validateToken uses the public
   * part of this same key.
   */
  private ECKey getJwtPrivateKey() throws ParseException {
    return ECKey.parse(settingService.getSettingByName("JWT Private Key").getValue());
  }

}
