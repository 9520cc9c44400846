package com.syvilin.setting.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A named setting, one row of the setting table.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Setting {

    /**
     * The key that SettingService looks rows up by.
     */
    private String name;

    private String value;

}
