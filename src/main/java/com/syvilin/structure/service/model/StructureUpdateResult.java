package com.syvilin.structure.service.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What an update answers: the record's id and its new version.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class StructureUpdateResult {

    private String id;

    /**
     * The version after the update; the tests expect it greater than the one sent.
     */
    private Integer version;

}
