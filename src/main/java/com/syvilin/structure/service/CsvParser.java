package com.syvilin.structure.service;

import org.springframework.stereotype.Component;

// TODO skeleton: filled by the structure definitions work
@Component
public class CsvParser {

    public String getJsonFromCsv(String csv, CsvSchema schema) {
        throw new UnsupportedOperationException("TODO");
    }
}
