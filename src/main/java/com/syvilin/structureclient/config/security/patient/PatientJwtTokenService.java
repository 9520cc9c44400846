/*
 * Declares how patient JWTs are issued and checked, and exposes the key and issuer settings behind
 * them.
 */
package com.syvilin.structureclient.config.security.patient;

import com.nimbusds.jwt.JWT;

import java.util.Map;

public interface PatientJwtTokenService {
  String generateToken(Map<String, Object> claims, String subject);

  JWT validateToken(String authToken);

  String getJwtPublicKey();

  String getIssuer();
}
