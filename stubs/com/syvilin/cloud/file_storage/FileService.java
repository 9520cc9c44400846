package com.syvilin.cloud.file_storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * Stand-in for cloud object storage: files are written under the destination folder on this
 * machine, and their URL is a file: link.
 */
@Service
public class FileService {

    /**
     * Stores the bytes under a new folder of the destination and answers the stored file's path.
     */
    public String saveFile(String destination, String fileName, byte[] bytes) throws IOException {
        Path file = Paths.get(destination, UUID.randomUUID().toString(), Paths.get(fileName).getFileName().toString());
        Files.createDirectories(file.getParent());
        Files.write(file, bytes);
        return file.toString();
    }

    public String getFileUrl(String destination, String fileKey) {
        Path file = Paths.get(fileKey);
        if (!file.isAbsolute()) {
            file = Paths.get(destination).resolve(fileKey);
        }
        return file.toUri().toString();
    }
}
