package com.syvilin.structure.service;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * How a CSV is read: headerSwaps are names that replace the CSV's header names, in order.
 */
@Data
public class CsvSchema {

    /**
     * Empty by default, so every CSV header keeps its own name.
     */
    private List<String> headerSwaps = new ArrayList<>();

}
