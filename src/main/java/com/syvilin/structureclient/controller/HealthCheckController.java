/*
 * Serves a liveness endpoint that answers without touching storage or any inherited query helper.
 */
package com.syvilin.structureclient.controller;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/health-check")
public class HealthCheckController extends AbstractStructureController {

    private static final Logger log = LoggerFactory.getLogger(HealthCheckController.class);

    @GetMapping(value = "/status", consumes = "*/*", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public ResponseEntity<Map<String, String>> getStatus() {
        return ResponseEntity.ok(Map.of("status", "OK"));
    }

}
