CREATE TABLE IF NOT EXISTS `setting` (
  `name` varchar(255) NOT NULL,
  `value` text DEFAULT NULL,
  PRIMARY KEY (`name`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `workflow` (
  `version` int NOT NULL AUTO_INCREMENT,
  `id` varchar(36) NOT NULL,
  `json_data` json DEFAULT NULL,
  `created_at_utc` datetime DEFAULT NULL,
  `created_by` varchar(45) DEFAULT NULL,
  `last_modified_at_utc` datetime DEFAULT NULL,
  `last_modified_by` varchar(45) DEFAULT NULL,
  PRIMARY KEY (`version`,`id`)
) ENGINE=InnoDB AUTO_INCREMENT=8588 DEFAULT CHARSET=latin1;

CREATE TABLE IF NOT EXISTS `delayedWorkflow` (
  `version` int NOT NULL AUTO_INCREMENT,
  `id` varchar(36) NOT NULL,
  `json_data` json DEFAULT NULL,
  `created_at_utc` datetime DEFAULT NULL,
  `created_by` varchar(45) DEFAULT NULL,
  `last_modified_at_utc` datetime DEFAULT NULL,
  `last_modified_by` varchar(45) DEFAULT NULL,
  PRIMARY KEY (`version`,`id`)
) ENGINE=InnoDB AUTO_INCREMENT=8588 DEFAULT CHARSET=latin1;

CREATE TABLE IF NOT EXISTS `structureDefinition` (
  `version` int NOT NULL AUTO_INCREMENT,
  `id` varchar(36) NOT NULL,
  `json_data` json DEFAULT NULL,
  `created_at_utc` datetime DEFAULT NULL,
  `created_by` varchar(45) DEFAULT NULL,
  `last_modified_at_utc` datetime DEFAULT NULL,
  `last_modified_by` varchar(45) DEFAULT NULL,
  PRIMARY KEY (`version`,`id`)
) ENGINE=InnoDB AUTO_INCREMENT=8588 DEFAULT CHARSET=latin1;
