/*
 * When the test profile is active, after construction this bean walks the classpath functions
 * folder and registers each regular file whose name starts with sf_ with the structure service,
 * under BOOT, as a workflow capsule wrapping the file's parsed JSON.
 */
package com.syvilin.structureclient.config;

import com.syvilin.structure.service.StructureService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

@RequiredArgsConstructor
@Profile("test")
@Component
@Slf4j
public class SetupTestWorkflows {

    @Value("classpath:functions")
    private Resource stepFunctionsFolder;
    private final StructureService structureService;

    @PostConstruct
    public void setup() {
        // Try-with-resources closes the stream Files.walk opens; the walk also descends into
        // subfolders.
        try (Stream<Path> paths = Files.walk(Paths.get(stepFunctionsFolder.getURI()))) {
            paths
                    .filter(Files::isRegularFile)
                    .forEach(file -> {
                        // Catching per file means malformed JSON or a failed insert skips only
                        // that file and the rest still load.
                        try {
                            // only files prefixed "sf_" are registered as workflows
                            if (file.getFileName().toString().startsWith("sf_")) {
                                JSONObject capsule = new JSONObject();
                                // The file must contain one JSON object; a top-level array makes
                                // this constructor throw.
                                capsule.put("query", new JSONObject(Files.readString(file)));
                                capsule.put("type", "workflow");
                                structureService.insert("BOOT", capsule);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
        } catch (IOException e) {
            log.error("Could not get JWKS private key", e);
        }
    }
}
