/*
 * Boots the Spring Boot application with scheduled tasks enabled, and registers three beans, each
 * a lambda that returns null for every argument.
 */
package com.syvilin;

import com.syvilin.integration.factory.MessageFactory;
import com.syvilin.integration.sender.MessageSender;
import com.syvilin.warehouse.factory.WarehouseQueryFactory;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Component scanning starts from this package, covering com.syvilin and its subpackages.
 */
@SpringBootApplication
@EnableScheduling
public class StructureApplication {

    public static void main(String[] args) {
        // Passing this class as the primary source applies its @Bean methods and its component
        // scan.
        SpringApplication.run(StructureApplication.class, args);
    }

    @Bean
    public WarehouseQueryFactory warehouseQueryFactory() {
        // Whatever payload callers pass, this factory yields null.
        return payload -> null;
    }

    @Bean
    public MessageFactory messageFactory() {
        return jsonObject -> null;
    }

    @Bean
    public MessageSender messageSender() {
        // As with the message factory, every send call returns null.
        return jsonObject -> null;
    }
}
