/*
 * Looks up one setting by exact name through a bound query parameter and maps the row's name and
 * value columns into a Setting.
 */
package com.syvilin.setting.service;

import com.syvilin.common.exception.ItemNotFoundException;
import com.syvilin.setting.entity.Setting;

import java.util.List;

import lombok.RequiredArgsConstructor;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Reads settings by name from the setting table.
 */
@Service
@RequiredArgsConstructor
public class SettingService {

    private final JdbcTemplate jdbcTemplate;

    public Setting getSettingByName(String name) {
        List<Setting> settings = jdbcTemplate.query("SELECT name, value FROM setting WHERE name = ?",
                (rs, rowNum) -> new Setting(rs.getString("name"), rs.getString("value")), name);
        // A missing name shows up as an empty list and becomes ItemNotFoundException; when several
        // rows match, the first one returned wins.
        if (settings.isEmpty()) {
            throw new ItemNotFoundException("Setting " + name + " not found");
        }
        return settings.get(0);
    }

}
